/*
 * Holds StateObserver, an interface that declares no members.
 */
package observers;

public interface StateObserver {
}
