// Stand-in for com.android.billingclient:billing 5.x (not served here): what the store stand-in
// hands back. A test builds its Purchase objects for BillingClient.setTestPurchases.
package com.android.billingclient.api

/**
 * Built straight from its fields here, whereas the library's Purchase is built from the store's
 * JSON and signature.
 */
class Purchase(val products: List<String>, val purchaseToken: String, val purchaseState: Int = PurchaseState.PURCHASED) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    override fun toString() = "Purchase(products=$products, purchaseToken=$purchaseToken, purchaseState=$purchaseState)"
}

class PurchaseHistoryRecord internal constructor(val products: List<String>, val purchaseToken: String) {
    override fun toString() = "PurchaseHistoryRecord(products=$products, purchaseToken=$purchaseToken)"
}

class ProductDetails internal constructor(internal val productId: String, val title: String)
