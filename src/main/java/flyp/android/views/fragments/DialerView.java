/*
 * A dialer strip inflated from XML: onFinishInflate looks up the number field, the plan label and
 * the three buttons and makes this view their click handler, and init must then set the listener
 * and colours before any tap. setNativeContacts fills the number field's autocomplete drop-down
 * with contact numbers, and clearAdapter removes it again. Each tap becomes an Operation and is
 * handed, with the field's current text, to the single DialerViewListener.
 */
package flyp.android.views.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.enums.Operation;
import flyp.android.pojo.contact.NativeContact;

import java.util.ArrayList;
import java.util.List;

/**
 * The number field with call, text and add-to-contact buttons, and the plan's country above it.
 */
public class DialerView extends LinearLayout implements View.OnClickListener {
    private AutoCompleteTextView number;
    private Button call, text, add;
    private TextView planLabel;
    private DialerViewListener listener;

    public interface DialerViewListener {
        void buttonClicked(Operation operation, String number);
    }

    public DialerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        number = findViewById(R.id.dv_number);
        planLabel = findViewById(R.id.dv_plan);
        call = findViewById(R.id.dv_call);
        text = findViewById(R.id.dv_text);
        add = findViewById(R.id.dv_add);
        // The view itself handles clicks for all three buttons, and onClick tells them apart by
        // object identity.
        call.setOnClickListener(this);
        text.setOnClickListener(this);
        add.setOnClickListener(this);
    }

    /**
     * Call and text share the first colour and add gets the second; the plan label stays empty
     * until addLabels fills it.
     */
    public void init(DialerViewListener listener, int color, int secondColor) {
        this.listener = listener;
        call.setTextColor(color);
        text.setTextColor(color);
        add.setTextColor(secondColor);
        planLabel.setText("");
    }

    public void clearAdapter() {
        number.setAdapter(null);
    }

    /**
     * Shows the plan's country and its dial code above the number.
     */
    public void addLabels(String dial, String label) {
        // For example, dial "+44" and label "United Kingdom" show as "United Kingdom (+44)".
        planLabel.setText(label + " (" + dial + ")");
    }

    public void setNativeContacts(List<NativeContact> contacts) {
        List<String> numbers = new ArrayList<>();
        // One suggestion per contact, in list order; duplicates are kept, and an empty list gives
        // an adapter with no suggestions.
        for (NativeContact contact : contacts) {
            numbers.add(contact.getNumber());
        }
        number.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, numbers));
    }

    public void openKeyboard() {
        // Focus comes first so that the keyboard opens for the number field; SHOW_IMPLICIT asks
        // for the keyboard without forcing it.
        number.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(number, InputMethodManager.SHOW_IMPLICIT);
    }

    public void closeKeyboard(Window window) {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(number.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        // Any view that is neither call nor text falls through to ADD_TO_CONTACT, so the add
        // button needs no test of its own.
        Operation operation = v == call ? Operation.DIAL : v == text ? Operation.TEXT : Operation.ADD_TO_CONTACT;
        // The number is passed exactly as typed, untrimmed and possibly empty.
        listener.buttonClicked(operation, number.getText().toString());
    }
}
