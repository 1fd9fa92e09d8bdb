/*
 * Holds the launch screen's logo and version label. animate starts an endless fade pulse on the
 * logo and removeAnimation stops it; both need the views that onFinishInflate looks up.
 */
package flyp.android.views.activities;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flyp.android.R;

/**
 * Launch screen: the logo, which pulses while start-up runs on builds that animate it, and the
 * version label.
 */
public class SplashView extends RelativeLayout {
    private ImageView logo;
    private TextView version;

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        logo = findViewById(R.id.splash_logo);
        version = findViewById(R.id.splash_version);
    }

    public void animate(Activity activity) {
        // Fades from full opacity to 30% over 600 ms, then back in reverse, so one full pulse
        // lasts 1200 ms and repeats until cleared.
        Animation pulse = new AlphaAnimation(1f, 0.3f);
        pulse.setDuration(600);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        logo.startAnimation(pulse);
    }

    public void removeAnimation() {
        logo.clearAnimation();
    }

    public void setVersion(String text) {
        version.setText(text);
    }
}
