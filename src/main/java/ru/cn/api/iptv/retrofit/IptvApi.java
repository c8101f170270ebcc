package ru.cn.api.iptv.retrofit;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Url;

/** IPTV playlists, fetched by their full address. */
public interface IptvApi {

    /** The M3U text of the playlist. */
    @GET
    Single<String> playlist(@Url String location);
}
