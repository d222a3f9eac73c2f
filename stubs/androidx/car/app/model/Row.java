// Stand-in for the Android for Cars App Library (not served by any registry reached here): keeps what it is given, for the host to read and tap.
package androidx.car.app.model;

import java.util.ArrayList;
import java.util.List;

public class Row {
	private final CharSequence title;
	private final List<CharSequence> texts;
	private final OnClickListener onClickListener;
	private Row(Builder b) { title = b.title; texts = b.texts; onClickListener = b.onClickListener; }
	public CharSequence getTitle() { return title; }
	public List<CharSequence> getTexts() { return texts; }
	public OnClickListener getOnClickListener() { return onClickListener; }
	public static class Builder {
		private CharSequence title;
		private final List<CharSequence> texts = new ArrayList<>();
		private OnClickListener onClickListener;
		public Builder setTitle(CharSequence title) { this.title = title; return this; }
		public Builder addText(CharSequence text) { texts.add(text); return this; }
		public Builder setOnClickListener(OnClickListener listener) { onClickListener = listener; return this; }
		/**
		 * This builds with no title check; the library's build throws when no title is set.
		 */
		public Row build() { return new Row(this); }
	}
}
