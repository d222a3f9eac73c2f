// Stand-in for the Android for Cars App Library (not served by any registry reached here): keeps what it is given, for the host to read and tap.
package androidx.car.app.model;

public class ListTemplate implements Template {
	private final ItemList singleList;
	private final CharSequence title;
	private final Action headerAction;
	private ListTemplate(Builder b) { singleList = b.singleList; title = b.title; headerAction = b.headerAction; }
	public ItemList getSingleList() { return singleList; }
	public CharSequence getTitle() { return title; }
	public Action getHeaderAction() { return headerAction; }
	public static class Builder {
		private ItemList singleList;
		private CharSequence title;
		private Action headerAction;
		public Builder setSingleList(ItemList list) { singleList = list; return this; }
		public Builder setTitle(CharSequence title) { this.title = title; return this; }
		public Builder setHeaderAction(Action action) { headerAction = action; return this; }
		/**
		 * This builds with no checks, so a template with no list is accepted; the library throws
		 * unless the template is loading.
		 */
		public ListTemplate build() { return new ListTemplate(this); }
	}
}
