/*
 * Lays out a conversation: a bottom-anchored feed list, a message field, call and send buttons,
 * and an attach button whose popup offers three kinds of attachment. Button taps go to a
 * ContactFeedViewListener and popup choices go to a separate PopupMenuListener. Feed changes go
 * through the adapter and then scroll to the newest row. The view also tracks voice clip playback:
 * loadAudio picks the row, startPlayingAudio starts a SeekBarThread that reads the state back
 * through getAudioState, and stopAudio ends the thread and hides the bar.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.adapters.ContactFeedAdapter;
import flyp.android.adapters.holders.AudioHolder;
import flyp.android.pojo.comm.Communication;
import flyp.android.pojo.mms.Mms;
import flyp.android.util.audio.AudioState;
import flyp.android.views.components.SeekBarThread;

import java.util.List;

/**
 * The conversation screen: the feed over a bar to call, attach (voice clip, photo, picture) and
 * type and send a text. It keeps which audio row is loaded and whether it plays.
 */
public class ContactFeedView extends RelativeLayout implements View.OnClickListener, SeekBarThread.AudioStateRetriever {
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private EditText messageText;
    private ImageButton sendButton, callButton, attachButton;
    private TextView blockedText;

    private ContactFeedAdapter adapter;
    private ContactFeedViewListener listener;
    private PopupMenuListener popupMenuListener;

    /**
     * Playback state shared with the SeekBarThread, which reads it through getAudioState; it stays
     * null until audio is first started or stopped.
     */
    private AudioState audioState;
    private AudioHolder audioView;
    private SeekBarThread seekBarThread;

    public interface ContactFeedViewListener {
        void callPressed();

        void sendPressed();

        void viewMms(Mms mms);

        void audioPressed(AudioHolder holder, Communication communication);

        void audioPressed(AudioHolder holder, Mms mms);

        void loadMmsPressed(Communication communication);
    }

    public interface PopupMenuListener {
        void onMicrophonePressed();

        void onCameraPressed();

        void onAttachImagePressed();
    }

    public ContactFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        swipeLayout = findViewById(R.id.cf_swipe);
        recyclerView = findViewById(R.id.cf_list);
        messageText = findViewById(R.id.cf_message);
        sendButton = findViewById(R.id.cf_send);
        callButton = findViewById(R.id.cf_call);
        attachButton = findViewById(R.id.cf_attach);
        blockedText = findViewById(R.id.cf_blocked);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps a short conversation pinned to the bottom next to the input
        // bar, like a chat.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        // the spinner shows loading only; the feed is not pulled
        swipeLayout.setEnabled(false);

        sendButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        attachButton.setOnClickListener(this);
    }

    public void setPopupMenuListener(PopupMenuListener popupMenuListener) {
        this.popupMenuListener = popupMenuListener;
    }

    /** The buttons keep their own colours, one for each action; the theme colour is the toolbar's. */
    public void init(int themeColor, ContactFeedViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            listener.sendPressed();
        } else if (v == callButton) {
            listener.callPressed();
        } else if (v == attachButton) {
            showAttachMenu();
        }
    }

    private void showAttachMenu() {
        // Items are added with orders 0, 1 and 2, so they appear as voice clip, take photo, attach
        // picture; setPopupMenuListener must be called before this menu is used.
        PopupMenu popup = new PopupMenu(getContext(), attachButton);
        popup.getMenu().add(0, R.id.cf_popup_microphone, 0, R.string.cf_voice_clip);
        popup.getMenu().add(0, R.id.cf_popup_camera, 1, R.string.cf_take_photo);
        popup.getMenu().add(0, R.id.cf_popup_attach, 2, R.string.cf_attach_picture);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.cf_popup_microphone) {
                    popupMenuListener.onMicrophonePressed();
                } else if (item.getItemId() == R.id.cf_popup_camera) {
                    popupMenuListener.onCameraPressed();
                } else {
                    popupMenuListener.onAttachImagePressed();
                }
                return true;
            }
        });
        popup.show();
    }

    public void setRefreshing(boolean refreshing) {
        swipeLayout.setRefreshing(refreshing);
    }

    public String getMessageText() {
        return messageText.getText().toString();
    }

    public void clearTextMessage() {
        messageText.setText("");
    }

    public void showBlocked(boolean blocked) {
        blockedText.setVisibility(blocked ? VISIBLE : GONE);
    }

    public void setAdapter(ContactFeedAdapter adapter) {
        // Playback is stopped first so no seek bar thread keeps running against a row that
        // belonged to the replaced adapter.
        stopAudio();
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
        scrollToEnd();
    }

    public void add(Communication comm) {
        adapter.add(comm);
        scrollToEnd();
    }

    public void addItems(List<Communication> comms) {
        adapter.addItems(comms);
        scrollToEnd();
    }

    /**
     * Unlike add and addItems, an update changes a row in place and does not move the scroll
     * position.
     */
    public void updateItem(Communication comm) {
        adapter.updateItem(comm);
    }

    private void scrollToEnd() {
        // Guards against a missing or empty adapter; with 5 items it scrolls to position 4, the
        // newest row at the bottom.
        if (adapter != null && adapter.getItemCount() > 0) {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /*
     * Audio rows
     */

    @Override
    public AudioState getAudioState() {
        return audioState;
    }

    public AudioHolder getAudioView() {
        return audioView;
    }

    /**
     * Only remembers the row; nothing shows until startPlayingAudio, which uses this holder for
     * its seek bar.
     */
    public void loadAudio(AudioHolder holder) {
        audioView = holder;
    }

    public void startPlayingAudio() {
        // The state becomes PLAYING even when no row is loaded; in that case no seek bar is shown
        // and no thread starts.
        audioState = AudioState.PLAYING;
        if (audioView != null) {
            audioView.seekBar.setProgress(0);
            audioView.seekBar.setVisibility(VISIBLE);
            // The thread gets this view as its AudioStateRetriever, so it can see the state change
            // to STOPPED when stopAudio runs.
            seekBarThread = new SeekBarThread(audioView.getSeekBar(), this);
            seekBarThread.start();
        }
    }

    public void stopAudio() {
        // The state is set before the thread is stopped, so the thread can already read STOPPED.
        // Clearing the field afterwards makes a second call harmless, and resetting and hiding the
        // bar leaves the row as it was before playback.
        audioState = AudioState.STOPPED;
        if (seekBarThread != null) {
            seekBarThread.stopThread();
            seekBarThread = null;
        }
        if (audioView != null) {
            audioView.seekBar.setProgress(0);
            audioView.seekBar.setVisibility(GONE);
        }
    }
}
