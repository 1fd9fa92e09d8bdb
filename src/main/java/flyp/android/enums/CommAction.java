package flyp.android.enums;

/**
 * What the user picked for one communication in the contact feed.
 */
public enum CommAction {
    DELETE, RETRY_SEND, RETRY_GET, SEND_IMAGE
}
