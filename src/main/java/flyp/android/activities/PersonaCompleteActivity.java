/*
 * Confirms a newly created persona by showing its number, formatted with the country code, in the
 * persona's color, then routes onward when next is pressed. The persona is looked up by the
 * PERSONA_ID extra, while the shown number and country come from the PERSONA_NUMBER and
 * countryCode extras. The back key is swallowed, so onNextPressed, which always finishes the
 * screen, is the only way forward.
 */
package flyp.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import flyp.android.R;
import flyp.android.config.Build;
import flyp.android.pojo.persona.Persona;
import flyp.android.util.text.MDNUtil;
import flyp.android.views.activities.PersonaCompleteView;

import java.util.List;

/**
 * Shown after a new persona has been set up
 */

public class PersonaCompleteActivity extends FlypActivity implements PersonaCompleteView.PersonaCompleteListener {
    private static final String TAG = "PersonaCompleteActivity";
    private PersonaCompleteView view;
    private Persona persona;
    private MDNUtil mdnUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_persona_complete);

        // initialize view
        view = findViewById(R.id.pc_root);
        mdnUtil = MDNUtil.getInstance();

        Bundle bundle = getIntent().getExtras();
        String personaId = bundle != null ? bundle.getString("PERSONA_ID") : "";
        String personaNumber = bundle != null ? bundle.getString("PERSONA_NUMBER") : "";
        // PurchasePassportActivity sets only id, name and number, so this extra can be absent, and
        // getString then returns null.
        String countryCode = bundle != null ? bundle.getString("countryCode") : "";

        // The persona must exist, because its color index is read next.
        persona = personaDAO.getPersonaforId(personaId);

        int color = assetManager.getPersonaColor(persona.getColorIndex()); // set the color for this persona
        initToolbar(getString(R.string.success), color, false);
        view.init(mdnUtil.formatInternational(personaNumber, countryCode), color, this);

        // Reports the current persona count to analytics.
        statTracker.setSubQuantity(personaDAO.getAllPersonas().size());
    }

    /**
     * disable back button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back press, so the activity stays on screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNextPressed() {
        // Solo builds go straight to the Stripe payment screen for this persona.
        if(Build.isSolo()) {
            // sub-select continued, launch purchase activity
            Intent intent = new Intent(this, StripePurchaseActivity.class);
            intent.putExtra("PERSONA_ID", persona.getId());
            startActivity(intent);
        } else {
            List<Persona> personas = personaDAO.getAllPersonas();
            // With more than one persona the user goes to the main screen. With one persona (the
            // new one) or none, first-time setup continues at contact selection.
            if(personas.size() > 1) {
                // user already has other numbers
                // go to main so user can see their number
                Intent i = new Intent(this, MainActivity.class);
                i.putExtra("NEW_PERSONA", true);
                startActivity(i);
            } else {
                // first time setup, go to contact selector
                Intent intent = new Intent(this, UserContactActivity.class);
                intent.putExtra("NEW_PERSONA", true);
                intent.putExtra("PERSONA_ID", persona.getId());
                startActivity(intent);
            }
        }
        // Runs after every branch, so this screen is never left on the back stack.
        finish();
    }
}
