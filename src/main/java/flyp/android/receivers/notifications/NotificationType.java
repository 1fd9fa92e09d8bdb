package flyp.android.receivers.notifications;

public enum NotificationType {
    HANGUP, MESSAGE, TEXT, VOICEMAIL
}
