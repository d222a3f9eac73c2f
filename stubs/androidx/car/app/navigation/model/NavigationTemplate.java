// Stand-in for the Android for Cars App Library (not served by any registry reached here): keeps what it is given, for the host to read and tap.
package androidx.car.app.navigation.model;

import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Template;

public class NavigationTemplate implements Template {
	private final ActionStrip actionStrip;
	private NavigationTemplate(ActionStrip actionStrip) { this.actionStrip = actionStrip; }
	public ActionStrip getActionStrip() { return actionStrip; }
	public static class Builder {
		private ActionStrip actionStrip;
		public Builder setActionStrip(ActionStrip strip) { actionStrip = strip; return this; }
		/**
		 * This builds without an action strip; the library's build throws when none is set.
		 */
		public NavigationTemplate build() { return new NavigationTemplate(actionStrip); }
	}
}
