// Stand-in for the Android for Cars App Library (not served by any registry reached here); Android Auto itself is the host.
// Binding the service is the host's handshake: a host that createHostValidator() refuses gets no binder; for the others
// it makes the session, its CarContext and its first screen.
package androidx.car.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import androidx.car.app.validation.HostValidator;

public abstract class CarAppService extends Service {
	private Session session;
	public abstract Session onCreateSession();
	public abstract HostValidator createHostValidator();
	@Override public IBinder onBind(Intent intent) {
		int uid = Binder.getCallingUid();
		String[] packages = getPackageManager().getPackagesForUid(uid);
		if (!createHostValidator().isValidHost(new HostInfo(packages == null ? "" : packages[0], uid))) return null;
		session = onCreateSession();
		session.carContext = new CarContext(this);
		session.carContext.getScreenManager().push(session.onCreateScreen(intent));
		// Returns an empty Binder that carries no calls, unlike the library, whose binder is the
		// channel the host talks through.
		return new Binder();
	}
	public final Session getCurrentSession() { return session; }
}
