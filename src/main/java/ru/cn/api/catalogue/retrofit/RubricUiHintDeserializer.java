/*
 * Gson adapter that maps a numeric ui_hint to the UiHintType with the same getValue(), yielding
 * null for anything else.
 */
package ru.cn.api.catalogue.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import ru.cn.api.catalogue.replies.Rubric;

/** Ui hints come as numbers (Rubric.UiHintType.getValue()); unknown ones give the plain list. */
public class RubricUiHintDeserializer implements JsonDeserializer<Rubric.UiHintType> {

    @Override
    public Rubric.UiHintType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Strings, objects and JSON null skip the search and give null.
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            for (Rubric.UiHintType type : Rubric.UiHintType.values()) {
                // JSON 1 matches STORIES; 2 matches nothing.
                if (type.getValue() == json.getAsInt()) {
                    return type;
                }
            }
        }
        // Null here means the plain list layout.
        return null;
    }
}
