/*
 * Callback for when a shown interstitial ad has been closed.
 */
package app.shared.core.calculator.ads

interface InterstitialListener {
    fun onAdDismissed()
}
