/*
 * Gson adapter that turns a rubric option's type element into a RubricOptionType by handing it to
 * BaseAPI.enumByName.
 */
package ru.cn.api.catalogue.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import ru.cn.api.BaseAPI;
import ru.cn.api.catalogue.replies.RubricOption;

/**
 * Needs to be registered with the Gson instance that reads catalogue replies.
 */
public class RubricOptionTypeDeserializer implements JsonDeserializer<RubricOption.RubricOptionType> {

    @Override
    public RubricOption.RubricOptionType deserialize(JsonElement json, Type typeOfT,
                                                     JsonDeserializationContext context) {
        // The raw element is passed on whole.
        return BaseAPI.enumByName(RubricOption.RubricOptionType.class, json);
    }
}
