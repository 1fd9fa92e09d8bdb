/*
 * Shows a terms page in TermsView, from the URL extra or from a fixed default page when that extra
 * is absent, and opens MainActivity once the user agrees.
 */
package flyp.android.activities;

import android.content.Intent;
import android.os.Bundle;

import flyp.android.R;
import flyp.android.views.activities.TermsView;

public class TermsActivity extends FlypActivity implements
        TermsView.TermsViewListener {
    private static final String TAG = "TermsActivity";
    private TermsView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        view = findViewById(R.id.terms_root);
        view.setListener(this);

        String prefill = getIntent().getExtras().getString("URL", null);
        String url = prefill == null ? "http://company.example/terms" : prefill;
        view.setUrl(url);
    }

    @Override
    public void onAgreePressed(boolean agreePressed) {
        log.d(TAG, "pressed: " + agreePressed);
        // Declining does nothing, and agreeing does not finish this activity, so back returns
        // here.
        if (agreePressed) {
            startActivity(new Intent(this, MainActivity.class));
        }
    }
}
