/*
 * Callbacks a screen implements to hear whether the billing client connected and whether a
 * purchase went through.
 */
package flyp.android.purchases;

import com.android.billingclient.api.Purchase;

// Billing callbacks from PurchaseManager.
public interface PurchaseView {
    void onClientSuccess();

    void onClientError();

    void onPurchaseSuccess(Purchase purchase);

    void onPurchaseFail();
}
