/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): ads are a service that is not rebuilt
 * here. Only the members that InterstitialAdManager calls. Loading makes an ad ready a moment later on the
 * main looper, as a network answer would; show() displays nothing and closes the ad at once, as if the user
 * dismissed it.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdClosed() {}
}

@Suppress("UNUSED_PARAMETER")
class InterstitialAd(context: Context) {

    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    /**
     * Every load succeeds after LOAD_MILLIS here. The SDK's loads can fail and report this through
     * onAdFailedToLoad.
     */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).postDelayed({ isLoaded = true }, LOAD_MILLIS)
    }

    fun show() {
        if (isLoaded) {
            isLoaded = false
            adListener?.onAdClosed()
        }
    }

    companion object {
        const val LOAD_MILLIS = 1000L
    }
}
