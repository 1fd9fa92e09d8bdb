/*
 * A TEXT notification for a contact that also carries the id of the comm.
 */
package flyp.android.receivers.notifications;

public class TextNotification extends AbstractNotification {

	public String commId;

	public TextNotification(String contactId, String commId) {
		super(NotificationType.TEXT, contactId);
		this.commId = commId;
	}
}
