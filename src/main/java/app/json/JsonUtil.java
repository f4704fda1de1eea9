/*
 * Wraps one shared Gson for turning objects into JSON and back, with parse errors turned into
 * null.
 */
package app.json;

import com.google.gson.Gson;

public class JsonUtil {

    /**
     * Gson instances are thread-safe, so every caller uses this one.
     */
    public static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Null when the text is not JSON of that class.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }
}
