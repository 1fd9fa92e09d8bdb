/*
 * Lets the user attach a new number to one of a persona's contacts. It reads the persona id and
 * the number from the launching intent, loads that persona's contacts in the background and lists
 * them. Tapping a listed contact and tapping the add-new row both go through startContactDetails,
 * which opens the contact-details screen in write mode with the number attached and then closes
 * this screen.
 */
package flyp.android.activities;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;

import flyp.android.R;
import flyp.android.adapters.ContactListAdapter;
import flyp.android.enums.Operation;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.persona.Persona;
import flyp.android.tasks.contact.GetContactItemsTask;
import flyp.android.util.text.MDNUtil;

import java.util.List;

public class AddToContactActivity extends FlypActivity implements GetContactItemsTask.GetContactItemsListener,
        ContactListAdapter.ContactItemListener
{
    private static final String TAG = AddToContactActivity.class.getSimpleName();

    private RecyclerView recyclerView;

    private Persona persona;
    private String personaId;
    private String newNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_contact);

        // Without extras there is no persona id or number to work with, so the screen closes at
        // once; the return stops the rest of setup from running on an activity that is finishing.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
        {
            finish();
            return;
        }

        personaId = bundle.getString("PERSONA_ID");
        newNumber = bundle.getString("NEW_NUMBER");
        persona = personaDAO.getPersonaforId(personaId);

        // The persona's color tints both the toolbar and the add-contact button, so the screen
        // matches that persona.
        int color = assetManager.getPersonaColor(persona.getColorIndex());

        initToolbar(getString(R.string.title_activity_flyp_contacts_list), color, true);

        recyclerView = findViewById(R.id.atc_contactList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ctx);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        Button btnAddContact = findViewById(R.id.atc_addNewContactButton);
        // The cast requires the button's background to be a GradientDrawable; setColor then
        // changes that shape's fill to the persona color.
        GradientDrawable gradientDrawable = (GradientDrawable) btnAddContact.getBackground();
        gradientDrawable.setColor(color);

        TableRow addNewContactRow = findViewById(R.id.atc_addNewContactRow);
        addNewContactRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createContact();
            }
        });

        // The task runs on the shared thread pool rather than AsyncTask's default serial executor,
        // so it does not queue behind other tasks; its result arrives in onContactItemsLoaded.
        GetContactItemsTask getContactItemsTask = new GetContactItemsTask(personaId, personaDAO, contactDAO, MDNUtil.getInstance(), this);
        getContactItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void createContact()
    {
        // A null id sends no CONTACT_ID value, and when no contact is found for it, no GROUP_ID
        // either.
        startContactDetails(null);
    }

    @Override
    public void onContactItemsLoaded(List<Contact> contacts)
    {
        // A new adapter replaces any earlier one each time items load; passing this activity as
        // the listener routes taps to onContactSelected.
        ContactListAdapter contactListAdapter = new ContactListAdapter(ctx, contacts, this);
        recyclerView.setAdapter(contactListAdapter);
    }

    @Override
    public void onContactSelected(String contactId)
    {
        startContactDetails(contactId);
    }

    private void startContactDetails(String contactId)
    {
        // The lookup supplies the contact's group id, which ContactDetailsActivity uses together
        // with the contact id to build the list it shows.
        Contact c = contactDAO.getContactforId(contactId);

        Intent intent = new Intent(this, ContactDetailsActivity.class);
        intent.putExtra("NUMBER_TO_ADD", newNumber);
        intent.putExtra("PERSONA_ID", persona.getId());
        intent.putExtra("CONTACT_ID", contactId);
        if (c != null)
        {
            intent.putExtra("GROUP_ID", c.getGroupId());
        }
        // The operation travels as a string, and ContactDetailsActivity turns it back into an enum
        // with Operation.valueOf.
        intent.putExtra("OPERATION", String.valueOf(Operation.WRITE));
        startActivity(intent);
        // Finishing here removes this picker from the back stack, so leaving the details screen
        // does not come back to it.
        finish();
    }
}
