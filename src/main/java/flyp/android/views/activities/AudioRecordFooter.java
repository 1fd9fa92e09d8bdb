/*
 * Shows the Cancel and Send buttons under the recorder and passes each tap to one FooterListener
 * given through init. The buttons are looked up and wired once the layout is inflated, so init
 * only has to store the listener.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import flyp.android.R;

/**
 * Cancel and Send under the recorder, shown once something was recorded.
 */
public class AudioRecordFooter extends LinearLayout implements View.OnClickListener {
    private Button cancelButton, sendButton;
    private FooterListener listener;

    public interface FooterListener {
        void pressedCancel();

        void pressedSend();
    }

    public AudioRecordFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        cancelButton = findViewById(R.id.ar_footer_cancel);
        sendButton = findViewById(R.id.ar_footer_send);
        cancelButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    public void init(FooterListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Any click that is not on the send button counts as cancel, because only the two buttons
        // have this view as their click listener. init must run before the first tap, since the
        // listener is called without a null check.
        if (v == sendButton) {
            listener.pressedSend();
        } else {
            listener.pressedCancel();
        }
    }
}
