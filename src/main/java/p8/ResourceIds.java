/*
 * Holds two int constants that javac copies into any class reading them.
 */
package p8;

public final class ResourceIds {
    public static final int firstId = 0x7f0c00bc;

    public static final int secondId = 0x7f0c00c7;
}
