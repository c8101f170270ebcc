package ru.cn.api.userdata.replies;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import ru.cn.api.userdata.elementclasses.BaseClass;

/** The attributes of an element: the fields of the given element classes, merged into one set. */
public class Attributes {
    private final JsonObject values = new JsonObject();

    public Attributes(BaseClass... elements) {
        Gson gson = new Gson();
        for (BaseClass element : elements) {
            putAll(gson.toJsonTree(element).getAsJsonObject());
        }
    }

    public void putAll(JsonObject attributes) {
        for (Map.Entry<String, JsonElement> attribute : attributes.entrySet()) {
            values.add(attribute.getKey(), attribute.getValue());
        }
    }

    public JsonObject values() {
        return values;
    }

    /** The attributes read as an element class. */
    public <T> T as(Class<T> type) {
        return new Gson().fromJson(values, type);
    }
}
