package ru.cn.api.medialocator.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import ru.cn.api.medialocator.replies.Rip;

/**
 * "allowed", "purchased" or "denied". Any other status is taken as denied: access is never
 * granted on a value this app does not know, and the status is never null.
 */
public class RipStatusDeserializer implements JsonDeserializer<Rip.RipStatus> {

    @Override
    public Rip.RipStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        switch (json.getAsString()) {
            case "allowed":
                return Rip.RipStatus.ACCESS_ALLOWED;
            case "purchased":
                return Rip.RipStatus.ACCESS_PURCHASED;
            default:
                return Rip.RipStatus.ACCESS_DENIED;
        }
    }
}
