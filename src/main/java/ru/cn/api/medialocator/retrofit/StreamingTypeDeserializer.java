/*
 * Gson adapter that reads a rip's streaming type, recognising only the string "hls".
 */
package ru.cn.api.medialocator.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import ru.cn.api.medialocator.replies.Rip;

/** "hls" is HTTP_LIVE_STREAMING; the formats this app cannot play give null. */
public class StreamingTypeDeserializer implements JsonDeserializer<Rip.StreamingType> {

    @Override
    public Rip.StreamingType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The match is exact and case-sensitive, so "HLS" also gives null; streaming_type must be
        // null-checked.
        return "hls".equals(json.getAsString()) ? Rip.StreamingType.HTTP_LIVE_STREAMING : null;
    }
}
