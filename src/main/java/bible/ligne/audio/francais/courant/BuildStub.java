/*
 * Declares an empty final class with no fields or methods.
 */
package bible.ligne.audio.francais.courant;

public final class BuildStub {
}
