package flyp.android.views.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import flyp.android.R;
import flyp.android.adapters.ContactListAdapter;
import flyp.android.enums.CapType;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlanItem;

/**
 * The contact list with its add button. As far as the main screen needs it to open; the rows'
 * actions and the plan's warning banner belong to the contacts work.
 */
public class ContactListView extends RelativeLayout {
    private RecyclerView recyclerView;
    private FloatingActionButton addButton;
    private ContactListViewListener listener;

    public interface ContactListViewListener {
        void onTextPressed(String id);

        void onCallPressed(String id);

        void onBlockPressed(String id);

        void onDeletePressed(String id);

        void onAddContactPressed();

        void onSoloBannerPressed();
    }

    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        recyclerView = (RecyclerView) findViewById(R.id.cl_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        addButton = (FloatingActionButton) findViewById(R.id.cl_add);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddContactPressed();
                }
            }
        });
    }

    public void init(ContactListAdapter adapter, ContactListViewListener listener) {
        this.listener = listener;
        recyclerView.setAdapter(adapter);
    }

    public void handleFABalignment(boolean upgradeBannerDrawn) {
    }

    public void drawSoloWarningBanner(Persona persona, SystemPlanItem plan) {
    }

    public void removeSoloWarningBanner() {
    }

    public CapType getSoloBannerCapType() {
        return null;
    }

    public void colorButton(int color) {
        addButton.setBackgroundTintList(ColorStateList.valueOf(color));
    }
}
