/*
 * Start/stop contract shared by the fused and platform location trackers.
 */
package location;

public interface LocationTracker {

	void start();

	void stop();

}
