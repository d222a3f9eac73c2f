// Stand-in for the B4A runtime (not served by any registry): B4A's Button.
package anywheresoftware.b4a.objects;

import android.widget.Button;
import anywheresoftware.b4a.BA;

public class ButtonWrapper extends LabelWrapper {
	@Override public void Initialize(BA ba, String eventName) { innerInitialize(ba, eventName.toLowerCase(BA.cul), new Button(ba.context)); }
}
