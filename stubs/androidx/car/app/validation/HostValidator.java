// Stand-in for the Android for Cars App Library (not served by any registry reached here); Android Auto itself is the host.
package androidx.car.app.validation;

public class HostValidator {
	public static final HostValidator ALLOW_ALL_HOSTS_VALIDATOR = new HostValidator();
}
