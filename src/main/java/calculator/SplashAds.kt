package calculator

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.cysalin.rpp.CalculationActivity
import com.cysalin.rpp.adsmanager.InterAdPair
import com.google.android.gms.ads.FullScreenContentCallback
import utils.PreferenceStore

/** The splash interstitial kept for the next start, and whether one is showing. */
object SplashAdHolder {
    /**
     * Outlives the activity, so an ad loaded during one start can be shown at the next.
     */
    var interAdPair: InterAdPair? = null
    /**
     * Holds no value until an ad is first shown.
     */
    val adStatus = MutableLiveData<Boolean>()
}

/** Keeps a loaded splash interstitial for the screen and the next start. */
class InterAdCallback(private val activity: CalculationActivity, private val mode: Int) : (InterAdPair?) -> Unit {
    override fun invoke(pair: InterAdPair?) {
        // An unfilled request keeps the ad already held.
        if (pair == null) return
        activity.interAd = pair
        SplashAdHolder.interAdPair = pair
    }
}

/** Shows the splash interstitial while the loading overlay is up and no other ad is showing. */
class InterAdRunnable(
    private val pair: InterAdPair,
    private val activity: CalculationActivity,
    private val mode: Int
) : Runnable {
    override fun run() {
        val preferences = PreferenceStore.getInstance(activity).sharedPreferences
        // No ad is shown on a closing screen, after the overlay has ended, or while another
        // full-screen ad is up.
        if (activity.isFinishing || preferences.getBoolean("is_main_content", false) ||
            preferences.getBoolean("inter_ad_showing", false)
        ) return
        // show empties the pair, so the same ad never shows twice.
        pair.show(activity, object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                SplashAdHolder.adStatus.value = true
            }

            override fun onAdDismissedFullScreenContent() {
                SplashAdHolder.adStatus.value = false
            }
        })
    }
}

/** Told whether the banner was filled. */
object BannerAdCallback : (Boolean) -> Unit {
    override fun invoke(filled: Boolean) {
        Log.d("BannerAd", if (filled) "filled" else "not filled")
    }
}
