/*
 * Binds a group of MMS parts into one list row. It sets the row's timestamp and a text-bubble
 * background picked by the persona color index. It then builds a new MmsListAdapter over the list,
 * with the image/video and audio binders, for the row's nested RecyclerView. The asset manager and
 * log are singletons fetched once in the constructor.
 */
package flyp.android.adapters.binders;

import android.content.Context;

import flyp.android.adapters.MmsListAdapter;
import flyp.android.adapters.holders.MmsListHolder;
import flyp.android.enums.CommType;
import flyp.android.logging.Log;
import flyp.android.pojo.mms.Mms;
import flyp.android.util.image.AssetManager;

import java.util.List;

public class MmsListBinder {
    private static final String TAG = "MmsListBinder";

    private Log log;
    private Context ctx;
    private MmsListImageVideoBinder mmsListImageVideoBinder;
    private MmsListAudioBinder mmsListAudioBinder;
    private String personaColorIndex;

    private AssetManager assetManager;

    public MmsListBinder(Context ctx, MmsListImageVideoBinder mmsListImageVideoBinder,
                         MmsListAudioBinder mmsListAudioBinder, String personaColorIndex) {
        this.ctx = ctx;
        this.mmsListImageVideoBinder = mmsListImageVideoBinder;
        this.mmsListAudioBinder = mmsListAudioBinder;
        this.personaColorIndex = personaColorIndex;

        this.assetManager = AssetManager.getInstance();
        this.log = Log.getInstance();
    }

    /**
     * list must be non-null, since its size is logged first.
     */
    public void displayMmsList(MmsListHolder holder, List<Mms> list, String timeStamp) {
        log.d(TAG, "displaying list with size: " + list.size());
        // The background is always the inbound MMS bubble for this persona color, whatever the
        // parts' direction.
        holder.init(timeStamp, assetManager.getTextBubbleDrawable(personaColorIndex, CommType.INBOUND_MMS));
        // A fresh adapter per bind replaces whatever a recycled holder showed, so no state carries
        // over from the previous group.
        MmsListAdapter adapter = new MmsListAdapter(ctx, list, mmsListImageVideoBinder, mmsListAudioBinder);
        holder.recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
