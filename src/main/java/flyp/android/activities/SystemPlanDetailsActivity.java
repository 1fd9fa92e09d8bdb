/*
 * Shows one system plan's details and leads on to buying it. The plan comes from the SystemPlan
 * parcelable extra when present; otherwise it is fetched by PLAN_ID, and init runs from
 * onPlanRetrieved. init starts the flag and logo downloads, picks the toolbar color and fills the
 * view. A purchase press saves the plan id in prefs under sys_id, then opens the card purchase
 * screen for a recharge, or lets CreatePersonaRedirector choose the next screen, which this
 * activity starts before finishing.
 */
package flyp.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;

import flyp.android.R;
import flyp.android.config.Build;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.util.CreatePersonaRedirector;
import flyp.android.views.activities.SystemPlanDetailsView;
import flyp.android.volley.backend.BitmapHandler;
import flyp.android.volley.backend.Call;
import flyp.android.volley.routines.purchase.GetSystemPlanRoutine;

import java.util.List;

public class SystemPlanDetailsActivity extends FlypActivity implements
        SystemPlanDetailsView.SystemPlanDetailsViewListener,
        BitmapHandler.BitmapListener,
        CreatePersonaRedirector.RedirectorListener,
        GetSystemPlanRoutine.GetPlanListener {
    private SystemPlanDetailsView view;
    private static final String TAG = "SystemPlanDetailsActivity";
    private SystemPlan plan;
    /**
     * FLAG and LOGO are handed to BitmapHandler so onBitmapResponse can tell the two images apart.
     */
    private static final int FLAG = 1;
    private static final int LOGO = 2;
    private boolean isRecharge;
    private String personaId;
    private String planId;
    /**
     * Kept as a string because getPersonaColor takes a string index.
     */
    private String colorIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_plan_details);

        view = findViewById(R.id.systemplan_details_root);
        Bundle bundle = getIntent().getExtras();
        plan = getIntent().getParcelableExtra("SystemPlan");
        isRecharge = bundle.getBoolean("recharge", false);
        personaId = bundle.getString("PERSONA_ID", null);
        planId = bundle.getString("PLAN_ID", null);
        colorIndex = bundle.getString("COLOR_INDEX", null);
        // Without a parcelled plan the screen stays empty until GetSystemPlanRoutine answers; a
        // failure arrives in connectionError.
        if (plan != null) {
            init();
        } else {
            // get plan silently from network and update UI
            new GetSystemPlanRoutine(backend, planId, planDAO, this).run();
        }
    }

    private void init() {
        backend.downloadImage(plan.getFlagUrl(), new BitmapHandler(FLAG, this));
        backend.downloadImage(plan.getLogoUrl(), new BitmapHandler(LOGO, this));

        List<Persona> personas = personaDAO.getAllPersonas();
        // Without a passed color index the next persona slot is used: with 2 stored personas the
        // index is "3".
        if (colorIndex == null) {
            colorIndex = String.valueOf(personas.size() + 1);
        }
        int color = assetManager.getPersonaColor(colorIndex);

        // first is true only when no persona exists yet.
        boolean first = personas.size() == 0;

        initToolbar(plan.getLabel(), color, first);
        view.init(plan, color, isRecharge, this);
    }

    @Override
    public void onPurchasePressed() {
        // The id is saved before either path; StripePurchaseActivity clears it after a successful
        // purchase, and onErrorResponse clears it when an image download fails.
        prefs.putString("sys_id", plan.getSystemPlanId());
        if (isRecharge) {
            Intent intent = new Intent(this, StripePurchaseActivity.class);
            intent.putExtra("PERSONA_ID", personaId);
            intent.putExtra("recharge", isRecharge);
            startActivity(intent);
        } else {
            statTracker.onGetYourNumber(TAG);
            new CreatePersonaRedirector(
                    this,
                    client,
                    "",
                    plan.isNumberSelection(),
                    plan.getSystemPlanId(),
                    backend,
                    greetingDAO,
                    planDAO,
                    personaDAO,
                    alertDialogUtil,
                    prefs,
                    this).redirect();
        }
    }

    @Override
    public void onBitmapResponse(int types, Bitmap bitmap) {
        // isKddi() builds never show the flag and place the logo in their own bitmap slot.
        if (types == FLAG) {
            if (!Build.isKddi()) {
                view.setFlagBitmap(bitmap);
            }
        } else if (types == LOGO) {
            if (Build.isKddi()) {
                view.setKddiBitmap(bitmap);
            } else {
                view.setLogoBitmap(bitmap);
            }
        }
    }

    @Override
    public void onErrorResponse(int types, VolleyError error) {
        log.d(TAG, "network error");
        prefs.putString("sys_id", null);
        alertDialogUtil.showAlert(this,
                getString(R.string.server_error),
                getString(R.string.error_getting_plan),
                true);
    }

    @Override
    public void onCreatePersonaRedirect(Intent intent) {
        startActivity(intent);
        finish();
    }

    /**
     * Reads the TOS url from plan, so it needs the plan to be loaded before it is pressed.
     */
    public void onTos(View view) {
        log.d(TAG, "tos pressed");
        Intent intent = new Intent(this, TermsActivity.class);
        intent.putExtra("URL", plan.getTosUrl());
        startActivity(intent);
    }

    @Override
    public void onPlanRetrieved(int code, SystemPlan plan) {
        // Replaces the field and runs the same init as the parcelled path.
        this.plan = plan;
        init();
    }

    @Override
    public void connectionError(Call call, String error) {
        // Unlike onErrorResponse, this alert passes false and leaves sys_id as it is.
        alertDialogUtil.showAlert(this,
                getString(R.string.server_error),
                getString(R.string.cannot_reach_server) + error,
                false);
    }
}
