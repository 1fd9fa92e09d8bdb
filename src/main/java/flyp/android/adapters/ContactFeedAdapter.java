package flyp.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flyp.android.R;
import flyp.android.adapters.binders.AudioBinder;
import flyp.android.adapters.binders.CallBinder;
import flyp.android.adapters.binders.MmsListAudioBinder;
import flyp.android.adapters.binders.MmsListBinder;
import flyp.android.adapters.binders.MmsListImageVideoBinder;
import flyp.android.adapters.holders.CallHolder;
import flyp.android.adapters.holders.DateHolder;
import flyp.android.adapters.holders.MmsListHolder;
import flyp.android.adapters.holders.SingleAudioHolder;
import flyp.android.adapters.holders.SingleImageVideoHolder;
import flyp.android.adapters.holders.TextMessageHolder;
import flyp.android.enums.CommState;
import flyp.android.enums.CommType;
import flyp.android.enums.MmsType;
import flyp.android.pojo.comm.Communication;
import flyp.android.pojo.mms.Image;
import flyp.android.pojo.mms.Mms;
import flyp.android.pojo.mms.Text;
import flyp.android.util.image.AssetManager;
import flyp.android.util.mms.MmsUtil;
import flyp.android.util.text.DateTimeUtil;
import flyp.android.views.activities.ContactFeedView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The conversation with one contact, oldest first, each day opened by its date. Texts, calls and
 * voicemails are a row each; an MMS is one row, a list of its parts when it has several.
 */
