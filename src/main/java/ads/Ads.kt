package ads

import android.view.View
import android.view.ViewGroup
import com.cysalin.rpp.R
import com.cysalin.rpp.adsmanager.AdsPriority
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError

/** Banner units: network priority, fixed size (null for an adaptive banner) and ad unit id. */
enum class ADUnit(val priority: AdsPriority, val adSize: AdSize?, val adUnitId: Int) {
    /**
     * adUnitId is a string resource id, not the ad unit id text; the test reads it with getString.
     */
    BANNER_AD(AdsPriority.ADMOB, null, R.string.banner_ad_unit_id)
}

/** Shows the banner's frame [group] while an ad is filled, hides it when none is; tells [callback]. */
class BannerAdListener(private val group: ViewGroup, private val callback: (Boolean) -> Unit) : AdListener() {
    override fun onAdLoaded() {
        group.visibility = View.VISIBLE
        callback(true)
    }

    /**
     * GONE rather than INVISIBLE, so an unfilled banner takes no room in the layout.
     */
    override fun onAdFailedToLoad(error: LoadAdError) {
        group.visibility = View.GONE
        callback(false)
    }
}
