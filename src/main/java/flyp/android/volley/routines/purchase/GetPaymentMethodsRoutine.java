/*
 * Asks the backend for the saved payment methods and hands the parsed list to the listener,
 * storing nothing. A reply that does not parse as a list is reported through connectionError with
 * an empty message.
 */
package flyp.android.volley.routines.purchase;

import flyp.android.pojo.purchase.PaymentMethod;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

import java.util.List;

/**
 * Fetches the user's saved ways to pay.
 */
public class GetPaymentMethodsRoutine extends StringRoutine {

    private VolleyBackend backend;
    private GetPaymentMethodsListener listener;

    public interface GetPaymentMethodsListener extends RoutineListener {
        void onPaymentMethodsGot(List<PaymentMethod> paymentMethods);
    }

    public GetPaymentMethodsRoutine(VolleyBackend backend, GetPaymentMethodsListener listener) {
        super(listener);
        this.backend = backend;
        this.listener = listener;
    }

    public void run() {
        backend.getPaymentMethods(this);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        List<PaymentMethod> methods = JsonParser.getList(response, PaymentMethod.class);
        // Only a null result counts as failure; any non-null list, an empty one included, goes to
        // onPaymentMethodsGot.
        if (methods == null) listener.connectionError(call, "");
        else listener.onPaymentMethodsGot(methods);
    }
}
