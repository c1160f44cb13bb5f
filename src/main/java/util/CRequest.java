/*
 * Splits a URL's query into URL-decoded key/value pairs.
 */
package util;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A URL's query string as a map.
 */
public class CRequest {
    public static Map<String, String> URLRequest(String url) {
        Map<String, String> map = new HashMap<String, String>();
        // With no '?', indexOf returns -1 and the whole string is parsed as the query.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            // The limit of 2 keeps any further '=' in the value; a bare key maps to "".
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                // keep it undecoded
            }
            // A repeated key keeps its last value.
            map.put(kv[0], value);
        }
        return map;
    }
}
