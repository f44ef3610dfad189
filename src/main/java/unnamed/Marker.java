/*
 * Interface that declares nothing beyond what it inherits from CoroutineJob.
 */
package unnamed;

public interface Marker extends CoroutineJob {

}
