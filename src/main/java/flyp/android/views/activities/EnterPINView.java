/*
 * Reads a PIN from a text field and reports it to a PINViewListener as soon as the field holds
 * exactly four characters. Typed input and a PIN set through addPinToView both pass through the
 * same TextWatcher, so either one triggers the report. init shows the number being verified and
 * stores the listener.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.util.feature.KeyboardUtil;

/**
 * PIN entry that reports the PIN as soon as its fourth digit is in, typed or filled in.
 */
public class EnterPINView extends LinearLayout implements TextWatcher {
    /**
     * Reporting needs an exact match: 4 characters fires the listener, while 3 or 5 characters do
     * not.
     */
    private static final int PIN_LENGTH = 4;

    private TextView mdnText;
    private EditText pinText;
    private PINViewListener listener;

    public EnterPINView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mdnText = findViewById(R.id.enterpin_mdn);
        pinText = findViewById(R.id.enterpin_pin);
        pinText.addTextChangedListener(this);
    }

    public void init(String nationalNumber, PINViewListener listener) {
        this.listener = listener;
        mdnText.setText(nationalNumber);
    }

    public void openKeyboard() {
        KeyboardUtil.openKeyboard(pinText);
    }

    public void closeKeyboard(Window window) {
        KeyboardUtil.closeKeyboard(window);
    }

    public void addPinToView(String pin) {
        pinText.setText(pin);
    }

    public void resetView() {
        pinText.setText("");
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Since setText also calls the watcher, addPinToView("1234") reports right away, and
        // resetView's empty text (length 0) never does. No report is made before init sets the
        // listener.
        if (s.length() == PIN_LENGTH && listener != null) {
            listener.onPinEntered(s.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public interface PINViewListener {
        void onPinEntered(String pin);
    }
}
