/*
 * A HANGUP notification for one contact, with nothing else attached.
 */
package flyp.android.receivers.notifications;

public class HangupNotification extends AbstractNotification {

	public HangupNotification(String contactId) {
		super(NotificationType.HANGUP, contactId);
	}
}
