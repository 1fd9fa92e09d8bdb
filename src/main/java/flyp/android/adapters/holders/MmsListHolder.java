/*
 * Holds a group of MMS parts: a timestamp, a background view and a nested vertical RecyclerView.
 * The layout manager is set once here, while MmsListBinder supplies a new adapter on each bind.
 * init sets the timestamp and background per item.
 */
package flyp.android.adapters.holders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.logging.Log;

public class MmsListHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "MmsListHolder";
    private Log log = Log.getInstance();

    public TextView timestampText;
    public RecyclerView recyclerView;
    public RelativeLayout backgroundView;

    public MmsListHolder(Context ctx, View v) {
        super(v);

        this.timestampText = v.findViewById(R.id.licf_mms_timestamp);
        this.recyclerView = v.findViewById(R.id.cf_mms_list);
        this.backgroundView = v.findViewById(R.id.licf_mms_background);
        // Vertical and not reversed, so parts appear top to bottom in list order.
        recyclerView.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false));

        log.d(TAG, "new MmsListHolder created");
    }

    /**
     * Called on each bind, so recycled rows get the current item's timestamp and bubble.
     */
    public void init(String timestamp, Drawable bg) {
        timestampText.setText(timestamp);
        backgroundView.setBackground(bg);
    }
}
