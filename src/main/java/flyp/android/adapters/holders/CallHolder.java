/*
 * Caches a call row's views once at creation, along with the GradientDrawable backgrounds of the
 * two direction buttons and the message shape. CallBinder then recolors those backgrounds and
 * toggles visibility without further lookups.
 */
package flyp.android.adapters.holders;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flyp.android.R;

public class CallHolder extends RecyclerView.ViewHolder {
    public RelativeLayout root;
    public RelativeLayout shape;
    public TextView timeStamp;
    public TextView messageText;
    public ImageButton inbound;
    public ImageButton outbound;

    // styling for the shapes
    public GradientDrawable inboundBackground;
    public GradientDrawable outboundBackground;
    public GradientDrawable shapeBackground;

    public CallHolder(View itemView) {
        super(itemView);

        this.root = itemView.findViewById(R.id.licf_root);
        this.shape = itemView.findViewById(R.id.licf_background);
        this.timeStamp = itemView.findViewById(R.id.licf_timestamp);
        this.messageText = itemView.findViewById(R.id.licf_text);
        this.inbound = itemView.findViewById(R.id.licf_inbound);
        this.outbound = itemView.findViewById(R.id.licf_outbound);

        // Each background must be a GradientDrawable, or construction fails with
        // ClassCastException.
        this.inboundBackground = (GradientDrawable) this.inbound.getBackground();
        this.outboundBackground = (GradientDrawable) this.outbound.getBackground();
        this.shapeBackground = (GradientDrawable) this.shape.getBackground();
    }
}
