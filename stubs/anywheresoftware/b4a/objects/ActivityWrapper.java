// Stand-in for the B4A runtime (not served by any registry): the Activity object of B4A code, its root layout.
package anywheresoftware.b4a.objects;

import android.view.View;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

public class ActivityWrapper extends ViewWrapper<BALayout> {
	public ActivityWrapper(BA ba, String eventName) { setObject(ba.vg); }
	public void reinitializeForShell(BA ba, String eventName) { }
	public void setColor(int color) { getObject().setBackgroundColor(color); }
	public void AddView(View view, int left, int top, int width, int height) { getObject().addView(view, new BALayout.LayoutParams(left, top, width, height)); }
}
