// Stand-in for the B4A runtime (not served by any registry): the Phone library.
package anywheresoftware.b4a.phone;

public class Phone {
	public static int getSdkVersion() { return android.os.Build.VERSION.SDK_INT; }
}
