// Stand-in for the Android for Cars App Library (not served by any registry reached here); Android Auto itself is the host.
// A real Context wrapping the service's, so assets, preferences and system services work.
package androidx.car.app;

import android.content.Context;
import android.content.ContextWrapper;

public class CarContext extends ContextWrapper {
	private final AppManager appManager = new AppManager();
	private final ScreenManager screenManager = new ScreenManager();
	CarContext(Context base) { super(base); }
	/** The only car service asked for here is the AppManager. */
	public <T> T getCarService(Class<T> service) {
		// This always hands back the AppManager, so asking for any other service, such as
		// ScreenManager.class, throws ClassCastException here; the library returns the requested
		// manager.
		return service.cast(appManager);
	}
	public ScreenManager getScreenManager() { return screenManager; }
}
