package flyp.android.activities;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.enums.CapType;
import flyp.android.fragments.ContactListFragment;
import flyp.android.fragments.DialerFragment;
import flyp.android.fragments.GlobalFeedFragment;
import flyp.android.fragments.NavigationDrawerFragment;
import flyp.android.listeners.ExpirationAlertListener;
import flyp.android.listeners.NavDrawerListener;
import flyp.android.models.GlobalFeed;
import flyp.android.models.SwapError;
import flyp.android.pojo.persona.Persona;
import flyp.android.repository.PersonaRepository;
import flyp.android.services.FlypJobService;
import flyp.android.util.dialog.CustomAlertUtil;
import flyp.android.util.feature.EmailUtil;
import flyp.android.util.image.BannerUtil;
import flyp.android.util.view.RefreshManager;
import flyp.android.util.view.interfaces.Refreshable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import retrofit2.HttpException;

/**
 * The main screen: the conversations, contacts and dial pad as tabs, and the drawer of numbers.
 * The toolbar shows the chosen number (or all numbers) in its colour.
 */
public class MainActivity extends FlypActivity implements GlobalFeedFragment.FeedFragmentListener,
        ContactListFragment.ContactListFragmentListener, BannerUtil.BannerClickListener,
        NavigationDrawerFragment.DrawerListener, Refreshable {
    private static final String TAG = "MainActivity";
    private static final int[] TAB_CONTAINERS = {R.id.main_feed, R.id.main_contacts, R.id.main_keypad};
    private static final int[] TAB_TITLES = {R.string.tab_conversations, R.string.tab_contacts, R.string.tab_keypad};

    private DrawerLayout drawerLayout;
    private NavigationDrawerFragment drawerFragment;
    private GlobalFeedFragment feedFragment;
    private PersonaRepository personaRepository;
    private final CompositeDisposable disposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        personaRepository = new PersonaRepository();
        selectPersona(getIntent());

        initToolbar(getString(R.string.all_numbers), getResources().getColor(R.color.flyp_all_green), false);
        drawerLayout = findViewById(R.id.main_drawer);
        drawerLayout.addDrawerListener(new NavDrawerListener(statTracker));
        // The drawer fragment comes from the layout, so its view exists; setUp must precede its
        // onResume.
        drawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.main_nav_drawer);
        drawerFragment.setUp(R.id.main_nav_drawer, drawerLayout, (Toolbar) findViewById(R.id.top_toolbar));
        drawerFragment.setListener(this);

        initTabs();

        RefreshManager.getInstance().addListener(TAG, this);
        onRefreshView();
        if (getIntent().getBooleanExtra("NEW_PERSONA", false)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }

        // Nothing else registers the push token or refreshes numbers that have run out.
        FlypJobService.Companion.syncFCM(this);
        checkInActivePersonas();
    }

    /**
     * The conversations, contacts and keypad tabs. All three stay resumed, so each follows the
     * chosen number at once; only the chosen tab's container is shown.
     */
    private void initTabs() {
        FragmentManager fm = getFragmentManager();
        feedFragment = (GlobalFeedFragment) fm.findFragmentById(TAB_CONTAINERS[0]);
        if (feedFragment == null) {
            feedFragment = new GlobalFeedFragment();
            fm.beginTransaction()
                    .add(TAB_CONTAINERS[0], feedFragment)
                    .add(TAB_CONTAINERS[1], new ContactListFragment())
                    .add(TAB_CONTAINERS[2], new DialerFragment())
                    .commit();
        }
        TabLayout tabs = findViewById(R.id.main_tabs);
        for (int title : TAB_TITLES) {
            tabs.addTab(tabs.newTab().setText(title));
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                showTab(tab.getPosition(), false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void showTab(int position, boolean shown) {
        findViewById(TAB_CONTAINERS[position]).setVisibility(shown ? View.VISIBLE : View.GONE);
        // the keypad opens and closes its keyboard on this hint, as under a pager
        getFragmentManager().findFragmentById(TAB_CONTAINERS[position]).setUserVisibleHint(shown);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (selectPersona(intent) || intent.getBooleanExtra("NEW_PERSONA", false)) {
            GlobalFeed.getInstance().toggleResync(true);
        }
        // the screen returned from may have changed a list, e.g. saved or deleted a contact
        RefreshManager.getInstance().notifyListeners();
    }

    @Override
    protected void onDestroy() {
        disposable.clear();
        super.onDestroy();
    }

    /**
     * A notification names the number it is about: that number becomes the chosen one.
     */
    private boolean selectPersona(Intent intent) {
        String personaId = intent.getStringExtra("PERSONA_ID");
        Persona persona = personaId == null ? null : personaDAO.getPersonaforId(personaId);
        if (persona != null) {
            FlypApp.setSelectedPersona(persona);
        }
        return persona != null;
    }

    private void checkInActivePersonas() {
        disposable.add(personaRepository.checkInActivePersonas()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean deleted) {
                        Persona selected = FlypApp.getSelectedPersona();
                        if (selected != null) {
                            // the chosen number may have been renewed or removed meanwhile
                            FlypApp.setSelectedPersona(personaDAO.getPersonaforId(selected.getId()));
                        }
                        RefreshManager.getInstance().notifyListeners();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) {
                        log.e(TAG, t);
                    }
                }));
    }

    /**
     * Refreshable: the toolbar follows the chosen number.
     */
    @Override
    public void onRefreshView() {
        Persona persona = FlypApp.getSelectedPersona();
        refreshTitle(persona != null ? persona.getName() : getString(R.string.all_numbers));
        refreshColor(assetManager.getPersonaColor(persona != null ? persona.getColorIndex() : null));
    }

    @Override
    public void onBackPressed() {
        if (drawerFragment.isDrawerOpen()) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * FeedFragmentListener
     */
    @Override
    public void onFeedFragmentLoaded() {
        log.d(TAG, "feed loaded");
    }

    @Override
    public void onConversationSelected(String contactId) {
        statTracker.onConversationView(TAG);
        Intent intent = new Intent(this, ContactFeedActivity.class);
        intent.putExtra("CONTACT_ID", contactId);
        startActivity(intent);
    }

    /**
     * ContactListFragmentListener
     */
    @Override
    public void onSoloBannerPressed(CapType capType) {
        EmailUtil.emailForSoloCapReached(this, capType);
    }

    @Override
    public void onContactDeleted() {
        // the deleted contact's conversation goes from the list too
        feedFragment.onRefreshView();
    }

    /**
     * BannerClickListener: the trial or expired banner offers the subscription.
     */
    @Override
    public void onBannerClick() {
        statTracker.onSubscribeBanner(TAG);
        showExpirationAlert();
    }

    private void showExpirationAlert() {
        CustomAlertUtil.getInstance().showExpirationAlert(this, getSupportFragmentManager(),
                new ExpirationAlertListener(this, TAG));
    }

    /**
     * DrawerListener: the server first says whether the number may be swapped, then the user
     * picks the new number, then the swap is made.
     */
    @Override
    public void onSwapClicked(final String personaId) {
        disposable.add(personaRepository.checkSwapNumber(personaId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, NumberSelectorActivity.class);
                        intent.putExtra(NumberSelectorActivity.SWAP_MODE, true);
                        intent.putExtra("PERSONA_ID", personaId);
                        startActivityForResult(intent, NumberSelectorActivity.SWAP_REQUEST_CODE);
                    }
                }, swapErrorHandler()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != NumberSelectorActivity.SWAP_REQUEST_CODE || resultCode != RESULT_OK || data == null) {
            return;
        }
        final String personaId = data.getStringExtra("PERSONA_ID");
        disposable.add(personaRepository.swapNumber(personaId, data.getStringExtra("number"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                    @Override
                    public void run() {
                        Persona selected = FlypApp.getSelectedPersona();
                        if (selected != null && personaId.equals(selected.getId())) {
                            FlypApp.setSelectedPersona(personaDAO.getPersonaforId(personaId));
                        }
                        GlobalFeed.getInstance().toggleResync(true);
                        RefreshManager.getInstance().notifyListeners();
                        Toast.makeText(MainActivity.this, R.string.number_swapped, Toast.LENGTH_SHORT).show();
                    }
                }, swapErrorHandler()));
    }

    private Consumer<Throwable> swapErrorHandler() {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                log.e(TAG, t);
                String error = null;
                try {
                    error = new Gson().fromJson(((HttpException) t).response().errorBody().string(), SwapError.class).getError();
                } catch (Throwable ignored) {
                    // not an answer from the server
                }
                if (PersonaRepository.ERROR_PERSONA_EXPIRED.equals(error)) {
                    showExpirationAlert();
                } else {
                    alertDialogUtil.showAlert(MainActivity.this, getString(R.string.swap_number),
                            getString(PersonaRepository.PERSONA_NUMBER_SWAP_DISABLED.equals(error)
                                    ? R.string.swap_disabled : R.string.swap_failed), false);
                }
            }
        };
    }
}
