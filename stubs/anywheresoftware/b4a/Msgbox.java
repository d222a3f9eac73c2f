// Stand-in for the B4A runtime (not served by any registry): modal dialogs; this app shows none.
package anywheresoftware.b4a;

public class Msgbox {
	public static boolean isDismissing;
	public static void dismiss(boolean onlyDialogs) { }
}
