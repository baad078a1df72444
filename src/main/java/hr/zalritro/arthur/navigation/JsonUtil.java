/*
 * Holds the URL scheme constants and a lookup that turns missing keys or the literal "undefined"
 * into empty strings.
 */
package hr.zalritro.arthur.navigation;

import org.json.JSONObject;

/**
 * //some util functions for handling JSON responses
 */
public final class JsonUtil {
    public static String SCHEME = "gm";

    public static String API_URL_PREFIX = SCHEME + "://api" + "?";

    public static String getStringOrEmpty(final JSONObject json, final String key) {
        String value = json.optString(key);

        return (value.equals("undefined") ? "" : value);
    }
}
