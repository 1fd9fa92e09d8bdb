package flyp.android.pojo.contact;

/**
 * One number of a persona's contact. Numbers sharing a groupId show as one contact; a contact that
 * is not visible stands for an unsaved number. bridgeNumber is the number dialled to reach it.
 */
public class Contact {
    private String id, personaId, groupId, name, number, bridgeNumber, phoneType, createdAt;
    private boolean blocked, visible = true;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getPersonaId() {
        return personaId;
    }
    public void setPersonaId(String personaId) {
        this.personaId = personaId;
    }
    public String getGroupId() {
        return groupId;
    }
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getNumber() {
        return number;
    }
    public void setNumber(String number) {
        this.number = number;
    }
    public String getBridgeNumber() {
        return bridgeNumber;
    }
    public String getPhoneType() {
        return phoneType;
    }
    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }
    public String getCreatedAt() {
        return createdAt;
    }
    public boolean isBlocked() {
        return blocked;
    }
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
    public boolean isVisible() {
        return visible;
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
