/*
 * Builds a tappable list of one persona's quick replies: init closes the keyboard, shows the
 * persona name on its colour and inflates one row for each greeting after the first. Each row
 * carries its slot number as a tag, and onClick hands that slot to the listener given to init.
 */
package flyp.android.views.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.pojo.greeting.Greeting;
import flyp.android.util.feature.KeyboardUtil;

import java.util.List;

/**
 * A persona's quick replies, one row per greeting slot from 1 on (slot 0 is the voicemail
 * greeting); a tap hands the slot to the listener.
 */
public class QuickReplyView extends LinearLayout implements View.OnClickListener {
    private TextView tName;
    private LinearLayout list;
    private QuickReplyViewListener listener;

    public interface QuickReplyViewListener {
        void onViewSelected(int slot);
    }

    public QuickReplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tName = findViewById(R.id.qr_persona_name);
        list = findViewById(R.id.qr_list);
    }

    public void init(Window window, int color, String personaName, List<Greeting> greetings, QuickReplyViewListener listener) {
        this.listener = listener;
        KeyboardUtil.closeKeyboard(window);
        tName.setText(personaName);
        tName.setBackgroundColor(color);
        // Rows from an earlier init are removed first, so a second call does not add duplicates.
        list.removeAllViews();
        // Starting at 1 skips index 0. With three greetings, rows are made for slots 1 and 2; with
        // zero or one greeting, no rows are made.
        for (int slot = 1; slot < greetings.size(); slot++) {
            TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.list_item_quickreply, list, false);
            // The row shows the slot, a dot and the greeting text; slot 2 shows as "2. " followed
            // by that greeting's text.
            row.setText(slot + ". " + greetings.get(slot).getText());
            // The tag holds the slot as an Integer, which onClick unboxes; the row text is never
            // parsed back.
            row.setTag(slot);
            row.setOnClickListener(this);
            list.addView(row);
        }
    }

    @Override
    public void onClick(View v) {
        listener.onViewSelected((Integer) v.getTag());
    }
}
