// Stand-in for the B4A runtime (not served by any registry): B4A's Label, a TextView.
package anywheresoftware.b4a.objects;

import android.widget.TextView;
import anywheresoftware.b4a.BA;

public class LabelWrapper extends ViewWrapper<TextView> {
	public void Initialize(BA ba, String eventName) { innerInitialize(ba, eventName.toLowerCase(BA.cul), new TextView(ba.context)); }
	public void setText(CharSequence text) { getObject().setText(text); }
	public void setTextColor(int color) { getObject().setTextColor(color); }
	public void setTextSize(float size) { getObject().setTextSize(size); }
}
