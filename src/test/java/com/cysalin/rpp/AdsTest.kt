/*
 * AdsTest runs the calculator screen under Robolectric. It checks that the banner shows for an
 * unpaid user and not for a premium one, that a start without a kept splash ad opens at once and
 * asks for one, and that a kept splash ad shows at two seconds while the overlay ends at three.
 * SplashAdHolder and InterstitialAd.requests are static, so forgetAds clears them after each test,
 * keeping one test from seeing another's ads.
 */
package com.cysalin.rpp

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import calculator.SplashAdHolder
import com.cysalin.rpp.adsmanager.ADUnitPlacements
import com.cysalin.rpp.adsmanager.InterAdPair
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun forgetAds() {
        SplashAdHolder.interAdPair = null
        InterstitialAd.requests.clear()
    }

    @Test
    fun anUnpaidUserGetsTheBannerAndAPremiumUserNone() {
        val banner = CalculatorScreen().activity.viewBinding.frameMainBottom.getChildAt(0) as AdView
        assertEquals(context.getString(R.string.banner_ad_unit_id), banner.adUnitId)

        // commit writes at once, so the next launch already reads the premium flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_permium", true).commit()
        val premium = CalculatorScreen.launch().get()
        assertEquals(0, premium.viewBinding.frameMainBottom.childCount)
    }

    @Test
    fun withoutASplashAdTheScreenOpensAtOnceAndAsksForOne() {
        val activity = CalculatorScreen().activity
        // Runs the posted tasks, so the overlay has already been closed.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.viewBinding.layoutLoadingAd.visibility)
        // Exactly one request, for the splash unit id, has been made.
        assertEquals(listOf(context.getString(R.string.splash_inter_ad_unit_id)), InterstitialAd.requests)
        assertEquals(null, SplashAdHolder.interAdPair)
    }

    @Test
    fun aLoadedSplashAdShowsAfterTwoSecondsAndTheOverlayEndsAfterThree() {
        val pair = InterAdPair(ADUnitPlacements.SPLASH_INTER_AD, InterstitialAd("splash"))
        SplashAdHolder.interAdPair = pair
        val activity = CalculatorScreen().activity
        val looper = shadowOf(Looper.getMainLooper())
        assertEquals(View.VISIBLE, activity.viewBinding.layoutLoadingAd.visibility)

        // launching itself moves the clock a few ms, so each step is checked 100 ms early
        looper.idleFor(Duration.ofMillis(1900))
        assertTrue(pair.isLoaded)
        looper.idleFor(Duration.ofMillis(100))
        // show clears the pair's ad, so isLoaded turning false marks the moment it was shown.
        assertFalse(pair.isLoaded)
        assertEquals(false, SplashAdHolder.adStatus.value)
        assertEquals(View.VISIBLE, activity.viewBinding.layoutLoadingAd.visibility)

        looper.idleFor(Duration.ofMillis(900))
        assertEquals(View.VISIBLE, activity.viewBinding.layoutLoadingAd.visibility)
        looper.idleFor(Duration.ofMillis(100))
        // Between 2.9 and 3.0 seconds the overlay goes and is_main_content is set, the two steps
        // of ActivityRunnable mode 0.
        assertEquals(View.GONE, activity.viewBinding.layoutLoadingAd.visibility)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_main_content", false))
    }
}
