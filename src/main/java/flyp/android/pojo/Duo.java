/*
 * Holds two values of any types, each fixed once in the constructor.
 */
package flyp.android.pojo;

/**
 * A pair of values.
 */
public class Duo<A, B> {
    public final A val1;
    public final B val2;

    public Duo(A val1, B val2) {
        this.val1 = val1;
        this.val2 = val2;
    }
}
