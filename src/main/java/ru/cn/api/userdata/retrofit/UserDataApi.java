package ru.cn.api.userdata.retrofit;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.cn.api.userdata.replies.ActionResults;
import ru.cn.api.userdata.replies.ElementsReply;
import ru.cn.api.userdata.replies.ModifyRequests;

/**
 * The user's data, as elements stored under paths such as "favourites/tv/channels". Each call
 * names the action ("list", "modify", "delete") and the reply format ("json").
 */
public interface UserDataApi {

    /** A page of elements, optionally only those with the comma-separated ids, newest last. */
    @GET("{path}/{action}")
    Single<ElementsReply> elements(@Path(value = "path", encoded = true) String path, @Path("action") String action,
                                   @Query("format") String format, @Query("limit") int limit,
                                   @Query("offset") int offset, @Query("ids") String ids,
                                   @Query("order") String order);

    @POST("{path}/{action}")
    Single<ActionResults> modify(@Path(value = "path", encoded = true) String path, @Path("action") String action,
                                 @Query("format") String format, @Body ModifyRequests requests);

    /** Deletes the elements the query selects, e.g. "id=42". */
    @DELETE("{path}/{action}")
    Single<ActionResults> delete(@Path(value = "path", encoded = true) String path, @Path("action") String action,
                                 @Query("format") String format, @Query("query") String query);
}
