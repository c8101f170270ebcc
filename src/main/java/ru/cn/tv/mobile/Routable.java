package ru.cn.tv.mobile;

import ru.cn.tv.mobile.vod.MovieInfo;
import ru.cn.tv.mobile.vod.SeriesInfo;

/**
 * Navigation the view models ask of the activity that shows them. The activity binds its own
 * implementation in its scope; a command it does not override does nothing.
 */
public interface Routable {
    default void playChannel(long channelId) {
    }

    /** The user picked a channel in a list; the host decides on its schedule, player and billing. */
    default void openChannel(long channelId, String title, boolean isPaid, long contractorId) {
    }

    default void playTelecast(long telecastId) {
    }

    default void playMovie(MovieInfo movie) {
    }

    default void playSeries(SeriesInfo series) {
    }

    /**
     * Opens the purchase options of contractor {@code id} for the content {@code offerId} (a
     * channel), or all of that contractor's offers for 0.
     */
    default void purchase(long id, long offerId) {
    }

    default void goBack() {
    }
}
