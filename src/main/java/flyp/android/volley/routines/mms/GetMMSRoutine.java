/*
 * Requests the MIME body of one communication by its id, with this routine as the callback. The
 * reply is rebuilt into a MimeMessage, then split into Mms parts by MimeUtil, which receives the
 * file manager, photo util, contact id and message id. The parts are attached to the
 * communication, and the listener gets status 1. If no message or no parts come out, the listener
 * gets -1 with the communication unchanged. A request error marks the communication FAILED, and
 * retry() marks it RETRIEVING, shows it, and sends the same request again.
 */
package flyp.android.volley.routines.mms;

import flyp.android.enums.CommState;
import flyp.android.pojo.comm.Communication;
import flyp.android.pojo.mms.Mms;
import flyp.android.storage.CommDAO;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.util.file.FileManager;
import flyp.android.util.mms.MimeUtil;
import flyp.android.util.mms.MmsUtil;
import flyp.android.util.mms.PhotoUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

import java.util.List;

import javax.mail.internet.MimeMessage;

/**
 * Downloads a message's MIME body, caches its parts (keyed by contact id and message id) and
 * attaches them to the message.
 */
public class GetMMSRoutine extends StringRoutine {

    private RetrieveMMSListener listener;
    /**
     * This one object is changed (state, parts) and handed to the listener on every outcome, so
     * anyone holding it sees those changes.
     */
    private Communication comm;
    private VolleyBackend backend;
    private FileManager fileManager;
    private MimeUtil mimeUtil;
    private PhotoUtil photoUtil;

    public interface RetrieveMMSListener extends RoutineListener {
        void onMMSRetrieved(int status, Communication comm);

        void onErrorResponse(Call call, Communication comm);

        void displayComm(Communication comm);
    }

    public GetMMSRoutine(RetrieveMMSListener listener, Communication comm, VolleyBackend backend, FileManager fileManager,
                         MimeUtil mimeUtil, MmsUtil mmsUtil, PhotoUtil photoUtil, PersonaDAO personaDAO,
                         ContactDAO contactDAO, CommDAO commContactDAO) {
        super(listener);
        this.listener = listener;
        this.comm = comm;
        this.backend = backend;
        this.fileManager = fileManager;
        this.mimeUtil = mimeUtil;
        this.photoUtil = photoUtil;
    }

    public void run() {
        backend.getMms(this, comm.getId());
    }

    /**
     * The state is set and displayed before the request goes out, so the view shows RETRIEVING
     * while the retry is in flight. onErrorResponse sets it back to FAILED if the retry fails too.
     */
    public void retry() {
        comm.setCommState(CommState.RETRIEVING);
        listener.displayComm(comm);
        run();
    }

    @Override
    public void onStringResponse(Call call, String response) {
        MimeMessage message = mimeUtil.createMimeFromResult(response);
        // A null MimeMessage skips parsing. Both a null and an empty parts list then fail the same
        // way.
        List<Mms> parts = message == null ? null
                : mimeUtil.parseMime(message, fileManager, photoUtil, comm.getContactId(), comm.getId());
        if (parts == null || parts.isEmpty()) {
            listener.onMMSRetrieved(-1, comm);
            return;
        }
        // Parts are attached only when at least one was parsed, so a failed parse never replaces
        // what the communication already holds.
        comm.setMmsList(parts);
        listener.onMMSRetrieved(1, comm);
    }

    @Override
    public void onErrorResponse(Call call, String footer) {
        // The superclass is not called here. Errors reach only the listener's handler that takes
        // the communication, which now carries FAILED so the view can offer retry().
        comm.setCommState(CommState.FAILED);
        listener.onErrorResponse(call, comm);
    }
}
