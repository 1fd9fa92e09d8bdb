package flyp.android.pojo.comm;

import flyp.android.enums.CommState;
import flyp.android.enums.CommType;
import flyp.android.pojo.mms.Mms;

import java.util.List;

/**
 * One call, voicemail, text or MMS between a persona and a contact, read from JSON. For a
 * voicemail, content holds the recording's URL. The MMS parts and their state are local only.
 */
public class Communication {
    private String id, personaId, contactId, content, updatedAt;
    private CommType commType;
    private transient List<Mms> mmsList; // null until loaded from the cache
    private transient CommState commState;

    public String getId() {
        return id;
    }
    public String getPersonaId() {
        return personaId;
    }
    public String getContactId() {
        return contactId;
    }
    public String getContent() {
        return content;
    }
    public String getUpdatedAt() {
        return updatedAt;
    }
    public CommType getCommType() {
        return commType;
    }
    public List<Mms> getMmsList() {
        return mmsList;
    }
    public void setMmsList(List<Mms> mmsList) {
        this.mmsList = mmsList;
    }
    public CommState getCommState() {
        return commState;
    }
    public void setCommState(CommState commState) {
        this.commState = commState;
    }
}
