/*
 * Stand-in for the interstitial part of Google's mobile ads SDK, which no registry here serves.
 * A load is recorded and answered "no fill"; only a test may build a loaded ad. Showing one has no
 * screen of its own: it reports shown, then dismissed.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class InterstitialAd(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Unlike the SDK, no ad screen appears: both callbacks run together.
     */
    fun show(activity: Activity) {
        val callback = fullScreenContentCallback ?: return
        Handler(Looper.getMainLooper()).post {
            callback.onAdShowedFullScreenContent()
            callback.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        /** The ad unit ids asked for, oldest first. */
        val requests = mutableListOf<String>()

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            requests.add(adUnitId)
            Handler(Looper.getMainLooper()).post {
                callback.onAdFailedToLoad(LoadAdError(3, "No fill"))
            }
        }
    }
}
