// Stand-in for the Android for Cars App Library (not served by any registry reached here): keeps what it is given, for the host to read and tap.
package androidx.car.app.model;

import java.util.ArrayList;
import java.util.List;

public class ActionStrip {
	private final List<Action> actions;
	private ActionStrip(List<Action> actions) { this.actions = actions; }
	public List<Action> getActions() { return actions; }
	public static class Builder {
		private final List<Action> actions = new ArrayList<>();
		public Builder addAction(Action action) { actions.add(action); return this; }
		/**
		 * The strip keeps the builder's own list, unlike the library, which keeps its own copy.
		 */
		public ActionStrip build() { return new ActionStrip(actions); }
	}
}
