/*
 * BillingHelper connects to the store as soon as it is built, then asks which in-app purchases are
 * owned. That answer and every later purchase update both pass through handle. handle keeps the
 * purchases of the known product and subscription ids, then tells the listener either that none is
 * owned or which ones are. An answer that is not OK reaches only the log, never the listener.
 */
package billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

interface BillingListener {
    /** None of the products is owned. */
    fun resetPremiumFlag()

    /** These purchases of the products are owned. */
    fun acknowledgePurchases(purchases: List<Purchase>)
}

/**
 * Connects to the store, finds which of [productIds] (and [subscriptionIds]) are owned and tells
 * [listener]; purchase updates take the same path. [enableLogging] logs each answer.
 */
class BillingHelper(
    private val activity: Activity,
    private val listener: BillingListener,
    private val productIds: List<String>,
    private val subscriptionIds: List<String>?,
    private val enableLogging: Boolean
) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Declared before the init block, so the client already exists when startConnection runs.
     */
    var client: BillingClient? = BillingClient.newBuilder(activity).setListener(this).build()

    init {
        client?.startConnection(this)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        log("setup", result)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        client?.queryPurchasesAsync(BillingClient.ProductType.INAPP) { queryResult, purchases ->
            log("owned", queryResult)
            // Only in-app purchases are queried here; subscriptions count in handle only when they
            // arrive through onPurchasesUpdated.
            if (queryResult.responseCode == BillingClient.BillingResponseCode.OK) handle(purchases)
        }
    }

    override fun onBillingServiceDisconnected() {
        log("disconnected", null)
    }

    /** Starts buying [productId]; the answer comes to onPurchasesUpdated. */
    fun launchPurchaseFlow(productId: String) {
        log("buy $productId", client?.launchBillingFlow(activity, productId))
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        log("updated", result)
        // A cancelled or failed purchase, or an OK answer with null purchases, leaves the premium
        // state as it is.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) handle(purchases)
    }

    private fun handle(purchases: List<Purchase>) {
        val ids = productIds + subscriptionIds.orEmpty()
        // Example: with ids [remove_ads], a purchase of [remove_ads, x] is kept and one of [other]
        // is dropped.
        val owned = purchases.filter { purchase -> purchase.products.any { it in ids } }
        if (owned.isEmpty()) listener.resetPremiumFlag() else listener.acknowledgePurchases(owned)
    }

    private fun log(event: String, result: BillingResult?) {
        if (enableLogging) Log.d("BillingHelper", "$event: ${result?.responseCode} ${result?.debugMessage}")
    }
}
