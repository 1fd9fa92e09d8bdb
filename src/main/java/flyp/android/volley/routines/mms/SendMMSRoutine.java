package flyp.android.volley.routines.mms;

import android.content.Context;

import flyp.android.enums.CommState;
import flyp.android.enums.MmsType;
import flyp.android.pojo.comm.Communication;
import flyp.android.pojo.mms.Mms;
import flyp.android.storage.CommDAO;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.util.mms.MimeUtil;
import flyp.android.util.mms.MmsUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

import java.io.IOException;
import java.util.Collections;

/**
 * Sends a picture or voice clip: records the message on the server (ADD_COMMUNICATION), then
 * uploads it as a MIME message (SEND_MMS). A failed upload can be retried.
 */
public class SendMMSRoutine extends StringRoutine {

    private Context ctx;
    private SendMMSListener listener;
    private VolleyBackend backend;
    private String personaId;
    private String personaNumber;
    private String contactId;
    private String contactNumber;
    private Mms mms;
    private CommDAO commContactDAO;
    private MmsUtil mmsUtil;
    private Communication comm;

    public interface SendMMSListener extends RoutineListener {
        void onMMSCreated(int status, Communication comm);

        void onMMSSent(int status, Communication comm);

        void onErrorResponse(Call call, Communication comm);

        void displayComm(Communication comm);
    }

    public SendMMSRoutine(Context ctx, SendMMSListener listener, VolleyBackend backend, String personaId,
                          String personaNumber, String contactId, String contactNumber, Mms mms, PersonaDAO personaDAO,
                          ContactDAO contactDAO, CommDAO commContactDAO, MmsUtil mmsUtil) {
        super(listener);
        this.ctx = ctx;
        this.listener = listener;
        this.backend = backend;
        this.personaId = personaId;
        this.personaNumber = personaNumber;
        this.contactId = contactId;
        this.contactNumber = contactNumber;
        this.mms = mms;
        this.commContactDAO = commContactDAO;
        this.mmsUtil = mmsUtil;
    }

    public void run() {
        backend.addCommunication(this, personaId, contactId, mms.getFile().getName(),
                mms.getType() == MmsType.AUDIO ? "OUTBOUND_MMS_AUDIO" : "OUTBOUND_MMS", personaNumber, contactNumber);
    }

    public void retryUpload() {
        comm.setCommState(CommState.SENDING);
        listener.displayComm(comm);
        upload();
    }

    private void upload() {
        MimeUtil mimeUtil = MimeUtil.getInstance();
        try {
            backend.sendMms(this, comm.getId(), mimeUtil.saveMimeAsFile(ctx,
                    mimeUtil.generateMime(personaNumber, contactNumber, mms)));
        } catch (IOException e) {
            onErrorResponse(Call.SEND_MMS, e.toString());
        }
    }

    @Override
    public void onStringResponse(Call call, String response) {
        if (call == Call.SEND_MMS) {
            comm.setCommState(CommState.SENT);
            mmsUtil.cacheSentPart(mms, contactId, comm.getId());
            listener.onMMSSent(1, comm);
            return;
        }
        comm = JsonParser.getObject(response, Communication.class);
        if (comm == null || comm.getId() == null) {
            listener.connectionError(call, "");
            return;
        }
        commContactDAO.save(comm);
        comm.setMmsList(Collections.singletonList(mms));
        comm.setCommState(CommState.SENDING);
        listener.onMMSCreated(1, comm);
        upload();
    }

    @Override
    public void onErrorResponse(Call call, String footer) {
        if (call != Call.SEND_MMS) super.onErrorResponse(call, footer);
        else {
            comm.setCommState(CommState.FAILED);
            listener.onErrorResponse(call, comm);
        }
    }
}
