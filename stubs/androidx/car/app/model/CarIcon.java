// Stand-in for the Android for Cars App Library (not served by any registry reached here): keeps what it is given, for the host to read and tap.
package androidx.car.app.model;

import androidx.core.graphics.drawable.IconCompat;

public class CarIcon {
	private final IconCompat icon;
	private CarIcon(IconCompat icon) { this.icon = icon; }
	public IconCompat getIcon() { return icon; }
	public static class Builder {
		private final IconCompat icon;
		public Builder(IconCompat icon) { this.icon = icon; }
		public CarIcon build() { return new CarIcon(icon); }
	}
}
