/*
 * Drives the navigation drawer that lists the user's numbers (personas) and sends drawer actions
 * to other screens. The host must call setUp before the fragment resumes. setUp wires the drawer
 * toggle, loads personas from personaDAO and initialises the view, and onResume then builds the
 * list adapter. Picking a persona updates FlypApp's selected persona and fires RefreshManager,
 * whose listeners include this fragment, so onRefreshView reloads the list. An inactive persona
 * also starts a plan fetch, and its result opens the recharge screen. Each per-persona menu action
 * launches an activity keyed by PERSONA_ID, and swap requests go to the optional DrawerListener.
 */
package flyp.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.activities.FlypActivity;
import flyp.android.activities.NumberSettingsActivity;
import flyp.android.activities.PurchaseSetupActivity;
import flyp.android.activities.QuickReplyActivity;
import flyp.android.activities.SettingsActivity;
import flyp.android.activities.SoloNumberSettingsActivity;
import flyp.android.activities.SoloSettingsActivity;
import flyp.android.activities.SystemPlanDetailsActivity;
import flyp.android.activities.SystemPlansActivity;
import flyp.android.activities.VoicemailActivity;
import flyp.android.adapters.NavDrawerAdapter;
import flyp.android.config.Build;
import flyp.android.config.PurchaseType;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.storage.PreferenceManager;
import flyp.android.util.dialog.AlertDialogUtil;
import flyp.android.util.feature.ShareUtil;
import flyp.android.util.image.AssetManager;
import flyp.android.util.image.BannerUtil;
import flyp.android.util.view.DndManager;
import flyp.android.util.view.RefreshManager;
import flyp.android.util.view.interfaces.DndToggled;
import flyp.android.util.view.interfaces.Refreshable;
import flyp.android.views.fragments.NavigationDrawerView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.purchase.GetSystemPlanRoutine;

import java.util.List;

