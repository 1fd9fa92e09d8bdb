package flyp.android.adapters.holders;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.enums.CommState;

/**
 * A voicemail or voice clip row of the conversation, with its time. A clip being sent shows how
 * the upload goes.
 */
public class SingleAudioHolder extends AudioHolder {
    public RelativeLayout root;
    public TextView timeStamp;

    public SingleAudioHolder(View itemView) {
        super(itemView);

        this.root = itemView.findViewById(R.id.licf_root);
        this.timeStamp = itemView.findViewById(R.id.licf_timestamp);
    }

    /**
     * SENDING and FAILED say so in the instructions; other states keep the instructions bound.
     */
    public void drawState(CommState state) {
        if (state == CommState.SENDING) {
            instructions.setText(R.string.mms_sending);
        } else if (state == CommState.FAILED) {
            instructions.setText(R.string.mms_failed);
        }
    }
}
