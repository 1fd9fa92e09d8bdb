/*
 * Caches a text message row's root layout, timestamp and message views, found once by id at
 * creation so binders can set them on each bind without repeated lookups.
 */
package flyp.android.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flyp.android.R;

public class TextMessageHolder extends RecyclerView.ViewHolder {
    public LinearLayout root;
    public TextView timeStamp;
    public TextView messageText;

    public TextMessageHolder(View itemView) {
        super(itemView);

        this.root = itemView.findViewById(R.id.licf_text_root);
        this.timeStamp = itemView.findViewById(R.id.licf_timestamp);
        this.messageText = itemView.findViewById(R.id.licf_messageText);
    }
}
