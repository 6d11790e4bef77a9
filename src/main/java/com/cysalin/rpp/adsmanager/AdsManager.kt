package com.cysalin.rpp.adsmanager

import android.app.Activity
import android.content.Context
import com.cysalin.rpp.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/** Which ad network is asked first. */
enum class AdsPriority { ADMOB, ADMOB_FACEBOOK, FACEBOOK, FACEBOOK_ADMOB }

/** Where an interstitial is shown, with its ad unit id (a string resource). */
enum class ADUnitPlacements(val adUnitId: Int) {
    /**
     * adUnitId is a string resource; loadInterAd reads the id with getString.
     */
    SPLASH_INTER_AD(R.string.splash_inter_ad_unit_id)
}

/** A loaded interstitial with its placement. It can be shown once. */
class InterAdPair(val placement: ADUnitPlacements, private var ad: InterstitialAd?) {
    val isLoaded: Boolean
        get() = ad != null

    fun show(activity: Activity, callback: FullScreenContentCallback) {
        // The ad is null once shown, so a second call does nothing.
        val loadedAd = ad ?: return
        // Cleared before show, so isLoaded is false from the moment the ad is shown.
        ad = null
        loadedAd.fullScreenContentCallback = callback
        loadedAd.show(activity)
    }
}

/**
 * Asks for an interstitial of [placement] when [enabled]. [callback] gets the loaded ad, or null
 * when none was filled; [contextProvider] gives the context to load it with.
 */
fun loadInterAd(
    placement: ADUnitPlacements,
    enabled: Boolean,
    callback: (InterAdPair?) -> Unit,
    contextProvider: () -> Any?
) {
    // When disabled, no request is made and the callback is never called.
    if (!enabled) return
    // The provider must give a Context; ActivityFunction in any mode but 0 returns the activity.
    val context = contextProvider() as Context
    InterstitialAd.load(
        context,
        context.getString(placement.adUnitId),
        AdRequest.Builder().build(),
        object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) = callback(InterAdPair(placement, ad))
            // A failed load reports null rather than an error.
            override fun onAdFailedToLoad(error: LoadAdError) = callback(null)
        })
}
