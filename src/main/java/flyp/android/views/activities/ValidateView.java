/*
 * Collects a PIN and sends it to the hosting activity when OK is tapped. init must run first,
 * since onClick calls the listener that init sets. The other methods let the activity open or
 * close the keyboard, enable or disable OK, and clear or prefill the field.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import flyp.android.R;
import flyp.android.util.feature.KeyboardUtil;

/**
 * PIN entry: the code and OK, which submits it to the hosting activity.
 */
public class ValidateView extends LinearLayout implements View.OnClickListener {
    private EditText pinText;
    private Button okButton;
    private ValidateViewListener listener;

    public ValidateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pinText = findViewById(R.id.validate_pin);
        okButton = findViewById(R.id.validate_ok);
        okButton.setOnClickListener(this);
    }

    /** The hosting activity is the listener. */
    public void init() {
        // The context must implement ValidateViewListener, or this cast throws ClassCastException.
        listener = (ValidateViewListener) getContext();
    }

    public void openKeyboard() {
        KeyboardUtil.openKeyboard(pinText);
    }

    public void closeKeyboard(Window window) {
        KeyboardUtil.closeKeyboard(window);
    }

    public void disableOkButton() {
        okButton.setEnabled(false);
    }

    public void enableOkButton() {
        okButton.setEnabled(true);
    }

    public void resetView() {
        pinText.setText("");
    }

    public void setPin(String pin) {
        pinText.setText(pin);
    }

    @Override
    public void onClick(View v) {
        // Sends the field's text as typed, even when empty; no length or digit check is made here.
        listener.submit(pinText.getText().toString());
    }

    public interface ValidateViewListener {
        void submit(String pin);
    }
}
