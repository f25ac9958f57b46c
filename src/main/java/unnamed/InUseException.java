/*
 * Checked exception with no members; callers can tell it apart only by its type.
 */
package unnamed;

public final class InUseException extends Exception {
}
