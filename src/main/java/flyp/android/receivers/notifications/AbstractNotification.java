package flyp.android.receivers.notifications;

/**
 * What a push tells the screens listening through NotificationReceiver.
 */
public abstract class AbstractNotification {

	public NotificationType type;
	public String contactId;

	protected AbstractNotification(NotificationType type, String contactId) {
		this.type = type;
		this.contactId = contactId;
	}

	@Override
	public String toString() {
		return type.name() + " contactId: " + contactId;
	}
}
