package flyp.android.adapters.holders;

import android.view.View;

/**
 * A voice clip inside an MMS list.
 */
public class ListItemAudioHolder extends AudioHolder {

    public ListItemAudioHolder(View itemView) {
        super(itemView);
    }
}
