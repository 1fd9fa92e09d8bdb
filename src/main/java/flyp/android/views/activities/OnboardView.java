/*
 * Onboarding screen: a pager of intro pages with Get Started and Sign In buttons below, whose taps
 * go to an OnboardViewListener. The buttons are wired on inflation, and init supplies the listener
 * and the pager's pages.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import flyp.android.R;
import flyp.android.adapters.OnboardScreenAdapter;

/**
 * Onboarding screen: the pager of marketing pages with Get Started and Sign In below it.
 */
public class OnboardView extends RelativeLayout implements View.OnClickListener {
    private ViewPager pager;
    private OnboardViewListener listener;

    public OnboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pager = findViewById(R.id.onboard_pager);
        findViewById(R.id.onboard_get_started).setOnClickListener(this);
        findViewById(R.id.onboard_sign_in).setOnClickListener(this);
    }

    public void init(OnboardViewListener listener, OnboardScreenAdapter adapter) {
        this.listener = listener;
        // The pager stays empty until init gives it the adapter that supplies the pages.
        pager.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Any click other than Get Started is taken as Sign In, as only these two buttons are
        // wired to this view.
        if (v.getId() == R.id.onboard_get_started) {
            listener.onGetStartedPressed();
        } else {
            listener.onSignInPressed();
        }
    }

    public interface OnboardViewListener {
        void onGetStartedPressed();
        void onSignInPressed();
    }
}
