/*
 * Fills a call row in one of two mirror forms. The outbound form shows the outbound icon on a
 * caller-chosen bubble color; the inbound form shows the inbound icon on light grey. Both first
 * run displayBasics for the timestamp, message and text color. Each then hides the
 * opposite-direction button, so a recycled holder never shows both icons.
 */
package flyp.android.adapters.binders;

import android.content.res.Resources;
import android.view.View;

import flyp.android.R;
import flyp.android.adapters.holders.CallHolder;
import flyp.android.enums.CommType;
import flyp.android.util.image.AssetManager;

public class CallBinder {
    private static final String TAG = "CallBinder";

    private AssetManager assetManager;
    private Resources resources;

    public CallBinder(AssetManager assetManager, Resources resources) {
        this.assetManager = assetManager;
        this.resources = resources;
    }

    /**
     * bubbleColor tints both the outbound button background and the shape behind the text, keeping
     * the bubble one color.
     */
    public void displayOutboundCall(CallHolder holder, CommType commType, int bubbleColor, String timeStamp, String message, int color) {
        CallHolder callHolder = displayBasics(holder, timeStamp, message, color);

        callHolder.outbound.setImageResource(assetManager.getFeedImageResource(commType, true));
        callHolder.outboundBackground.setColor(bubbleColor);
        callHolder.shapeBackground.setColor(bubbleColor);

        callHolder.messageText.setVisibility(View.VISIBLE);
        callHolder.timeStamp.setVisibility(View.VISIBLE);
        callHolder.outbound.setVisibility(View.VISIBLE);
        // Hiding the inbound button here matters because RecyclerView reuses holders and the
        // previous item may have been inbound.
        callHolder.inbound.setVisibility(View.GONE);
    }

    /**
     * The inbound color is fixed by resource rather than passed in, unlike the outbound bubble
     * color.
     */
    public void displayInboundCall(CallHolder holder, CommType commType, String timeStamp, String message, int color) {
        CallHolder callHolder = displayBasics(holder, timeStamp, message, color);

        callHolder.inbound.setImageResource(assetManager.getFeedImageResource(commType, true));

        callHolder.shapeBackground.setColor(resources.getColor(R.color.light_grey));
        callHolder.inboundBackground.setColor(resources.getColor(R.color.light_grey));

        callHolder.messageText.setVisibility(View.VISIBLE);
        callHolder.timeStamp.setVisibility(View.VISIBLE);
        callHolder.inbound.setVisibility(View.VISIBLE);
        callHolder.outbound.setVisibility(View.GONE);
    }
    /**
     * Shared text setup for both directions; the same color goes to both the timestamp and the
     * message.
     */
    private CallHolder displayBasics(CallHolder holder, String timestamp, String message, int color) {
        holder.timeStamp.setText(timestamp);
        holder.messageText.setText(message);
        holder.timeStamp.setTextColor(color);
        holder.messageText.setTextColor(color);
        return holder;
    }
}
