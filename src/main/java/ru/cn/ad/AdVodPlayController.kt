/*
 * Runs one pre-roll ad before video-on-demand playback and reports its progress through Listener.
 * startPreroll checks and spends an ad opportunity for the VOD pre-roll place, builds a
 * PreRollBanner with a native presenter and starts loading it. When loading reports ads,
 * playPreroll hands the shared adsPlayer and adsContainer to the banner through rendering settings
 * and shows it. In both shown no-ad outcomes the caller gets onAdBreakEnded, so the listener
 * should be set before startPreroll, because the early exit calls it at once.
 */
package ru.cn.ad

import android.content.Context
import android.view.ViewGroup

import ru.cn.ad.natives.presenters.NativePrerollPresenter
import ru.cn.ad.video.RenderingSettings
import ru.cn.domain.ads.AdPlaces
import ru.cn.player.SimplePlayer
import ru.cn.utils.Utils

class AdVodPlayController(private val adsPlayer: SimplePlayer,
                                  private val adsContainer: ViewGroup,
                                  private val context: Context) {

    private var listener: Listener? = null

    interface Listener {
        fun onAdStarted()
        fun onAdBreak()
        fun onAdBreakEnded()
        fun onPurchaseNoAds()
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }



    private var prerollVideo: PreRollBanner? = null

    init {
        // The player view goes into the container once, at construction, and every later preroll
        // renders through this same view.
        adsContainer.addView(adsPlayer)
    }

    fun startPreroll() {
        val placeId = AdPlaces.getVodPrerollPlaceId()

        // Without an opportunity nothing is loaded and the caller is told the break is over right
        // away, so content can start.
        if (!DorvolioAds.hasOpportunity(placeId)) {
            listener?.onAdBreakEnded()
            return
        }

        // The opportunity is spent before loading, so it is used up even if loading then finds no
        // ads.
        DorvolioAds.consumeOpportunity(placeId)

        val factory = PreRollFactory(context, Utils.isTV())

        prerollVideo = PreRollBanner(placeId, factory, emptyList())
        val presenter = NativePrerollPresenter(context, adsContainer, object : NativePrerollPresenter.PurchaseListener {
            override fun onPurchaseNoAds() {
                listener?.onPurchaseNoAds()
            }
        })
        prerollVideo?.setNativePresenter(presenter)
        prerollVideo?.setListener(object : PreRollBanner.Listener {
            override fun adLoadingFinished(hasAds: Boolean) {
                if (hasAds) {
                    // onAdBreak fires before playPreroll, so the caller hears about the break
                    // before the ad is shown.
                    listener?.onAdBreak()
                    playPreroll()
                } else {
                    listener?.onAdBreakEnded()
                }
            }

            override fun adStarted() {
                listener?.onAdStarted()
            }

            override fun adCompleted() {
                listener?.onAdBreakEnded()
            }

            override fun adPurchaseNoAds() {
                listener?.onPurchaseNoAds()
            }
        })

        prerollVideo?.load()
    }

    fun stop() {
        // The listener is detached first, so callbacks raised during or after destroy are not
        // forwarded to this controller's listener.
        prerollVideo?.setListener(null)
        prerollVideo?.destroy()
    }

    private fun playPreroll() {
        // playPreroll is only reached from adLoadingFinished(true); if the banner is missing or
        // not ready, it throws instead of showing.
        if (prerollVideo == null || !prerollVideo!!.isReady) {
            throw IllegalArgumentException("Pre-roll ad is not ready")
        }

        val settings = RenderingSettings()
        settings.player = adsPlayer
        settings.container = adsContainer
        prerollVideo?.setRenderingSettings(settings)

        prerollVideo?.show()
    }

}
