/*
 * The drawer panel: a ListView of numbers filled through setAdapter, plus add-number, settings and
 * help buttons that onFinishInflate wires to this view's onClick. init supplies the listener, the
 * add button's colour and whether that button shows, and taps are ignored until it runs. onClick
 * maps the tapped view's id to one of the listener's three callbacks.
 */
package flyp.android.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import flyp.android.R;
import flyp.android.adapters.NavDrawerAdapter;

/**
 * The drawer: the numbers, "Add a number" (in the next number's colour), settings and help.
 */
public class NavigationDrawerView extends LinearLayout implements View.OnClickListener {
    private ListView list;
    private Button addNumber;
    private NavigationDrawerViewListener listener;

    public interface NavigationDrawerViewListener {
        void clickedSettings();

        void clickedHelp();

        void clickedPurchase();
    }

    public NavigationDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        list = findViewById(R.id.nd_list);
        addNumber = findViewById(R.id.nd_add_number);
        addNumber.setOnClickListener(this);
        // Settings and help are not kept in fields; they are found by id here and recognised again
        // by id in onClick.
        findViewById(R.id.nd_settings).setOnClickListener(this);
        findViewById(R.id.nd_help).setOnClickListener(this);
    }

    /**
     * When showAddNumber is false the button is set to GONE, so it leaves no empty gap in the
     * drawer.
     */
    public void init(Activity activity, NavigationDrawerViewListener listener, int addNumberColor, boolean showAddNumber) {
        this.listener = listener;
        addNumber.setTextColor(addNumberColor);
        addNumber.setVisibility(showAddNumber ? VISIBLE : GONE);
    }

    public void setAdapter(NavDrawerAdapter adapter) {
        list.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive before init has set a listener are dropped.
        if (listener == null) {
            return;
        }
        // Views are matched by id rather than by reference, so the two buttons that are held only
        // through findViewById go through the same test; any other id does nothing.
        int id = v.getId();
        if (id == R.id.nd_add_number) {
            listener.clickedPurchase();
        } else if (id == R.id.nd_settings) {
            listener.clickedSettings();
        } else if (id == R.id.nd_help) {
            listener.clickedHelp();
        }
    }
}
