package flyp.android.pojo.purchase;

/**
 * A way to pay that the server offers, read from JSON.
 */
public class PaymentMethod {
    private String id, name;

    public String getId() {
        return id;
    }
    public String getName() {
        return name;
    }
}
