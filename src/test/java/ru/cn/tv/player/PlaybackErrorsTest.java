/*
 * Checks that PlaybackErrors.errorMessage turns a pair of codes into a localized message. The
 * second code selects the group: 5 maps first codes 750 to 764, in array order, to the fifteen
 * engine messages. 1001 with 0 gives the start timeout, and 1 with 105 gives the
 * cast-not-connected message. Any other pair tested falls back to error_unknown.
 */
package ru.cn.tv.player;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.cn.tv.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaybackErrorsTest {

    @Test
    public void messagesForTheAppsErrorCodes() {
        Context context = RuntimeEnvironment.getApplication();
        // Position i maps to first code 750 + i; for example error_no_drm at index 2 is code 752
        // and error_audiotrack_init at index 14 is 764.
        int[] engineErrors = {
                R.string.error_decoder_init, R.string.error_decoder_query, R.string.error_no_drm,
                R.string.error_unknown_drm, R.string.error_unsupported_drm, R.string.error_nosecure_decoder,
                R.string.error_access_forbidden, R.string.error_invalid_response_code,
                R.string.error_http_datasource, R.string.error_behind_live, R.string.error_unsupported_codec,
                R.string.error_playlist_stuck, R.string.error_mediasequence_reset,
                R.string.error_unrecognized_media, R.string.error_audiotrack_init};
        for (int i = 0; i < engineErrors.length; i++) {
            assertEquals(context.getString(engineErrors[i]), PlaybackErrors.errorMessage(context, 750 + i, 5));
        }
        assertEquals(context.getString(R.string.error_playback_start_timeout), PlaybackErrors.errorMessage(context, 1001, 0));
        assertEquals(context.getString(R.string.error_cast_not_connected), PlaybackErrors.errorMessage(context, 1, 105));

        String unknown = context.getString(R.string.error_unknown);
        // 765 is one past the last engine code.
        assertEquals(unknown, PlaybackErrors.errorMessage(context, 765, 5));
        // A known first code with the wrong second code also yields the unknown message, so both
        // codes take part in the choice.
        assertEquals(unknown, PlaybackErrors.errorMessage(context, 750, 0));
        assertEquals(unknown, PlaybackErrors.errorMessage(context, 1001, 105));
    }
}
