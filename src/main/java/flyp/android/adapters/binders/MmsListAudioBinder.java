/*
 * Fills one audio part inside the nested MMS list. It follows the feed audio binder, but it shows
 * no timestamp and uses the asset manager's play icon. It attaches a ListItemAudioClickListener,
 * built from the Mms and the feed listener, to the inbound button only. The holder is stored as
 * that button's tag, and each bind is logged.
 */
package flyp.android.adapters.binders;

import android.content.res.Resources;
import android.view.View;

import flyp.android.R;
import flyp.android.adapters.holders.ListItemAudioHolder;
import flyp.android.adapters.listeners.ListItemAudioClickListener;
import flyp.android.logging.Log;
import flyp.android.pojo.mms.Mms;
import flyp.android.util.image.AssetManager;
import flyp.android.views.activities.ContactFeedView;

public class MmsListAudioBinder {
    private static final String TAG = "MmsListAudioBinder";

    private AssetManager assetManager;
    private Resources resources;
    private ContactFeedView.ContactFeedViewListener listener;
    private Log log;

    public MmsListAudioBinder(AssetManager assetManager, Resources resources, ContactFeedView.ContactFeedViewListener listener) {
        this.assetManager = assetManager;
        this.resources = resources;
        this.listener = listener;
        this.log = Log.getInstance();
    }

    public void displayAudio(final ListItemAudioHolder holder, Mms mms, int duration, String message, int color) {
        ListItemAudioHolder listItemHolder = displayBasics(holder, message, color);

        // Uses the generic play icon rather than an icon chosen by communication type.
        listItemHolder.inbound.setImageResource(assetManager.getPlayResource());

        listItemHolder.shapeBackground.setColor(resources.getColor(R.color.holo_green_light));
        listItemHolder.inboundBackground.setColor(resources.getColor(R.color.holo_green_light));

        listItemHolder.messageText.setVisibility(View.VISIBLE);
        listItemHolder.inbound.setVisibility(View.VISIBLE);
        listItemHolder.outbound.setVisibility(View.GONE);
        listItemHolder.instructions.setVisibility(View.VISIBLE);
        listItemHolder.instructions.setText(resources.getString(R.string.press_to_listen));

        listItemHolder.seekBar.setVisibility(View.GONE);
        // Whole seconds from milliseconds: 4200 gives 4, while anything under 1000, negatives
        // included, gives 0.
        int progress = ((duration >= 1000) ? (duration / 1000) : 0);
        listItemHolder.seekBar.setMax(progress);

        ListItemAudioClickListener audioClickListener = new ListItemAudioClickListener(mms, listener);

        // Only the inbound button takes taps; this holder type has no root view wired for clicks.
        listItemHolder.inbound.setOnClickListener(audioClickListener);

        listItemHolder.inbound.setTag(listItemHolder);

        log.d(TAG, "view displaying");
    }
    private ListItemAudioHolder displayBasics(ListItemAudioHolder holder, String message, int color) {
        holder.messageText.setText(message);
        holder.messageText.setTextColor(color);
        holder.instructions.setTextColor(color);
        return holder;
    }
}
