package flyp.android.config;

/**
 * Why a purchase is made; passed as the "purchase_type" extra.
 */
public enum PurchaseType {
    NEW_NUMBER, TRIAL_UPGRADE, PREMIUM_UPGRADE
}
