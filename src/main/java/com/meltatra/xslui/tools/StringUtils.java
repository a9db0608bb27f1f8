package com.meltatra.xslui.tools;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Decodes a Base64 string, such as the credentials of an HTTP Basic
     * Authorization header.
     */
    public static String b64Decode(String encoded) {
        // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks;
        // invalid UTF-8 becomes replacement characters.
        return new String(Base64.getMimeDecoder().decode(encoded),
                          StandardCharsets.UTF_8);
    }
}
