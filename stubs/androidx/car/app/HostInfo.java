// Stand-in for the Android for Cars App Library (not served by any registry reached here); Android Auto itself is the host.
package androidx.car.app;

/** Who binds the car app service: the package it names and the uid it calls from. */
public final class HostInfo {
	private final String packageName;
	private final int uid;
	public HostInfo(String packageName, int uid) { this.packageName = packageName; this.uid = uid; }
	public String getPackageName() { return packageName; }
	public int getUid() { return uid; }
}
