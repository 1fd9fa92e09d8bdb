/*
 * Collects payment for a plan through a radio group of saved methods plus a New card option. It
 * has card fields and, when KYC is required, name and country fields. init stores the countries,
 * the KYC flag and the listener, and fills the country spinner; drawPaymentMethods adds each saved
 * method as a radio button tagged with its PaymentMethod. On Purchase, the checked button's tag
 * picks the path: a saved method is passed on as is, while New card, which has no tag, goes
 * through readCard. readCard checks each field and builds a BillingInfo. Scan only calls the
 * listener, which can fill the fields back through setCreditCardDetails.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import flyp.android.R;
import flyp.android.pojo.Country;
import flyp.android.pojo.purchase.BillingInfo;
import flyp.android.pojo.purchase.PaymentMethod;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Card form for a plan purchase: a saved payment method or a new card (typed or scanned). Plans
 * that require KYC also ask for the holder's name and country. The fields are checked before the
 * purchase is handed to the listener.
 */
public class StripePurchaseView extends LinearLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private RadioGroup rgMethods;
    private LinearLayout cardLayout, kycLayout;
    private EditText eNumber, eMonth, eYear, eCvv, eName;
    private Spinner sCountry;
    private Button bScan, bPurchase;

    /**
     * Same order as the country spinner's labels, so readCard can use the spinner position as an
     * index here.
     */
    private List<Country> countries;
    private boolean kycRequired;
    private StripeViewListener listener;

    public StripePurchaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        rgMethods = (RadioGroup) findViewById(R.id.sp_methods);
        cardLayout = (LinearLayout) findViewById(R.id.sp_card_layout);
        kycLayout = (LinearLayout) findViewById(R.id.sp_kyc_layout);
        eNumber = (EditText) findViewById(R.id.sp_card_number);
        eMonth = (EditText) findViewById(R.id.sp_expiry_month);
        eYear = (EditText) findViewById(R.id.sp_expiry_year);
        eCvv = (EditText) findViewById(R.id.sp_cvv);
        eName = (EditText) findViewById(R.id.sp_name);
        sCountry = (Spinner) findViewById(R.id.sp_country);
        bScan = (Button) findViewById(R.id.sp_scan);
        bPurchase = (Button) findViewById(R.id.sp_purchase);

        rgMethods.setOnCheckedChangeListener(this);
        bScan.setOnClickListener(this);
        bPurchase.setOnClickListener(this);
    }

    public void init(int color, ArrayList<Country> supportedCountries, boolean kycRequired, StripeViewListener listener) {
        this.countries = supportedCountries;
        this.kycRequired = kycRequired;
        this.listener = listener;

        bPurchase.setBackgroundColor(color);
        bScan.setTextColor(color);
        // When KYC is not required the KYC fields are hidden, and readCard then ignores the name
        // and country.
        kycLayout.setVisibility(kycRequired ? VISIBLE : GONE);
        List<String> names = new ArrayList<>();
        for (Country country : supportedCountries) {
            names.add(country.getName());
        }
        sCountry.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, names));
    }

    /** Saved methods are offered above "New card", which stays the default. */
    public void drawPaymentMethods(List<PaymentMethod> paymentMethods) {
        for (int i = 0; i < paymentMethods.size(); i++) {
            RadioButton rb = new RadioButton(getContext());
            rb.setText(paymentMethods.get(i).getName());
            rb.setTag(paymentMethods.get(i));
            // Inserting at index i keeps the saved methods in list order ahead of the children
            // already in the group; the tag is what onClick reads back.
            rgMethods.addView(rb, i);
        }
    }

    public void setCreditCardDetails(String cardNumber, int expiryMonth, int expiryYear, String cvv) {
        // Switches to New card so the filled fields are visible and used on Purchase.
        rgMethods.check(R.id.sp_method_new);
        eNumber.setText(cardNumber);
        // A month or year of 0 or less means none was supplied, so that field is left blank for
        // the user.
        eMonth.setText(expiryMonth > 0 ? String.valueOf(expiryMonth) : "");
        eYear.setText(expiryYear > 0 ? String.valueOf(expiryYear) : "");
        eCvv.setText(cvv);
    }

    public void enablePurchaseButton() {
        bPurchase.setEnabled(true);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Card fields are needed only for New card; choosing a saved method hides them.
        cardLayout.setVisibility(checkedId == R.id.sp_method_new ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sp_scan) {
            listener.onScanPressed();
            return;
        }
        // A null tag, as on New card, means a typed card must be read.
        PaymentMethod method = (PaymentMethod) findViewById(rgMethods.getCheckedRadioButtonId()).getTag();
        BillingInfo billingInfo = null;
        if (method == null) {
            billingInfo = readCard();
            // A failed check has already marked its field, so nothing is sent and the button stays
            // enabled.
            if (billingInfo == null) {
                return;
            }
        }
        // enabled again by the activity when the purchase fails
        bPurchase.setEnabled(false);
        listener.onPurchasePressed(method, billingInfo);
    }

    /** The typed card, or null after marking the first field that fails its check. */
    private BillingInfo readCard() {
        // Spaces and hyphens are dropped so grouped input such as 1234 5678 can pass the digit
        // check.
        String number = eNumber.getText().toString().replaceAll("[ -]", "");
        int month = toInt(eMonth.getText().toString());
        int year = toInt(eYear.getText().toString());
        // A two-digit year is read as 20xx; the -1 that toInt returns for bad input becomes 1999,
        // which the expiry check rejects.
        if (year < 100) {
            year += 2000;
        }
        String cvv = eCvv.getText().toString();
        String name = eName.getText().toString().trim();
        Calendar now = Calendar.getInstance();
        // Months are counted as year*12+month, so comparing two counts compares calendar months.
        // Calendar.MONTH is 0-based, hence the +1, and a card that expires this month still
        // passes.
        int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;

        // Checks run in this order and stop at the first failure, which gets the error and the
        // focus.
        if (!number.matches("\\d{13,19}") || !passesLuhn(number)) {
            return invalid(eNumber, R.string.sp_invalid_number);
        }
        if (month < 1 || month > 12 || year * 12 + month < thisMonth) {
            return invalid(eMonth, R.string.sp_invalid_expiry);
        }
        // Three or four digits only; anything else, including an empty field, fails.
        if (!cvv.matches("\\d{3,4}")) {
            return invalid(eCvv, R.string.sp_invalid_cvv);
        }
        if (kycRequired && name.isEmpty()) {
            return invalid(eName, R.string.sp_invalid_name);
        }
        // Name and country code are sent only when KYC is required, and the country comes from the
        // spinner position.
        return kycRequired
                ? new BillingInfo(number, month, year, cvv, name, countries.get(sCountry.getSelectedItemPosition()).getIso2())
                : new BillingInfo(number, month, year, cvv, null, null);
    }

    private BillingInfo invalid(EditText field, int message) {
        field.setError(getResources().getString(message));
        field.requestFocus();
        return null;
    }

    private static int toInt(String s) {
        // Anything but one to four digits, such as an empty field or letters, gives -1, which
        // fails the later range checks.
        return s.matches("\\d{1,4}") ? Integer.parseInt(s) : -1;
    }

    /** Card numbers end in a check digit: doubling every second digit from the right sums to a multiple of 10. */
    private static boolean passesLuhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            // i counts from the right, so i = 0 is the last digit. For 59, the 9 stays 9 and the 5
            // doubles to 10, which becomes 1, giving a sum of 10, a pass.
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                // Subtracting 9 from a doubled digit above 9 is the same as adding its two digits:
                // 14 becomes 5.
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    public interface StripeViewListener {
        void onScanPressed();

        void onPurchasePressed(PaymentMethod paymentMethod, BillingInfo billingInfo);
    }
}
