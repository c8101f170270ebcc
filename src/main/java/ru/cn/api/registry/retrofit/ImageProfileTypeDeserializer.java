/*
 * Lets Gson read a contractor image's profile value into ContractorImage.ProfileType, handing the
 * name lookup to BaseAPI.enumByName.
 */
package ru.cn.api.registry.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import ru.cn.api.BaseAPI;
import ru.cn.api.registry.replies.ContractorImage;

public class ImageProfileTypeDeserializer implements JsonDeserializer<ContractorImage.ProfileType> {

    @Override
    public ContractorImage.ProfileType deserialize(JsonElement json, Type typeOfT,
                                                   JsonDeserializationContext context) {
        // Passes the raw JSON element, together with the target enum class, to the shared lookup.
        return BaseAPI.enumByName(ContractorImage.ProfileType.class, json);
    }
}
