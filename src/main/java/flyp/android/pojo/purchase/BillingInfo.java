package flyp.android.pojo.purchase;

/**
 * Card and holder details from the purchase form, sent as JSON with a card purchase. country is
 * an ISO2 code.
 */
public class BillingInfo {
    private String cardNumber, cvv, name, country;
    private int expiryMonth, expiryYear;

    public BillingInfo(String cardNumber, int expiryMonth, int expiryYear, String cvv, String name, String country) {
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
        this.name = name;
        this.country = country;
    }
}
