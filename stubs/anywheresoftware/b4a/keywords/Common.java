// Stand-in for the B4A runtime (not served by any registry): the language's keywords that main.java calls.
package anywheresoftware.b4a.keywords;

import android.content.Intent;
import android.widget.Toast;
import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import java.util.Arrays;

public class Common {
	public static final boolean True = true, False = false;
	public static final Object Null = null;
	public static final String CRLF = "\n";
	public static float Density = 1f;

	public static class Colors { public static final int Black = 0xFF000000, White = 0xFFFFFFFF; }
	public static class Application { public static String getPackageName() { return BA.packageName; } }
	public static class ResumableSubWrapper extends AbsObjectWrapper<BA.ResumableSub> { }

	public static boolean Not(boolean b) { return !b; }
	public static int DipToCurrent(int dip) { return (int) (dip * Density); }
	public static int PerXToCurrent(float percent, BA ba) { return (int) (ba.vg.getWidth() * percent / 100); }
	public static int PerYToCurrent(float percent, BA ba) { return (int) (ba.vg.getHeight() * percent / 100); }
	public static List ArrayToList(Object[] items) { List l = new List(); l.setObject(new java.util.ArrayList<Object>(Arrays.asList(items))); return l; }
	public static void ToastMessageShow(CharSequence message, boolean longDuration) {
		Toast.makeText(BA.applicationContext, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
	public static void StartActivity(BA ba, Object intent) {
		// This takes only an Intent and needs an activity to be shown now; B4A's StartActivity
		// also takes an activity module.
		ba.currentActivity().startActivity((Intent) intent);
	}
	/** Parks sub until event is raised (by sender, when one is given); waiting on a resumable sub's wrapper takes its "complete". */
	public static void WaitFor(String event, BA ba, BA.ResumableSub sub, Object sender) {
		if (sender instanceof ResumableSubWrapper) ((ResumableSubWrapper) sender).getObject().waitForBA = ba;
		ba.waitFor(event, sub, sender);
	}
	/** Raises "complete" later, so that a WaitFor made just after the call that started sub still gets it. */
	public static void ReturnFromResumableSub(final BA.ResumableSub sub, final Object value) {
		BA.handler.post(new Runnable() { public void run() { if (sub.waitForBA != null) sub.waitForBA.raiseEvent(sub, "complete", value); } });
	}
}
