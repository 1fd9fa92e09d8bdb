package flyp.android.receivers.notifications;

/**
 * A plan warning for a persona; it names no contact.
 */
public class MessageNotification extends AbstractNotification {

	public String personaId;

	public MessageNotification(String personaId) {
		super(NotificationType.MESSAGE, null);
		this.personaId = personaId;
	}
}
