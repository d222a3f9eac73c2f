// Stand-in for the Android for Cars App Library (not served by any registry reached here); Android Auto itself is the host.
package androidx.car.app;

import android.view.Surface;

public class SurfaceContainer {
	private final Surface surface;
	private final int width, height, dpi;
	public SurfaceContainer(Surface surface, int width, int height, int dpi) { this.surface = surface; this.width = width; this.height = height; this.dpi = dpi; }
	public Surface getSurface() { return surface; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getDpi() { return dpi; }
}
