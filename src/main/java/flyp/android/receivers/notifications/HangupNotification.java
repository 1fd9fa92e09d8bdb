package flyp.android.receivers.notifications;

/**
 * The caller hung up (a missed call).
 */
public class HangupNotification extends AbstractNotification {
    public HangupNotification(String contactId) {
        this.type = NotificationType.HANGUP;
        this.contactId = contactId;
    }
}
