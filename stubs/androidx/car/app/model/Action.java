// Stand-in for the Android for Cars App Library (not served by any registry reached here): keeps what it is given, for the host to read and tap.
package androidx.car.app.model;

public class Action {
	/** The host's own back action. */
	public static final Action BACK = new Action(null, null);
	private final CarIcon icon;
	private final OnClickListener onClickListener;
	private Action(CarIcon icon, OnClickListener onClickListener) { this.icon = icon; this.onClickListener = onClickListener; }
	public CarIcon getIcon() { return icon; }
	public OnClickListener getOnClickListener() { return onClickListener; }
	public static class Builder {
		private CarIcon icon;
		private OnClickListener onClickListener;
		public Builder setIcon(CarIcon icon) { this.icon = icon; return this; }
		public Builder setOnClickListener(OnClickListener listener) { onClickListener = listener; return this; }
		public Action build() { return new Action(icon, onClickListener); }
	}
}
