// Stand-in for the Android for Cars App Library (not served by any registry reached here): keeps what it is given, for the host to read and tap.
package androidx.car.app.model;

import java.util.ArrayList;
import java.util.List;

public class ItemList {
	private final List<Row> items;
	private ItemList(List<Row> items) { this.items = items; }
	public List<Row> getItems() { return items; }
	public static class Builder {
		private final List<Row> items = new ArrayList<>();
		public Builder addItem(Row item) { items.add(item); return this; }
		/**
		 * The built list shares the builder's list, unlike the library, which keeps its own copy.
		 */
		public ItemList build() { return new ItemList(items); }
	}
}
