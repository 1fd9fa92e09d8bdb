package flyp.android.receivers.notifications;

/**
 * A notification handed to the listening screens: its type and the contact it is about.
 */
public abstract class AbstractNotification {
    public NotificationType type;
    public String contactId;

    @Override
    public String toString() {
        return type + " contactId: " + contactId;
    }
}
