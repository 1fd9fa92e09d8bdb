/*
 * Shows one system plan's details and a purchase button, filled in by init and reporting taps to a
 * listener. Inflation binds the child views and hides the flag, the KDDI image, the logo and its
 * powered-by label, so each stays hidden until its bitmap setter supplies an image. init must run
 * before the button is pressed, because the listener is stored only there. It also builds the
 * limits line, the localized price sentence and the colored terms line from the plan.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.logging.Log;
import flyp.android.pojo.purchase.SystemPlan;

import java.text.NumberFormat;

public class SystemPlanDetailsView extends RelativeLayout implements View.OnClickListener {
    // =============================================================================================
    // Fields
    // =============================================================================================
    // ----- Constants -----
    private static final String TAG = "SystemPlanDetailsView";

    // ----- Utilities -----
    private Log log;

    // ----- UI -----
    private Button button;
    private ImageView iFlag, iKddi, iLogo;
    private TextView tDescription, tLimits, tPoweredBy, tPrice, tTos;

    // ----- Fields -----
    private SystemPlanDetailsViewListener listener;

    // =============================================================================================
    // Constructors and inflation
    // =============================================================================================
    public SystemPlanDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        log = Log.getInstance();
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        iKddi = findViewById(R.id.systemplan_details_kddi);
        iFlag = findViewById(R.id.systemplan_details_flag);
        iLogo = findViewById(R.id.systemplan_details_logo);
        tPoweredBy = findViewById(R.id.systemplan_details_poweredBy);
        // Hidden here so a plan without images leaves no empty image slots; setFlagBitmap,
        // setKddiBitmap and setLogoBitmap make them visible again.
        iKddi.setVisibility(GONE);
        iFlag.setVisibility(GONE);
        iLogo.setVisibility(GONE);
        tPoweredBy.setVisibility(GONE);

        tDescription = findViewById(R.id.systemplan_details_description);
        tLimits = findViewById(R.id.systemplan_details_limits);
        tPrice = findViewById(R.id.systemplan_details_price);
        tTos = findViewById(R.id.systemplan_details_tos);
        button = findViewById(R.id.systemplan_details_button);
        // The view handles its own clicks, and onClick checks the button's id before calling the
        // listener.
        button.setOnClickListener(this);
    }

    // =============================================================================================
    // Initialization
    // =============================================================================================
    public void init(SystemPlan systemPlan, int color, boolean recharge, SystemPlanDetailsViewListener systemPlanDetailsViewListener) {
        // ----- Initialize fields -----
        listener = systemPlanDetailsViewListener;

        // ----- Button background -----
        button.setBackgroundColor(color);

        // ----- Description -----
        tDescription.setText(systemPlan.getDescription());

        // ----- Limits -----
        boolean isLimitsEmpty = false;
        // Once either allowance is unlimited, the finite count of the other one is not shown in
        // the limits line.
        if (systemPlan.isUnlimitedMinutes() || systemPlan.isUnlimitedSms()) {
            isLimitsEmpty = true;
        }
        StringBuilder sbLimits = new StringBuilder();
        if (systemPlan.isUnlimitedMinutes()) {
            sbLimits.append("Unlimited minutes");
        } else if (!isLimitsEmpty) {
            sbLimits.append(systemPlan.getMinutes());
            sbLimits.append(" minutes");
        }
        // The separator is added only after something was written for minutes. Traced: 100 minutes
        // and 50 SMS give "100 minutes | 50 SMS", both unlimited give "Unlimited minutes |
        // Unlimited SMS", and unlimited SMS alone gives just "Unlimited SMS".
        if (sbLimits.length() != 0) {
            sbLimits.append(" | ");
        }
        if (systemPlan.isUnlimitedSms()) {
            sbLimits.append("Unlimited SMS");
        } else if (!isLimitsEmpty) {
            sbLimits.append(systemPlan.getSms());
            sbLimits.append(" SMS");
        }
        tLimits.setText(sbLimits.toString());

        // ----- Price and TOS -----
        double price = Double.parseDouble(systemPlan.getAmount());
        // The amount string is parsed as a double, so a non-numeric amount throws here; the
        // currency format follows the device's default locale, e.g. 4.99 becomes "$4.99" under a
        // US locale.
        String priceStr = NumberFormat.getCurrencyInstance().format(price);
        // The leading newline adds space above the sentence, which reads e.g. "For just $4.99, you
        // get 30 days of:".
        tPrice.setText("\nFor just " + priceStr + ", you get " + systemPlan.getDuration() + " days of:");
        // Html.fromHtml turns the font tag into a color span, which is why the text is set with
        // the SPANNABLE buffer type.
        Spanned text = Html.fromHtml("By continuing, you accept our <font color='#45c3fa'>Terms and Conditions</font>.");
        tTos.setText(text, TextView.BufferType.SPANNABLE);

        // Without recharge the button keeps the text the layout gave it.
        if (recharge) {
            button.setText(R.string.recharge_plan);
        }
    }

    // =============================================================================================
    // Click listeners
    // =============================================================================================
    @Override public void onClick(View view) {
        // listener is null until init runs, so a click before init would throw.
        if (view.getId() == R.id.systemplan_details_button) {
            listener.onPurchasePressed();
        }
    }

    // =============================================================================================
    // Getters and setters
    // =============================================================================================
    public void setFlagBitmap(Bitmap bitmap) {
        iFlag.setImageBitmap(bitmap);
        iFlag.setVisibility(VISIBLE);
    }

    /**
     * The powered-by label appears together with the logo.
     */
    public void setLogoBitmap(Bitmap bitmap) {
        iLogo.setImageBitmap(bitmap);
        iLogo.setVisibility(VISIBLE);
        tPoweredBy.setVisibility(VISIBLE);
    }

    public void setKddiBitmap(Bitmap bitmap) {
        // The bitmap's size is read for the debug log, so a null bitmap throws before any image is
        // set.
        log.d(TAG, "bitmap size: x: " + bitmap.getWidth() + " y: " + bitmap.getHeight());
        iKddi.setImageBitmap(bitmap);
        iKddi.setVisibility(VISIBLE);
    }

    // =============================================================================================
    // Listener
    // =============================================================================================
    public interface SystemPlanDetailsViewListener {
        /**
         * Called once per tap on the purchase button; the view does nothing else on that tap.
         */
        void onPurchasePressed();
    }
}
