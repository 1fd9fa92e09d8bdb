package flyp.android.util.feature;

import org.json.JSONException;
import org.json.JSONObject;

import flyp.android.pojo.Client;
import flyp.android.storage.ClientDAO;

/**
 * Handles the backend's answer to a PIN request (validate/request).
 */
public class ValidationUtil {

    /**
     * Keeps the validation token of the answer on the client and stores it, for the PIN to be
     * checked against. Returns 0, or -1 when the answer holds no token.
     */
    public static int handleValidationCode(String response, Client client, ClientDAO clientDAO) {
        try {
            String token = new JSONObject(response).optString("validationToken", "");
            if (token.isEmpty()) {
                return -1;
            }
            client.setValidationCode(token);
            clientDAO.updateClient(client);
            return 0;
        } catch (JSONException e) {
            return -1;
        }
    }
}
