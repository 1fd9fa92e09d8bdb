/*
 * Lets the user type an area code and search, then lists the numbers found and reports the one
 * tapped. The hosting Context is cast to the listener in the constructor, and both the search
 * button and the keyboard's search action send the field's raw text to onAreaCodeEntered.
 * populateList shows each pair's display text, and a tap maps its row position back to the same
 * pair.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.pojo.Duo;

import java.util.ArrayList;

/**
 * Area code entry and the list of numbers found for it. The hosting Context must implement
 * ViewListener.
 */
public class NumberSelectorView extends LinearLayout {
    private EditText eAreaCode;
    private Button bSearch;
    private ListView list;
    private ViewListener listener;
    private InputMethodManager imm;

    public NumberSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Throws ClassCastException when the view is inflated in a Context that does not implement
        // ViewListener.
        listener = (ViewListener) context;
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        eAreaCode = findViewById(R.id.ns_areaCode);
        bSearch = findViewById(R.id.ns_search);
        list = findViewById(R.id.ns_list);

        // The text is passed on as typed; any check on the area code is left to the listener.
        bSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAreaCodeEntered(eAreaCode.getText().toString());
            }
        });
        eAreaCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; other editor actions return false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    listener.onAreaCodeEntered(eAreaCode.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    public void setup(int color) {
        bSearch.setBackgroundColor(color);
    }

    public void setAreaCode(String areaCode) {
        eAreaCode.setText(areaCode);
    }

    public void openKeyboard() {
        // Focus is requested first, because the input method shows a keyboard only for the view
        // that has focus.
        eAreaCode.requestFocus();
        imm.showSoftInput(eAreaCode, InputMethodManager.SHOW_IMPLICIT);
    }

    public void closeKeyboard() {
        // Hiding works through the field's window token, so it has an effect only while the field
        // is attached to a window.
        imm.hideSoftInputFromWindow(eAreaCode.getWindowToken(), 0);
    }

    /** Shows each number's display form (val1); a tap hands back its pair. */
    public void populateList(final ArrayList<Duo<String, String>> numbers) {
        // The shown list is built in the same order as numbers, so a row's position is also its
        // index in numbers: tapping the third row hands back numbers.get(2).
        ArrayList<String> shown = new ArrayList<>();
        for (Duo<String, String> number : numbers) {
            shown.add(number.val1);
        }
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, shown));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click handler looks rows up in the captured list, so changes to that list
                // after this call change which pair a tap returns.
                listener.onNumberSelected(numbers.get(position));
            }
        });
    }

    public interface ViewListener {
        void onAreaCodeEntered(String areaCode);

        void onNumberSelected(Duo<String, String> numberPair);
    }
}
