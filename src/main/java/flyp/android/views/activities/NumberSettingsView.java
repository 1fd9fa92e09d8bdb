/*
 * Edits one number's settings: a coloured header with a badge, an editable name, a do-not-disturb
 * switch, an expiration line, and rows for colour, greeting, share and subscribe. Row taps go to
 * the matching ViewListener method. Every name edit and switch flip calls changeMade, and the
 * current values are read back through getName and getDndEnabled. setup fills the screen before
 * attaching the edit watchers, and setListener must run before any tap or edit.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import flyp.android.R;

/**
 * One number's settings in the other flavours: the name and do-not-disturb are edited in place
 * (each edit is reported), the rest are rows.
 */
public class NumberSettingsView extends LinearLayout implements View.OnClickListener, TextWatcher,
        CompoundButton.OnCheckedChangeListener {
    /**
     * The header, badge text and colour swatch take the number's colour in refreshColor.
     */
    private LinearLayout header;
    private TextView tBadge, tExpiration, tColor;
    private EditText eName;
    private Switch sDnd;
    private ViewListener listener;

    public interface ViewListener {
        void subscribePressed();

        void changeMade();

        void changeColor();

        void greetingPressed();

        void sharePressed();
    }

    public NumberSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        header = findViewById(R.id.ns_header);
        tBadge = findViewById(R.id.ns_badge);
        tExpiration = findViewById(R.id.ns_expiration);
        tColor = findViewById(R.id.ns_color_swatch);
        eName = findViewById(R.id.ns_name);
        sDnd = findViewById(R.id.ns_dnd);
        // The four rows share this view as click listener, and onClick tells them apart by id.
        findViewById(R.id.ns_color).setOnClickListener(this);
        findViewById(R.id.ns_greeting).setOnClickListener(this);
        findViewById(R.id.ns_share).setOnClickListener(this);
        findViewById(R.id.ns_subscribe).setOnClickListener(this);
    }

    public void setListener(ViewListener listener) {
        this.listener = listener;
    }

    public void setup(String formattedName, String initials, boolean dndOn, int color, String expirationText) {
        eName.setText(formattedName);
        tBadge.setText(initials);
        sDnd.setChecked(dndOn);
        tExpiration.setText(expirationText);
        // refreshColor is public too, so a new colour can be applied later without calling setup
        // again.
        refreshColor(color);
        // edits are reported only after the screen is filled in
        eName.addTextChangedListener(this);
        sDnd.setOnCheckedChangeListener(this);
    }

    /**
     * Returns the live Editable from the field, so its content follows any later edits.
     */
    public Editable getName() {
        return eName.getText();
    }

    public boolean getDndEnabled() {
        return sDnd.isChecked();
    }

    public void refreshColor(int color) {
        header.setBackgroundColor(color);
        tBadge.setTextColor(color);
        tColor.setBackgroundColor(color);
    }

    @Override
    public void onClick(View v) {
        // Only these four ids are handled; clicks from any other view fall through and are
        // ignored.
        switch (v.getId()) {
            case R.id.ns_color:
                listener.changeColor();
                break;
            case R.id.ns_greeting:
                listener.greetingPressed();
                break;
            case R.id.ns_share:
                listener.sharePressed();
                break;
            case R.id.ns_subscribe:
                listener.subscribePressed();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any flip, on or off, is only reported as a change; the new value is read with
        // getDndEnabled.
        listener.changeMade();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Fires once per edit, so typing a five-letter name reports changeMade five times.
        listener.changeMade();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
