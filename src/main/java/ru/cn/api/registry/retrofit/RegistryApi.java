package ru.cn.api.registry.retrofit;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.cn.api.registry.replies.ContractorsList;
import ru.cn.api.registry.replies.TerritoriesList;
import ru.cn.api.registry.replies.WhereAmI;

/** The registry: the entry point every other service is found from. */
public interface RegistryApi {

    /**
     * Null arguments let the registry decide from the request: the caller's address and the
     * territory it lies in.
     */
    @GET("whereAmI")
    Single<WhereAmI> whereAmI(@Query("ip") String ipAddress, @Query("territory") Long territoryId);

    /** Comma-separated ids, e.g. "12,34". */
    @GET("contractors")
    Single<ContractorsList> contractors(@Query("ids") String contractorIds);

    /** Comma-separated ids. */
    @GET("territories")
    Single<TerritoriesList> territories(@Query("ids") String territoryIds);
}
