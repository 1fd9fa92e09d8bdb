/*
 * App settings screen: shows the user's number and the app version, lists the numbers through a
 * PersonaSettingsAdapter, and passes each action row's tap to one SettingsViewListener. init
 * supplies the texts and the listener, and setPersonaAdapter fills the list.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.adapters.PersonaSettingsAdapter;

/**
 * App settings in the other flavours: the user's own number and the app version, the numbers,
 * then a row per action.
 */
public class SettingsView extends LinearLayout implements View.OnClickListener {
    private TextView tNumber, tVersion;
    private ListView personaList;
    private SettingsViewListener listener;

    public interface SettingsViewListener {
        void onAbout();

        void onTerms();

        void onHelp();

        void onRefresh();

        void onRateApp();

        void onShareApp();

        void onReportApp();
    }

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tNumber = findViewById(R.id.settings_number);
        tVersion = findViewById(R.id.settings_version);
        personaList = findViewById(R.id.settings_personas);
        // Every action row gets this view as its click listener. Adding a row means adding its id
        // both here and as a case in onClick, or its taps are ignored.
        int[] rows = {R.id.settings_about, R.id.settings_terms, R.id.settings_help, R.id.settings_refresh,
                R.id.settings_rate, R.id.settings_share, R.id.settings_report};
        for (int id : rows) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public void init(String nationalNumber, String versionText, SettingsViewListener listener) {
        this.listener = listener;
        tNumber.setText(nationalNumber);
        tVersion.setText(versionText);
    }

    public void setPersonaAdapter(PersonaSettingsAdapter adapter) {
        personaList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, one listener method per row; an id without a case does nothing.
        switch (v.getId()) {
            case R.id.settings_about:
                listener.onAbout();
                break;
            case R.id.settings_terms:
                listener.onTerms();
                break;
            case R.id.settings_help:
                listener.onHelp();
                break;
            case R.id.settings_refresh:
                listener.onRefresh();
                break;
            case R.id.settings_rate:
                listener.onRateApp();
                break;
            case R.id.settings_share:
                listener.onShareApp();
                break;
            case R.id.settings_report:
                listener.onReportApp();
                break;
        }
    }
}
