package flyp.android.adapters.listeners;

import android.view.View;

import flyp.android.adapters.holders.AudioHolder;
import flyp.android.enums.CommState;
import flyp.android.pojo.comm.Communication;
import flyp.android.views.activities.ContactFeedView;

/**
 * A tap on an audio row (its holder is the view's tag): plays it, or first downloads a voice clip
 * not yet here.
 */
public class AudioClickListener implements View.OnClickListener {
    private Communication comm;
    private ContactFeedView.ContactFeedViewListener listener;

    public AudioClickListener(Communication comm, ContactFeedView.ContactFeedViewListener listener) {
        this.comm = comm;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (comm.getCommState() == CommState.EMPTY || comm.getCommState() == CommState.FAILED) {
            listener.loadMmsPressed(comm);
        } else {
            listener.audioPressed((AudioHolder) v.getTag(), comm);
        }
    }
}
