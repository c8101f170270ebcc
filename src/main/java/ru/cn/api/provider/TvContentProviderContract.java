/*
 * Builds the content URIs that callers pass to the content provider, one static method per
 * resource, all with the content scheme and one fixed authority. Ids are written as decimal path
 * segments. An optional age filter, territory or set of search options goes in query parameters.
 * Three enums name the columns of rubric, channel date and playlist result rows. The nested Helper
 * reads rubric fields from a cursor by the RubricColumn names, so those enum constants must match
 * the column names the provider returns.
 */
package ru.cn.api.provider;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;

import ru.cn.api.catalogue.replies.Rubric;

@SuppressWarnings("unused")
public final class TvContentProviderContract {

    /**
     * Shared by every builder below; changing either value changes all URIs this class produces.
     */
    private static final String scheme = "content";
    private static final String authority = "ru.cn.api.atw";

    public static Uri channel(long channelId) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("channels")
                .appendPath(String.valueOf(channelId))
                .build();
    }

    public static Uri channelByNumberUri(int channelNumber, String ageFilter) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("channel_by_number")
                .appendPath(String.valueOf(channelNumber));
        if (ageFilter != null)
            builder.appendQueryParameter("age_filter", ageFilter);

        return builder.build();
    }

    /**
     * The fixed segment locations sits between channels and the id. Channel 7 therefore gives
     * channels/locations/7, a path distinct from channel(7), which gives channels/7.
     */
    public static Uri channelLocations(long channelId) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("channels")
                .appendPath("locations")
                .appendPath(String.valueOf(channelId))
                .build();
    }

    /**
     * Same as channels(String) with no age filter, giving plain channels.
     */
    public static Uri channels() {
        return channels(null);
    }

    public static Uri channels(String ageFilter) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("channels");

        if (ageFilter != null)
            builder.appendQueryParameter("age_filter", ageFilter);

        return builder.build();
    }

    /**
     * The type string becomes a path segment before the channel id. A territoryId of 0 adds no
     * parameter; channel 3, territory 12 and type X give schedule/X/3?territoryId=12.
     */
    public static Uri channelSchedule(long channelId, long territoryId, String type) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("schedule")
                .appendPath(type)
                .appendPath(String.valueOf(channelId));
        if (territoryId != 0L)
            builder.appendQueryParameter("territoryId", String.valueOf(territoryId));

        return builder.build();
    }

    public static Uri contentProviders() {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("content_providers")
                .build();
    }

    public static Uri contractor() {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("contractor")
                .build();
    }

    /**
     * Shares the contractor path with the id-less contractor(); the id adds one more segment.
     */
    public static Uri contractor(long contractorId) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("contractor")
                .appendPath(String.valueOf(contractorId))
                .build();
    }

    public static Uri currentTelecasts() {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("channels")
                .appendPath("current_telecasts")
                .build();
    }

    public static Uri dates(long cnId) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("dates")
                .appendPath(String.valueOf(cnId))
                .build();
    }

    /**
     * Both the series id and the season number are path segments, so series 8, season 2 gives
     * episodes/8/2.
     */
    public static Uri episodesUri(long seriesId, int season) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("episodes")
                .appendPath(String.valueOf(seriesId))
                .appendPath(String.valueOf(season))
                .build();
    }

    public static Uri favoriteChannel(long channelId) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("favourite_channels")
                .appendPath(String.valueOf(channelId))
                .build();
    }

    /**
     * Takes no channel id; only the optional age filter varies the URI.
     */
    public static Uri lastChannelUri(String ageFilter) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("last_channel");
        if (ageFilter != null)
            builder.appendQueryParameter("age_filter", ageFilter);
        return builder.build();
    }

    public static Uri moviesUri(long rubricId) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("movies")
                .appendPath(String.valueOf(rubricId))
                .build();
    }

    /**
     * Next and prev share the channels prefix and differ only in the segment before the current
     * id. Channel 10 gives channels/next/10 here and channels/prev/10 in prevChannelUri.
     */
    public static Uri nextChannelUri(long currentChannelId, String ageFilter) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("channels")
                .appendPath("next")
                .appendPath(String.valueOf(currentChannelId));
        if (ageFilter != null)
            builder.appendQueryParameter("age_filter", ageFilter);
        return builder.build();
    }

    public static Uri playlistUri() {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("playlists")
                .build();
    }

    public static String queryAllowedChannels = "allowed_channels";

    public static Uri prevChannelUri(long currentChannelId, String ageFilter) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("channels")
                .appendPath("prev")
                .appendPath(String.valueOf(currentChannelId));
        if (ageFilter != null)
            builder.appendQueryParameter("age_filter", ageFilter);
        return builder.build();
    }

    /**
     * The telecast time goes in a telecast query parameter rather than the path, so cnId 4 and
     * time 1000 give navigation/4?telecast=1000.
     */
    public static Uri prevNextTelecasts(long cnId, long telecastTime) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("navigation")
                .appendPath(String.valueOf(cnId))
                .appendQueryParameter("telecast", String.valueOf(telecastTime))
                .build();
    }

    /**
     * Flattens the option map into key,value; pairs in the array's ascending key order, so {3: a,
     * 7: b} becomes 3,a;7,b; with a trailing semicolon. The parameter is added only when at least
     * one pair exists, so a null or empty map leaves it off.
     */
    public static Uri rubricItemsUri(long rubricId, LongSparseArray<String> searchExtraRubricValues) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("rubricator")
                .appendPath("items")
                .appendPath(String.valueOf(rubricId));

        String optionsString = "";
        if (searchExtraRubricValues != null) {
            for (int i = 0; i < searchExtraRubricValues.size(); i++) {
                long key = searchExtraRubricValues.keyAt(i);
                String value = searchExtraRubricValues.valueAt(i);
                optionsString += key + "," + value + ";";
            }
        }
        if (optionsString.length() > 0)
            builder = builder.appendQueryParameter("rubric_options", optionsString);

        return builder.build();
    }

    public static Uri rubricRelated(long telecastId) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("rubricator")
                .appendPath("related")
                .appendPath(String.valueOf(telecastId))
                .build();
    }

    /**
     * Builds the same option string as rubricItemsUri but always appends rubric_options. A null or
     * empty map therefore yields an empty rubric_options parameter rather than none.
     */
    public static Uri rubricSearchItemsUri(long rubricId, LongSparseArray<String> searchExtraRubricValues) {

        String optionsString = "";
        if (searchExtraRubricValues != null) {
            for (int i = 0; i < searchExtraRubricValues.size(); i++) {
                long key = searchExtraRubricValues.keyAt(i);
                String value = searchExtraRubricValues.valueAt(i);
                optionsString += key + "," + value + ";";
            }
        }

        Uri.Builder builder = new Uri.Builder();

        return builder
                .scheme(scheme)
                .authority(authority)
                .appendPath("rubricator")
                .appendPath("search_items")
                .appendPath(String.valueOf(rubricId))
                .appendQueryParameter("rubric_options", optionsString).build();
    }

    public static Uri seriesByIdUri(long seriesId) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("series_by_id")
                .appendPath(String.valueOf(seriesId))
                .build();
    }

    public static Uri seriesUri(long rubricId) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("series")
                .appendPath(String.valueOf(rubricId))
                .build();
    }

    public static Uri movieByIdUri(long movieId) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("movie_by_id")
                .appendPath(String.valueOf(movieId))
                .build();
    }

    /**
     * The timestamp is the path segment and cnId the query parameter, the reverse of
     * prevNextTelecasts. cnId 4 at time 1000 gives schedule/time/1000?cnId=4.
     */
    public static Uri telecastByTime(long cnId, long timestamp) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("schedule")
                .appendPath("time")
                .appendPath(String.valueOf(timestamp))
                .appendQueryParameter("cnId", String.valueOf(cnId))
                .build();
    }

    public static Uri telecastLocationsUri(long telecastId) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("schedule")
                .appendPath("locations")
                .appendPath(String.valueOf(telecastId))
                .build();
    }

    /**
     * Rejects negative ids with a RuntimeException before building. Zero and positive ids give
     * schedule/<id>, which shares the schedule prefix with schedule/time, schedule/locations and
     * schedule/<type>/<channel>.
     */
    public static Uri telecastUri(long telecastId) {

        if (telecastId < 0) {
            throw new RuntimeException("telecastId=" + telecastId);
        }

        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("schedule")
                .appendPath(String.valueOf(telecastId))
                .build();
    }

    public static Uri userPornoPinCode() {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("user_pin_code")
                .build();
    }

    public static Uri vodLocationUri(long movieId) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .appendPath("movie_locations")
                .appendPath(String.valueOf(movieId))
                .build();
    }

    /**
     * Constant names are used verbatim as cursor column names through toString, so renaming a
     * constant changes the column it reads.
     */
    public enum RubricColumn {
        _id,
        title,
        description,
        ui_hint,
        has_subitems,
        image
    }

    public enum ChannelDateColumn {
        _id,
        cn_id,
        year,
        month,
        day,
        timezone
    }

    public enum PlaylistColumn {
        _id,
        contractor_id,
        load_channels_time,
        title,
        location,
        priority
    }

    /**
     * Each getter reads the cursor's current row, so the cursor must already be positioned on one.
     */
    public static class Helper {
        /**
         * Returns null when the cursor has no description column, unlike the other getters here,
         * which pass the index to the cursor unchecked.
         */
        public static String getRubricDescription(Cursor cursor) {
            int index = cursor.getColumnIndex(TvContentProviderContract.RubricColumn.description.toString());
            if (index == -1)
                return null;
            return cursor.getString(index);
        }

        @SuppressWarnings("WeakerAccess")
        public static long getRubricId(Cursor cursor) {
            int index = cursor.getColumnIndex(TvContentProviderContract.RubricColumn._id.toString());
            return cursor.getLong(index);
        }

        public static String getRubricTitle(Cursor cursor) {
            int index = cursor.getColumnIndex(TvContentProviderContract.RubricColumn.title.toString());
            return cursor.getString(index);
        }

        /**
         * Maps the stored integer back to the UiHintType whose getValue equals it. Zero, negatives
         * and values that match no type all give null, so 0 means no hint.
         */
        public static Rubric.UiHintType getRubricUiHint(Cursor cursor) {
            int index = cursor.getColumnIndex(TvContentProviderContract.RubricColumn.ui_hint.toString());
            int ui_hint = cursor.getInt(index);
            if (ui_hint > 0) {
                for (Rubric.UiHintType type : Rubric.UiHintType.values()) {
                    if (type.getValue() == ui_hint) {
                        return type;
                    }
                }
            }
            return null;
        }
    }
}
