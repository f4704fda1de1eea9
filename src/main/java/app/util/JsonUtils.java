/*
 * Null-tolerant getters for members of a Gson JsonObject.
 */
package app.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads a member of a JSON object, or null when it is missing, null or of another kind.
 */
public class JsonUtils {

    public static String getAsStringSafety(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Numbers and booleans are primitives too and come back as text, e.g. 5 becomes "5"; a
        // JSON null is a JsonNull, not a primitive, so it gives null.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    public static JsonArray getAsJsonArraySafety(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }
}
