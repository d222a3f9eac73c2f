/*
 * Plays the host side of Android Auto for the tests. The constructor binds main.AeonCarService and
 * keeps the session's CarContext. Through it, ecran, rappel, menu, lignes and choisir reach the
 * top screen, its templates and the surface callback the app registered. surface and detruire
 * drive that callback, and image paints the latest dialog's window while recording each drawn
 * string in textes. processusNeuf and attendre are static, so tests can reset the app and advance
 * the looper without a Hote.
 */
package com.seltedor.aeon_auto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.navigation.model.NavigationTemplate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Android Auto's part: binds the car service, shows its screens, hands it the car's surface and taps what the driver taps.
 * As nothing composites windows under Robolectric, it also plays the car display's part: image() draws what is shown. */
public class Hote {
	final CarContext car;
	SurfaceContainer surface;

	Hote() {
		// A debug build, as on the Desktop Head Unit: Android Auto's own signing key can't be had here.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		// The session exists only after onBind accepts the intent; VoitureTest's refused host
		// shows getCurrentSession staying null otherwise.
		main.AeonCarService s = Robolectric.setupService(main.AeonCarService.class);
		s.onBind(new Intent("androidx.car.app.CarAppService"));
		car = s.getCurrentSession().getCarContext();
	}
	/** A new process: the app's statics as Android leaves them when it starts it again. */
	static void processusNeuf() {
		// Resets every static the app keeps between binds: the link, demo flag, frame time, flags,
		// partial-frame buffer, alert state, relay state and the activity pointers. A static left
		// out here would carry over between tests.
		main.Ble.arreter(); main.Donnees.demo = false; main.Donnees.derniereTrame = 0; main.Donnees.flags = 0; main.Donnees.tampon.setLength(0);
		main.Alertes.affiche = main.Alertes.candidat = 0; main.Relais.etatLocal = main.Relais.retourVu = false; main.Relais.finTempo = 0;
		main.processBA = null; main.mostCurrent = null;
	}
	/**
	 * Advances Robolectric's main-looper clock and runs the tasks that fall due; it does not
	 * sleep, so wall-clock waits need Thread.sleep.
	 */
	static void attendre(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	Screen ecran() { return car.getScreenManager().getTop(); }
	SurfaceCallback rappel() { return car.getCarService(AppManager.class).getSurfaceCallback(); }
	void surface(int largeur, int hauteur) {
		// Each call makes a new surface at 160 dpi, where 1 dp is 1 px; the 100 ms idle lets the
		// app show the dashboard on it.
		surface = new SurfaceContainer(new Surface(new SurfaceTexture(0)), largeur, hauteur, 160);
		rappel().onSurfaceAvailable(surface);
		attendre(100);
	}
	/**
	 * Passes back the container surface last created, so surface must have been called first.
	 */
	void detruire() { rappel().onSurfaceDestroyed(surface); }
	/**
	 * The menu is the first action of the navigation template's strip, so this works only while
	 * the dashboard is the top screen.
	 */
	void menu() { ((NavigationTemplate) ecran().onGetTemplate()).getActionStrip().getActions().get(0).getOnClickListener().onClick(); }
	List<Row> lignes() { return ((ListTemplate) ecran().onGetTemplate()).getSingleList().getItems(); }
	Row ligne(String debut) {
		// Prefix match that takes the first row found: Relais temporisé matches the row titled
		// Relais temporisé 5.
		for (Row r : lignes()) if (r.getTitle().toString().startsWith(debut)) return r;
		throw new AssertionError("pas de ligne " + debut);
	}
	/** Opens the menu and taps the row whose title starts so. */
	void choisir(String debut) { menu(); ligne(debut).getOnClickListener().onClick(); attendre(50); }
	/** The texts of the last image() */
	static final List<String> textes = new ArrayList<>();
	/** The dashboard as the car's display shows it now. */
	static Bitmap image() {
		// Draws the most recent dialog, which is the one the app shows on the surface; a later
		// dialog would be drawn instead.
		View v = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		textes.clear();
		// The Canvas subclass records each string the view draws, but only through this drawText
		// overload.
		v.draw(new Canvas(b) { @Override public void drawText(String t, float x, float y, Paint p) { textes.add(t); super.drawText(t, x, y, p); } });
		return b;
	}
	/**
	 * Title plus the first secondary text joined by " | ", the form the menu assertions compare
	 * against.
	 */
	static String ligneTexte(Row r) { return r.getTitle() + (r.getTexts().isEmpty() ? "" : " | " + r.getTexts().get(0)); }
}
