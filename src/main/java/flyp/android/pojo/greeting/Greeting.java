package flyp.android.pojo.greeting;

/**
 * A persona's voicemail greeting (slot 0) or quick reply (slots 1 and up). Sent as JSON in call
 * actions, so its fields are the keys the server reads.
 */
public class Greeting {
    private String id, personaId, type, text, path, action;

    public String getId() {
        return id;
    }
    public String getPersonaId() {
        return personaId;
    }
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }
}
