package ru.cn.api.iptv.retrofit;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

/** IPTV playlists, fetched by their full address. */
public interface IptvApi {

    /** The M3U text of the playlist; a Cache-Control value (e.g. "no-cache") or null. */
    @GET
    Single<String> playlist(@Url String location, @Header("Cache-Control") String cacheControl);
}
