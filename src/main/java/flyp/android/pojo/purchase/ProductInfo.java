package flyp.android.pojo.purchase;

/**
 * A store product on offer, read from JSON: its sku, price (e.g. "4.99") and ISO 4217 currency.
 */
public class ProductInfo {
    private String sku, price, currency;

    public String getSKU() {
        return sku;
    }
    public String getPrice() {
        return price;
    }
    public String getCurrency() {
        return currency;
    }
}
