// Stand-in for the B4A runtime (not served by any registry): a wrapper around one Android object.
package anywheresoftware.b4a;

public class AbsObjectWrapper<T> {
	private Object object;
	/**
	 * Returns null when nothing is set; B4A's wrapper throws that the object must be initialized
	 * first.
	 */
	public T getObject() { @SuppressWarnings("unchecked") T t = (T) object; return t; }
	public void setObject(T o) { object = o; }
	public static <W extends AbsObjectWrapper<?>> W ConvertToWrapper(W w, Object o) { ((AbsObjectWrapper<?>) w).object = o; return w; }
}
