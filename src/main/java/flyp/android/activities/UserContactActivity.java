/*
 * Asks for a contact email, prefilled from EmailUtil.getPrimaryEmail, and whether the user wants
 * emails, then sends both to the backend. submit checks the address first and posts only a valid
 * one. Skipping, a successful response and cancelling the error alert all lead to proceed, which
 * opens MainActivity with NEW_PERSONA set to true and finishes this screen.
 */
package flyp.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import flyp.android.R;
import flyp.android.util.feature.EmailUtil;
import flyp.android.util.feature.KeyboardUtil;
import flyp.android.util.text.TextUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.StringHandler;

public class UserContactActivity extends FlypActivity implements
        StringHandler.StringListener {
    private static String TAG = "UserContactActivity";
    private EditText emailText;
    private boolean isEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_contact);
        // toolbar uses the first persona color
        int color = assetManager.getPersonaColor("1");
        initToolbar(getString(R.string.enter_contact_information), color, false);

        emailText = findViewById(R.id.emailText);
        emailText.setText(EmailUtil.getPrimaryEmail(this));
    }

    public void terms(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/terms"));
        startActivity(i);
    }

    public void skip(View view) {
        proceed();
    }

    public void submit(View view) {
        // The checkbox is read on each submit, so the latest choice is sent along with the email.
        isEmail = ((CheckBox) findViewById(R.id.interestedCheckbox)).isChecked();
        String email = emailText.getText().toString();
        // An invalid address keeps the user here behind an alert, and nothing is sent.
        if (TextUtil.isValidEmail(email)) {
            backend.submitEmail(email, isEmail, this);
        } else {
            alertDialogUtil.showAlert(this,
                    getString(R.string.invalid_email),
                    getString(R.string.please_enter_a_valid_email),
                    false);
        }
    }

    @Override
    public void onStringResponse(Call call, String response) {
        // The keyboard is hidden before leaving so it does not stay over the next screen.
        KeyboardUtil.closeAndHide(this, getWindow(), emailText);
        proceed();
    }

    @Override
    public void onErrorResponse(Call call, String response) {
        // The activity proceeds once the alert's OK is pressed, even when the update fails, so a
        // server error never blocks the user from reaching Main.
        alertDialogUtil.showAlert(this,
                getString(R.string.server_error),
                getString(R.string.unable_to_update_user_info) + response,
                false).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                proceed();
            }
        });
    }

    private void proceed() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // MainActivity receives NEW_PERSONA as true on every path out of this screen.
        intent.putExtra("NEW_PERSONA", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is also closed whenever the activity pauses for any other reason.
        KeyboardUtil.closeKeyboard(getWindow());
    }
}
