/*
 * Gson deserializer for a catalogue item's guide type. It maps the lower-case name to its
 * constant, so "tv_show" becomes TV_SHOW. An unknown name, or a value that is not a string,
 * becomes null instead of failing.
 */
package ru.cn.api.catalogue;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import ru.cn.api.BaseAPI;
import ru.cn.api.catalogue.replies.CatalogueItem;

public class RubricItemGuideTypeDeserializer implements JsonDeserializer<CatalogueItem.MediaGuideType> {

    @Override
    public CatalogueItem.MediaGuideType deserialize(JsonElement json, Type typeOfT,
                                                    JsonDeserializationContext context) {
        return BaseAPI.enumByName(CatalogueItem.MediaGuideType.class, json);
    }
}
