/*
 * Subscription picker: an optional card showing the existing number, then monthly and yearly
 * buttons whose taps go to a PurchaseViewListener. init decides whether the card shows and colours
 * the buttons, initPersonaLayout fills the card, and each enable method adds its price to a
 * button's label and turns it on.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import flyp.android.R;

/**
 * Subscription picker: an optional card for the existing number, then monthly and yearly buttons
 * that stay disabled until their price is known.
 */
public class PurchaseView extends LinearLayout implements View.OnClickListener {
    private LinearLayout personaLayout;
    private Button badge, bMonthly, bYearly;
    private TextView tName, tNumber, tExpiration;
    private PurchaseViewListener listener;

    public PurchaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        personaLayout = (LinearLayout) findViewById(R.id.purchase_persona_layout);
        badge = (Button) findViewById(R.id.purchase_persona_badge);
        tName = (TextView) findViewById(R.id.purchase_persona_name);
        tNumber = (TextView) findViewById(R.id.purchase_persona_number);
        tExpiration = (TextView) findViewById(R.id.purchase_persona_expiration);
        bMonthly = (Button) findViewById(R.id.purchase_monthly);
        bYearly = (Button) findViewById(R.id.purchase_yearly);
        bMonthly.setOnClickListener(this);
        bYearly.setOnClickListener(this);
    }

    public void setPurchaseViewListener(PurchaseViewListener listener) {
        this.listener = listener;
    }

    public void init(int color, boolean existingNumber) {
        // The card is hidden for a new number, so initPersonaLayout only has a visible effect when
        // existingNumber is true.
        personaLayout.setVisibility(existingNumber ? VISIBLE : GONE);
        bMonthly.setTextColor(color);
        bYearly.setTextColor(color);
    }

    public void initPersonaLayout(int color, String initials, String name, String formattedNumber, String expirationText) {
        personaLayout.setBackgroundColor(color);
        badge.setTextColor(color);
        badge.setText(initials);
        tName.setText(name);
        tNumber.setText(formattedNumber);
        tExpiration.setText(expirationText);
    }

    public void enableMonthlyCard(String priceInfo) {
        // The label is the string resource, a space, then priceInfo, so a resource reading Monthly
        // with priceInfo 4.99 gives "Monthly 4.99".
        bMonthly.setText(getResources().getString(R.string.purchase_monthly) + " " + priceInfo);
        bMonthly.setEnabled(true);
    }

    public void enableYearlyCard(String priceInfo) {
        bYearly.setText(getResources().getString(R.string.purchase_yearly) + " " + priceInfo);
        bYearly.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Anything other than the monthly button is taken as yearly, as only the two buttons are
        // wired here.
        if (v.getId() == R.id.purchase_monthly) {
            listener.onMonthlyPressed();
        } else {
            listener.onYearlyPressed();
        }
    }

    public interface PurchaseViewListener {
        void onMonthlyPressed();

        void onYearlyPressed();
    }
}
