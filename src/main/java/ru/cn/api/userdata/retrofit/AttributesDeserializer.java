package ru.cn.api.userdata.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import ru.cn.api.userdata.replies.Attributes;

/** Keeps the attributes object as it came, to be read later as an element class. */
public class AttributesDeserializer implements JsonDeserializer<Attributes> {

    @Override
    public Attributes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Attributes attributes = new Attributes();
        attributes.putAll(json.getAsJsonObject());
        return attributes;
    }
}
