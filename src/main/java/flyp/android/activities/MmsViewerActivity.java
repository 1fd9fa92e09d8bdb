package flyp.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import flyp.android.R;
import flyp.android.fragments.MmsViewerFragment;
import flyp.android.pojo.contact.Contact;

/**
 * Shows one part of a conversation's MMS full screen (MmsViewerFragment); the menu exports it.
 */
public class MmsViewerActivity extends FlypActivity {
    private static final String FRAGMENT_TAG = "mms_viewer";

    private MmsViewerFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mms_viewer);

        Bundle extras = getIntent().getExtras();
        Contact contact = contactDAO.getContactforId(extras.getString("CONTACT_ID"));
        initToolbar(contact != null ? contact.getName() : getString(R.string.mms_viewer_title),
                assetManager.getPersonaColor(extras.getString("COLOR_INDEX")), true);

        fragment = (MmsViewerFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = MmsViewerFragment.newInstance(extras.getString("MMS_THREAD_ID"), extras.getString("MMS_COMMRECORD_ID"),
                    extras.getString("MMS_NUM_PART"));
            getFragmentManager().beginTransaction().replace(R.id.mms_viewer_container, fragment, FRAGMENT_TAG).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mms_viewer_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.export_mms) {
            fragment.exportMms();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
