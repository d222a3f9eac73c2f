// Stand-in for the Android for Cars App Library (not served by any registry reached here); Android Auto itself is the host.
package androidx.car.app;

import java.util.ArrayDeque;

public class ScreenManager {
	private final ArrayDeque<Screen> stack = new ArrayDeque<>();
	/**
	 * A screen already on the stack is pushed again here; the library moves it to the top instead.
	 */
	public void push(Screen screen) { stack.push(screen); }
	/** Goes back to the previous screen; the first one stays. */
	public void pop() { if (stack.size() > 1) stack.pop(); }
	/** The screen the host shows now. */
	public Screen getTop() { return stack.peek(); }
}
