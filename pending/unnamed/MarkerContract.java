/*
 * Adds nothing of its own and only extends mr1, so implementing it means implementing mr1.
 */
package unnamed;

public interface MarkerContract extends mr1 {
}
