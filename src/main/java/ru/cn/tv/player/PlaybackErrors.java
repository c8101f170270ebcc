/*
 * Maps a player error, given as an error type and an error code, to a localized message from the
 * string resources. Only the listed type and code pairs get a specific text. Every other pair,
 * including a listed code under a different type, falls back to error_unknown.
 */
package ru.cn.tv.player;

import android.content.Context;

import ru.cn.tv.R;
import ru.dorvolio.player.androidplayer.AndroidMediaPlayer;

class PlaybackErrors {

    /**
     * For example, type 5 with code 760 returns error_unsupported_codec, while type 0 with code
     * 760 matches nothing and returns error_unknown. Type 0 matches only
     * AndroidMediaPlayer.ERROR_START_TIMEOUT, and type 105 only code 1.
     */
    static String errorMessage(Context context, int errorCode, int errorType) {
        if(errorType == 0) {
            if(errorCode == AndroidMediaPlayer.ERROR_START_TIMEOUT) {
                return context.getString(R.string.error_playback_start_timeout);
            }
        } else if(errorType == 5) {
            switch(errorCode) {
                case 750:
                    return context.getString(R.string.error_decoder_init);
                case 751:
                    return context.getString(R.string.error_decoder_query);
                case 752:
                    return context.getString(R.string.error_no_drm);
                case 753:
                    return context.getString(R.string.error_unknown_drm);
                case 754:
                    return context.getString(R.string.error_unsupported_drm);
                case 755:
                    return context.getString(R.string.error_nosecure_decoder);
                case 756:
                    return context.getString(R.string.error_access_forbidden);
                case 757:
                    return context.getString(R.string.error_invalid_response_code);
                case 758:
                    return context.getString(R.string.error_http_datasource);
                case 759:
                    return context.getString(R.string.error_behind_live);
                case 760:
                    return context.getString(R.string.error_unsupported_codec);
                case 761:
                    return context.getString(R.string.error_playlist_stuck);
                case 762:
                    return context.getString(R.string.error_mediasequence_reset);
                case 763:
                    return context.getString(R.string.error_unrecognized_media);
                case 764:
                    return context.getString(R.string.error_audiotrack_init);
            }
        } else if (errorType == 105) {
            if(errorCode == 1) {
                return context.getString(R.string.error_cast_not_connected);
            }
        }

        // Every unmatched pair ends here, so a message is always returned.
        return context.getString(R.string.error_unknown);
    }
}
