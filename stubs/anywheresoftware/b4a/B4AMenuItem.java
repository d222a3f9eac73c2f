// Stand-in for the B4A runtime (not served by any registry): a menu item added by Activity.AddMenuItem.
package anywheresoftware.b4a;

public class B4AMenuItem {
	public String title, eventName;
	public android.graphics.drawable.Drawable drawable;
	public boolean addToBar;
}