public class ContactFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_DATE = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_CALL = 2;
    private static final int TYPE_AUDIO = 3;
    private static final int TYPE_MMS = 4;
    private static final int TYPE_MMS_LIST = 5;

    private final Context ctx;
    private final String personaColorIndex;
    private final ContactFeedView.ContactFeedViewListener listener;
    private final AssetManager assetManager = AssetManager.getInstance();
    private final DateTimeUtil dateTimeUtil = DateTimeUtil.getInstance();
    private final MmsUtil mmsUtil = new MmsUtil();
    private final CallBinder callBinder;
    private final AudioBinder audioBinder;
    private final MmsListBinder mmsListBinder;
    private final List<Communication> comms = new ArrayList<>();
    private final List<Object> rows = new ArrayList<>(); // a day's date (String), then that day's communications

    public ContactFeedAdapter(Context ctx, List<Communication> communications, String personaColorIndex,
                              ContactFeedView.ContactFeedViewListener listener) {
        this.ctx = ctx;
        this.personaColorIndex = personaColorIndex;
        this.listener = listener;
        this.callBinder = new CallBinder(assetManager, ctx.getResources());
        this.audioBinder = new AudioBinder(assetManager, ctx.getResources(), listener);
        this.mmsListBinder = new MmsListBinder(ctx, new MmsListImageVideoBinder(listener),
                new MmsListAudioBinder(assetManager, ctx.getResources(), listener), personaColorIndex);
        addItems(communications);
    }

    public void add(Communication comm) {
        merge(comm);
        rebuild();
    }

    public void addItems(List<Communication> communications) {
        for (Communication comm : communications) {
            merge(comm);
        }
        rebuild();
    }

    public void updateItem(Communication comm) {
        add(comm);
    }

    /**
     * A communication already shown is replaced, keeping the parts and state known here when the
     * new copy (from the server) has none. An MMS new here waits to be loaded.
     */
    private void merge(Communication comm) {
        for (int i = 0; i < comms.size(); i++) {
            Communication old = comms.get(i);
            if (old.getId() != null && old.getId().equals(comm.getId())) {
                if (comm.getCommState() == null && comm.getMmsList() == null) {
                    comm.setMmsList(old.getMmsList());
                    comm.setCommState(old.getCommState());
                }
                comms.set(i, comm);
                return;
            }
        }
        if (comm.getCommState() == null && mmsUtil.isMms(comm.getCommType())) {
            comm.setCommState(CommState.EMPTY);
        }
        comms.add(comm);
    }

    private void rebuild() {
        // stable: communications of the same time keep their order
        Collections.sort(comms, new Comparator<Communication>() {
            @Override
            public int compare(Communication a, Communication b) {
                return Long.compare(time(a), time(b));
            }
        });
        rows.clear();
        String day = null;
        for (Communication comm : comms) {
            String d = dateTimeUtil.formatTimestamp(comm.getUpdatedAt());
            if (d != null && !d.equals(day)) {
                rows.add(d);
                day = d;
            }
            rows.add(comm);
        }
        notifyDataSetChanged();
    }

    private long time(Communication comm) {
        Date d = dateTimeUtil.parse(comm.getUpdatedAt());
        return d == null ? Long.MAX_VALUE : d.getTime();
    }

    private String clock(Communication comm) {
        Date d = dateTimeUtil.parse(comm.getUpdatedAt());
        return d == null ? "" : new SimpleDateFormat("h:mm a", Locale.getDefault()).format(d);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object row = rows.get(position);
        if (!(row instanceof Communication)) {
            return TYPE_DATE;
        }
        Communication comm = (Communication) row;
        List<Mms> parts = comm.getMmsList();
        switch (comm.getCommType()) {
            case INBOUND_TEXT:
            case OUTBOUND_TEXT:
                return TYPE_TEXT;
            case INBOUND_CALL_MISSED:
            case INBOUND_CALL_RECIEVED:
            case OUTBOUND_CALL:
                return TYPE_CALL;
            case VOICEMAIL:
                return TYPE_AUDIO;
        }
        if (parts != null && parts.size() > 1) {
            return TYPE_MMS_LIST;
        }
        boolean audioType = comm.getCommType() == CommType.INBOUND_MMS_AUDIO || comm.getCommType() == CommType.OUTBOUND_MMS_AUDIO;
        if (parts == null || parts.isEmpty() ? audioType : parts.get(0).getType() == MmsType.AUDIO) {
            return TYPE_AUDIO;
        }
        return TYPE_MMS;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        switch (viewType) {
            case TYPE_DATE:
                return new DateHolder(inflater.inflate(R.layout.list_item_cf_date, parent, false));
            case TYPE_TEXT:
                return new TextMessageHolder(inflater.inflate(R.layout.list_item_cf_text, parent, false));
            case TYPE_CALL:
                return new CallHolder(inflater.inflate(R.layout.list_item_cf_call, parent, false));
            case TYPE_AUDIO:
                return new SingleAudioHolder(inflater.inflate(R.layout.list_item_cf_audio, parent, false));
            case TYPE_MMS_LIST:
                return new MmsListHolder(ctx, inflater.inflate(R.layout.list_item_cf_mms_list, parent, false));
            default:
                return new SingleImageVideoHolder(ctx, inflater.inflate(R.layout.list_item_cf_mms, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (holder instanceof DateHolder) {
            ((DateHolder) holder).date.setText((String) row);
            return;
        }
        Communication comm = (Communication) row;
        CommType type = comm.getCommType();
        boolean outbound = type.name().startsWith("OUTBOUND");
        int black = ctx.getResources().getColor(R.color.black);
        if (holder instanceof TextMessageHolder) {
            TextMessageHolder h = (TextMessageHolder) holder;
            h.root.setGravity(outbound ? Gravity.END : Gravity.START);
            h.messageText.setBackground(assetManager.getTextBubbleDrawable(personaColorIndex, type));
            h.messageText.setText(comm.getContent());
            h.timeStamp.setText(clock(comm));
        } else if (holder instanceof CallHolder) {
            String msg = ctx.getString(type == CommType.OUTBOUND_CALL ? R.string.cf_outbound_call
                    : type == CommType.INBOUND_CALL_MISSED ? R.string.cf_missed_call : R.string.cf_inbound_call);
            if (outbound) {
                callBinder.displayOutboundCall((CallHolder) holder, type, assetManager.getPersonaColor(personaColorIndex), clock(comm), msg, black);
            } else {
                callBinder.displayInboundCall((CallHolder) holder, type, clock(comm), msg, black);
            }
        } else if (holder instanceof SingleAudioHolder) {
            Mms part = comm.getMmsList() == null || comm.getMmsList().isEmpty() ? null : comm.getMmsList().get(0);
            String msg = ctx.getString(type == CommType.VOICEMAIL ? R.string.cf_voicemail : R.string.cf_voice_clip);
            audioBinder.displayAudio((SingleAudioHolder) holder, type == CommType.VOICEMAIL ? type : (outbound ? CommType.OUTBOUND_MMS_AUDIO : CommType.INBOUND_MMS_AUDIO),
                    comm, mmsUtil.getDuration(part), clock(comm), msg, black);
        } else if (holder instanceof MmsListHolder) {
            mmsListBinder.displayMmsList((MmsListHolder) holder, comm.getMmsList(), clock(comm));
        } else {
            bindMms((SingleImageVideoHolder) holder, comm);
        }
    }

    /**
     * An MMS of one part: a tap on the button loads it, a tap on what was loaded opens it.
     */
    private void bindMms(SingleImageVideoHolder holder, final Communication comm) {
        holder.init(clock(comm), assetManager.getTextBubbleDrawable(personaColorIndex, comm.getCommType()));
        holder.clear();
        final Mms part = comm.getMmsList() == null || comm.getMmsList().isEmpty() ? null : comm.getMmsList().get(0);
        if (part != null) {
            switch (part.getType()) {
                case IMAGE:
                    holder.setImage(MmsListImageVideoBinder.thumbnail((Image) part));
                    break;
                case TEXT:
                    holder.setTextContent(((Text) part).getContent());
                    break;
                case VIDEO:
                    holder.setVideo(Uri.fromFile(part.getFile()));
                    break;
            }
        }
        holder.drawState(comm.getCommState() == null ? CommState.EMPTY : comm.getCommState());
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.loadMmsPressed(comm);
            }
        });
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (part != null) {
                    listener.viewMms(part);
                }
            }
        });
    }
}
