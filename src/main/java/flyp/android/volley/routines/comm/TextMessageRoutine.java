/*
 * Creates an outbound text on the server from the persona's number to the contact's number, with
 * this routine as the callback. The reply is parsed as a Communication. One that carries an id is
 * saved and handed to the listener with status 1; anything else gives the listener -1 and null,
 * and nothing is saved. content is read each time run() builds a request, so setContent followed
 * by run() sends a new text while the ids and numbers stay fixed.
 */
package flyp.android.volley.routines.comm;

import flyp.android.pojo.comm.Communication;
import flyp.android.storage.CommDAO;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

/**
 * Sends a text to a contact and stores the message the server records. run() may be called again
 * after setContent for the next text.
 */
public class TextMessageRoutine extends StringRoutine {

    private VolleyBackend backend;
    private String personaId;
    private String contactId;
    private String contactNumber;
    private String personaNumber;
    private String content;
    private CommDAO commContactDAO;
    private TextMessageRoutineListener listener;

    public interface TextMessageRoutineListener extends RoutineListener {
        void onTextSent(int status, Communication comm);
    }

    public TextMessageRoutine(VolleyBackend backend, String personaId, String contactId, String contactNumber,
                              String personaNumber, String content, PersonaDAO personaDAO, CommDAO commContactDAO,
                              ContactDAO contactDAO, TextMessageRoutineListener listener) {
        super(listener);
        this.backend = backend;
        this.personaId = personaId;
        this.contactId = contactId;
        this.contactNumber = contactNumber;
        this.personaNumber = personaNumber;
        this.content = content;
        this.commContactDAO = commContactDAO;
        this.listener = listener;
    }

    /**
     * Only affects the next run(); a request already built keeps the string it was given, since
     * Java strings are immutable.
     */
    public void setContent(String content) {
        this.content = content;
    }

    public void run() {
        // The type label "outbound text" travels with the content through the same backend call
        // that SendMMSRoutine uses with its own "outbound mms" labels.
        backend.addCommunication(this, personaId, contactId, content, "outbound text", personaNumber, contactNumber);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        Communication comm = JsonParser.getObject(response, Communication.class);
        // A reply that parses but has no id fails the same way as an unreadable one, so only
        // communications with an id reach storage.
        if (comm == null || comm.getId() == null) {
            listener.onTextSent(-1, null);
            return;
        }
        commContactDAO.save(comm);
        listener.onTextSent(1, comm);
    }
}
