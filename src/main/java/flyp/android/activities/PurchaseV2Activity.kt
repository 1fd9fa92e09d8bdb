/*
 * Abstract base activity that is its own PurchaseView, with no-op client and purchase callbacks,
 * and builds its PurchaseManager lazily on first access, passing itself twice.
 */
package flyp.android.activities

import com.android.billingclient.api.Purchase
import flyp.android.purchases.PurchaseManager
import flyp.android.purchases.PurchaseView

abstract class PurchaseV2Activity : FlypActivity(), PurchaseView {

    val billingClient : PurchaseManager by lazy { PurchaseManager(this, this) }

    override fun onClientSuccess() {}

    override fun onClientError() {}

    override fun onPurchaseSuccess(purchase: Purchase) {
        
    }

    override fun onPurchaseFail() {
        
    }

}
