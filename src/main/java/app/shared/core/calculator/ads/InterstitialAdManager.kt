/*
 * Wraps one interstitial ad. The init block sets the ad unit and a close listener, then starts a
 * load at once. Each close of a shown ad is passed on to the InterstitialListener. isAdReady
 * reports the loaded state, and onPause starts a new load only when no ad is loaded.
 */
package app.shared.core.calculator.ads

import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/**
 * Keeps one interstitial loaded and tells the listener when a shown one is closed.
 */
class InterstitialAdManager(
    adUnitId: String,
    activity: Activity,
    private val listener: InterstitialListener
) {

    val interstitialAd = InterstitialAd(activity)

    init {
        interstitialAd.adUnitId = adUnitId
        interstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                listener.onAdDismissed()
            }
        }
        loadAd()
    }

    fun isAdReady() = interstitialAd.isLoaded

    /**
     * A shown interstitial covers the app and pauses it: the next ad loads then.
     */
    fun onPause() {
        // A ready ad is kept rather than requested again.
        if (!interstitialAd.isLoaded) {
            loadAd()
        }
    }

    private fun loadAd() {
        interstitialAd.loadAd(AdRequest.Builder().build())
    }
}