public class NavigationDrawerFragment extends FlypFragment implements NavDrawerAdapter.NDAdapterListener,
        NavigationDrawerView.NavigationDrawerViewListener, NavDrawerAdapter.PopupMenuListener,
        GetSystemPlanRoutine.GetPlanListener, Refreshable, DndToggled {
    private static final String TAG = "NavigationDrawerFrag";
    /**
     * Optional: onSwapNumber does nothing while this is null.
     */
    private DrawerListener listener;

    /**
     * Implemented by the host to handle a swap request for the persona with the given id.
     */
    public interface DrawerListener {
        void onSwapClicked(String personaId);
    }

    public void setListener(DrawerListener listener){
        this.listener = listener;
    }

    private NavigationDrawerView view;
    private AlertDialogUtil alertDialogUtil;
    /**
     * Assigned only in setUp and onRefreshView, but read by onResume, so setUp must run first.
     * After createAllPersona the list may start with a placeholder whose id is null.
     */
    private List<Persona> personas;

    private DrawerLayout drawerLayout;
    private View mFragmentContainerView;

    private PreferenceManager prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getInstance();
        alertDialogUtil = AlertDialogUtil.getInstance();

        // Registered under TAG so that selection changes made anywhere, including personaSelected
        // here, reach onRefreshView. DND changes arrive the same way in onDndToggled.
        RefreshManager.getInstance().addListener(TAG, this);
        DndManager.getInstance().addListener(TAG, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (NavigationDrawerView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeating this on every resume adds no second placeholder, because the null-id check on
        // the head of the list skips the insert.
        createAllPersona();

        view.setAdapter(
                new NavDrawerAdapter(
                        getActivity(),
                        R.layout.list_item_persona,
                        this.personas,
                        app,
                        this,
                        this
                )
        );
    }

    public void resetAdapter() {
        onRefreshView();
    }

    /**
     * Prepends a null-id "All Numbers" entry when there are at least two personas and none is
     * there yet. For example, three personas become four rows, while a single persona gets no
     * entry. personaSelected treats the null id as the all-numbers choice.
     */
    private void createAllPersona() {
        if (personas.size() > 1 && personas.get(0).getId() != null) {
            Persona allPersona = new Persona();
            allPersona.setId(null);
            allPersona.setName("All Numbers");
            personas.add(0, allPersona);
        }
    }

    /**
     * Must run before onResume. The counts below use the DAO list before any placeholder is added.
     * With exactly one persona, that persona is selected directly, since the list will have no
     * all-numbers row.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        setupDrawerComponents(fragmentId, drawerLayout, toolbar);

        personas = personaDAO.getAllPersonas();

        if (personas.size() == 1) {
            FlypApp.setSelectedPersona(personas.get(0));
        }

        // The add-number row shows only when Build.isFlex() is false and fewer than five personas
        // exist: four personas show it, five do not.
        boolean showAddNumber = false;
        if (!Build.isFlex()) {
            if (personas.size() < 5) {
                showAddNumber = true;
            }
        }

        // Colour for the next number to be added, one past the current count: two existing
        // personas give index "3".
        String nextColorIndex = (personas.size() + 1) + "";
        view.init(
                getActivity(),
                this,
                AssetManager.getInstance().getPersonaColor(nextColorIndex),
                showAddNumber
        );

        // Draws the upgrade banner into the drawer view, based on the trial persona returned by
        // personaDAO.
        BannerUtil.getInstance(getActivity())
                .drawUpgradeBanner(
                        view,
                        personaDAO.getTrialPersona(),
                        AssetManager.getInstance()
                );
    }

    private void setupDrawerComponents(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The drawer's own view is kept so that openDrawer and isDrawerOpen can target it.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        // The toggle must be registered as a drawer listener for the toolbar icon to follow drawer
        // slides. syncState then matches the icon to the drawer's current open or closed state.
        drawerLayout.addDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();

        drawerLayout.setScrimColor(getResources().getColor(R.color.nav_drawer_shadow));

        // Opens the drawer automatically only on the first setup, then records the flag so later
        // launches start closed.
        if (!prefs.getBoolean("nav_drawerLearned", false)) {
            drawerLayout.openDrawer(mFragmentContainerView);
            prefs.putBoolean("nav_drawerLearned", true);
        }
    }

    public boolean isDrawerOpen() {
        // Reports false until setUp has supplied the drawer layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void showNoConnectionMessage(final String errorMsg) {
        alertDialogUtil.showAlert(
                (FlypActivity) getActivity(),
                getString(R.string.no_data_connection),
                getString(R.string.device_does_not_have_data_connection) + errorMsg,
                false
        );
    }

    @Override
    public void showDnDMessage() {
        // Shown once only: the preference flag is set after the first alert, so later calls do
        // nothing.
        if (!prefs.getBoolean("nav_dndLearned", false)) {
            alertDialogUtil.showAlert(
                    (FlypActivity) getActivity(),
                    getString(R.string.do_not_disturb),
                    getString(R.string.while_dnd_enabled),
                    false
            );

            prefs.putBoolean("nav_dndLearned", true);
        }
    }

    @Override
    public void personaSelected(Persona persona) {
        // The drawer closes before the choice is handled, whichever row was picked.
        drawerLayout.closeDrawer(Gravity.START);
        if (persona.getId() != null) {
            statTracker.onPickerViewNumber(TAG);
            FlypApp.setSelectedPersona(persona);
            // An inactive number fetches its plan. onPlanRetrieved then opens the recharge screen,
            // or connectionError reports the failure.
            if (persona.isInactive()) {
                new GetSystemPlanRoutine(
                        VolleyBackend.getInstance(),
                        persona.getPlanId(),
                        planDAO,
                        this
                ).run();
            }
        } else {
            statTracker.onPickerAllNumbers(TAG);
            FlypApp.setSelectedPersona(null);
        }
        // Fires at once rather than after the plan fetch, so every registered screen, this drawer
        // included, refreshes for the new selection.
        RefreshManager.getInstance().notifyListeners();
    }

    @Override
    public void clickedSettings() {
        Intent intent;
        // Build.isSolo() picks the solo variant of the screen. The same split recurs for purchase
        // and number settings.
        if (Build.isSolo()) {
            intent = new Intent(getActivity(), SoloSettingsActivity.class);
        } else {
            intent = new Intent(getActivity(), SettingsActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void clickedHelp() {
        startActivity(
                new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://support.example")
                )
        );
    }

    @Override
    public void clickedPurchase() {
        statTracker.onPickerAddNumber(TAG);

        Intent intent;
        // Solo builds go straight to the plan list. Other builds open purchase setup, tagged as a
        // new-number purchase started from this screen.
        if (Build.isSolo()) {
            intent = new Intent(getActivity(), SystemPlansActivity.class);
        } else {
            intent = new Intent(getActivity(), PurchaseSetupActivity.class);
            intent.putExtra("purchase_type", PurchaseType.NEW_NUMBER);
            intent.putExtra("SOURCE_TAG", TAG);
        }
        startActivity(intent);
    }

    @Override
    public void onVoicemailGreetingPressed(String personaId) {
        Intent intent = new Intent(getActivity(), VoicemailActivity.class);
        intent.putExtra("PERSONA_ID", personaId);
        startActivity(intent);
    }

    @Override
    public void onQuickReplyPressed(String personaId) {
        Intent intent = new Intent(getActivity(), QuickReplyActivity.class);
        intent.putExtra("PERSONA_ID", personaId);
        startActivity(intent);
    }

    @Override
    public void onShareNumberPressed(String personaId) {
        statTracker.onPickerShareNumber(TAG);
        // Reloads the persona by id so that the shared number and country code come from storage.
        Persona persona = personaDAO.getPersonaforId(personaId);
        ShareUtil.shareNumber(
                getActivity(),
                persona.getNumber(),
                persona.getCountryCode(),
                TAG
        );
    }

    @Override
    public void onNumberSettingsPressed(String personaId) {
        Intent intent;
        if (Build.isSolo()) {
            intent = new Intent(getActivity(), SoloNumberSettingsActivity.class);
        } else {
            intent = new Intent(getActivity(), NumberSettingsActivity.class);
        }
        intent.putExtra("PERSONA_ID", personaId);
        startActivity(intent);
    }

    /**
     * Reloads personas from personaDAO into a new list, re-adds the placeholder and swaps in a new
     * adapter. This is also reached through resetAdapter and onDndToggled.
     */
    @Override
    public void onRefreshView() {
        log.d(TAG, "refreshing view");

        personas = personaDAO.getAllPersonas();
        createAllPersona();

        NavDrawerAdapter adapter = new NavDrawerAdapter(
                getActivity(),
                R.layout.list_item_persona,
                personas,
                app,
                this,
                this
        );
        view.setAdapter(
                adapter
        );

        // Marks the adapter's data as invalid so the list rebuilds every row.
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onPlanRetrieved(int id, SystemPlan plan) {
        Intent intent = new Intent(getActivity(), SystemPlanDetailsActivity.class);

        // Uses whatever persona is selected when the plan arrives, which is normally the one set
        // in personaSelected. If "All Numbers" was chosen meanwhile, no recharge screen opens.
        Persona persona = FlypApp.getSelectedPersona();
        if (persona == null) return;

        intent.putExtra("SystemPlan", plan);
        intent.putExtra("recharge", true);
        // The colour index and persona id come from the currently selected persona, not from the
        // plan.
        intent.putExtra("COLOR_INDEX", persona.getColorIndex());
        intent.putExtra("PERSONA_ID", persona.getId());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void connectionError(Call call, final String errorMsg) {
        // Reports a failed plan fetch, with the routine's message appended to the text.
        alertDialogUtil.showAlert(
                (FlypActivity) getActivity(),
                getString(R.string.server_error),
                getString(R.string.cannot_reach_server) + errorMsg,
                false
        );
    }

    @Override
    public void onDndToggled() {
        onRefreshView();
    }

    @Override
    public void onSwapNumber(String personaId) {
        if(listener != null){
            listener.onSwapClicked(personaId);
        }
    }
}
