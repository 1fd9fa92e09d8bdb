package flyp.android.views.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * A switch drawn in a given colour when on.
 */
public class SwitchPlus extends SwitchCompat {

    private static final int[][] STATES = {{android.R.attr.state_checked}, {}};

    public SwitchPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * On, the thumb takes the colour and the track a faded shade of it; off, both are grey.
     */
    public void setColor(int color) {
        setThumbTintList(new ColorStateList(STATES, new int[]{color, Color.rgb(0xF1, 0xF1, 0xF1)}));
        setTrackTintList(new ColorStateList(STATES, new int[]{Color.argb(0x80, Color.red(color), Color.green(color),
                Color.blue(color)), Color.GRAY}));
    }
}
