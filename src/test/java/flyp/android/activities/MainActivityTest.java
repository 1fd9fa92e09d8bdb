/*
 * Robolectric tests drive MainActivity against a BackendServer that the whole class shares. Before
 * each test a fresh user signs in and the static app state left by earlier tests is reset. Each
 * test then seeds numbers and texts into the server state and into the device's persona DAO,
 * starts the activity, and polls until the feed, the drawer or the banner shows the expected
 * state. The helpers measure and lay out views at fixed sizes so that rows exist to read, tap and
 * draw. Screenshots are written as PNG files under target/.
 */
package flyp.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.TestBackend;
import flyp.android.dialogs.GenericDialogFragment;
import flyp.android.fragments.FlypFragment;
import flyp.android.models.GlobalFeed;
import flyp.android.pojo.Client;
import flyp.android.pojo.persona.Persona;
import flyp.android.util.feature.DNDBannerUtil;
import flyp.android.util.text.MDNUtil;
import flyp.android.util.view.DndManager;
import flyp.android.views.fragments.GlobalFeedView;
import flyp.backend.BackendServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen against the backend stand-in, with numbers the test pays for in the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * One day in milliseconds, 86,400,000, used to set expirations relative to now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Set once per class and shared by every test, so each test's data sits alongside data left by
     * earlier tests in the same server state.
     */
    private static BackendServer server;
    /**
     * User id of the user signed in for the current test; addNumber makes its personas under this
     * id.
     */
    private String uid;

    @BeforeClass
    public static void startServer() throws IOException {
        server = TestBackend.get();
    }

    @Before
    public void signIn() throws IOException {
        // The phone number is derived from the current user count, so each sign-in gets a new one;
        // with 3 users already present it is +12125551003.
        uid = TestBackend.signIn("+1212555" + (1000 + server.state.users.size()));
        // The selected persona and the global feed are static, so without this reset a number
        // chosen or a feed loaded in an earlier test would carry over.
        FlypApp.setSelectedPersona(null);
        GlobalFeed.getInstance().clear();
        // static, so they still hold the Application (and database) of the test that loaded them
        FlypActivity.app = FlypApp.getInstance();
        ReflectionHelpers.setStaticField(FlypFragment.class, "app", FlypApp.getInstance());
        // Cleared so that no DNDBannerUtil instance built in an earlier test is reused.
        ReflectionHelpers.setStaticField(DNDBannerUtil.class, "instance", null);
    }

    /** A number of the user's in the stand-in and on the device; subscriptionId null is a trial. */
    private Persona addNumber(String name, String subscriptionId, long expiration) {
        Persona persona;
        synchronized (server.state) { // the stand-in answers from other threads
            // The persona is created on the solo-us-30 plan, and its name, subscription,
            // expiration and inactive flag are then overwritten to match the case under test.
            JsonObject p = server.state.createPersona(uid, "solo-us-30", "");
            p.addProperty("name", name);
            p.addProperty("subscriptionId", subscriptionId);
            p.addProperty("expiration", BackendServer.date(expiration));
            // A number counts as inactive once its expiration is not in the future; for now minus
            // DAY this is true, and for now plus 30 days it is false.
            p.addProperty("inactive", expiration <= System.currentTimeMillis());
            // The device copy is built from the same JSON as the server's, so both sides start out
            // agreeing.
            persona = new Gson().fromJson(p, Persona.class);
        }
        // The DAO write runs outside the lock because it touches only the device database.
        FlypApp.getInstance().getPersonaDAO().create(persona);
        return persona;
    }

    private Persona paidNumber(String name) {
        // A paid number has a subscription id of the form "sub-" plus the name and expires 30 days
        // from now, so it is active with no trial.
        return addNumber(name, "sub-" + name, System.currentTimeMillis() + 30 * DAY);
    }

    private MainActivity start() {
        // setup() runs the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // This polls up to 500 times. Each round advances the main looper's clock by 10 ms, so
        // delayed posts run, and it also sleeps 10 ms of real time, so server replies on other
        // threads can arrive. The limit is therefore roughly 5 seconds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); // the clock runs on too
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a condition met on the last round
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static RecyclerView feed(MainActivity activity) {
        return activity.findViewById(R.id.gf_list);
    }

    private static void awaitRows(RecyclerView list, int rows) throws InterruptedException {
        await(() -> {
            // The list is measured and laid out on every poll because RecyclerView creates its
            // child views only during layout. getChildCount counts laid-out rows, so the expected
            // rows must fit in 800 px.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getAdapter() != null && list.getChildCount() == rows;
        });
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // The id must name a TextView inside the row; the cast fails otherwise.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static View drawerRow(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.nd_list);
        // The drawer's ListView is laid out 280 px wide here, the same way, so its rows exist as
        // children before they are read or clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 280, 800);
        return list.getChildAt(position);
    }

    /** Taps an item of a number's menu in the drawer. */
    private static void numberMenu(MainActivity activity, int position, int item) {
        // The menu button opens a PopupMenu. ShadowPopupMenu keeps the most recent one, whose
        // click listener is then called with the chosen item, as a tap on that item would do.
        drawerRow(activity, position).findViewById(R.id.lip_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private static void screenshot(View view, String name) throws IOException {
        // Drawing the bitmap gives real pixels only because the class runs in NATIVE graphics
        // mode. The target directory must already exist, or the FileOutputStream constructor
        // throws.
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        view.draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream("target/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }

    @Test
    public void listShowsTheConversationsOfAllNumbersAndOfTheOneChosen() throws Exception {
        Persona work = paidNumber("Work");
        Persona home = paidNumber("Home");
        // Home's text is received after Work's, and the assertions below expect it in row 0.
        server.state.receive(work.getId(), "+12125550111", "inbound text", "Hi work");
        server.state.receive(home.getId(), "+12125550122", "inbound text", "Hi home");

        MainActivity activity = start();
        RecyclerView list = feed(activity);
        awaitRows(list, 2);
        // The activity must have logged "feed loaded" under the MainActivity tag by the time both
        // rows show.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> "feed loaded".equals(l.msg)));
        assertEquals("Hi home", rowText(list, 0, R.id.gf_message));
        assertEquals("Hi work", rowText(list, 1, R.id.gf_message));
        screenshot(activity.getWindow().getDecorView(), "main-drawer"); // open at the first start

        drawerRow(activity, 1).performClick(); // "All Numbers" is row 0
        awaitRows(list, 1);
        assertEquals("Hi work", rowText(list, 0, R.id.gf_message));
        // Choosing a number filters the feed to its one conversation and puts the number's name in
        // the action bar.
        assertEquals("Work", activity.getSupportActionBar().getTitle());
        ((DrawerLayout) activity.findViewById(R.id.main_drawer)).closeDrawer(GravityCompat.START, false);
        screenshot(activity.getWindow().getDecorView(), "main-feed");
    }

    @Test
    public void aConversationOpens() throws Exception {
        Persona work = paidNumber("Work");
        // receive returns the created message, whose contactId is the id the opened conversation
        // is expected to carry as CONTACT_ID.
        String contactId = server.state.receive(work.getId(), "+12125550111", "inbound text", "Hi").get("contactId").getAsString();
        MainActivity activity = start();
        awaitRows(feed(activity), 1);

        feed(activity).getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactFeedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(contactId, next.getStringExtra("CONTACT_ID"));
    }

    @Test
    public void aDeletedConversationStaysGoneAfterARefresh() throws Exception {
        Persona work = paidNumber("Work");
        // "Delete me" arrives second, so it is in row 0 and is the row deleted below.
        server.state.receive(work.getId(), "+12125550111", "inbound text", "Keep");
        server.state.receive(work.getId(), "+12125550122", "inbound text", "Delete me");
        MainActivity activity = start();
        RecyclerView list = feed(activity);
        awaitRows(list, 2);

        list.getChildAt(0).findViewById(R.id.gf_delete).performClick();
        awaitRows(list, 1);
        assertEquals("Keep", rowText(list, 0, R.id.gf_message));

        // A newer text to the kept contact forces the refresh to bring back data. Waiting for it
        // in row 0, and then for a single row, shows that the deleted conversation was not
        // restored.
        server.state.receive(work.getId(), "+12125550111", "inbound text", "Newer");
        ((GlobalFeedView) list.getParent().getParent()).onRefresh(); // pulled down
        await(() -> "Newer".equals(rowText(list, 0, R.id.gf_message)));
        awaitRows(list, 1);

        // a text from a number whose contact the stand-in can't give: the refresh still ends, that
        // conversation left out
        synchronized (server.state) {
            // The contact is removed inside the same lock as the receive, so the server never
            // serves it.
            server.state.contacts.remove(server.state.receive(work.getId(), "+12125550133", "inbound text", "Who?").get("contactId").getAsString());
        }
        GlobalFeedView view = (GlobalFeedView) list.getParent().getParent();
        // Marking the view as refreshing first makes the later wait for !isRefreshing depend on
        // this refresh ending, rather than passing at once.
        view.setRefreshing(true);
        view.onRefresh();
        await(() -> !view.isRefreshing());
        awaitRows(list, 1);
    }

    @Test
    public void aFailedRefreshEndsAndIsTriedAgain() throws Exception {
        Persona work = paidNumber("Work");
        server.state.receive(work.getId(), "+12125550111", "inbound text", "Hi");
        MainActivity activity = start();
        RecyclerView list = feed(activity);
        awaitRows(list, 1);

        synchronized (server.state) { // the session ends on the server: its requests are refused
            // Once the token is gone, every request of the session is refused.
            server.state.tokens.remove(Client.getInstance().getAuthToken());
        }
        GlobalFeedView view = (GlobalFeedView) list.getParent().getParent();
        view.setRefreshing(true);
        view.onRefresh();
        await(() -> !view.isRefreshing());
        // After the failure the spinner stops, the feed is flagged for a resync, and the existing
        // row stays.
        assertTrue(GlobalFeed.getInstance().isResyncNeeded());
        awaitRows(list, 1);
    }

    @Test
    public void aNumberIsSwapped() throws Exception {
        Persona work = paidNumber("Work");
        MainActivity activity = start();

        // Here the only number's menu is at drawer row 0.
        numberMenu(activity, 0, R.id.persona_swap);
        // The selector is started for a result, possibly after a posted step, so the test waits
        // for it rather than reading it at once.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent selector = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NumberSelectorActivity.class.getName(), selector.getComponent().getClassName());
        assertTrue(selector.getBooleanExtra(NumberSelectorActivity.SWAP_MODE, false));

        // the number the selector would offer
        URLConnection offer = new URL(server.getBaseUrl() + "purchase/available-phone-numbers?searchval=212&limit=1").openConnection();
        offer.setRequestProperty("X-Flyp-User-ID", uid);
        offer.setRequestProperty("X-Flyp-Auth-Token", Client.getInstance().getAuthToken());
        // The reply is a JSON array of number strings; its first element is used.
        String number = new JsonParser().parse(new String(offer.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonArray().get(0).getAsString();
        // -1 is Activity.RESULT_OK. The extras carry what the selector returns: the chosen number
        // and the persona it replaces the number of.
        shadowOf(activity).receiveResult(selector, -1,
                new Intent().putExtra("number", number).putExtra("PERSONA_ID", work.getId()));
        // The drawer shows the number formatted internationally for the US, so the test waits for
        // that text.
        String shown = MDNUtil.getInstance().formatInternational(number, "US");
        await(() -> shown.equals(((TextView) drawerRow(activity, 0).findViewById(R.id.lip_number)).getText().toString()));
        // The swap must reach both the device database and the server's persona.
        assertEquals(number, FlypApp.getInstance().getPersonaDAO().getPersonaforId(work.getId()).getNumber());
        assertEquals(number, server.state.personas.get(work.getId()).get("number").getAsString());
    }

    /** The stand-in refuses to swap an expired number: the subscription is offered instead. */
    @Test
    public void anExpiredNumberIsOfferedTheSubscriptionInsteadOfASwap() throws Exception {
        addNumber("Old", null, System.currentTimeMillis() - DAY);
        MainActivity activity = start();

        numberMenu(activity, 0, R.id.persona_swap);
        // The refusal shows a GenericDialogFragment under the empty tag, and no selector is
        // started.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("") instanceof GenericDialogFragment);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void shareOffersTheNumber() {
        Persona work = paidNumber("Work");
        MainActivity activity = start();

        numberMenu(activity, 0, R.id.persona_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT, and the message text is read
        // from that intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Here is my new number: " + MDNUtil.getInstance().formatInternational(work.getNumber(), "US")
                + ". Please update my contact information. Get your own Solo number: http://app-home.example",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anExpiredNumberShowsTheExpirationAlert() throws IOException {
        addNumber("Old", null, System.currentTimeMillis() - DAY);
        MainActivity activity = start();
        ((DrawerLayout) activity.findViewById(R.id.main_drawer)).closeDrawer(GravityCompat.START, false);
        screenshot(activity.getWindow().getDecorView(), "main-expired");

        assertEquals(activity.getString(R.string.stop_missing_text),
                ((TextView) activity.findViewById(R.id.upgradeText)).getText().toString());
        // The Subscribe button's right edge must lie within the upgrade row, so that the button is
        // fully visible at 480 px.
        assertTrue("Subscribe cut off", activity.findViewById(R.id.subscribeButton).getRight()
                <= activity.findViewById(R.id.upgradeRow).getWidth());
        activity.findViewById(R.id.subscribeButton).performClick();
        // The looper is idled so that the dialog opened by the click exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog alert = (android.support.v7.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(alert);
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The positive button opens the store listing through a market: URI.
        assertEquals("market://details?id=solo.android", store.getDataString());
    }

    /** Trial days left, the last day and expiry each have their banner; a paid number has none. */
    @Test
    public void bannerForTrialExpiringAndExpiredNumbers() {
        Calendar endOfToday = Calendar.getInstance();
        // The time is set to 23:59 today, with the seconds left as they are. An expiry at that
        // time four days later is expected to read "5 days", and one at that time today is
        // expected to read "today".
        endOfToday.set(Calendar.HOUR_OF_DAY, 23);
        endOfToday.set(Calendar.MINUTE, 59);
        long lastDay = endOfToday.getTimeInMillis();
        // Each element removes all numbers, adds one, and starts a fresh activity to read its
        // banner.
        String[] expected = {
                activity(() -> addNumber("Trial", null, lastDay + 4 * DAY), R.id.upgradeText),
                activity(() -> addNumber("Last", null, lastDay), R.id.upgradeText),
                activity(() -> addNumber("Old", null, System.currentTimeMillis() - DAY), R.id.upgradeText)};
        assertEquals("Your trial ends in 5 days", expected[0]);
        assertEquals("Your trial ends today", expected[1]);
        assertEquals("Your number has expired. Subscribe to stop missing calls and texts.", expected[2]);
    }

    private String activity(Runnable setUp, int id) {
        // Every persona is deleted from both the device and the server, so the new activity sees
        // only the one that setUp adds.
        for (Persona p : FlypApp.getInstance().getPersonaDAO().getAllPersonas()) {
            FlypApp.getInstance().getPersonaDAO().delete(p.getId());
            synchronized (server.state) {
                server.state.personas.remove(p.getId());
            }
        }
        setUp.run();
        return ((TextView) start().findViewById(id)).getText().toString();
    }

    /** The main screen's start refreshes numbers that have run out: this one was renewed meanwhile. */
    @Test
    public void aRenewedNumberIsRefreshedAtStart() throws Exception {
        // The device holds the number as expired while the server's copy is renewed behind its
        // back. Only a refresh at start can make the device copy active again.
        Persona old = addNumber("Old", null, System.currentTimeMillis() - DAY);
        synchronized (server.state) {
            JsonObject renewed = server.state.personas.get(old.getId());
            renewed.addProperty("subscriptionId", "sub-old");
            renewed.addProperty("expiration", BackendServer.date(System.currentTimeMillis() + 30 * DAY));
            renewed.addProperty("inactive", false);
        }

        MainActivity activity = start();
        await(() -> !FlypApp.getInstance().getPersonaDAO().getPersonaforId(old.getId()).isInactive());
        // Once the device copy is active, the upgrade banner must be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeRow).getVisibility());
    }

    @Test
    public void aNotificationsNumberIsChosen() {
        paidNumber("Work");
        Persona home = paidNumber("Home");
        // An intent carrying PERSONA_ID selects Home on launch, even though Work was added first.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("PERSONA_ID", home.getId())).setup().get();
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        assertEquals(home.getId(), FlypApp.getSelectedPersona().getId());
    }

    @Test
    public void aPaidNumberHasNoBanner() {
        paidNumber("Work");
        assertEquals(View.GONE, start().findViewById(R.id.upgradeRow).getVisibility());
    }

    @Test
    public void doNotDisturbIsShownAndToggled() throws IOException {
        Persona work = paidNumber("Work");
        MainActivity activity = start();
        // The DND banner is looked up inside the main feed view.
        TextView banner = activity.findViewById(R.id.main_feed).findViewById(R.id.dnd_banner);
        assertEquals(View.GONE, banner.getVisibility());

        toggleDnd(work, "donotdisturb"); // as the number's settings do
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Do Not Disturb is on for Work", banner.getText().toString());
        screenshot(activity.getWindow().getDecorView(), "main-dnd");
        assertEquals(View.VISIBLE, drawerRow(activity, 0).findViewById(R.id.lip_dnd).getVisibility());

        toggleDnd(work, "available");
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, drawerRow(activity, 0).findViewById(R.id.lip_dnd).getVisibility());
    }

    private static void toggleDnd(Persona persona, String status) {
        // The checks after toggleDnd run without idling the looper, so the banner and the drawer
        // must update during notifyListeners itself.
        persona.setStatus(status);
        FlypApp.getInstance().getPersonaDAO().update(persona);
        DndManager.getInstance().notifyListeners();
    }
}
