/*
 * Shown when phone verification times out, with the stored country and number and three actions:
 * request validation again, go back to edit the number, or email support. Resending calls
 * backend.validateUser. A VALIDATE_USER reply that ValidationUtil accepts stores the number in
 * E.164 form and the validation time, then opens ValidateActivity and closes this screen.
 */
package flyp.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.storage.ClientDAO;
import flyp.android.util.feature.DialerUtil;
import flyp.android.util.feature.EmailUtil;
import flyp.android.util.feature.ValidationUtil;
import flyp.android.util.text.MDNUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.StringHandler;

public class ResendValidationActivity extends FlypActivity implements StringHandler.StringListener, View.OnClickListener {

	private static String TAG = "ResendValidationActivity";
	
	private MDNUtil mdnUtil;
	private String mdn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_resend_validation);
		
		initToolbar(getString(R.string.verification_timeout_title), assetManager.getPersonaColor("1"), false);
		
		mdnUtil = MDNUtil.getInstance();
		
		// The number saved under "MDN" is read here, or an empty string if none is stored.
		mdn = prefs.getString("MDN", "");
		
		TextView cc = findViewById(R.id.ccText);
		
		cc.setText(client.getCountry() + " (" + new DialerUtil(ctx).getDialCode(client.getSupportedCountries(), client.getCountry()) + ")");
		
		TextView mdnText = findViewById(R.id.mdnText);
		
		String countryCode = client.getNumberCountryCode();
		// When the client has no number country code, the number field is left blank.
		if (countryCode != null) {
			mdnText.setText(mdnUtil.toNational(countryCode, mdn));
		}
		
		TextView emailSupportText = findViewById(R.id.emailSupportText);
		
		Button resendButton = findViewById(R.id.resendButton);
		Button editButton = findViewById(R.id.editButton);
		
		emailSupportText.setOnClickListener(this);
		resendButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		
		emailSupportText.setText("support@helpdesk.example");
				
		statTracker.onVerificationCodeTimeout(TAG);		
	}

	private void displayError(String error) {
		alertDialogUtil.showAlert(this, getString(R.string.new_account_error), getString(R.string.error_registering_your_device) + error, true);
	}
	
	@Override
	public void onStringResponse(Call call, String response) {
		
		if (call.equals(Call.VALIDATE_USER)) {
			
			// A code of -1 shows the error with no detail and keeps this screen open so the user
			// can retry.
			int validationCode = ValidationUtil.handleValidationCode(response, client, new ClientDAO());
			
			if (validationCode == -1) {
				displayError("");
				return;
			}

			// The stored number uses the same IP country code conversion as the resend request, so
			// prefs hold the form that was validated.
			prefs.putString("MDN", mdnUtil.toE164(client.getIpCountryCode(), mdn));
			
			// The validation time is stamped with the current clock in milliseconds before moving
			// on.
			preferences.setValidationTime(System.currentTimeMillis());
			
			Intent intent = new Intent(getApplicationContext(), ValidateActivity.class);
			
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onErrorResponse(Call call, String errorMessage) {
		displayError(errorMessage);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
			case R.id.resendButton:
				backend.validateUser(this, mdnUtil.toE164(client.getIpCountryCode(), mdn), client.getIpCountryCode(), client.getNumberCountryCode());
				break;
			case R.id.editButton:
				// Editing goes back to SetupActivity and finishes this screen, so Back does not
				// return to the timeout page.
				startActivity(new Intent(this, SetupActivity.class));
				finish();
				break;
			case R.id.emailSupportText:
				EmailUtil.email(app, this, null);
				break;
		}
	}
}
