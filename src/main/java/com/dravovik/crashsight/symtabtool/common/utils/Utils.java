/*
 * Percent-encodes text as UTF-8 form data, where a space becomes a plus sign.
 */
package com.dravovik.crashsight.symtabtool.common.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Utils {
    public static String urlEncodeString(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
