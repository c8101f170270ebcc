/*
 * Lets Gson read each entry of a contractor's supported office idioms into
 * Contractor.SupportedOfficeIdioms through BaseAPI.enumByName.
 */
package ru.cn.api.registry.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import ru.cn.api.BaseAPI;
import ru.cn.api.registry.replies.Contractor;

public class SupportedOfficeIdiomsDeserializer implements JsonDeserializer<Contractor.SupportedOfficeIdioms> {

    @Override
    public Contractor.SupportedOfficeIdioms deserialize(JsonElement json, Type typeOfT,
                                                        JsonDeserializationContext context) {
        // Passes the raw JSON element, together with the target enum class, to the shared lookup.
        return BaseAPI.enumByName(Contractor.SupportedOfficeIdioms.class, json);
    }
}
