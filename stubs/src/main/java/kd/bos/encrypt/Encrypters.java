// Stand-in for the Kingdee Cosmic platform (not the platform's code): decodes configured secrets written "base64:<text>".
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Encrypters {

    private static final String BASE64_PREFIX = "base64:";

    private Encrypters() {
    }

    /** A value written {@code base64:<text>} is decoded (UTF-8); any other value is returned as is. */
    public static String decode(String value) {
        if (value == null || !value.startsWith(BASE64_PREFIX)) {
            return value;
        }
        byte[] bytes = Base64.getDecoder().decode(value.substring(BASE64_PREFIX.length()).trim());
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
