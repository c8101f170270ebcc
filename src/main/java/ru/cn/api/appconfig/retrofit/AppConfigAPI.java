package ru.cn.api.appconfig.retrofit;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.cn.api.appconfig.replies.AppConfig;

/** The app configuration service. */
public interface AppConfigAPI {

    /** The configuration for one device (its install id). */
    @GET("config")
    Single<AppConfig> config(@Query("device_id") String deviceId);
}
