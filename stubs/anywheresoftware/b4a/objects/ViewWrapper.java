// Stand-in for the B4A runtime (not served by any registry): a view whose click raises EventName_Click.
package anywheresoftware.b4a.objects;

import android.view.View;
import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

public class ViewWrapper<T extends View> extends AbsObjectWrapper<T> {
	public static int lastId;
	protected void innerInitialize(final BA ba, final String eventName, T view) {
		setObject(view);
		if (ba.subExists(eventName + "_click"))
			view.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ba.raiseEvent(v, eventName + "_click"); } });
	}
	public void setVisible(boolean visible) { getObject().setVisibility(visible ? View.VISIBLE : View.GONE); }
}
