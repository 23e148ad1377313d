/*
 * Appends a key=value query pair to a URL unless that exact pair is already present.
 */
package com.velranor.android.SakuraKaika.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUtils {
    public static String setQueryParameter(String url, String key, String value) {
        if (url == null || key == null || value == null) return "";
        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The value is compared after UTF-8 encoding, so ("/list", "q", "x y") yields
        // "/list?q=x+y"; a null argument yields "".
        if (!url.contains(key + "=" + value)) {
            if (url.contains("?")) {
                url += "&" + key + "=" + value;
            } else {
                url += "?" + key + "=" + value;
            }
        }
        return url;
    }
}
