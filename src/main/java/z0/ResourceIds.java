/*
 * Holds two int constants that callers embed at compile time, not read at run time.
 */
package z0;

public final class ResourceIds {
    public static final int firstId = 0x7f090235;

    public static final int secondId = 0x7f0902bf;
}
