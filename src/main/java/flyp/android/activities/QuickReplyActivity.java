/*
 * Lets the user edit quick reply greetings for one persona by switching between a slot list
 * fragment and a per-slot settings fragment in one container. The persona comes from the
 * PERSONA_ID extra and its greetings from the shared Greetings instance. Picking a slot opens its
 * settings, saving runs CreateGreetingRoutine for that slot, and a successful save or the home
 * action shows the list again.
 */
package flyp.android.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import flyp.android.R;
import flyp.android.fragments.QuickReplyFragment;
import flyp.android.fragments.QuickReplySettingsFragment;
import flyp.android.models.Greetings;
import flyp.android.pojo.greeting.Greeting;
import flyp.android.pojo.persona.Persona;
import flyp.android.volley.backend.Call;
import flyp.android.volley.routines.greeting.CreateGreetingRoutine;

import java.util.List;

public class QuickReplyActivity extends FlypActivity implements QuickReplyFragment.QuickReplyFragmentListener, CreateGreetingRoutine.CreateGreetingListener, QuickReplySettingsFragment.QuickReplySettingsListener {

	private static final String TAG = "QuickReplyActivity";

	private static final String FRAGMENT_QUICKREPLY = "FragmentQuickReply";
	private static final String FRAGMENT_QUICKREPLY_SETTINGS = "FragmentQuickReplySettings";

	private Persona persona;
	private List<Greeting> greetings;
	private Greetings greetingsMap;
	
	private FragmentManager fm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_quickreply);	
		
		fm = getFragmentManager();
		
		greetingsMap = Greetings.getInstance();
		
		Bundle extras = getIntent().getExtras();
		String personaId = extras != null ? extras.getString("PERSONA_ID") : "";
		persona = personaDAO.getPersonaforId(personaId);
		// This list is read once here and handed to every new list fragment, while slotSelected
		// reads greetingsMap afresh on each selection.
		greetings = greetingsMap.getGreetings(persona.getId());
		
		initToolbar(getString(R.string.title_activity_persona_details), assetManager.getPersonaColor(persona.getColorIndex()), true);
		
		displayMainFragment();
	}
		
	public void displayMainFragment() {
		
		QuickReplyFragment fragment = QuickReplyFragment.newInstance(persona, greetings, this);
		
		FragmentTransaction t = fm.beginTransaction();
		// replace keeps a single fragment in the container, and neither transaction is added to
		// the back stack.
		t.replace(R.id.fragment_container, fragment, FRAGMENT_QUICKREPLY);
		t.commit();
	}
	
	@Override
	public void slotSelected(int index) {
		
		// The index is a position in the persona's greeting list and is also the slot id sent when
		// saving.
		Greeting greeting = greetingsMap.getGreetings(persona.getId()).get(index);
		
		QuickReplySettingsFragment fragment = QuickReplySettingsFragment.newInstance(greeting, index, this);
		
		FragmentTransaction t = fm.beginTransaction();
		t.replace(R.id.fragment_container, fragment, FRAGMENT_QUICKREPLY_SETTINGS);
		t.commit();		
	}
	
	@Override
	public void onGreetingCreated(int response) {
		
		// A response of -1 means the save failed: the alert is shown and the settings fragment
		// stays, so the user's edits remain on screen.
		if (response == -1) {
			
			alertDialogUtil.showAlert((FlypActivity) ctx, getString(R.string.server_error), getString(R.string.unable_to_update_persona), false);
			return;
		}

		displayMainFragment();
	}

	@Override
	public void connectionError(Call call, String error) {
		alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.unable_to_register_with_server) + error, false);
	}
	
	@Override
	public void onSavePressed(int index, Greeting greeting) {
		
		// The index is sent as the slot string, so slot 2 becomes "2"; the outcome returns through
		// onGreetingCreated or connectionError.
		new CreateGreetingRoutine(this, this, backend, greetingsMap, greetingDAO, persona.getId(), String.valueOf(index), greeting).run();
	}

	@Override
	public void onHomePressed() {
		displayMainFragment();
	}
}
