// Stand-in for the store's billing library (com.android.billingclient, the old API with int
// response codes), which no registry serves. Billing is not rebuilt here: this stand-in connects
// at once, answers the product ids it is asked for with a description and a price, holds no
// purchases and answers every billing flow unpaid. Only a test's own call may hand it a purchase
// (BillingClient.purchasesHeld). Called members only.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResponse.OK)
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(BillingResponse.OK, params.skusList.mapTo(ArrayList()) { SkuDetails(it) })

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(ArrayList(purchasesHeld))

    /** Every billing flow is answered unpaid. */
    fun launchBillingFlow(activity: Activity?, params: BillingFlowParams): Int {
        listener?.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
        return BillingResponse.USER_CANCELED
    }

    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        purchasesHeld.removeAll { it.purchaseToken == purchaseToken }
        listener.onConsumeResponse(BillingResponse.OK, purchaseToken)
    }

    companion object {
        /** The purchases the store holds: none, unless a test adds one. */
        val purchasesHeld = ArrayList<Purchase>()

        fun newBuilder(context: Context) = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: MutableList<SkuDetails>?)
}

interface ConsumeResponseListener {
    fun onConsumeResponse(responseCode: Int, purchaseToken: String?)
}

class Purchase(val sku: String, val purchaseToken: String) {
    class PurchasesResult(val purchasesList: List<Purchase>)
}

/** A product; the number in its id is how many coins it holds. */
class SkuDetails(val sku: String) {
    private val coins = sku.substringAfterLast('.').takeWhile { it.isDigit() }.toInt()
    val description = "$coins coins"
    val price = String.format("$%.2f", coins * 0.05)
}

class SkuDetailsParams(val skusList: List<String>) {
    class Builder {
        private var skusList = emptyList<String>()
        fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }
        fun setType(type: String) = this
        fun build() = SkuDetailsParams(skusList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails?) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
