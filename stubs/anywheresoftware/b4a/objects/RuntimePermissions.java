// Stand-in for the B4A runtime (not served by any registry): Android's runtime permissions; the answer comes back
// as the Activity's onRequestPermissionsResult, which raises Activity_PermissionResult.
package anywheresoftware.b4a.objects;

import android.content.pm.PackageManager;
import anywheresoftware.b4a.BA;

public class RuntimePermissions {
	public boolean Check(String permission) { return BA.applicationContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; }
	/**
	 * This requests even when the permission is already granted; B4A's raises the result at once
	 * in that case.
	 */
	public void CheckAndRequest(BA ba, String permission) { ba.currentActivity().requestPermissions(new String[] {permission}, 1); }
}
