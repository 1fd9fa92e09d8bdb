/*
 * Shows one onboarding slide, choosing its layout by page position, build flavour and whether the
 * device's IP was judged to be in the US. Callers must create it with newInstance, which supplies
 * the arguments bundle that setPosition and onCreate both rely on, and then call setPosition.
 * onCreate restores both values from that bundle, and each view creation logs the page as a
 * 1-based marketing screen.
 */
package flyp.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.config.Build;
import flyp.android.util.analytics.StatTracker;

public class OnboardFragment extends Fragment {
    private static final String TAG = "OnboardFragment";
    private boolean isIpUS;
    /**
     * Fetched once, when the fragment object is constructed.
     */
    private StatTracker statTracker = FlypApp.getStatTracker();
    private int position;

    /**
     * Must be set before the view is created; otherwise the page shows as position 0. Kept in the
     * arguments, as the IP flag is, for a page the system recreates.
     */
    public void setPosition(int position) {
        this.position = position;
        // getArguments() is non-null only for an instance created by newInstance.
        getArguments().putInt("position", position);
    }

    public static OnboardFragment newInstance(boolean ipIsUS) {
        OnboardFragment fragment = new OnboardFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putBoolean("isIpUS", ipIsUS);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isIpUS = getArguments().getBoolean("isIpUS");
        position = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pages are reported 1-based: position 0 is logged as screen 1.
        statTracker.onMarketingScreen(TAG, position+1);
        // Positions 0 and 1 have their own layouts, and any other value, such as 2 or a negative
        // number, falls through to the third. On every page the two Build checks win over the IP
        // flag, in the order shown.
        switch (position) {
            case 0:
                if (Build.isKddi()) {
                    return inflater.inflate(R.layout.fragment_onboard_kddi_1, container, false);
                } else if (Build.isSolo()) {
                    return inflater.inflate(R.layout.fragment_onboard_solo_1, container, false);
                } else if (isIpUS) {
                    return inflater.inflate(R.layout.fragment_onboard_us_1, container, false);
                } else {
                    return inflater.inflate(R.layout.fragment_onboard_intl_1, container, false);
                }
            case 1:
                if (Build.isKddi()) {
                    return inflater.inflate(R.layout.fragment_onboard_kddi_2, container, false);
                } else if (Build.isSolo()) {
                    return inflater.inflate(R.layout.fragment_onboard_solo_2, container, false);
                } else if (isIpUS) {
                    return inflater.inflate(R.layout.fragment_onboard_us_2, container, false);
                } else {
                    return inflater.inflate(R.layout.fragment_onboard_intl_2, container, false);
                }
            default:
                if (Build.isKddi()) {
                    return inflater.inflate(R.layout.fragment_onboard_kddi_3, container, false);
                } else if (Build.isSolo()) {
                    return inflater.inflate(R.layout.fragment_onboard_solo_3, container, false);
                } else if (isIpUS) {
                    return inflater.inflate(R.layout.fragment_onboard_us_3, container, false);
                } else {
                    return inflater.inflate(R.layout.fragment_onboard_intl_3, container, false);
                }
        }
    }
}
