/*
 * Retrofit endpoint that fetches the configuration of one ad place by its id, as a single-value Rx
 * stream.
 */
package ru.dorvolio.moneyminer_api.data.retrofit;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Path;

import ru.dorvolio.moneyminer_api.data.replies.AdPlace;

/** The ad configuration service. */
public interface MoneyMinerAPI {

    @GET("places/{placeId}")
    Single<AdPlace> place(@Path("placeId") String placeId);
}
