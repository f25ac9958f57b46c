/*
 * Checked exception that declares no members and holds only what Exception provides.
 */
package unnamed;

public final class NotReadyException extends Exception {
}
