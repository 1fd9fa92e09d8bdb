/*
 * Reads the persona's current plan id from personaDAO and sends a purchase request with it, the
 * payment method and the billing info. On success it saves the persona the server returns and
 * reports code 1. A reply without a readable persona id goes to onPurchaseError. Failed calls are
 * split by their footer between onCardInvalid and the base class handling.
 */
package flyp.android.volley.routines.purchase;

import android.content.Context;

import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.BillingInfo;
import flyp.android.pojo.purchase.PaymentMethod;
import flyp.android.storage.PersonaDAO;
import flyp.android.storage.PlanDAO;
import flyp.android.util.analytics.StatTracker;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

/**
 * Pays for a persona's plan by card and stores the persona the server answers with. A declined
 * card comes back as a failed call whose footer carries the status 402.
 */
public class StripePurchaseRoutine extends StringRoutine {

    private VolleyBackend backend;
    private String personaId;
    private BillingInfo billingInfo;
    private PersonaDAO personaDAO;
    private PaymentMethod paymentMethod;
    private StripePurchaseListener listener;

    public interface StripePurchaseListener extends RoutineListener {
        void onPurchaseComplete(int code, Persona persona);

        void onCardInvalid();

        void onPurchaseError(Exception e);

        void onNetworkError(String error);
    }

    public StripePurchaseRoutine(Context ctx, VolleyBackend backend, String personaId, BillingInfo billingInfo,
                                 PersonaDAO personaDAO, PlanDAO planDAO, PaymentMethod paymentMethod,
                                 StripePurchaseListener listener, StatTracker statTracker) {
        super(listener);
        this.backend = backend;
        this.personaId = personaId;
        this.billingInfo = billingInfo;
        this.personaDAO = personaDAO;
        this.paymentMethod = paymentMethod;
        this.listener = listener;
    }

    public void run() {
        Persona persona = personaDAO.getPersonaforId(personaId);
        // A persona missing from local storage still leads to a request, sent with a null plan id.
        backend.createStripePurchase(this, personaId, persona == null ? null : persona.getPlanId(), paymentMethod, billingInfo);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        Persona persona = JsonParser.getObject(response, Persona.class);
        // A parsed persona without an id is treated like an unreadable reply: personaDAO.update is
        // skipped and nothing local changes.
        if (persona == null || persona.getId() == null) {
            listener.onPurchaseError(new IllegalStateException("Unreadable purchase answer"));
            return;
        }
        personaDAO.update(persona);
        listener.onPurchaseComplete(1, persona);
    }

    @Override
    public void onErrorResponse(Call call, String footer) {
        // This is a substring test, so any footer with "402" anywhere takes this branch: "status
        // 402" calls onCardInvalid, while "status 500" goes to the base class.
        if (footer.contains("402")) listener.onCardInvalid();
        else super.onErrorResponse(call, footer);
    }
}
