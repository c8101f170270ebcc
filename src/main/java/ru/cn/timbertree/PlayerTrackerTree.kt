/*
 * A Timber tree that ignores log text and forwards only player errors to DorvolioTracker. An
 * ExoPlaybackError is reported with its code and its attributes flattened into one string. An
 * AndroidPlaybackError is reported only for MEDIA_ERROR_SERVER_DIED, along with its vendor code.
 * Any other throwable, and any log without one, is dropped.
 */
package ru.cn.timbertree

import android.media.MediaPlayer

import ru.cn.domain.statistics.dorvolio.DorvolioTracker
import ru.cn.domain.statistics.dorvolio.ErrorCode
import ru.dorvolio.player.androidplayer.AndroidPlaybackError
import ru.dorvolio.player.exoplayer.ExoPlaybackError

import timber.log.Timber

class PlayerTrackerTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {

        if (throwable is ExoPlaybackError) {

            val attributes = throwable.attributes()
            // Attributes {a=1, b=2} become "a=1;b=2"; an empty map gives an empty string.
            val formatedString = attributes.map { "${it.key}=${it.value}" }
                .joinToString(separator = ";")

            val errorCode = when (throwable.code) {
                800 -> ErrorCode.UNKNOWN_ERROR
                else -> ErrorCode.UNKNOWN_ERROR
            }
            DorvolioTracker.error(errorCode, "ExoPlayer2Error", throwable.code, formatedString)

        } else if (throwable is AndroidPlaybackError) {

            // Framework codes other than server-died are not reported.
            when (throwable.frameworkCode) {
                MediaPlayer.MEDIA_ERROR_SERVER_DIED -> {
                    DorvolioTracker.error(ErrorCode.UNKNOWN_ERROR, "MediaPlayerError", throwable.vendorCode, null)
                }
                else -> Unit
            }

        }
    }
}
