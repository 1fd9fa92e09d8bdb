/*
 * Displays one multimedia part in one of three child views found in onFinishInflate: text, image
 * (used for both bitmaps and GIFs) or video. Each setter fills its view and makes it visible but
 * hides none of the others, so the caller uses one setter per part. clearBitmap empties the image
 * view and hides it again.
 */
package flyp.android.views.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import flyp.android.R;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Shows one MMS part full size: a text, a picture, an animated GIF or a video with controls.
 */
public class MmsView extends RelativeLayout {
    private TextView textView;
    private ImageView imageView;
    private VideoView videoView;

    public MmsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textView = findViewById(R.id.mv_text);
        imageView = findViewById(R.id.mv_image);
        videoView = findViewById(R.id.mv_video);
    }

    public void setTextContent(String text) {
        textView.setText(text);
        textView.setVisibility(VISIBLE);
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(VISIBLE);
    }

    /**
     * An animated GIF, played by Glide.
     */
    public void setGIFView(String absPath) {
        // Glide.with(this) ties the load to this view, and asGif decodes the file at absPath as an
        // animation into the same image view that setBitmap uses.
        Glide.with(this).asGif().load(new File(absPath)).into(imageView);
        imageView.setVisibility(VISIBLE);
    }

    public void setVideo(Uri uri) {
        // A new MediaController is built on every call and anchored to the video view, so its
        // play, pause and seek controls appear over the video.
        MediaController controller = new MediaController(getContext());
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(uri);
        videoView.setVisibility(VISIBLE);
        // Playback starts at once, without waiting for the user; the controller can then pause it.
        videoView.start();
    }

    public void clearBitmap() {
        // Clearing the drawable drops the view's reference to any bitmap or GIF set earlier, and
        // GONE also frees its space in the layout.
        imageView.setImageDrawable(null);
        imageView.setVisibility(View.GONE);
    }
}
