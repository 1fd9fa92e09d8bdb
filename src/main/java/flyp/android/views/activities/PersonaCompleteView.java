/*
 * Shows the newly created number in its colour and reports a tap on Next. Everything, including
 * the click handler, is set in init.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import flyp.android.R;

/**
 * Shows the number just created and a Next button.
 */
public class PersonaCompleteView extends LinearLayout {
    private TextView tNumber;
    private Button bNext;

    public PersonaCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tNumber = findViewById(R.id.pc_number);
        bNext = findViewById(R.id.pc_next);
    }

    public void init(String formattedNumber, int color, final PersonaCompleteListener listener) {
        tNumber.setText(formattedNumber);
        tNumber.setTextColor(color);
        bNext.setBackgroundColor(color);
        // Next has no click handler until init runs, so a tap before then does nothing; the
        // listener passed in is captured here.
        bNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNextPressed();
            }
        });
    }

    public interface PersonaCompleteListener {
        void onNextPressed();
    }
}
