package flyp.android.views.activities;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.adapters.ContactDetailsAdapter;
import flyp.android.enums.Operation;
import flyp.android.logging.Log;
import flyp.android.pojo.contact.Contact;
import flyp.android.util.analytics.StatTracker;
import flyp.android.util.text.MDNUtil;
import flyp.android.util.text.StyleUtil;
import flyp.android.util.text.TextUtil;
import flyp.android.views.components.SwitchPlus;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This class is the View of contact details activity
 * 
 */
public class ContactDetailsView extends LinearLayout implements View.OnClickListener,
                                                                ContactDetailsAdapter.AdapterListener {

    private static final String TAG = "ContactDetailsView";

    private Button badge;
    private EditText eName;
    private TextView tName;
    private SwitchPlus sBlock;
    private RecyclerView contactList;
    private TextView deleteContact;
    private TextView addPhoneNumber;
    private TableRow footer;

    private Context ctx;
    private MDNUtil mdnUtil;
    private StyleUtil styleUtil;
    private ContactDetailsViewListener listener;
    private List<Contact> contacts;
    private List<Contact> contactsDeleted;
    private Log log;
    private Operation operation;
    private int color;
    private LinearLayoutManager llManager;
    private ContactDetailsAdapter adapter;
    private String countryCode;
    private StatTracker statTracker;
    private NumberTextWatcher numberTextWatcher = new NumberTextWatcher();

    /**
     * Falls back to the read-only name view only when the edit field returns null text.
     */
    public CharSequence getNameText() {

        CharSequence s = eName.getText();
        if (s == null) {
            return tName.getText();
        }
        return s;
    }

    public ContactDetailsView(Context context,
            AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;

        mdnUtil = MDNUtil.getInstance();
        styleUtil = StyleUtil.getInstance(getResources());
        log = Log.getInstance();
        statTracker = FlypApp.getStatTracker();
    }

    public ContactDetailsAdapter getAdapter() {
        return adapter;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    private void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public List<Contact> getContactsDeleted() {
        return contactsDeleted;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        badge = findViewById(R.id.cd_badge);
        eName = findViewById(R.id.cd_name_etxt);
        tName = findViewById(R.id.cd_name_txt);
        sBlock = findViewById(R.id.cd_blockContact);
        contactList = findViewById(R.id.cd_contactList);

        addPhoneNumber = findViewById(R.id.cd_addPhoneNumber);
        deleteContact = findViewById(R.id.cd_deleteContact);
        footer = findViewById(R.id.cd_listFooter);
        llManager = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        llManager.setOrientation(LinearLayoutManager.VERTICAL);
        contactList.setLayoutManager(llManager);
        deleteContact.setOnClickListener(this);
        addPhoneNumber.setOnClickListener(this);

        // Initials follow the edited name. Clearing the field leaves the last initials on the
        // badge.
        eName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0)
                    badge.setText(TextUtil.getInitials(s.toString().toUpperCase()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    log.d(TAG, "blocked is checked");
                } else {
                    log.d(TAG, "blocked is unchecked");
                }
            }
        });

        sBlock.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming touches in READ mode keeps the block switch from being toggled. It
                // only responds in WRITE mode.
                return operation == Operation.READ;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cd_addPhoneNumber:
                statTracker.onContactPhoneAdd(TAG);
                addPhoneNumber();
                break;
            case R.id.cd_deleteContact:
                // Deleting the whole contact passes the first entry, so contacts must not be
                // empty.
                listener.pressedDeleteContact(contacts.get(0));
                break;
        }
    }

    /**
     * Initializes the view with the info of the numbers
     * 
     * @param color
     *            the color that is associated with all the numbers to be displayed
     * @param contacts
     *            the list of Contacts
     * @param operation
     *            the operation type. READ or WRITE.
     * @param listener
     *            the listener for various operations on the view and enclosing activity.
     */
    public void setup(int color, String countryCode, List<Contact> contacts, Operation operation, ContactDetailsViewListener listener) {
        setContacts(contacts);
        this.color = color;
        this.countryCode = countryCode;
        this.contactsDeleted = new ArrayList<>();
        // Must be assigned before the mode switch below, because setReadMode and setWriteMode call
        // listener.operationChanged.
        this.listener = listener;
        this.operation = operation;
        ((GradientDrawable) badge.getBackground()).setColor(color);
        styleUtil.setCursorColor(eName, color);
        sBlock.setColor(color);

        // operation must not be null. Any value other than READ opens write mode.
        if (operation.equals(Operation.READ)) {
            setReadMode(contacts);
        } else {
            setWriteMode();
        }
    }

    /**
     * Name, initials and blocked state come from one entry and are shown once for the whole
     * contact.
     */
    private void drawPrimary(Contact contact) {
        String name = contact.getName();
        eName.setText(name);
        tName.setText(name);
        badge.setText(TextUtil.getInitials(name));
        sBlock.setChecked(contact.isBlocked());
    }

    /**
     * Setup the view to read mode
     *
     * @param contacts the contacts to display
     */
    public void setReadMode(List<Contact> contacts) {
        operation = Operation.READ;
        listener.operationChanged(operation);
        // contacts must hold at least one entry.
        drawPrimary(contacts.get(0));
        eName.setVisibility(View.INVISIBLE);
        tName.setVisibility(View.VISIBLE);
        footer.setVisibility(View.INVISIBLE);
        setContacts(contacts);
        drawContacts();
    }

    /**
     * Setup the view to write mode
     */
    public void setWriteMode() {
        operation = Operation.WRITE;
        listener.operationChanged(operation);
        drawPrimary(contacts.get(0));
        tName.setVisibility(View.INVISIBLE);
        eName.setVisibility(View.VISIBLE);
        // for editing keep focus on the name field
        eName.requestFocus();
        footer.setVisibility(View.VISIBLE);
        drawContacts();
    }

    /**
     * Redraws the contacts
     */
    private void drawContacts() {
        // A new adapter is built on every redraw so rows match the current mode. ctx must
        // implement ContactDetailsAdapterListener or this cast fails.
        adapter = new ContactDetailsAdapter(ctx, operation, countryCode, color, styleUtil, contacts, (ContactDetailsAdapter.ContactDetailsAdapterListener)ctx, this, numberTextWatcher);
        contactList.setAdapter(adapter);
    }

    /**
     * Deletes the specified contact
     *
     * @param contact
     *            the contact object wrapper that wraps the phone of the deleted row
     */
    public void deleteContact(Contact contact) {
        // An id of null means the contact was never saved, so removing its last number just closes
        // the screen.
        if (contacts.size() == 1) {
            // last number: delete the whole contact, or leave if it was never saved
            if (contact.getId() != null) listener.pressedDeleteContact(contact);
            else listener.endActivity();
        } else {
            contacts.remove(contact);
            // Removed entries are kept so the caller can read them through getContactsDeleted().
            contactsDeleted.add(contact);
            adapter.notifyDataSetChanged();
            // Removing a row re-enables adding, since a blank row may have been the one removed.
            enableAddPhone();
        }
    }

    /**
     * Make sure user can add phone numbers
     */
    private void enableAddPhone() {
        addPhoneNumber.setAlpha(1f);
        addPhoneNumber.setOnClickListener(this);
    }

    /**
     * Make sure user cannot add multiple empty phone numbers
     */
    private void disableAddPhone() {
        // The click listener is removed, not the view disabled. The lower alpha only dims it.
        addPhoneNumber.setOnClickListener(null);
        addPhoneNumber.setAlpha(0.26f);
    }

    /**
     * Adds a new empty phone number row
     */
    private void addPhoneNumber() {
        // The add button stays off until the number watcher sees every visible number longer than
        // 9 characters.
        disableAddPhone();

        listener.closeKeyboard();

        Contact newContact = new Contact();

        Contact firstContact = contacts.get(0);
        newContact.setName(firstContact.getName());
        newContact.setBlocked(firstContact.isBlocked());

        // Rebuilds the list with the on-screen rows' edits first, so text typed into existing rows
        // survives the redraw.
        contacts = collectContacts();
        contacts.add(newContact);

        adapter.setContacts(contacts);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns every entry, with the number and type read back from the rows on screen; an entry
     * scrolled off the screen keeps its own. The header name and block switch are copied onto
     * every entry.
     */
    public List<Contact> collectContacts() {
        List<Contact> list = new ArrayList<>();

        for (int i = 0; i < contacts.size(); i++) {
            final ContactDetailsAdapter.WriteViewHolder holder = (ContactDetailsAdapter.WriteViewHolder) contactList.findViewHolderForAdapterPosition(i);
            Contact contact = contacts.get(i);
            contact.setName(String.valueOf(eName.getText()));
            contact.setBlocked(sBlock.isChecked());
            if (holder != null) {
                contact.setNumber(String.valueOf(holder.number.getText()));
                contact.setPhoneType((String) holder.spinnerType.getSelectedItem());
            }
            // Only the first collected entry is marked visible.
            if(list.isEmpty()) contact.setVisible(true);
            else contact.setVisible(false);
            list.add(contact);
        }
        return list;
    }

    @Override
    public void adapterFinishedLoading(ContactDetailsAdapter.WriteViewHolder holder) {
        log.d(TAG, "last view item");
        holder.number.requestFocus();
        // The one shared watcher instance is attached to each number field the adapter reports.
        holder.number.addTextChangedListener(numberTextWatcher);
    }

    /**
     * The interface to communicate operations on the view with enclosing container, usually the activity.
     */
    public interface ContactDetailsViewListener {

        /**
         * closes the activity
         */
        void endActivity();

        /**
         * closes the keyboard when the user is adding a phone number
         */
        void closeKeyboard();

        /**
         * notifies that the view switched between reading and editing
         *
         * @param operation
         *            the type of operation going on at the moment , either editing or not
         */
        void operationChanged(Operation operation);

        /**
         * Called when the user deletes the contact
         *
         * @param contact
         *            the contact object wrapper that wraps the phone of the deleted row
         */
        void pressedDeleteContact(Contact contact);
    }

    /**
     * Shared by all number rows. The add button is enabled only when every visible number is
     * longer than 9 characters. With one row of 10 digits and one of 5, it stays disabled.
     */
    public class NumberTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Text of 9 characters or fewer disables adding at once without checking the other
            // rows.
            if (s != null && s.length() > 9) {
                int first = llManager.findFirstVisibleItemPosition();
                int last = llManager.findLastVisibleItemPosition();
                for (int i = first; i <= last; i++) {
                    try {
                        final ContactDetailsAdapter.WriteViewHolder holder = (ContactDetailsAdapter.WriteViewHolder) contactList.findViewHolderForAdapterPosition(i);
                        String inputNumber = String.valueOf(holder.number.getText());
                        if (inputNumber != null && inputNumber.length() > 9) {
                            String formattedNumber = mdnUtil.formatNumberForContactDetails(inputNumber, countryCode);
                            // Setting text only when formatting changes it stops the watcher from
                            // reformatting the same value repeatedly.
                            if (!formattedNumber.equals(inputNumber)) {
                                // The watcher is detached while the text is replaced so setText
                                // does not re-enter afterTextChanged. The cursor is then moved to
                                // the end.
                                holder.number.removeTextChangedListener(numberTextWatcher);
                                holder.number.setText(formattedNumber);
                                holder.number.setSelection(formattedNumber.length());
                                holder.number.addTextChangedListener(numberTextWatcher);
                            }
                        } else {
                            disableAddPhone();
                            return;
                        }
                    } catch (Throwable e) {
                        // Any failure while reading a row logs and returns, leaving the add button
                        // as it was.
                        log.d(TAG, e.getMessage());
                        return;
                    }
                }
                enableAddPhone();
            } else {
                disableAddPhone();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }
}
