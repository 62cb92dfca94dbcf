/*
 * Holds one int constant, copied by the compiler wherever it is referenced.
 */
package p9;

public final class ResourceIds {
    public static final int firstId = 0x7f120176;
}
