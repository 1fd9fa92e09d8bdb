package flyp.android.adapters.listeners;

import android.view.View;

import flyp.android.adapters.holders.AudioHolder;
import flyp.android.pojo.mms.Mms;
import flyp.android.views.activities.ContactFeedView;

/**
 * A tap on a voice clip of an MMS list (its holder is the view's tag).
 */
public class ListItemAudioClickListener implements View.OnClickListener {
    private Mms mms;
    private ContactFeedView.ContactFeedViewListener listener;

    public ListItemAudioClickListener(Mms mms, ContactFeedView.ContactFeedViewListener listener) {
        this.mms = mms;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.audioPressed((AudioHolder) v.getTag(), mms);
    }
}
