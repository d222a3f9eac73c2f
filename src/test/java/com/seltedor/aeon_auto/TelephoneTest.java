/*
 * Checks the phone activity. Each test resets the app's statics, may grant the three permissions
 * and seed the aeon_auto preferences, then launches main and reads the status label and buttons.
 * repondre answers the activity's permission requests one by one, granting or refusing and calling
 * onRequestPermissionsResult. reglages drains started activities looking for the app settings
 * page. The static helpers are shared with BleTest and Demarrage.
 */
package com.seltedor.aeon_auto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The phone screen, launched as Android's launcher launches it. */
@RunWith(RobolectricTestRunner.class)
public class TelephoneTest {
	/**
	 * The three permissions the app asks for, one request each, as the three answers to repondre
	 * show.
	 */
	static final String[] PERMS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
	Application app;

	/**
	 * deja is static, so it is cleared too; otherwise a request from an earlier test would count
	 * as already answered.
	 */
	@Before public void processusNeuf() { Hote.processusNeuf(); app = RuntimeEnvironment.getApplication(); deja = null; }

	/**
	 * The last request answered, so repondre can tell a new request from an old one that is still
	 * the latest.
	 */
	static ShadowActivity.PermissionsRequest deja;
	/**
	 * 200 ms on the main looper lets the activity's posted work and relayout finish after a launch
	 * or an answer.
	 */
	static void attendre() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); }
	/**
	 * setup runs the activity through create, start, resume and visible, so views are laid out,
	 * which ecranDEtat's width check needs.
	 */
	static main lancer() { main m = Robolectric.buildActivity(main.class).setup().get(); attendre(); return m; }
	/** Answers each permission request the activity makes, until it asks no more. */
	static void repondre(main m, boolean... accords) {
		ShadowActivity s = shadowOf(m);
		for (boolean ok : accords) {
			ShadowActivity.PermissionsRequest r = s.getLastRequestedPermission();
			// A null or repeated request means the activity stopped asking before all the answers
			// were used.
			assertTrue("une autorisation est demandée", r != null && r != deja);
			deja = r;
			// Permissions are granted before the result call, so a check made while handling the
			// result already finds them.
			if (ok) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
			// A single code, 0 for granted or -1 for denied, the PackageManager values.
			m.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {ok ? 0 : -1});
			attendre();
		}
		// After the last answer, the latest request must still be the one answered, so any extra
		// request fails.
		assertSame("plus rien n'est demandé", deja, s.getLastRequestedPermission());
	}
	/** The app's settings page, if it was opened (permission requests are started activities too). */
	static Intent reglages(main m) {
		// Consumes started activities in order and skips the permission ones, so a second call
		// sees only activities started since.
		for (Intent i; (i = shadowOf(m).getNextStartedActivity()) != null;) if ("android.settings.APPLICATION_DETAILS_SETTINGS".equals(i.getAction())) return i;
		return null;
	}
	static boolean visible(Object v) { return ((View) v).getVisibility() == View.VISIBLE; }
	static String statut(main m) { return ((TextView) m._lblstatus.getObject()).getText().toString(); }

	@Test public void ecranDEtat() {
		shadowOf(app).grantPermissions(PERMS);
		app.getSharedPreferences("aeon_auto", Context.MODE_PRIVATE).edit().putString("mac", "AA:BB:CC:DD:EE:FF").putString("", "AEON-42").apply();
		main m = lancer();
		assertTrue(statut(m).startsWith("AEON Auto : compteur moto pour Android Auto"));
		assertTrue(statut(m).contains("✅ Bluetooth : autorisé"));
		assertTrue(statut(m).contains("Boîtier mémorisé : AEON-42 (AA:BB:CC:DD:EE:FF)"));
		// Nothing is stored for tempo here, and the button shows the default of 1.
		assertEquals("Durée du relais temporisé : 1", ((TextView) m._btntempo.getObject()).getText().toString());
		assertFalse(visible(m._btnautoriser.getObject()));
		assertTrue(visible(m._btnoublier.getObject()));
		assertNull("rien n'est demandé", shadowOf(m).getLastRequestedPermission());
		assertTrue(((View) m._btntempo.getObject()).getWidth() > 0);
	}

	@Test public void sansAutorisationNiBoitier() {
		main m = lancer();
		assertTrue(statut(m).contains("❌ Autorisations manquantes"));
		assertTrue(statut(m).contains("Boîtier : aucun pour l'instant"));
		assertTrue(visible(m._btnautoriser.getObject()));
		assertFalse(visible(m._btnoublier.getObject()));
		repondre(m, false, false, false); // the first create asks for each one
	}

	@Test public void autoriserTout() {
		main m = lancer();
		// The three requests from launch are refused, leaving the allow button shown, and clicking
		// it asks again.
		repondre(m, false, false, false);
		((View) m._btnautoriser.getObject()).performClick();
		repondre(m, true, true, true);
		assertTrue(statut(m).contains("✅ Bluetooth : autorisé"));
		assertFalse(visible(m._btnautoriser.getObject()));
		assertNull(reglages(m));
	}

	@Test public void refusOuvreLesReglages() {
		main m = lancer();
		repondre(m, false, false, false);
		((View) m._btnautoriser.getObject()).performClick();
		// One refusal in the second round opens the app's details page, with package: plus the app
		// id as data, and the button stays visible.
		repondre(m, true, false, true);
		Intent i = reglages(m);
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", i.getAction());
		assertEquals("package:com.seltedor.aeon_auto", i.getDataString());
		assertTrue(visible(m._btnautoriser.getObject()));
	}

	@Test public void oublierLeBoitier() {
		shadowOf(app).grantPermissions(PERMS);
		app.getSharedPreferences("aeon_auto", Context.MODE_PRIVATE).edit().putString("mac", "AA:BB:CC:DD:EE:FF").putString("", "AEON-42").apply();
		main m = lancer();
		((View) m._btnoublier.getObject()).performClick();
		// Forgetting removes the stored mac and updates the status and button at once, without a
		// relaunch.
		assertFalse(app.getSharedPreferences("aeon_auto", Context.MODE_PRIVATE).contains("mac"));
		assertEquals("Boîtier oublié : le prochain boîtier AEON trouvé sera mémorisé", ShadowToast.getTextOfLatestToast());
		assertTrue(statut(m).contains("Boîtier : aucun pour l'instant"));
		assertFalse(visible(m._btnoublier.getObject()));
	}

	@Test public void dureeDuRelais() {
		shadowOf(app).grantPermissions(PERMS);
		main m = lancer();
		View b = (View) m._btntempo.getObject();
		// Each click moves the stored tempo along 2, 3, 5, 10, 30 and wraps back to 1, so six
		// clicks from the default 1 end at 1.
		for (int attendu : new int[] {2, 3, 5, 10, 30, 1}) {
			b.performClick();
			assertEquals(attendu, app.getSharedPreferences("aeon_auto", Context.MODE_PRIVATE).getInt("tempo", -1));
			assertEquals("Durée du relais temporisé : " + attendu, ((TextView) b).getText().toString());
		}
	}
}
