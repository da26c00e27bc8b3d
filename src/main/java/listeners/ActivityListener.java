/*
 * A marker interface with no members; implementing it adds no behaviour.
 */
package listeners;

public interface ActivityListener {
}
