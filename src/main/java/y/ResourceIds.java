/*
 * Holds three int constants; callers compile in copies, so changes need recompiling them.
 */
package y;

public final class ResourceIds {
    public static final int firstId = 0x7f040036;

    public static final int secondId = 0x7f0402a1;

    public static final int thirdId = 0x7f04039c;
}
