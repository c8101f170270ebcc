package ru.dorvolio.ads_core;

import java.util.Map;

import ru.dorvolio.moneyminer_api.data.replies.AdSystem;

/** Receives what an ad network adapter reports: its errors and its ad events. */
public interface AdReporter {

    /** Where an ad failed. */
    enum Error {
        LOADING,
        PLAYBACK
    }

    void reportError(Error eventCode, AdSystem system, String text, int cost, Map<String, String> extra);

    void reportEvent(AdvEvent event, AdSystem system, Map<String, String> extra);
}
