/*
 * Shows one MMS part inside the nested list as exactly one of image, text or video. Each setter
 * sets the root's size first, then makes its own view visible and hides the others. Image and
 * video use a 200dp square. Text uses 200dp wide with wrapped height. Both size objects are
 * computed once in the constructor and reused on every bind.
 */
package flyp.android.adapters.holders;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import flyp.android.R;
import flyp.android.logging.Log;

public class ListItemImageVideoHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "ListItemImageVideoHolder";

    private Context ctx;
    private Log log;

    public RelativeLayout root;
    private ImageView photoImage;
    private ImageButton playButton;
    private TextView contentView;
    private VideoView videoView;

    private MediaController mediaController;
    private RelativeLayout.LayoutParams defaultWrapParams;
    private RelativeLayout.LayoutParams textWrapParams;

    public ListItemImageVideoHolder(Context ctx, View itemView) {
        super(itemView);

        this.ctx = ctx;
        log = Log.getInstance();

        root = itemView.findViewById(R.id.licf_mms_root);
        photoImage = itemView.findViewById(R.id.licf_mms_image);
        playButton = itemView.findViewById(R.id.licf_mms_button);
        contentView = itemView.findViewById(R.id.licf_mms_text);
        videoView = itemView.findViewById(R.id.licf_mms_video);

        // Converts 200dp to pixels, rounded to nearest: density 2.0 gives 400.5, cast to 400, and
        // density 1.5 gives 300.5, cast to 300.
        int int200dp = (int) (200 * ctx.getResources().getDisplayMetrics().density + 0.5f);
        // The same LayoutParams instances are set on the root on every call, so they are shared
        // across binds of this holder.
        defaultWrapParams = new RelativeLayout.LayoutParams(int200dp, int200dp);
        textWrapParams = new RelativeLayout.LayoutParams(int200dp, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    public void setImage(Bitmap bitmap) {
        log.d(TAG, "setting image");

        root.setLayoutParams(defaultWrapParams);
        photoImage.setImageBitmap(bitmap);
        photoImage.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
    }

    public void setTextContent(String content) {
        log.d(TAG, "setting content");

        root.setLayoutParams(textWrapParams);

        contentView.setVisibility(View.VISIBLE);
        contentView.setText(content);
        playButton.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        photoImage.setVisibility(View.GONE);
    }

    public void setVideo(Uri uri) {
        log.d(TAG, "setting video");

        root.setLayoutParams(defaultWrapParams);

        videoView.setVisibility(View.VISIBLE);
        // A new MediaController is created on every setVideo call; the prepared callback below
        // reads this field.
        mediaController = new MediaController(ctx);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(uri);
        videoView.requestFocus();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Shows the playback controls for 2000 ms once the video is ready.
                mediaController.show(2000);
            }
        });

        // Pauses, then seeks to 100 ms; any Throwable from the seek is only logged, so the
        // remaining setup still runs.
        videoView.pause();
        try {
            videoView.seekTo(100);
        } catch (Throwable t) {
            log.e(t);
        }

        // Anchoring to root places the controls over this item's area.
        mediaController.setAnchorView(root);
        playButton.setVisibility(View.GONE);
        photoImage.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
    }
}
