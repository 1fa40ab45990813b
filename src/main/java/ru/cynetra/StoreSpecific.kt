/*
 * Groups store-specific actions behind one singleton: returning a fixed signature string, opening
 * the app's store listing, and buying the "no_ads" in-app product. The purchase path is
 * disableAds, which runs a chain of callbacks: connect a billing client, query purchase history,
 * and then either turn ads off at once or query product details and launch the billing flow. The
 * purchase listener acknowledges finished purchases and turns ads off when the acknowledgement
 * succeeds. All these callbacks, and both displayError overloads, share the single billingClient
 * field, and each end point ends the connection and clears it.
 */
package ru.cynetra

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.google.android.gms.tasks.Task

import es.dmoral.toasty.Toasty

import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.log

object StoreSpecific {

  private val signMd5 = "A9:6F:86:F5:E5:51:58:D4:41:CE:9C:C4:9C:B4:D8:CC"
  private val context = Application.instance
  /**
   * Callbacks read the client through this field rather than a captured local. Once it is cleared,
   * their safe calls become no-ops.
   */
  private var billingClient: BillingClient? = null

  fun getSignMd5() = signMd5

  fun handleIntent(intent: Intent): Boolean {
    return false
  }

  /**
   * Uses the market URI scheme with this package name. If no activity can handle the intent,
   * startActivity throws, and the exception is logged and shown as a generic error toast.
   */
  fun openAppPage(context: Activity) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
      data = Uri.parse("market://details?id=${context.packageName}")
    }
    try {
      context.startActivity(intent)
    } catch (e: Exception) {
      log.e("Can't open GooglePlay", e)
      Toasty.error(context, R.string.wtf_error).show()
    }
  }

  fun checkForUpdates(
    activity: AppCompatActivity,
    activityResultLauncher: ActivityResultLauncher<*>,
    onUpdateCanceled: (() -> Unit)? = null
  ) {
  }

  private fun checkForUpdatesSuccess(function: (Any?) -> Unit, result: Any?) {
    function(result)
  }

  private fun checkForUpdatesFailure(tag: String?, e: java.lang.Exception) {
    log.e("Can't obtain appUpdateInfo. (${e.message})", true, tag)
  }

  fun rateApp(context: Activity) {
  }

  private fun rateAppReviewDone(task: Task<Void>) {
    log.d("ReviewFlow is done!", true, "rateApp")
  }

  /**
   * Ends the billing connection and shows a generic error. The work runs on the UI thread so
   * callers on any thread can use it, and the destroyed check skips the toast for an activity that
   * has already finished.
   */
  private fun displayError(activity: Activity) {
    activity.runOnUiThread {
      billingClient?.endConnection()
      billingClient = null
      if (!activity.isDestroyed) {
        Toasty.error(activity, R.string.wtf_error, Toast.LENGTH_LONG).show()
      }
    }
  }

  /**
   * Same teardown as the overload above, but the message depends on the response code.
   * BILLING_UNAVAILABLE has its own text, and NETWORK_ERROR and SERVICE_UNAVAILABLE both ask to
   * check the connection. Any other code gets the generic error with the result's text appended,
   * for example "(… responseCode 7 …)".
   */
  private fun displayError(billingResult: com.android.billingclient.api.BillingResult, activity: Activity) {
    activity.runOnUiThread {
      billingClient?.endConnection()
      billingClient = null
      val errorMsg = when (billingResult.responseCode) {
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> activity.getString(R.string.billing_unavailable_error)
        BillingClient.BillingResponseCode.NETWORK_ERROR -> activity.getString(R.string.check_connection)
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> activity.getString(R.string.check_connection)
        else -> activity.getString(R.string.wtf_error) + " ($billingResult)"
      }
      if (!activity.isDestroyed) {
        Toasty.error(activity, errorMsg, Toast.LENGTH_LONG).show()
      }
    }
  }

  fun disableAds(activity: Activity) {
    var purchasesUpdatedListener: PurchasesUpdatedListener? = null

    // Ends any connection left from an earlier call before a new client replaces it in the field.
    billingClient?.endConnection()

    // Receives the outcome of the billing flow started below. Only an OK code is acted on; any
    // other code, such as a user cancel, produces just the log line.
    purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchaseList ->
      log.i("onPurchasesUpdated $billingResult", true, "[Billing]")
      when (billingResult.responseCode) {
        BillingClient.BillingResponseCode.OK -> {
          if (purchaseList != null) {
            for (purchase in purchaseList) {
              // Only purchases that are in PURCHASED state and contain "no_ads" go on to be
              // acknowledged. Pending purchases and other products are logged and skipped.
              if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || !purchase.products.contains("no_ads")) {
                log.i("Skipping purchase in state ${purchase.purchaseState} for ${purchase.products}", true, "[Billing]")
                continue
              }
              val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                  .setPurchaseToken(purchase.purchaseToken)
                  .build()
              // Ads are disabled only when the acknowledgement returns OK. If it fails, a log line
              // is the only effect and the client stays connected.
              billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { acknowledgeBillingResult ->
                when (acknowledgeBillingResult.responseCode) {
                  BillingClient.BillingResponseCode.OK -> {
                    log.i("Payment successful. Disabling ads...", true, "[Billing]")
                    activity.runOnUiThread {
                      if (!activity.isDestroyed ) {
                        Toasty.success(activity, R.string.thank_for_purchase, Toast.LENGTH_LONG).show()
                      }
                    }
                    Settings.advEnabled = false
                    billingClient?.endConnection()
                    billingClient = null
                  }
                  else -> {
                    log.e("acknowledgePurchase() failed! " + acknowledgeBillingResult.toString() + "}", true, "[Billing]")
                  }
                }
              }
            }
          } else {
            log.e("purchaseList is null!", true, "[Billing]")
          }
        }
      }
    }

    // The listener was assigned just above, so this block always runs and builds a fresh client
    // bound to it.
    purchasesUpdatedListener?.let { purchasesUpdatedListener ->
      billingClient = BillingClient.newBuilder(activity)
          .setListener(purchasesUpdatedListener)
          .enablePendingPurchases()
          .build()
    }

    // Setup is asynchronous, so disableAds returns before any query runs. Everything from here on
    // happens in callbacks.
    billingClient?.startConnection(object : BillingClientStateListener {
      override fun onBillingServiceDisconnected() {
        log.d("Billing disconnected", true, "[Billing]")
      }

      override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
          BillingClient.BillingResponseCode.OK -> {
            log.d("Billing client connected", true, "[Billing]")
            // Checked again because another disableAds call or an error path may have cleared the
            // field before setup finished.
            if (billingClient != null) {
              //first check purchase history
              val queryPurchaseHistoryParams =
                  QueryPurchaseHistoryParams.newBuilder()
                      .setProductType(BillingClient.SkuType.INAPP)
                      .build()
              // History is checked first so that an earlier purchase of "no_ads" turns ads off
              // without starting a new billing flow.
              billingClient!!.queryPurchaseHistoryAsync(queryPurchaseHistoryParams) { historyBillingResult, purchaseHistoryRecordList ->
                when (historyBillingResult.responseCode) {
                  BillingClient.BillingResponseCode.OK -> {
                    log.d("Purchase history size: ${purchaseHistoryRecordList?.size}", true, "[Billing]")
                    val productId = "no_ads"
                    var alreadyBought = false
                    // A null history list is treated as no purchases and leads to the buy path. A
                    // record whose products include "no_ads" sets alreadyBought to true.
                    purchaseHistoryRecordList?.forEach {
                      log.d("History item: $it", true, "[Billing]")
                      if (it.products.contains(productId)) {
                        alreadyBought = true
                      }
                    }
                    if (!alreadyBought) {
                      //prepare and start request
                      val queryProductDetailsParams =
                          QueryProductDetailsParams.newBuilder()
                              .setProductList(
                                  listOf(
                                      QueryProductDetailsParams.Product.newBuilder()
                                          .setProductId(productId)
                                          .setProductType(BillingClient.SkuType.INAPP)
                                          .build()))
                              .build()

                      billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { productDetailsResult, productDetailsList ->
                        if (productDetailsResult.responseCode == BillingClient.BillingResponseCode.OK) {
                          // The query asks only for "no_ads", so the first entry is that product.
                          // An empty list means it was not found and is reported with the generic
                          // error.
                          if (productDetailsList.isNotEmpty()) {
                            val productDetails = productDetailsList.first()
                            log.d("Product details received: ${productDetails.title} ", true, "[Billing]")

                            val productDetailsParamsList = listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build())

                            val billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build()

                            // Launch the billing flow
                            val launchBillingFlowResult =
                                billingClient?.launchBillingFlow(activity, billingFlowParams)

                            // Because of the safe call, this is null only when billingClient was
                            // cleared between the details query and the launch.
                            if (launchBillingFlowResult == null) {
                              log.e("launchBillingFlowResult is null!", true, "[Billing]")
                              displayError(activity)
                            } else if (launchBillingFlowResult.responseCode != BillingClient.BillingResponseCode.OK
                            ) {
                              log.e("Can't launch billing flow Result: ${launchBillingFlowResult.toString()}", true, "[Billing]")
                              displayError(launchBillingFlowResult, activity)
                            } else {
                              // The final result arrives later, in purchasesUpdatedListener.
                              log.i("Billing flow started successfully", true, "[Billing]")
                            }
                          } else {
                            log.e("Empty product details list ", true, "[Billing]")
                            displayError(activity)
                          }
                        } else {
                          log.e("Can't query product details  Result: ${productDetailsResult.toString()}", true, "[Billing]")
                          displayError(productDetailsResult, activity)
                        }
                      }
                    } else {
                      //done. Already bought
                      activity.runOnUiThread {
                        if (!activity.isDestroyed) {
                          Toasty.success(activity, R.string.thank_for_purchase).show()
                        }
                        billingClient?.endConnection()
                        billingClient = null
                      }
                      log.d("Already bought! Disable ads...", true, "[Billing]")
                      Settings.advEnabled = false
                    }
                  }
                  else -> {
                    log.e("Can't query purchase history. Result: ${historyBillingResult.toString()}", true, "[Billing]")
                    displayError(historyBillingResult, activity)
                  }
                }
              }
            }
          }
          else -> {
            // Any setup result other than OK ends the client and shows the message that
            // displayError maps from the response code.
            log.e("Can't connect to billing. Result: $billingResult", true, "[Billing]")
            displayError(billingResult, activity)
          }
        }
      }
    })
  }
}
