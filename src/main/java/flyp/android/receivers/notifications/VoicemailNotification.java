/*
 * A VOICEMAIL notification for one contact, with no further data.
 */
package flyp.android.receivers.notifications;

public class VoicemailNotification extends AbstractNotification {

	public VoicemailNotification(String contactId) {
		super(NotificationType.VOICEMAIL, contactId);
	}
}
