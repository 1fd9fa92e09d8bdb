package flyp.android.views.components;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import flyp.android.util.view.interfaces.Notifyable;

/**
 * Strip above a list that says which numbers are in do-not-disturb mode. It is hidden while no
 * number is (a null text).
 */
public class DndBanner extends AppCompatTextView implements Notifyable {

    public DndBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNotify(String text) {
        setText(text);
        setVisibility(text == null ? GONE : VISIBLE);
    }
}
