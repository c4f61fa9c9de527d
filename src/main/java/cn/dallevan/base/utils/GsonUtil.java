package cn.dallevan.base.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class GsonUtil {
    /**
     * Only fields marked @Expose are written and read.
     */
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public static Gson gson() {
        return gson;
    }

    /**
     * UTF-8 JSON to an object; null when the bytes are not a JSON object.
     */
    public static JsonObject toJsonObject(byte[] data) {
        try {
            JsonElement element = JsonParser.parseString(new String(data, "UTF-8"));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
