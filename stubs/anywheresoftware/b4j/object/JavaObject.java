// Stand-in for the B4A runtime (not served by any registry): JavaObject, calling Java methods by name.
package anywheresoftware.b4j.object;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JavaObject extends AbsObjectWrapper<Object> {
	/** The context is the activity shown now. */
	public void InitializeContext(BA ba) { setObject(ba.currentActivity()); }
	/** Calls the public method of that name and number of parameters; boxed arguments go to primitive parameters. */
	public Object RunMethod(String name, Object[] args) throws Exception {
		Object[] a = args == null ? new Object[0] : args;
		// This matches by name and argument count only and takes the first match; B4A's JavaObject
		// also weighs argument types among overloads.
		for (Method m : getObject().getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == a.length) {
				try { return m.invoke(getObject(), a); } catch (InvocationTargetException e) { throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e; }
			}
		throw new NoSuchMethodException(name);
	}
}
