package flyp.android.util.feature;

import io.card.payment.CreditCard;

/**
 * Text for the dialog that shows what card.io read from a card.
 */
public class CreditCardUtil {
    private static CreditCardUtil instance;

    public static CreditCardUtil getInstance() {
        if (instance == null) {
            instance = new CreditCardUtil();
        }
        return instance;
    }

    /**
     * Only the last four digits are shown; expiry and the CVV length only when the scan has them.
     */
    public String getSummary(CreditCard card) {
        String number = card.cardNumber == null ? "" : card.cardNumber;
        StringBuilder sb = new StringBuilder("Card Number: **** " + number.substring(Math.max(0, number.length() - 4)) + "\n");
        if (card.expiryMonth > 0 && card.expiryYear > 0) {
            sb.append("Expiration Date: ").append(card.expiryMonth).append("/").append(card.expiryYear).append("\n");
        }
        if (card.cvv != null) {
            sb.append("CVV has ").append(card.cvv.length()).append(" digits.\n");
        }
        return sb.toString();
    }
}
