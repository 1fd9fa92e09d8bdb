/*
 * Holds the one date label of a feed date row, looked up once when the holder is created.
 */
package flyp.android.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import flyp.android.R;

public class DateHolder extends RecyclerView.ViewHolder {

    public TextView date;

    public DateHolder(View itemView) {
        super(itemView);

        this.date = itemView.findViewById(R.id.licf_date);
    }
}
