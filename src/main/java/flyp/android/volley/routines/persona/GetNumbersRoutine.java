/*
 * Asks the backend for the available numbers in one area code, with this routine as the callback.
 * The reply is parsed as a list of strings. Each string becomes a pair of its national-format text
 * and the raw value, and the listener gets the call along with the pairs.
 */
package flyp.android.volley.routines.persona;

import flyp.android.pojo.Duo;
import flyp.android.util.text.MDNUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the numbers free in an area code and hands them on as (display text, number) pairs.
 */
public class GetNumbersRoutine extends StringRoutine {

    private String areaCode;
    private VolleyBackend backend;
    private MDNUtil mdnUtil;
    private GetNumbersListener listener;

    public interface GetNumbersListener extends RoutineListener {
        void onNumbersRetrieved(Call call, ArrayList<Duo<String, String>> numbers);
    }

    public GetNumbersRoutine(String areaCode, VolleyBackend backend, MDNUtil mdnUtil, GetNumbersListener listener) {
        super(listener);
        this.areaCode = areaCode;
        this.backend = backend;
        this.mdnUtil = mdnUtil;
        this.listener = listener;
    }

    public void run() {
        backend.getNumbers(this, areaCode);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        List<String> found = JsonParser.getList(response, String.class);
        // Always built, so the listener gets an empty list rather than null when nothing can be
        // parsed.
        ArrayList<Duo<String, String>> numbers = new ArrayList<>();
        if (found != null)
            for (String number : found)
                numbers.add(new Duo<>(mdnUtil.formatNumberNational(number, "US"), number));
        listener.onNumbersRetrieved(call, numbers);
    }
}
