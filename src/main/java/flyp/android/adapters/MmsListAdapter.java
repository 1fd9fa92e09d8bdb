/*
 * Lists the parts of one MMS, choosing an audio row or an image/video row from each part's type.
 * The two binders passed in fill the rows. This adapter only picks the holder and supplies what
 * the audio binder needs: the clip's duration, its label and a black text colour. Every type other
 * than AUDIO uses the image/video layout.
 */
package flyp.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import flyp.android.R;
import flyp.android.adapters.binders.MmsListAudioBinder;
import flyp.android.adapters.binders.MmsListImageVideoBinder;
import flyp.android.adapters.holders.ListItemAudioHolder;
import flyp.android.adapters.holders.ListItemImageVideoHolder;
import flyp.android.enums.MmsType;
import flyp.android.pojo.mms.Mms;
import flyp.android.util.mms.MmsUtil;

import java.util.List;

/**
 * The parts of one MMS, in order, inside its bubble: voice clips play in place, the rest open in
 * the viewer.
 */
public class MmsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and read back in onCreateViewHolder to pick the
     * layout.
     */
    private static final int TYPE_IMAGE_VIDEO = 0;
    private static final int TYPE_AUDIO = 1;

    private Context ctx;
    private List<Mms> list;
    private MmsListImageVideoBinder imageVideoBinder;
    private MmsListAudioBinder audioBinder;
    private MmsUtil mmsUtil = new MmsUtil();

    public MmsListAdapter(Context ctx, List<Mms> list, MmsListImageVideoBinder imageVideoBinder, MmsListAudioBinder audioBinder) {
        this.ctx = ctx;
        this.list = list;
        this.imageVideoBinder = imageVideoBinder;
        this.audioBinder = audioBinder;
    }

    @Override
    public int getItemViewType(int position) {
        // Only AUDIO gets the audio row; images, video and any other type share the image/video
        // row.
        return list.get(position).getType() == MmsType.AUDIO ? TYPE_AUDIO : TYPE_IMAGE_VIDEO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        if (viewType == TYPE_AUDIO) {
            return new ListItemAudioHolder(inflater.inflate(R.layout.list_item_cf_audio, parent, false));
        }
        return new ListItemImageVideoHolder(ctx, inflater.inflate(R.layout.list_item_cf_mms_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Mms mms = list.get(position);
        // Dispatches on the holder's class, which matches the view type because onCreateViewHolder
        // creates ListItemAudioHolder only for TYPE_AUDIO.
        if (holder instanceof ListItemAudioHolder) {
            // The duration is worked out from the part at every bind; the label and colour are the
            // same for every clip.
            audioBinder.displayAudio((ListItemAudioHolder) holder, mms, mmsUtil.getDuration(mms),
                    ctx.getString(R.string.cf_voice_clip), ctx.getResources().getColor(R.color.black));
        } else {
            imageVideoBinder.displayMms((ListItemImageVideoHolder) holder, mms);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
