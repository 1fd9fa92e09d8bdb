package flyp.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import flyp.android.R;
import flyp.android.adapters.OnboardScreenAdapter;
import flyp.android.config.Build;
import flyp.android.views.activities.OnboardView;

/**
 * Shown on first login, this is used to market and explain the app to the user the first time.
 */
public class OnboardActivity extends FlypActivity implements OnboardView.OnboardViewListener {
    private static final String TAG = "OnboardActivity";

    private OnboardView view;
    private OnboardScreenAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if I was forced to log out and get here, go to validate activity (so errythang fresh)
        if(getIntent().getBooleanExtra("exit", false)) {
            // we had an exit bundle
            startActivity(new Intent(this, ValidateActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_onboard);
        // The onboarding pages depend on whether the client IP is in the US.
        adapter = new OnboardScreenAdapter(getFragmentManager(), client.isIpUS());
        view = findViewById(R.id.onboard_root);
        view.init(this, adapter);

        // facebook analytics
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle params = new Bundle();
        params.putString("fb_content_id", "Installed");
        logger.logEvent("fb_content", params);
    }

    /**
     * On get started press, we move to the setupActivity
     */
    @Override
    public void onGetStartedPressed() {
        // Pager positions start at 0. Adding 1 reports the first page as 1.
        statTracker.onGetStarted(TAG, adapter.getPosition() + 1);

        // Solo builds keep onboarding on the back stack. Other builds finish it.
        if(Build.isSolo()) {
            Intent setup = new Intent(this, SystemPlansActivity.class);
            startActivity(setup);
        } else {
            Intent setup = new Intent(this, SetupActivity.class);
            startActivity(setup);
            finish();
        }
    }

    /**
     * On sign in pressed, we move to the setupActivity
     */
    @Override
    public void onSignInPressed() {
        // Onboarding stays on the back stack, so Back returns here from setup.
        log.d(TAG, "signIn pressed");
        Intent i = new Intent(this, SetupActivity.class);
        startActivity(i);
    }
}
