// Stand-in for the Kingdee Cosmic platform (not the platform's code): string helpers handing on to commons-lang.
package kd.bos.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return org.apache.commons.lang.StringUtils.isEmpty(str);
    }
}
