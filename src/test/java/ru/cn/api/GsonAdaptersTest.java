/*
 * Checks how the Gson adapters for channel categories, rip status and streaming type map values
 * they do not recognise. Each test registers only the adapters it needs on a fresh Gson and parses
 * a small inline JSON reply.
 */
package ru.cn.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import ru.cn.api.medialocator.replies.Rip;
import ru.cn.api.medialocator.retrofit.RipStatusDeserializer;
import ru.cn.api.medialocator.retrofit.StreamingTypeDeserializer;
import ru.cn.api.tv.replies.ChannelInfo;
import ru.cn.api.tv.retrofit.ChannelCategoriesDeserializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The reply adapters' rules for values this app does not know. */
public class GsonAdaptersTest {

    @Test
    public void unknownCategoryIsOtherNotNull() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(ChannelInfo.CategoryType.class, new ChannelCategoriesDeserializer())
                .create();

        // Category 7 is a known value. Both the unknown number 99 and the string "new" must come
        // out as DRUGIE, not null, so code that switches on the type always gets a value.
        ChannelInfo info = gson.fromJson("{\"categories\":[{\"type\":7},{\"type\":99},{\"type\":\"new\"}]}", ChannelInfo.class);

        assertEquals(ChannelInfo.CategoryType.SPORT, info.categories.get(0).type);
        assertEquals(ChannelInfo.CategoryType.DRUGIE, info.categories.get(1).type);
        assertEquals(ChannelInfo.CategoryType.DRUGIE, info.categories.get(2).type);
    }

    @Test
    public void unknownRipStatusIsDeniedAndUnknownFormatIsSkipped() {
        // Both rip adapters are registered together so one reply can carry an unknown status and
        // an unknown format.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Rip.RipStatus.class, new RipStatusDeserializer())
                .registerTypeAdapter(Rip.StreamingType.class, new StreamingTypeDeserializer())
                .create();

        assertEquals(Rip.RipStatus.ACCESS_PURCHASED, gson.fromJson("{\"status\":\"purchased\"}", Rip.class).status);
        // "trial" is not a known status and "dash" is not a known format. The status falls back to
        // ACCESS_DENIED, while the unknown format leaves streaming_type null.
        Rip unknown = gson.fromJson("{\"status\":\"trial\",\"streaming_type\":\"dash\"}", Rip.class);
        assertEquals(Rip.RipStatus.ACCESS_DENIED, unknown.status);
        assertNull(unknown.streaming_type);
    }
}
