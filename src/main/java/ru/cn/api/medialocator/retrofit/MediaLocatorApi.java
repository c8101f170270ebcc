package ru.cn.api.medialocator.retrofit;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.cn.api.medialocator.replies.SourcesReply;
import ru.cn.api.medialocator.replies.VodSourcesReply;

/** Where recorded telecasts and VOD movies can be played from. */
public interface MediaLocatorApi {

    /** Comma-separated telecast ids. */
    @GET("records")
    Single<SourcesReply> records(@Query("ids") String telecastIds);

    @GET("vod")
    Single<VodSourcesReply> vodRecords(@Query("movie") long movieId);
}
