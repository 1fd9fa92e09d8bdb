/*
 * Sends a store purchase's time, the sku, the number and the number's country code to the backend.
 * One of two calls is chosen by the purchase type, with this routine as the callback. A reply
 * without a persona or id goes to onPurchaseError. Otherwise the persona gets its extras and is
 * created or updated depending on whether storage already has its id. The listener then hears
 * onPurchaseNew for a validation or onPurchaseUpgrade for anything else.
 */
package flyp.android.volley.routines.persona;

import com.android.billingclient.api.Purchase;

import flyp.android.config.PurchaseType;
import flyp.android.pojo.persona.Persona;
import flyp.android.storage.GreetingDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.storage.PlanDAO;
import flyp.android.util.file.FileUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

/**
 * Has the server validate a store purchase (a new number or an upgrade) and stores the persona it
 * answers with.
 */
public class PurchaseRoutine extends StringRoutine {

    private Purchase purchase;
    private PurchaseType type;
    private VolleyBackend backend;
    private PersonaDAO personaDAO;
    private PlanDAO planDAO;
    private FileUtil fileUtil;
    private String number;
    private String sku;
    private String numberCountryCode;
    private PurchaseRoutineListener listener;

    public interface PurchaseRoutineListener extends RoutineListener {
        void onPurchaseNew(String personaId, String name, String number);

        void onPurchaseUpgrade(String personaId);

        void onPurchaseError();
    }

    public PurchaseRoutine(Purchase purchase, PurchaseType type, VolleyBackend backend, PersonaDAO personaDAO,
                           GreetingDAO greetingDAO, PlanDAO planDAO, FileUtil fileUtil, String number, String sku,
                           String numberCountryCode, PurchaseRoutineListener listener) {
        super(listener);
        this.purchase = purchase;
        this.type = type;
        this.backend = backend;
        this.personaDAO = personaDAO;
        this.planDAO = planDAO;
        this.fileUtil = fileUtil;
        this.number = number;
        this.sku = sku;
        this.numberCountryCode = numberCountryCode;
        this.listener = listener;
    }

    public void run() {
        // NEW_NUMBER maps to PURCHASE_VALIDATE and every other type maps to PURCHASE_UPGRADE. The
        // response handler keys on the same Call later. From the Purchase object itself, only the
        // purchase time is sent.
        backend.purchase(this, type == PurchaseType.NEW_NUMBER ? Call.PURCHASE_VALIDATE : Call.PURCHASE_UPGRADE,
                purchase.getPurchaseTime(), sku, number, numberCountryCode);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        Persona persona = JsonParser.getObject(response, Persona.class);
        if (persona == null || persona.getId() == null) {
            listener.onPurchaseError();
            return;
        }
        JsonParser.addPersonaExtras(persona, planDAO, fileUtil);
        // The create-or-update choice depends only on what storage holds, not on the call, so a
        // validation reply for a persona already stored takes the update path.
        if (personaDAO.getPersonaforId(persona.getId()) == null) personaDAO.create(persona);
        else personaDAO.update(persona);

        // Branching on call rather than type gives the same split, because run() derived the call
        // from type. PURCHASE_VALIDATE passes id, name and number; the upgrade path passes only
        // the id.
        if (call == Call.PURCHASE_VALIDATE) listener.onPurchaseNew(persona.getId(), persona.getName(), persona.getNumber());
        else listener.onPurchaseUpgrade(persona.getId());
    }
}
