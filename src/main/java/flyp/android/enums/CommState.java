package flyp.android.enums;

/**
 * Local state of an MMS communication's content.
 */
public enum CommState {
    EMPTY, RETRIEVING, FAILED, SENDING, LOADED, SENT
}
