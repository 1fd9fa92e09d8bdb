package flyp.android.pojo;

import flyp.android.pojo.comm.Communication;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.persona.Persona;

/**
 * A push message's payload, read from JSON. contact, persona and record are set only for the
 * types that concern them.
 */
public class PushNotification {
    private String type, message, ringtone, switchIP, parkedCallId;
    private Contact contact;
    private Persona persona;
    private Communication record;

    public String getType() {
        return type;
    }
    public String getMessage() {
        return message;
    }
    public String getRingtone() {
        return ringtone;
    }
    public String getSwitchIP() {
        return switchIP;
    }
    public String getParkedCallId() {
        return parkedCallId;
    }
    public Contact getContact() {
        return contact;
    }
    public Persona getPersona() {
        return persona;
    }
    public Communication getRecord() {
        return record;
    }
}
