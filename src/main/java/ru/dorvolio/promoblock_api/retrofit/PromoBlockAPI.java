package ru.dorvolio.promoblock_api.retrofit;

import java.util.List;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.dorvolio.promoblock_api.data.PromoBlock;

/** The promo block service: the blocks in force now for a place in the app. */
public interface PromoBlockAPI {

    @GET("blocks")
    Single<List<PromoBlock>> blocks(@Query("place") String place);
}
