package ru.cn.api.tv.retrofit;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ru.cn.api.tv.TitlesRequest;
import ru.cn.api.tv.replies.ChannelInfoResponse;
import ru.cn.api.tv.replies.TelecastsResponse;

/** The media guide: channel information and schedules. */
public interface MediaGuideApi {

    /** The telecasts of the days given as comma-separated yyyy-MM-dd dates. */
    @GET("schedule")
    Single<TelecastsResponse> schedule(@Query("channel") long channelId, @Query("dates") String dates,
                                       @Query("territory") long territoryId);

    /**
     * Comma-separated channel ids, and the comma-separated ChannelInfo fields wanted; a null
     * territory takes the registry's default one.
     */
    @GET("channels")
    Single<ChannelInfoResponse> channelsInfo(@Query("ids") String channelIds, @Query("fields") String fields,
                                             @Query("territory") Long territoryId);

    /** One info per title, in the request's order; an unknown title gets channel id 0. */
    @POST("channels/byTitles")
    Single<ChannelInfoResponse> infosByTitles(@Body TitlesRequest titles);

    /** Comma-separated telecast ids. */
    @GET("telecasts")
    Single<TelecastsResponse> telecasts(@Query("ids") String telecastIds);
}
