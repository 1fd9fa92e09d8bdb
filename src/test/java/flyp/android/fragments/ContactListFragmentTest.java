/*
 * Hosts ContactListFragment in a minimal activity and drives it against one BackendServer shared
 * by the class, with PaidNumber creating personas, contacts and phone book entries. Rows are read
 * from the RecyclerView's laid-out children after the main looper is idled. Row menus are driven
 * through Robolectric's popup shadow. After opening, deleting, importing, blocking, switching
 * numbers or reaching a plan's call limit, each test compares the visible rows with the backend
 * contacts as formatted by PaidNumber.backendContacts.
 */
package flyp.android.fragments;

import static flyp.android.PaidNumber.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import flyp.android.FlypApp;
import flyp.android.PaidNumber;
import flyp.android.R;
import flyp.android.activities.ContactDetailsActivity;
import flyp.android.activities.FlypActivity;
import flyp.android.enums.CapType;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.util.image.BannerUtil;
import flyp.android.volley.backend.JsonParser;
import flyp.backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest {
    private static BackendServer server;

    /** Hosts the list as the main screen's contacts tab does. */
    public static class Host extends FlypActivity implements ContactListFragment.ContactListFragmentListener,
            BannerUtil.BannerClickListener {
        CapType capPressed;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            LinearLayout screen = new LinearLayout(this);
            screen.setOrientation(LinearLayout.VERTICAL);
            getLayoutInflater().inflate(R.layout.top_toolbar, screen);
            FrameLayout tab = new FrameLayout(this);
            tab.setId(View.generateViewId());
            screen.addView(tab);
            setContentView(screen);
            initToolbar("Contacts", Color.BLACK, false);
            getFragmentManager().beginTransaction().add(tab.getId(), new ContactListFragment()).commitNow();
        }

        public void onSoloBannerPressed(CapType capType) {
            capPressed = capType;
        }

        public void onContactDeleted() {
        }

        public void onBannerClick() {
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = PaidNumber.startBackend();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Each row's name, with " blocked" when it shows the blocked mark. */
    private static List<String> rows(Host h) {
        // Idling runs pending UI work so the rows show the latest adapter contents; only children
        // that are laid out are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = h.findViewById(R.id.cl_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.lic_name)).getText()
                    + (row.findViewById(R.id.lic_blocked).getVisibility() == View.VISIBLE ? " blocked" : ""));
        }
        return rows;
    }

    /** Opens the row's menu and picks the item; returns the menu. */
    private static PopupMenu pick(Host h, int row, int item) {
        ((RecyclerView) h.findViewById(R.id.cl_list)).getChildAt(row).findViewById(R.id.lic_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the menu item, as a tap on that item would call it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        return menu;
    }

    @Test
    public void listShowsTheNumbersContactsOpensOneAndDeletesAnother() throws Exception {
        Persona persona = PaidNumber.create(server, "solo-us-30");
        PaidNumber.saveContact(persona, "Zoe Park", "+12125550181", "+12125550182");
        Contact ann = PaidNumber.saveContact(persona, "Ann Lee", "+12125550183");
        Host h = Robolectric.setupActivity(Host.class);
        // Rows come in name order, not in the order the contacts were saved.
        waitFor(() -> rows(h).equals(List.of("Ann Lee", "Zoe Park")));

        ((RecyclerView) h.findViewById(R.id.cl_list)).getChildAt(0).performClick();
        Intent opened = shadowOf(FlypApp.getInstance()).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // A row tap opens contact details in READ mode for that row's contact.
        assertEquals("READ", opened.getStringExtra("OPERATION"));
        assertEquals(ann.getId(), opened.getStringExtra("CONTACT_ID"));

        pick(h, 1, R.id.contact_delete);
        waitFor(() -> rows(h).equals(List.of("Ann Lee")));
        // Deleting the contact with two numbers keeps both numbers on the backend as hidden
        // entries named by the number itself; the other contact is unchanged.
        assertEquals(List.of("+12125550181 +12125550181 hidden", "+12125550182 +12125550182 hidden", "Ann Lee +12125550183"),
                PaidNumber.backendContacts(server, persona));
    }

    @Test
    public void allPhoneContactsWithNumbersOfTheCountryAreImportedIntoTheList() throws Exception {
        Persona persona = PaidNumber.create(server, "solo-us-30");
        PaidNumber.addToPhoneBook("Bob Stone", "2125550192", "2125550193");
        PaidNumber.addToPhoneBook("Ann Lee", "2125550191");
        PaidNumber.addToPhoneBook("Al London", "+44 20 7183 8750");
        Host h = Robolectric.setupActivity(Host.class);
        // With no contacts saved for this persona, the empty view shows first.
        waitFor(() -> h.findViewById(R.id.cl_empty).getVisibility() == View.VISIBLE);

        ((Toolbar) h.findViewById(R.id.top_toolbar)).getMenu().performIdentifierAction(R.id.import_all, 0);
        // Only numbers of the plan's country are imported, so the foreign entry is skipped. The
        // two remaining phone book entries give three backend contacts because one has two
        // numbers, matching the toast's count of 3.
        waitFor(() -> rows(h).equals(List.of("Ann Lee", "Bob Stone")));
        assertEquals("Imported 3 contact(s)", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Ann Lee +12125550191", "Bob Stone +12125550192", "Bob Stone +12125550193"),
                PaidNumber.backendContacts(server, persona));
    }

    @Test
    public void blockingAContactBlocksAllItsNumbersAndMarksItsRow() throws Exception {
        Persona persona = PaidNumber.create(server, "solo-us-30");
        PaidNumber.saveContact(persona, "Zoe Park", "+12125550184", "+12125550185");
        Host h = Robolectric.setupActivity(Host.class);
        waitFor(() -> rows(h).size() == 1);

        // The block item still reads Block because the returned menu was built before blocking.
        assertEquals("Block", pick(h, 0, R.id.contact_block).getMenu().findItem(R.id.contact_block).getTitle());
        waitFor(() -> rows(h).equals(List.of("Zoe Park blocked")));
        // Both numbers are marked blocked on the backend; the contact's second number also carries
        // the hidden mark.
        assertEquals(List.of("Zoe Park +12125550184 blocked", "Zoe Park +12125550185 hidden blocked"),
                PaidNumber.backendContacts(server, persona));
        // The menu is opened again, through the text item, only to read the block item's title
        // from a menu built after blocking.
        assertEquals("Unblock", pick(h, 0, R.id.contact_text).getMenu().findItem(R.id.contact_block).getTitle());
    }

    @Test
    public void eachNumberListsOnlyItsOwnContactsAndAllNumbersListEvery() throws Exception {
        Persona first = PaidNumber.create(server, "solo-us-30");
        PaidNumber.saveContact(first, "Ann Lee", "+12125550186");
        Persona second = PaidNumber.create(server, "solo-us-30");
        PaidNumber.saveContact(second, "Bob Stone", "+12125550186");

        Host h = Robolectric.setupActivity(Host.class);
        // Both personas hold a contact with the same number. The list shows only the selected
        // number's contact, here the second persona's, while the first persona's contact stays on
        // the backend.
        waitFor(() -> rows(h).equals(List.of("Bob Stone")));
        assertEquals(List.of("Ann Lee +12125550186"), PaidNumber.backendContacts(server, first));

        // With no number selected the fragment lists the contacts of every persona, so the shared
        // number appears once for each contact.
        FlypApp.setSelectedPersona(null);
        Host all = Robolectric.setupActivity(Host.class);
        waitFor(() -> rows(all).equals(List.of("Ann Lee", "Bob Stone")));
    }

    @Test
    public void planWithCallsTurnedOffShowsTheLimitBannerThatOffersContact() throws Exception {
        PaidNumber.create(server, "solo-us-30");
        // as the server sends the plan once its fair-use limit for calls is reached
        FlypApp.getInstance().getPlanDAO().save(JsonParser.getList("[{\"systemPlanId\": \"solo-us-30\", \"label\": "
                + "\"United States\", \"dial\": \"+1\", \"voiceEnabled\": false, \"smsEnabled\": true}]", SystemPlan.class));
        Host h = Robolectric.setupActivity(Host.class);
        TextView banner = h.findViewById(R.id.cl_soloBanner);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);

        assertEquals(h.getString(R.string.solo_cap_minutes), banner.getText().toString());
        banner.performClick();
        // Tapping the banner reports the unlimited-minutes cap to the host through
        // onSoloBannerPressed.
        assertEquals(CapType.UNLIMITED_MINUTES, h.capPressed);
    }
}
