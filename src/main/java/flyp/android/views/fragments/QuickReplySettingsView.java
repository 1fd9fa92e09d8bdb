/*
 * Form for one quick reply: a message field and two radio buttons for the follow-up action. init
 * loads the saved text and action and opens the keyboard. The caller later reads getMessage and
 * getAction and calls closeKeyboard, which uses the window kept from init.
 */
package flyp.android.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import flyp.android.R;
import flyp.android.util.feature.KeyboardUtil;

/**
 * Edits one quick reply: its text, and whether the caller then goes to voicemail ("voicemail")
 * or the call just ends with the reply ("reply").
 */
public class QuickReplySettingsView extends LinearLayout {
    /**
     * These two strings are both the values that init recognises and the only values getAction
     * returns.
     */
    private static final String ACTION_VOICEMAIL = "voicemail";
    private static final String ACTION_REPLY = "reply";

    private EditText eMessage;
    private RadioButton rReply, rVoicemail;
    private Window window;

    public QuickReplySettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        eMessage = findViewById(R.id.qrs_message);
        rReply = findViewById(R.id.qrs_action_reply);
        rVoicemail = findViewById(R.id.qrs_action_voicemail);
    }

    /**
     * Any action other than "voicemail", null included, checks reply. The window is stored for
     * closeKeyboard, so init must run first.
     */
    public void init(Window window, String action, String text) {
        this.window = window;
        eMessage.setText(text);
        (ACTION_VOICEMAIL.equals(action) ? rVoicemail : rReply).setChecked(true);
        KeyboardUtil.openKeyboard(eMessage);
    }

    public void closeKeyboard(Activity activity) {
        KeyboardUtil.closeAndHide(activity, window, eMessage);
    }

    public String getMessage() {
        // The text is trimmed, so a reply made only of spaces comes back as an empty string.
        return eMessage.getText().toString().trim();
    }

    public String getAction() {
        // Only the voicemail button is read, so reply is returned whenever voicemail is unchecked.
        return rVoicemail.isChecked() ? ACTION_VOICEMAIL : ACTION_REPLY;
    }
}
