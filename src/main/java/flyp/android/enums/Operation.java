package flyp.android.enums;

/**
 * What a contact screen was opened to do; passed in Intents by name.
 */
public enum Operation {
    READ, WRITE, DIAL, TEXT, ADD_TO_CONTACT, NONE
}
