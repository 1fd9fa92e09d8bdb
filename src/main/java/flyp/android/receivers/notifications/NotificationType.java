/*
 * The kinds of push an AbstractNotification can carry in its type field.
 */
package flyp.android.receivers.notifications;

public enum NotificationType {
	TEXT, VOICEMAIL, HANGUP, MESSAGE
}
