// Stand-in for the Kingdee Cosmic platform (not the platform's code): pinyin of user names (pinyin4j) and a free user name.
package kd.bos.sec.user.utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class UserOperationUtils {

    private UserOperationUtils() {
    }

    /** "张三" -> "zhangsan": each Chinese character's pinyin (first reading, no tone); other characters kept, lower case. */
    public static String getFullSpellByName(String name) {
        return spell(name, false);
    }

    /** "张三" -> "zs": the first letter of each Chinese character's pinyin; other characters kept, lower case. */
    public static String getFirstSpellByName(String name) {
        return spell(name, true);
    }

    /**
     * {@code pinyin} followed by the smallest number from 1 up that no bos_user other than {@code userId} has
     * as its username.
     */
    public static String getUserNameByFormatedFullPinyin(long userId, String pinyin, String format) {
        Set<String> taken = new HashSet<String>();
        for (DynamicObject user : DataStore.all("bos_user")) {
            if (user.getLong("id") != userId) {
                taken.add(user.getString("username"));
            }
        }
        String base = pinyin == null ? "" : pinyin;
        int n = 1;
        while (taken.contains(base + n)) {
            n++;
        }
        return base + n;
    }

    private static String spell(String name, boolean firstLetterOnly) {
        if (name == null) {
            return "";
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder out = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] readings;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
            if (readings != null && readings.length > 0 && !readings[0].isEmpty()) {
                out.append(firstLetterOnly ? readings[0].substring(0, 1) : readings[0]);
            } else {
                out.append(String.valueOf(c).toLowerCase(Locale.ROOT));
            }
        }
        return out.toString();
    }
}
