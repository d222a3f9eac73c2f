// Stand-in for the B4A runtime (not served by any registry): events raised by name reach the module's static _sub methods,
// and resumable subs parked by WaitFor are resumed by the event they wait for.
package anywheresoftware.b4a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class BA {
	public static final Handler handler = new Handler(Looper.getMainLooper());
	public static final Locale cul = Locale.US;
	public static Context applicationContext;
	public static String packageName;

	public final Context context;
	public final Activity activity;
	public final BALayout vg;
	public final BA processBA;
	public final SharedProcessBA sharedProcessBA;
	private final HashMap<String, Method> htSubs = new HashMap<>();
	private final HashMap<String, ArrayList<Object[]>> waiting = new HashMap<>();

	public static class SharedProcessBA { public WeakReference<BA> activityBA; }
	public interface IterableList { int getSize(); Object Get(int index); }
	public abstract static class ResumableSub {
		public int state;
		public BA waitForBA;
		public abstract void resume(BA ba, Object[] result) throws Exception;
	}

	/** processBA is null for the process's own BA, which holds the subs; an activity's BA hands its events to it. */
	public BA(Context context, BALayout vg, BA processBA, String packageName, String className) {
		this.context = context; this.vg = vg; this.processBA = processBA;
		this.activity = context instanceof Activity ? (Activity) context : null;
		if (processBA == null) { sharedProcessBA = new SharedProcessBA(); applicationContext = context.getApplicationContext(); BA.packageName = packageName; }
		else sharedProcessBA = processBA.sharedProcessBA;
	}
	public void loadHtSubs(Class<?> c) {
		for (Method m : c.getDeclaredMethods()) if (m.getName().startsWith("_")) htSubs.put(m.getName().toLowerCase(cul), m);
	}
	/** The activity shown now, or null. */
	public Activity currentActivity() {
		WeakReference<BA> w = sharedProcessBA.activityBA; BA a = w == null ? null : w.get();
		return a == null ? null : a.activity;
	}
	public static void LogInfo(String s) { Log.i("B4A", s); }
	public static boolean isShellModeRuntimeCheck(BA ba) { return false; }
	/**
	 * This always returns false, so no hook sub ever runs; B4A's runtime calls a matching hook sub
	 * when one exists.
	 */
	public boolean runHook(String name, Object target, Object[] args) { return false; }
	/**
	 * This keeps no paused state, and raiseEvent2 never reads allowDuringPause, so events still
	 * run while the activity is paused; B4A's runtime drops them then unless allowDuringPause is
	 * set.
	 */
	public void setActivityPaused(boolean paused) { }
	/**
	 * This is empty, so results of started activities reach nothing, unlike B4A, which passes them
	 * back to the caller that started the activity.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) { }
	public boolean subExists(String event) {
		return processBA != null ? processBA.subExists(event) : htSubs.containsKey("_" + event.toLowerCase(cul));
	}
	public Object raiseEvent(Object sender, String event, Object... params) { return raiseEvent2(sender, false, event, false, params); }
	public void raiseEventFromUI(final Object sender, final String event, final Object... params) {
		handler.post(new Runnable() { public void run() { raiseEvent(sender, event, params); } });
	}
	public void raiseEventFromDifferentThread(final Object sender, Object container, int taskId, final String event, final boolean throwErrorIfMissingSub, final Object[] params) {
		handler.post(new Runnable() { public void run() { raiseEvent2(sender, false, event, throwErrorIfMissingSub, params); } });
	}
	/** A resumable sub waiting for this event (from this sender, where it named one) gets it; else the sub of that name runs. */
	public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub, Object... params) {
		if (processBA != null) return processBA.raiseEvent2(sender, allowDuringPause, event, throwErrorIfMissingSub, params);
		event = event.toLowerCase(cul);
		try {
			ArrayList<Object[]> subs = waiting.get(event);
			if (subs != null) for (Iterator<Object[]> it = subs.iterator(); it.hasNext();) {
				Object[] w = it.next();
				Object filter = w[1] instanceof AbsObjectWrapper ? ((AbsObjectWrapper<?>) w[1]).getObject() : w[1];
				if (filter != null && filter != sender) continue;
				it.remove();
				((ResumableSub) w[0]).resume(this, params);
				return null;
			}
			Method m = htSubs.get("_" + event);
			if (m == null) {
				if (throwErrorIfMissingSub) throw new RuntimeException("Sub " + event + " was not found.");
				return null;
			}
			return m.invoke(null, params == null ? new Object[0] : params);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	public void waitFor(String event, ResumableSub sub, Object sender) {
		if (processBA != null) { processBA.waitFor(event, sub, sender); return; }
		event = event.toLowerCase(cul);
		if (!waiting.containsKey(event)) waiting.put(event, new ArrayList<Object[]>());
		waiting.get(event).add(new Object[] {sub, sender});
	}
	public static CharSequence ObjectToCharSequence(Object o) { return o instanceof CharSequence ? (CharSequence) o : String.valueOf(o); }
	public static String ObjectToString(Object o) { return String.valueOf(o); }
	public static double ObjectToNumber(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o)); }
	public static String NumberToString(int n) { return String.valueOf(n); }
}
