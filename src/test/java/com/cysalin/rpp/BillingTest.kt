/*
 * Launches the calculator against the billing and ads stubs, and checks how owned purchases decide
 * premium status, the ads and the remove-ads menu item. It also checks that a custom tab opens
 * only when a browser can take the link. Each test adds any purchases to
 * BillingClient.ownedPurchases before it builds a CalculatorScreen. It then idles the main looper
 * so the stubs' posted billing and ad callbacks run before the assertions.
 */
package com.cysalin.rpp

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import extensions.isPremiumUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * ownedPurchases lives in a companion object, so it outlives a single test; emptying it here
     * makes every test start with no owned purchase.
     */
    @After
    fun forgetPurchases() = BillingClient.ownedPurchases.clear()

    /**
     * The billing stub answers only through main-looper posts, so nothing it reports is visible
     * until the looper is idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun removeAdsLeavesAnUnpaidUserUnpaid() {
        val activity = CalculatorScreen().activity
        idle()
        // A banner AdView in the bottom frame shows that an unpaid user was set up for ads.
        assertTrue(activity.viewBinding.frameMainBottom.getChildAt(0) is AdView)
        val removeAds = activity.viewBinding.topAppBar.menu.findItem(R.id.remove_ads)
        assertTrue(removeAds.isVisible)
        // With nothing buyable, the stub's purchase flow ends as unavailable, so the user must
        // stay unpaid and the item must stay visible.
        assertTrue(activity.viewBinding.topAppBar.menu.performIdentifierAction(R.id.remove_ads, 0))
        idle()
        assertFalse(isPremiumUser(context))
        assertTrue(removeAds.isVisible)
    }

    @Test
    fun anOwnedPurchaseIsAcknowledgedAndMakesThePremiumScreen() {
        // The product id is read from the app's own string resource, so this purchase matches the
        // product the app checks for.
        val purchase = Purchase(listOf(context.getString(R.string.remove_ads_product_id)), "token-1")
        BillingClient.ownedPurchases.add(purchase)
        val activity = CalculatorScreen().activity
        idle()
        // The stub acknowledges a purchase only if its token is among the owned purchases while
        // connected, so this shows the app found the purchase and acknowledged it.
        assertTrue(purchase.isAcknowledged)
        assertTrue(isPremiumUser(context))
        assertEquals(View.GONE, activity.viewBinding.frameMainBottom.visibility)

        // A second launch checks that premium status persists: the menu item is hidden and no ad
        // view is added at all.
        val next = CalculatorScreen().activity
        idle()
        assertFalse(next.viewBinding.topAppBar.menu.findItem(R.id.remove_ads).isVisible)
        assertEquals(0, next.viewBinding.frameMainBottom.childCount)
    }

    @Test
    fun aPurchaseOfAnotherProductIsNotPremium() {
        // A purchase of some other product must stay unacknowledged and must not grant premium.
        BillingClient.ownedPurchases.add(Purchase(listOf("other_product"), "token-2"))
        CalculatorScreen()
        idle()
        assertFalse(BillingClient.ownedPurchases[0].isAcknowledged)
        assertFalse(isPremiumUser(context))
    }

    @Test
    fun aStalePremiumFlagIsClearedWhenNothingIsOwned() {
        // Writes a true flag under "is_permium" with commit(), so it is stored before launch;
        // after the empty purchase query the user must no longer count as premium.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_permium", true).commit()
        CalculatorScreen()
        idle()
        assertFalse(isPremiumUser(context))
    }

    @Test
    fun openCustomTabNeedsABrowser() {
        val activity = CalculatorScreen().activity
        // No activity resolves an https view yet, so the call can only show the not-installed
        // toast.
        CalculationActivity.openCustomTab(activity, activity, "https://example.com/")
        assertEquals(activity.getString(R.string.chrome_not_installed), ShadowToast.getTextOfLatestToast())

        val browser = ComponentName("org.browser", "org.browser.Main")
        // Registers a browser activity with a VIEW filter for https in the shadow package manager,
        // so the same call can now resolve and start an intent.
        shadowOf(context.packageManager).addActivityIfNotPresent(browser)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") }
        )
        CalculationActivity.openCustomTab(activity, activity, "https://example.com/")
        // nextStartedActivity returns the intent the activity asked to start, which must be a
        // plain VIEW of the given URL.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/", started.dataString)
    }
}
