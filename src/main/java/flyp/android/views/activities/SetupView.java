/*
 * Lets the user pick a country and type a phone number, then reports both to a SetupViewListener.
 * onFinishInflate wires the widgets. init fills the country spinner, preselects the country whose
 * ISO2 code matches the given one, and prefills the number. init must run before any tap, since
 * the click and selection callbacks call the listener without checking it. Country changes go out
 * through onSetNumberCountryCode, and Verify passes on the selected Country and the typed number.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import flyp.android.R;
import flyp.android.pojo.Country;
import flyp.android.storage.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Number entry: the country the number belongs to, the number, Verify and the terms link.
 */
public class SetupView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private Spinner countrySpinner;
    private EditText mdnText;
    /**
     * Starts empty so that a null list passed to init still leaves the spinner, the selection and
     * the click handlers with a list to index.
     */
    private List<Country> countries = new ArrayList<>();
    private SetupViewListener listener;

    public SetupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        countrySpinner = findViewById(R.id.setup_country);
        mdnText = findViewById(R.id.setup_mdn);
        Button verify = findViewById(R.id.setup_verify);
        verify.setOnClickListener(this);
        findViewById(R.id.setup_terms).setOnClickListener(this);
    }

    public void init(List<Country> supportedCountries, String ipCountryCode, String nationalNumber, Window window, PreferenceManager prefs, SetupViewListener listener) {
        this.listener = listener;
        if (supportedCountries != null) {
            countries = supportedCountries;
        }
        List<String> names = new ArrayList<>();
        // Stays 0, the first country, when no ISO2 code matches; if several match, the last one
        // wins.
        int selected = 0;
        for (Country country : countries) {
            if (country.getIso2().equals(ipCountryCode)) {
                // Taken before the add, so it is the index this country's label is about to get; a
                // match on the third country gives 2.
                selected = names.size();
            }
            // Labels are built in list order, so a spinner position is also an index into
            // countries.
            names.add(country.getName() + " (" + country.getDialCode() + ")");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setSelection(selected);
        countrySpinner.setOnItemSelectedListener(this);
        mdnText.setText(nationalNumber);
        // keep Verify above the keyboard
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // With no countries there is nothing to select, so the listener is told directly that no
        // country code applies.
        if (countries.isEmpty()) {
            listener.onSetNumberCountryCode(null);
        }
    }

    public String getMdnText() {
        return mdnText.getText().toString();
    }

    private Country getSelectedCountry() {
        int position = countrySpinner.getSelectedItemPosition();
        // The spinner reports a negative position when nothing is selected; that, or any position
        // past the end of the list, gives null.
        return position < 0 || position >= countries.size() ? null : countries.get(position);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.setup_verify) {
            listener.onVerifyPressed(getSelectedCountry(), getMdnText());
        } else {
            listener.onTerms();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        listener.onSetNumberCountryCode(countries.get(position).getIso2());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        listener.onSetNumberCountryCode(null);
    }

    public interface SetupViewListener {
        void onTerms();
        void onVerifyPressed(Country selectedCountry, String mdn);
        void onSetNumberCountryCode(String countryCode);
    }
}
