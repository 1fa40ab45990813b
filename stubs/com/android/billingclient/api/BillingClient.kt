// Stand-in for com.android.billingclient:billing 5.x (not served here). The store always answers
// unpaid: the purchase history is empty, every queried product is offered (titled by its id), and
// a billing flow ends USER_CANCELED with no purchases. Only a test's call to setTestPurchases
// changes that: the next billing flow then buys those purchases and they enter the history.
// Results are posted to the main looper, as the real client delivers them.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener!!)
    }

    private val handler = Handler(Looper.getMainLooper())

    fun startConnection(listener: BillingClientStateListener) {
        handler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {}

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val code = if (history.any { it.purchaseToken == params.purchaseToken }) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        handler.post { listener.onAcknowledgePurchaseResponse(BillingResult(code)) }
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        // Consuming removes the purchase from this stub's history. The library's purchase history
        // still lists consumed purchases.
        val code = if (history.removeAll { it.purchaseToken == params.purchaseToken }) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        handler.post { listener.onConsumeResponse(BillingResult(code), params.purchaseToken) }
    }

    fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) =
        queryPurchaseHistoryAsync(params.productType, listener)

    /**
     * The product type is ignored here, and every purchase in the history is returned.
     */
    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        val records = history.map { PurchaseHistoryRecord(it.products, it.purchaseToken) }
        handler.post { listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), records) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val details = params.productList.map { ProductDetails(it.productId, it.productId) }
        handler.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    /**
     * No purchase screen is shown and the activity is not used; the outcome depends only on the
     * test purchases.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val ids = params.productDetailsParamsList.map { it.productDetails.productId }
        val bought = testPurchases.filter { purchase -> purchase.products.any { it in ids } }
        testPurchases = testPurchases - bought
        history += bought
        handler.post {
            if (bought.isEmpty()) listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            else listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), bought.toMutableList())
        }
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        private var testPurchases = listOf<Purchase>()
        private val history = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** Test hook: empties the history; the next billing flow for their products buys these. */
        @JvmStatic
        fun setTestPurchases(purchases: List<Purchase>) {
            testPurchases = purchases
            history.clear()
        }
    }
}

class BillingResult internal constructor(val responseCode: Int) {
    override fun toString() = "Response Code: $responseCode"
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}
