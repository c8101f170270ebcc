/*
 * Lets Gson write a ChangeOperation as a lower-case string inside modify request bodies.
 */
package ru.cn.api.userdata.retrofit;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Locale;

import ru.cn.api.userdata.replies.ChangeOperation;

/** Writes the operation as its lower-case name, e.g. "add". */
public class ChangeOperationSerializer implements JsonSerializer<ChangeOperation> {

    @Override
    public JsonElement serialize(ChangeOperation src, Type typeOfSrc, JsonSerializationContext context) {
        // Locale.ROOT keeps the result independent of the device's locale, so REPLACE is written
        // as "replace".
        return new JsonPrimitive(src.name().toLowerCase(Locale.ROOT));
    }
}
