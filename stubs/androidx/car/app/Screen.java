// Stand-in for the Android for Cars App Library (not served by any registry reached here); Android Auto itself is the host.
package androidx.car.app;

import androidx.car.app.model.Template;

public abstract class Screen {
	private final CarContext carContext;
	protected Screen(CarContext carContext) { this.carContext = carContext; }
	public final CarContext getCarContext() { return carContext; }
	public final ScreenManager getScreenManager() { return carContext.getScreenManager(); }
	public abstract Template onGetTemplate();
}
