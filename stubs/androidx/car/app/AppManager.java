// Stand-in for the Android for Cars App Library (not served by any registry reached here); Android Auto itself is the host.
package androidx.car.app;

public class AppManager {
	private SurfaceCallback surfaceCallback;
	/**
	 * Only keeps the callback here; the library's AppManager passes it to the host and offers no
	 * getter for it.
	 */
	public void setSurfaceCallback(SurfaceCallback callback) { surfaceCallback = callback; }
	/** The host hands the car's surface to this callback. */
	public SurfaceCallback getSurfaceCallback() { return surfaceCallback; }
}
