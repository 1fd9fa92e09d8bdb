/*
 * Fills a recycled audio row of the contact feed for one communication. displayBasics writes the
 * timestamp, message and their text color; displayAudio then sets the icon, green backgrounds,
 * visibilities and the hidden seek bar's range. It also builds one AudioClickListener from the
 * communication and the feed listener. The holder itself becomes the view tag of both clickable
 * views. Only outbound MMS audio also draws its send state on top.
 */
package flyp.android.adapters.binders;

import android.content.res.Resources;
import android.view.View;

import flyp.android.R;
import flyp.android.adapters.holders.SingleAudioHolder;
import flyp.android.adapters.listeners.AudioClickListener;
import flyp.android.enums.CommType;
import flyp.android.pojo.comm.Communication;
import flyp.android.util.image.AssetManager;
import flyp.android.views.activities.ContactFeedView;

public class AudioBinder {
    private static final String TAG = "AudioBinder";

    private AssetManager assetManager;
    private Resources resources;
    private ContactFeedView.ContactFeedViewListener listener;

    public AudioBinder(AssetManager assetManager, Resources resources, ContactFeedView.ContactFeedViewListener listener) {
        this.assetManager = assetManager;
        this.resources = resources;
        this.listener = listener;
    }

    public void displayAudio(final SingleAudioHolder holder, CommType commType, Communication comm, int duration, String timeStamp, String message, int color) {
        SingleAudioHolder singleHolder = displayBasics(holder, timeStamp, message, color);

        // The icon comes from the commType argument, while the state check below reads comm's own
        // type, so the two can disagree if the caller passes a different type.
        singleHolder.inbound.setImageResource(assetManager.getFeedImageResource(commType, true));

        singleHolder.shapeBackground.setColor(resources.getColor(R.color.holo_green_light));
        singleHolder.inboundBackground.setColor(resources.getColor(R.color.holo_green_light));

        singleHolder.messageText.setVisibility(View.VISIBLE);
        singleHolder.timeStamp.setVisibility(View.VISIBLE);
        singleHolder.inbound.setVisibility(View.VISIBLE);
        singleHolder.outbound.setVisibility(View.GONE);
        singleHolder.instructions.setVisibility(View.VISIBLE);
        singleHolder.instructions.setText(resources.getString(R.string.press_to_listen));

        singleHolder.seekBar.setVisibility(View.GONE);
        // Treats duration as milliseconds and stores whole seconds: 2500 gives 2, 999 gives 0, and
        // -1500 gives 0 instead of the -1 that plain division would yield.
        int progress = ((duration >= 1000) ? (duration / 1000) : 0);
        singleHolder.seekBar.setMax(progress);

        // One listener instance serves both the row and the inbound button, so tapping either
        // reports the same communication.
        AudioClickListener audioClickListener = new AudioClickListener(comm, listener);

        singleHolder.root.setOnClickListener(audioClickListener);
        singleHolder.inbound.setOnClickListener(audioClickListener);

        // Each bind overwrites the tag on both views, so a recycled row never keeps the previous
        // item's holder.
        singleHolder.root.setTag(singleHolder);
        singleHolder.inbound.setTag(singleHolder);

        // Other audio types leave the state drawing untouched, so whatever a recycled holder drew
        // before stays unless drawState runs here.
        if (comm.getCommType() == CommType.OUTBOUND_MMS_AUDIO) {
            singleHolder.drawState(comm.getCommState());
        }
    }
    /**
     * Returns the same holder it was given, so callers can chain the remaining setup.
     */
    private SingleAudioHolder displayBasics(SingleAudioHolder holder, String timeStamp, String message, int color) {
        holder.timeStamp.setText(timeStamp);
        holder.messageText.setText(message);
        holder.timeStamp.setTextColor(color);
        holder.messageText.setTextColor(color);
        holder.instructions.setTextColor(color);
        return holder;
    }
}
