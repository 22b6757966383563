/*
 * Stand-in for the Play billing client (3.x API), which is not served and whose store service
 * can't run here. It keeps a product table and the user's purchases, both empty until a test's
 * own call fills them, so the user is unpaid by default. Answers are posted to the main thread.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String, val type: String, val price: String)

class Purchase(val sku: String, val type: String, val purchaseState: Int, val purchaseToken: String) {
    object PurchaseState { const val PURCHASED = 1 }
    class PurchasesResult(val purchasesList: MutableList<Purchase>?)
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class SkuDetailsParams(val skus: List<String>, val type: String) {
    class Builder {
        private var skus = listOf<String>()
        private var type = ""
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }
    companion object { fun newBuilder() = Builder() }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private lateinit var skuDetails: SkuDetails
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }
    companion object { fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }
    companion object { fun newBuilder() = Builder() }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType { const val SUBS = "subs" }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        /**
         * This is ignored here, unlike Play Billing 3.x, whose build throws unless pending
         * purchases were enabled.
         */
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!)
    }

    private val main = Handler(Looper.getMainLooper())

    /**
     * Setup always reports OK here, and onBillingServiceDisconnected is never called, unlike the
     * Play client, which can fail to connect or drop the connection.
     */
    fun startConnection(l: BillingClientStateListener) {
        main.post { l.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryPurchases(type: String) = Purchase.PurchasesResult(purchases.filter { it.type == type }.toMutableList())

    fun querySkuDetailsAsync(params: SkuDetailsParams, l: SkuDetailsResponseListener) {
        val found = products.filter { it.type == params.type && it.sku in params.skus }.toMutableList()
        main.post { l.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), found) }
    }

    /**
     * No purchase screen is shown and the activity is ignored here. The result depends only on
     * approved, unlike Play Billing, which asks the user.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val details = params.skuDetails
        main.post {
            if (details.sku in approved) {
                val p = Purchase(details.sku, details.type, Purchase.PurchaseState.PURCHASED, "token-${purchases.size + 1}")
                purchases.add(p)
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(p))
            } else {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {
        val held = purchases.any { it.purchaseToken == params.purchaseToken }
        main.post { l.onAcknowledgePurchaseResponse(BillingResult(if (held) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED)) }
    }

    companion object {
        /** The store's product table; empty unless a test fills it. */
        val products = mutableListOf<SkuDetails>()
        /** The user's purchases; empty unless a test or an approved flow adds one. */
        val purchases = mutableListOf<Purchase>()
        /** Skus whose billing flow a test has said goes through. */
        val approved = mutableSetOf<String>()

        fun newBuilder(context: Context) = Builder()
    }
}
