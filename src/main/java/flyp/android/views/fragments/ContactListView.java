/*
 * Hosts the contact list, an add button, an empty-list label and a fair-use banner, and sends taps
 * to a ContactListViewListener. init hands the same listener to the adapter and keeps it for the
 * add button and the banner. drawSoloWarningBanner picks the banner text from which of the plan's
 * calls and texts are off, and records that as a CapType. getSoloBannerCapType returns that
 * CapType until removeSoloWarningBanner clears it.
 */
package flyp.android.views.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.adapters.ContactListAdapter;
import flyp.android.enums.CapType;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlanItem;
import flyp.android.util.image.AssetManager;

/**
 * The contact list with its add button, and a banner when the number's plan has reached its
 * fair-use limit (calls or texts turned off).
 */
public class ContactListView extends RelativeLayout {
    private RecyclerView recyclerView;
    private FloatingActionButton addButton;
    private TextView soloBanner;
    private TextView empty;
    /**
     * Which limit the visible banner describes; null while the banner is hidden.
     */
    private CapType soloBannerCapType;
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

        recyclerView = findViewById(R.id.cl_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        empty = findViewById(R.id.cl_empty);
        soloBanner = findViewById(R.id.cl_soloBanner);
        soloBanner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that come before init find no listener and are ignored.
                if (listener != null) {
                    listener.onSoloBannerPressed();
                }
            }
        });
        addButton = findViewById(R.id.cl_add);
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
        // The adapter receives the same listener object that this view keeps.
        adapter.setActionListener(listener);
        recyclerView.setAdapter(adapter);
        // Set from the adapter's item count at the moment of init: an adapter with no items shows
        // the empty label.
        empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public void handleFABalignment(boolean upgradeBannerDrawn) {
    }

    /**
     * Shown in the number's colour while its plan has calls or texts turned off; hidden otherwise.
     */
    public void drawSoloWarningBanner(Persona persona, SystemPlanItem plan) {
        // No plan, or a plan with both calls and texts on, leaves no limit to show, so the banner
        // is cleared.
        if (plan == null || (plan.isVoiceEnabled() && plan.isSmsEnabled())) {
            removeSoloWarningBanner();
            return;
        }
        // Past the guard at least one service is off: both are off, or only calls (voice) are off,
        // or else only texts are off.
        if (!plan.isVoiceEnabled() && !plan.isSmsEnabled()) {
            soloBannerCapType = CapType.UNLIMITED_SMS_MINUTES;
            soloBanner.setText(R.string.solo_cap_sms_minutes);
        } else if (!plan.isVoiceEnabled()) {
            soloBannerCapType = CapType.UNLIMITED_MINUTES;
            soloBanner.setText(R.string.solo_cap_minutes);
        } else {
            soloBannerCapType = CapType.UNLIMITED_SMS;
            soloBanner.setText(R.string.solo_cap_sms);
        }
        // The banner takes the number's colour, looked up by its colour index.
        soloBanner.setBackgroundColor(AssetManager.getInstance().getPersonaColor(persona.getColorIndex()));
        soloBanner.setVisibility(View.VISIBLE);
    }

    public void removeSoloWarningBanner() {
        // Cleared together with the visibility, so getSoloBannerCapType never reports a cap for a
        // hidden banner.
        soloBannerCapType = null;
        soloBanner.setVisibility(View.GONE);
    }

    public CapType getSoloBannerCapType() {
        return soloBannerCapType;
    }

    public void colorButton(int color) {
        // One colour tints the add button's background in every state.
        addButton.setBackgroundTintList(ColorStateList.valueOf(color));
    }
}
