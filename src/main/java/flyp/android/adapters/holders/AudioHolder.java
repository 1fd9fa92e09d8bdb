/*
 * Base view holder for audio rows. It looks up the shared message, instruction, button and seek
 * bar views. It turns the seek bar into a display-only progress strip with a hidden thumb that
 * ignores touch. It caches the GradientDrawable backgrounds that binders recolor on each bind.
 */
package flyp.android.adapters.holders;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.logging.Log;

public abstract class AudioHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "AudioHolder";
    protected Log log = Log.getInstance();

    public RelativeLayout shape;
    public TextView instructions;
    public TextView messageText;
    public ImageButton inbound;
    public ImageButton outbound;
    public SeekBar seekBar;

    // styling for the shapes
    public GradientDrawable inboundBackground;
    public GradientDrawable outboundBackground;
    public GradientDrawable shapeBackground;

    public AudioHolder(View itemView) {
        super(itemView);

        this.shape = itemView.findViewById(R.id.licf_background);
        this.messageText = itemView.findViewById(R.id.licf_text);
        this.inbound = itemView.findViewById(R.id.licf_inbound);
        this.outbound = itemView.findViewById(R.id.licf_outbound);
        this.instructions = itemView.findViewById(R.id.licf_instruct);
        this.seekBar = itemView.findViewById(R.id.licf_seekbar);

        // Drawable.mutate gives this seek bar its own thumb state, so zero alpha hides only this
        // thumb and not others sharing the drawable. The version check guards getThumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            seekBar.getThumb().mutate().setAlpha(0);
        }

        // Consuming every touch stops the user from dragging; progress changes only from code.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The casts require these views' backgrounds to be GradientDrawable; any other drawable
        // throws ClassCastException when the holder is built.
        this.inboundBackground = (GradientDrawable) this.inbound.getBackground();
        this.outboundBackground = (GradientDrawable) this.outbound.getBackground();
        this.shapeBackground = (GradientDrawable) this.shape.getBackground();

        log.d(TAG, " created");
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }
}
