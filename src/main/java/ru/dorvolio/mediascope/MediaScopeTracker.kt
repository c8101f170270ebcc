package ru.dorvolio.mediascope

import android.net.Uri

import ru.dorvolio.httpclient.HttpClient

/**
 * Tells the audience measurement when content starts and stops playing: one hit each, to the
 * counter at [counterUrl], with the app, device type and advertising id of [MediaScope].
 */
class MediaScopeTracker(private val counterUrl: String) {

    private var playing = false

    fun onStartPlaying() {
        if (!playing) {
            playing = true
            hit("start")
        }
    }

    fun onStopPlaying() {
        if (playing) {
            playing = false
            hit("stop")
        }
    }

    private fun hit(event: String) {
        val url = Uri.parse(counterUrl).buildUpon()
            .appendQueryParameter("event", event)
            .appendQueryParameter("app", MediaScope.appId ?: "")
            .appendQueryParameter("device", MediaScope.deviceType?.name ?: "")
        MediaScope.advertisingId?.let { url.appendQueryParameter("adid", it) }
        HttpClient.sendRequestAsync(url.build().toString(), HttpClient.defaultUserAgent())
    }
}
