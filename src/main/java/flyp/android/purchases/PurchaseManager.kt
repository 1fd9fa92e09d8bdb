/*
 * Connects to Play Billing as soon as it is constructed and passes the connection outcome and
 * subscription purchases to a PurchaseView. Setup counts as success only when the response is OK
 * and subscriptions are supported, and a disconnect counts as an error. purchaseSubscription
 * launches its flow on the same client, so it depends on that connection.
 */
package flyp.android.purchases

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

class PurchaseManager(
    val activity: Activity,
    val purchaseView: PurchaseView
) : PurchasesUpdatedListener {

    /**
     * Registering this object as the listener sends purchase results to onPurchasesUpdated; the
     * first access, in init, builds the client.
     */
    val client: BillingClient by lazy {
        BillingClient
            .newBuilder(activity)
            .setListener(this)
            .build()
    }

    init {
        startConnection()
    }

    private fun startConnection() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(@BillingClient.BillingResponse responseCode: Int) {
                // An OK setup on a device without subscription support is still reported as an
                // error.
                if (responseCode == BillingClient.BillingResponse.OK && areSubscriptionsSupported()) {
                    onClientSuccess()
                } else {
                    onClientError()
                }
            }

            override fun onBillingServiceDisconnected() {
                onClientError()
            }
        })
    }

    // Reports only the most recent purchase
    override fun onPurchasesUpdated(
        @BillingClient.BillingResponse responseCode: Int,
        purchases: MutableList<Purchase>?
    ) {
        // The responseCode is ignored, and a null or empty list reports nothing; given purchase
        // times 100 and 200, only the purchase at 200 reaches the view.
        purchases
            ?.sortedBy { it.purchaseTime }
            ?.lastOrNull()
            ?.let { purchaseView.onPurchaseSuccess(it) }
    }

    /**
     * Nothing is returned here; the outcome arrives later through onPurchasesUpdated.
     */
    fun purchaseSubscription(skuId: String) {
        BillingFlowParams.newBuilder()
            .setSku(skuId)
            .setType(BillingClient.SkuType.SUBS)
            .build()
            .also { client.launchBillingFlow(activity, it) }
    }

    private fun onClientError() {
        purchaseView.onClientError()
    }

    private fun onClientSuccess() {
        purchaseView.onClientSuccess()
    }

    private fun areSubscriptionsSupported() =
        client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK
}
