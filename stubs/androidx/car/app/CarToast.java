// Stand-in for the Android for Cars App Library (not served by any registry reached here); Android Auto itself is the host.
// A car toast is shown here as an Android toast.
package androidx.car.app;

import android.widget.Toast;

public class CarToast {
	public static final int LENGTH_SHORT = 0;
	private final Toast toast;
	private CarToast(Toast toast) { this.toast = toast; }
	public static CarToast makeText(CarContext context, CharSequence text, int duration) { return new CarToast(Toast.makeText(context, text, duration)); }
	public void show() { toast.show(); }
}
