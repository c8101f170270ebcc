/*
 * Lets Gson write an Attributes as its merged JsonObject.
 */
package ru.cn.api.userdata.retrofit;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.cn.api.userdata.replies.Attributes;

/** Writes the attributes as one flat object. */
public class AttributesSerializer implements JsonSerializer<Attributes> {

    @Override
    public JsonElement serialize(Attributes src, Type typeOfSrc, JsonSerializationContext context) {
        // Returns the held object itself, so the output carries the attribute keys directly rather
        // than the wrapping "values" field that reflection would write.
        return src.values();
    }
}
