/*
 * Converts TelecastImage.Profile for Gson in both directions: writing emits the lower-case
 * constant name, and reading hands the JSON element to BaseAPI.enumByName.
 */
package ru.cn.api.tv.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Locale;

import ru.cn.api.BaseAPI;
import ru.cn.api.tv.replies.TelecastImage;

/** Telecast image profiles as lower-case names, both ways. */
public class ImageProfileSerializer implements JsonSerializer<TelecastImage.Profile>,
        JsonDeserializer<TelecastImage.Profile> {

    @Override
    public JsonElement serialize(TelecastImage.Profile src, Type typeOfSrc, JsonSerializationContext context) {
        // Locale.ROOT keeps lower-casing independent of the device's locale, so MAIN is written as
        // "main" and IMAGE as "image".
        return new JsonPrimitive(src.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public TelecastImage.Profile deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return BaseAPI.enumByName(TelecastImage.Profile.class, json);
    }
}
