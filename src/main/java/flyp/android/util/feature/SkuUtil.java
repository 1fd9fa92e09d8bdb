/*
 * Stores subscription prices and product ids in preferences and reads them back. setSkus sorts
 * each ProductInfo into monthly or yearly by a substring of its SKU, then saves a currency-symbol
 * price and a converted SKU. getPriceInfo and getSku read those values back by key and return ""
 * for an unknown key or when nothing is stored. The shared instance keeps the PreferenceManager
 * from the first getInstance call and ignores any passed later.
 */
package flyp.android.util.feature;

import flyp.android.logging.Log;
import flyp.android.pojo.purchase.ProductInfo;
import flyp.android.storage.PreferenceManager;

import java.util.Currency;
import java.util.List;

public class SkuUtil {

	private static final String TAG = SkuUtil.class.getSimpleName();

	public static final String YEARLY_PRICE = "YEARLY_PRICE";
	public static final String MONTHLY_PRICE = "MONTHLY_PRICE";

	public static final String MONTHLY_SKU = "mSku";
	public static final String YEARLY_SKU = "ySku";

	private static final String PERSONA = "persona";
	private static final String ADDONPERSONA = "addonpersona";

	private static SkuUtil instance;

	private PreferenceManager prefs;
	private Log log;

	public static SkuUtil getInstance(PreferenceManager prefs) {
		if (instance == null) {
			instance = new SkuUtil(prefs);
		}
		return instance;
	}

	/**
	 * The constructor is public, so separate instances can exist alongside the shared one.
	 */
	public SkuUtil(PreferenceManager prefs) {
		this.prefs = prefs;
		this.log = Log.getInstance();
	}

	/**
	 * Inserts a "." before the first occurrence of "persona". For example, "monthlyaddonpersona"
	 * becomes "monthlyaddon.persona". SKUs without "addonpersona" are returned unchanged.
	 */
	private String convertSku(String sku) {
		if (sku.contains(ADDONPERSONA)) {
			return sku.substring(0, sku.indexOf(PERSONA)) + "."
					+ sku.substring(sku.indexOf(PERSONA), sku.length());
		}
		return sku;
	}

	/**
	 * Takes in a list of {@link ProductInfo} and stores the price info and sku
	 * in a user preference.
	 * 
	 * @param productInfoList
	 *            List<ProductInfo>
	 */
	public void setSkus(List<ProductInfo> productInfoList) {
		if (productInfoList != null) {
			for (ProductInfo pi : productInfoList) {
				// Currency.getInstance throws for a code that is not ISO 4217. The symbol depends
				// on the default locale, so "USD" with price "4.99" can give "$4.99". A SKU
				// matching both periods counts as monthly, and a later product of the same period
				// overwrites an earlier one.
				String price = Currency.getInstance(pi.getCurrency())
						.getSymbol() + pi.getPrice();
				if (pi.getSKU().contains("monthly")
						|| pi.getSKU().contains("Monthly")) {
					prefs.putString(MONTHLY_PRICE, price);
					prefs.putString(MONTHLY_SKU, convertSku(pi.getSKU()));
				} else if (pi.getSKU().contains("yearly")
						|| pi.getSKU().contains("Yearly")) {
					prefs.putString(YEARLY_PRICE, price);
					prefs.putString(YEARLY_SKU, convertSku(pi.getSKU()));
				}
			}
		}
	}

	/**
	 * Takes in a subscription key ({@link #YEARLY_PRICE} or
	 * {@link #MONTHLY_PRICE}) and returns the value stored for that key in a
	 * user preference.
	 * 
	 * @param name
	 *            String
	 * @return String
	 */
	public String getPriceInfo(String name) {
		if (name.equals(MONTHLY_PRICE)) {
			return prefs.getString(MONTHLY_PRICE, "");
		} else if (name.equals(YEARLY_PRICE)) {
			return prefs.getString(YEARLY_PRICE, "");
		}
		return "";
	}

	public String getSku(String name) {
		if (name.equals(MONTHLY_SKU)) {
			return prefs.getString(MONTHLY_SKU, "");
		} else if (name.equals(YEARLY_SKU)) {
			return prefs.getString(YEARLY_SKU, "");
		}
		return "";
	}
}
