/*
 * Kind of an MMS part; the binder picks a holder setter from it.
 */
package flyp.android.enums;

public enum MmsType {
    TEXT, IMAGE, VIDEO, AUDIO
}
