// Stand-in for the Android for Cars App Library (not served by any registry reached here); Android Auto itself is the host.
package androidx.car.app;

import android.content.Intent;

public abstract class Session {
	CarContext carContext;
	public final CarContext getCarContext() { return carContext; }
	public abstract Screen onCreateScreen(Intent intent);
}
