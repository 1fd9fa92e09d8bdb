/*
 * Shows the subscription plan choice for either a number the user already has or a new number,
 * then passes the chosen plan on to the next purchase screen. onCreate reads the number, country
 * code and purchase type from the launching intent. It swaps in the trial persona's number for a
 * trial upgrade, then fills the view either with that persona's color and expiry or with a color
 * for the next persona slot, and asks the backend for SKUs. The SKU reply enables the two plan
 * cards and stores both SKU strings, which the press handlers put into the next intent along with
 * the purchase type.
 */
package flyp.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import flyp.android.R;
import flyp.android.config.PurchaseType;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.ProductInfo;
import flyp.android.util.feature.SkuUtil;
import flyp.android.util.text.DateTimeUtil;
import flyp.android.util.text.MDNUtil;
import flyp.android.util.text.TextUtil;
import flyp.android.views.activities.PurchaseView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.StringHandler;

import java.util.List;

public class PurchaseSetupActivity extends FlypActivity implements PurchaseView.PurchaseViewListener, StringHandler.StringListener {
	
	private static final String TAG = "PurchaseSetupActivity";

	private static final String MONTHLY = "monthly";
	private static final String YEARLY = "yearly";

	private SkuUtil skuUtil;
	private PurchaseView view;

	private String monthlySku;
	private String yearlySku;
	private String number;
    private PurchaseType purchaseType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_purchase_setup);

		view = findViewById(R.id.purchase_root);
		view.setPurchaseViewListener(this);

		DateTimeUtil dateTimeUtil = DateTimeUtil.getInstance();
		skuUtil = SkuUtil.getInstance(prefs);		
		MDNUtil mdnUtil = MDNUtil.getInstance();
		
		Bundle extras = getIntent().getExtras();
		
		// With no extras at all, the number is empty so the screen takes the new-number path, and
		// the country code and purchase type fall back to "US" and NEW_NUMBER.
		number = extras != null ? extras.getString("number") : "";
		String countryCode = extras != null ? extras.getString("countryCode") : "US";
        purchaseType = extras != null ? (PurchaseType) extras.get("purchase_type") : PurchaseType.NEW_NUMBER;

        // A trial upgrade replaces any passed number with the trial persona's number, keeping the
        // passed one only when no trial persona is found.
        if (purchaseType == PurchaseType.TRIAL_UPGRADE) {
            Persona persona = personaDAO.getTrialPersona();
            if (persona != null) {
                number = persona.getNumber();
            }
        }

		int color;
		if (number != null && number.length() > 0) {
			// The lookup key is the E.164 form built from countryCode and number, so the number
			// extra and country code must describe the same line.
			Persona p = personaDAO.getPersonaforNumber(mdnUtil.toE164(countryCode, number));
			color = assetManager.getPersonaColor(p.getColorIndex());

			String expiration;
			// Only a subscription id equal to "trial" picks the trial label and trial timestamp
			// format; any other id, including null, uses the plain expiry format.
			if (p.getSubscriptionId() != null && p.getSubscriptionId().equals("trial")) {
				expiration = getString(R.string.trial_expires) + " " + dateTimeUtil.formatTrialTimestamp(p.getExpiration());
			} else {
				expiration = getString(R.string.expires) + " " + dateTimeUtil.formatTimestamp(p.getExpiration());
			}
			view.init(color, true);
			view.initPersonaLayout(color, TextUtil.getInitials(p.getName()), p.getName(), mdnUtil.formatInternational(p.getNumber(), p.getCountryCode()), expiration);

		} else {

			// For a new number the color index is the current persona count plus one, as a string;
			// with two personas the color for "3" is used.
			color = assetManager.getPersonaColor(String.valueOf(personaDAO.getAllPersonas().size() + 1));
			view.init(color, false);
		}
		
		initToolbar(getString(R.string.subscribe), color, true);
		
		// The reply arrives in onStringResponse, and until then monthlySku and yearlySku stay
		// null.
		backend.getSkus(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStringResponse(Call call, String response) {
		
		if (call.equals(Call.GET_SKUS)) {
			
			List<ProductInfo> infos = JsonParser.getSkus(response);
			
			// A null or empty product list shows an alert and leaves both cards and both SKUs
			// unset.
			if (infos != null && infos.size() > 0) {
				
				skuUtil.setSkus(infos);
				
				view.enableMonthlyCard(skuUtil.getPriceInfo("MONTHLY_PRICE"));
				view.enableYearlyCard(skuUtil.getPriceInfo("YEARLY_PRICE"));
				
				monthlySku = skuUtil.getSku("mSku");
				yearlySku = skuUtil.getSku("ySku");
			} else {
				alertDialogUtil.showAlert(this, getString(R.string.fetch_numbers_error), getString(R.string.no_available_products_found), false);
			}
		}
	}

	@Override
	public void onErrorResponse(Call call, String errorMessage) {
		
	}

	@Override
	public void onMonthlyPressed() {
		
		statTracker.onSelectSubMonth(TAG);
		
		Intent intent = createNewIntent();
		
		intent.putExtra("SKU", monthlySku);
		intent.putExtra("MONTHLY", true);
		
		startIntent(intent);
	}
	
	@Override
	public void onYearlyPressed() {
		
		statTracker.onSelectSubYear(TAG);
		
		Intent intent = createNewIntent();
		
		intent.putExtra("SKU", yearlySku);
		intent.putExtra("YEARLY", true);
		
		startIntent(intent);
	}
	
	/**
	 * An existing number goes straight to the passport step, carried as "NUMBER"; with no number
	 * the user must first pick one in the number selector.
	 */
	private Intent createNewIntent() {
		
		if (number != null && number.length() > 0) {
			
			Intent intent = new Intent(this, PurchasePassportActivity.class);
			intent.putExtra("NUMBER", number);
            return intent;
		} else {
			
			return new Intent(this, NumberSelectorActivity.class);
		}
	}
	
	private void startIntent(Intent intent) {

        // Both plan buttons forward the purchase type from onCreate, NEW_NUMBER when there were no
        // extras.
        intent.putExtra("purchase_type", purchaseType);

		startActivity(intent);
	}	
}
