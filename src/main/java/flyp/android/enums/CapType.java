package flyp.android.enums;

/**
 * The fair-use cap an unlimited plan has reached.
 */
public enum CapType {
    UNLIMITED_MINUTES, UNLIMITED_SMS_MINUTES, UNLIMITED_SMS
}
