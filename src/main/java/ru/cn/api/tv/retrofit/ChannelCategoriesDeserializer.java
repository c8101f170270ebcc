package ru.cn.api.tv.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import ru.cn.api.tv.replies.ChannelInfo;

/**
 * Categories come as numbers (ChannelInfo.CategoryType.getValue()). A number this app does not
 * know is filed under DRUGIE ("other"), never null: the data layer switches on the type.
 */
public class ChannelCategoriesDeserializer implements JsonDeserializer<ChannelInfo.CategoryType> {

    @Override
    public ChannelInfo.CategoryType deserialize(JsonElement json, Type typeOfT,
                                                JsonDeserializationContext context) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            int value = json.getAsInt();
            for (ChannelInfo.CategoryType type : ChannelInfo.CategoryType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
        }
        return ChannelInfo.CategoryType.DRUGIE;
    }
}
