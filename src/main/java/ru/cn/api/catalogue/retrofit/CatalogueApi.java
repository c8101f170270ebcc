/*
 * Retrofit declarations of the catalogue endpoints, each giving an RxJava Single that runs the
 * request when subscribed. Paged calls take a limit and an offset and return a SelectionPage,
 * whose itemsSkipped and totalCount let a caller ask for the next page. The rubric-based movies
 * and series calls take limit before offset, while the id-list variants take offset before limit,
 * so positional arguments must be matched to the overload being called.
 */
package ru.cn.api.catalogue.retrofit;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.cn.api.catalogue.replies.CatalogueEpisodesItem;
import ru.cn.api.catalogue.replies.CatalogueItem;
import ru.cn.api.catalogue.replies.CatalogueMovieItem;
import ru.cn.api.catalogue.replies.CatalogueSeriesItem;
import ru.cn.api.catalogue.replies.Rubricator;
import ru.cn.api.catalogue.replies.SelectionPage;

/**
 * The catalogue. Options filter a selection, written "optionId,value;" per option, e.g.
 * "3,10;6,2;".
 */
public interface CatalogueApi {

    /**
     * The whole rubric tree comes in one reply; Rubricator.findById then searches it depth-first.
     */
    @GET("rubricator")
    Single<Rubricator> rubricator();

    /**
     * Offset counts items to skip, so limit 20 with offset 40 asks for the third page of twenty;
     * options uses the "optionId,value;" form.
     */
    @GET("rubrics/{id}/items")
    Single<SelectionPage<CatalogueItem>> items(@Path("id") long rubricId, @Query("limit") int limit,
                                               @Query("offset") int offset, @Query("options") String options);

    /** One item, with only the comma-separated fields asked for. */
    @GET("items/{id}")
    Single<SelectionPage<CatalogueItem>> items(@Path("id") long itemId, @Query("fields") String fields);

    /**
     * The id here is a rubric id put into the path, not a movie id.
     */
    @GET("rubrics/{id}/movies")
    Single<SelectionPage<CatalogueMovieItem>> movies(@Path("id") long selectionId, @Query("limit") int limit,
                                                     @Query("offset") int offset);

    /** Comma-separated movie ids. */
    @GET("movies")
    Single<SelectionPage<CatalogueMovieItem>> movies(@Query("ids") String movieIds, @Query("offset") int offset,
                                                     @Query("limit") int limit);

    /**
     * Same paging as movies, with the rubric id in the path.
     */
    @GET("rubrics/{id}/series")
    Single<SelectionPage<CatalogueSeriesItem>> series(@Path("id") long selectionId, @Query("limit") int limit,
                                                      @Query("offset") int offset);

    /** Comma-separated series ids. */
    @GET("series")
    Single<SelectionPage<CatalogueSeriesItem>> series(@Query("ids") String seriesIds, @Query("offset") int offset,
                                                      @Query("limit") int limit);

    /**
     * Same path as episodes but sends no options query.
     */
    @GET("series/{id}/episodes")
    Single<SelectionPage<CatalogueEpisodesItem>> allepisodes(@Path("id") long seriesId, @Query("limit") int limit,
                                                             @Query("offset") int offset);

    /**
     * Passing null for options makes Retrofit leave the parameter out.
     */
    @GET("series/{id}/episodes")
    Single<SelectionPage<CatalogueEpisodesItem>> episodes(@Path("id") long seriesId, @Query("limit") int limit,
                                                          @Query("offset") int offset, @Query("options") String options);
}
