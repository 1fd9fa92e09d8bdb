/*
 * Shows a single MMS item in the feed as an image, text or video, with its load or send state
 * drawn over it. clear resets a holder: the image is emptied, image and video are hidden, text is
 * blanked and the play button is brought to the front. The set methods then add content. drawState
 * maps each CommState to timestamp text and progress-bar visibility. Its EMPTY, RETRIEVING, FAILED
 * and SENDING branches replace the timestamp that init wrote.
 */
package flyp.android.adapters.holders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import flyp.android.R;
import flyp.android.enums.CommState;
import flyp.android.logging.Log;

public class SingleImageVideoHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "SingleImageVideoHolder";

    private Context ctx;
    private Log log;

    public RelativeLayout root;
    private RelativeLayout backgroundView;
    private TextView timestampText;
    private ImageView photoImage;
    /**
     * Both bars show while retrieving; only the mini bar shows while sending.
     */
    private ProgressBar progressBar, miniProgressBar;

    public ImageButton playButton;
    private TextView contentView;
    private VideoView videoView;

    private MediaController mediaController;

    public SingleImageVideoHolder(Context ctx, View v) {
        super(v);

        this.ctx = ctx;
        log = Log.getInstance();

        root = v.findViewById(R.id.licf_mms_root);
        timestampText = v.findViewById(R.id.licf_mms_timestamp);
        backgroundView = v.findViewById(R.id.licf_mms_background);
        photoImage = v.findViewById(R.id.licf_mms_image);
        progressBar = v.findViewById(R.id.licf_mms_progress);
        miniProgressBar = v.findViewById(R.id.licf_mms_progress_mini);
        playButton = v.findViewById(R.id.licf_mms_button);
        contentView = v.findViewById(R.id.licf_mms_text);
        videoView = v.findViewById(R.id.licf_mms_video);
    }

    public void init(String timestamp, Drawable bg) {
        timestampText.setText(timestamp);
        backgroundView.setBackground(bg);
    }

    /**
     * Shows the image and hides the play button but leaves video and text views as they are; clear
     * is what hides those.
     */
    public void setImage(Bitmap bitmap) {
        log.d(TAG, "setting image");
        photoImage.setImageBitmap(bitmap);
        photoImage.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
    }

    /**
     * Only sets the text and hides the play button; the text view's visibility is left unchanged.
     */
    public void setTextContent(String content) {
        log.d(TAG, "setting text");
        contentView.setText(content);
        playButton.setVisibility(View.GONE);
    }

    public void setVideo(Uri uri) {
        log.d(TAG, "setting video");
        videoView.setVisibility(View.VISIBLE);

        // Any Throwable in the setup is logged and the remaining steps, including hiding the play
        // button, are skipped.
        try {
            mediaController = new MediaController(ctx);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(uri);
            videoView.requestFocus();

            // Returning true marks the error as handled, so VideoView skips its own error handling
            // and the completion callback.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    log.d(TAG, "setOnErrorListener ");
                    return true;
                }
            });

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaController.show(2000);
                }
            });
            // Pauses and seeks to 100 ms; a failing seek is logged on its own so the anchor and
            // play-button steps still run.
            videoView.pause();

            try {
                videoView.seekTo(100);
            } catch (Throwable t) {
                log.e(t);
            }

            mediaController.setAnchorView(root);
            playButton.setVisibility(View.GONE);

        } catch (Throwable t) {
            log.e(t);
        }
    }

    /**
     * Each state sets the timestamp text and progress bars; only RETRIEVING hides the play button.
     */
    public void drawState(CommState mmsState) {
        log.d(TAG, "drawing state: " + mmsState);
        // States not listed fall through with no change, and a null state throws
        // NullPointerException from the enum switch.
        switch(mmsState) {
            case EMPTY:
                displayEmpty();
                break;
            case RETRIEVING:
                displayRetrieving();
                break;
            case FAILED:
                displayFailed();
                break;
            case SENDING:
                displaySending();
                break;
            case LOADED:
            // LOADED and SENT draw the same way: progress bars off and the timestamp left as init
            // set it.
            case SENT:
                displayLoaded();
                break;
        }
    }

    /**
     * Restores the holder to no image, hidden image and video, empty text and a visible play
     * button on top, ready for the next bind.
     */
    public void clear() {
        // clear any states that were drawn
        photoImage.setImageBitmap(null);
        photoImage.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        contentView.setText("");
        playButton.setVisibility(View.VISIBLE);
        playButton.bringToFront();
    }
    private void displayEmpty() {
        log.d(TAG, "drawing EMPTY");
        timestampText.setText(R.string.mms_press_to_load);
        disableProgressBars();
    }
    /**
     * Hides the play button and shows both progress bars while content is fetched.
     */
    private void displayRetrieving() {
        log.d(TAG, "drawing RETRIEVING");
        timestampText.setText(R.string.mms_retrieving);
        playButton.setVisibility(View.GONE);
        miniProgressBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }
    private void displayFailed() {
        log.d(TAG, "drawing FAILED");
        timestampText.setText(R.string.mms_failed);
        disableProgressBars();
    }
    private void displayLoaded() {
        log.d(TAG, "drawing LOADED | SENT ");
        disableProgressBars();
    }
    /**
     * Shows only the mini bar and leaves the play button and large bar unchanged.
     */
    private void displaySending() {
        log.d(TAG, "drawing sending");
        timestampText.setText(R.string.mms_sending);
        miniProgressBar.setVisibility(View.VISIBLE);
    }
    /**
     * Hides both bars; shared by the EMPTY, FAILED and LOADED/SENT branches.
     */
    private void disableProgressBars() {
        miniProgressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }
}
