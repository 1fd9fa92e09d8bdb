/*
 * Shows the app's numbers in a RecyclerView fed by a given adapter, followed by nine action rows
 * whose taps go to a SoloSettingsListener. onFinishInflate sets up the list and registers each
 * row. init supplies the adapter and the listener, and it must come before any row is tapped, as
 * onClick calls the listener without a check.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import flyp.android.R;
import flyp.android.adapters.SoloPersonaSettingsAdapter;

/**
 * App settings: the numbers, then a row per action.
 */
public class SoloSettingsView extends LinearLayout implements View.OnClickListener {
    private RecyclerView personaList;
    private SoloSettingsListener listener;

    public interface SoloSettingsListener {
        void onAboutPressed();

        void onFaqPressed();

        void onTermsPressed();

        void onRatePressed();

        void onSharePressed();

        void onReportPressed();

        void onEmailPressed();

        void onRefreshPressed();

        void onClearPressed();
    }

    public SoloSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        personaList = findViewById(R.id.ss_personas);
        // The list needs a layout manager before it can lay out rows; a vertical linear one is
        // used.
        personaList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Turned off so the list does not run its own nested scrolling inside a scrolling parent.
        personaList.setNestedScrollingEnabled(false);
        // Each id here must also have a case in onClick for its tap to reach the listener.
        int[] rows = {R.id.ss_about, R.id.ss_faq, R.id.ss_terms, R.id.ss_rate, R.id.ss_share, R.id.ss_report,
                R.id.ss_email, R.id.ss_refresh, R.id.ss_clear};
        for (int id : rows) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public void init(SoloPersonaSettingsAdapter adapter, SoloSettingsListener listener) {
        this.listener = listener;
        // The adapter decides what each number's row shows; this view only hosts the list.
        personaList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ss_about:
                listener.onAboutPressed();
                break;
            case R.id.ss_faq:
                listener.onFaqPressed();
                break;
            case R.id.ss_terms:
                listener.onTermsPressed();
                break;
            case R.id.ss_rate:
                listener.onRatePressed();
                break;
            case R.id.ss_share:
                listener.onSharePressed();
                break;
            case R.id.ss_report:
                listener.onReportPressed();
                break;
            case R.id.ss_email:
                listener.onEmailPressed();
                break;
            case R.id.ss_refresh:
                listener.onRefreshPressed();
                break;
            case R.id.ss_clear:
                listener.onClearPressed();
                break;
        }
    }
}
