/*
 * Stand-in for Google Play's billing client (com.android.billingclient.api), which no registry here
 * serves. A billing service is not rebuilt: it connects, owns no purchase and cannot take payment.
 * Only a test's own call may add an owned purchase (ownedPurchases). Answers come on the main looper.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class Purchase(val products: List<String>, val purchaseToken: String, var isAcknowledged: Boolean = false)

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(token: String) = apply { purchaseToken = token }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val SERVICE_DISCONNECTED = -1
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * In this stub the context is ignored and build() needs no pending-purchases setting,
         * unlike the real builder, which throws unless enablePendingPurchases() was called.
         */
        fun build() = BillingClient(listener)
    }

    var isReady = false
        private set
    private val handler = Handler(Looper.getMainLooper())

    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        handler.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryPurchasesAsync(productType: String, responseListener: PurchasesResponseListener) {
        val owned = if (isReady) ownedPurchases.toList() else emptyList()
        handler.post { responseListener.onQueryPurchasesResponse(result(), owned) }
    }

    /** No store is reached, so nothing can be bought: the flow ends at once as unavailable. */
    fun launchBillingFlow(activity: Activity, productId: String): BillingResult {
        // The real client opens Google Play's purchase screen for BillingFlowParams; this stub
        // takes a product id and always answers ITEM_UNAVAILABLE.
        val unavailable = BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "$productId cannot be bought here")
        handler.post { listener?.onPurchasesUpdated(unavailable, null) }
        return unavailable
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        val purchase = ownedPurchases.find { it.purchaseToken == params.purchaseToken }
        val result = if (isReady && purchase == null) BillingResult(BillingResponseCode.ITEM_NOT_OWNED) else result()
        // Acknowledging here only sets the local flag; unlike the real client, nothing is sent to
        // Google Play.
        if (result.responseCode == BillingResponseCode.OK) purchase?.isAcknowledged = true
        handler.post { responseListener.onAcknowledgePurchaseResponse(result) }
    }

    fun endConnection() {
        isReady = false
    }

    private fun result() =
        BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    companion object {
        /** Purchases this device owns: none, unless a test adds one. */
        val ownedPurchases = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
