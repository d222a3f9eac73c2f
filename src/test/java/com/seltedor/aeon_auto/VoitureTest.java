/*
 * Exercises the car side through Hote. It covers the dashboard and its presentation on the
 * surface, the pixels and texts drawn, the alert rules, the menu and demo mode. It also checks
 * that an unknown host is refused in a release build. Frames go straight into
 * main.Donnees.recevoir, and alertes pushes main.Alertes past its hold so each rule can be checked
 * at once. Every test starts and ends with reset statics and a freshly bound service.
 */
package com.seltedor.aeon_auto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import androidx.car.app.model.Action;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.navigation.model.NavigationTemplate;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The car screens, through the service as the stand-in host binds it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoitureTest {
	/**
	 * ARGB colours sampled from the drawn bitmap: ROUGE at the top edge's middle for the border,
	 * PANNEAU_ALERTES at the left for the alert column.
	 */
	static final int ROUGE = 0xFFE5402F, PANNEAU_ALERTES = 0xFF24282C;
	Hote hote;

	@Before public void lier() { Hote.processusNeuf(); hote = new Hote(); }
	@After public void fin() { Hote.processusNeuf(); }

	/**
	 * Depth-first search returning the first CompteurView under v, or null.
	 */
	static main.CompteurView compteur(View v) {
		if (v instanceof main.CompteurView) return (main.CompteurView) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { main.CompteurView c = compteur(((ViewGroup) v).getChildAt(i)); if (c != null) return c; }
		return null;
	}
	/** Shows the alert set of this frame at once, as the screen's loop does once it has stayed 500 ms. */
	static int alertes(String trame) {
		// The appended newline completes the frame, so it is applied now.
		main.Donnees.recevoir((trame + "\n").getBytes());
		// The first maj records the new set and its time in depuis; moving depuis back by the hold
		// lets the second maj show it.
		main.Alertes.maj(); main.Alertes.depuis -= main.Alertes.ANTI_REBOND; main.Alertes.maj();
		return main.Alertes.affiche;
	}

	@Test public void tableauDeBord() {
		// The dashboard is the first screen, before any surface exists.
		assertTrue(hote.ecran() instanceof main.CompteurScreen);
		Action menu = ((NavigationTemplate) hote.ecran().onGetTemplate()).getActionStrip().getActions().get(0);
		assertNotNull(menu.getIcon().getIcon());
		hote.surface(800, 480);
		Dialog presentation = ShadowDialog.getLatestDialog();
		assertTrue(presentation.isShowing());
		main.CompteurView c = compteur(presentation.getWindow().getDecorView());
		assertEquals(792, c.getWidth()); // the surface less the 4 dp margins
		assertEquals(472, c.getHeight());
		// Drawing clears the view's dirty flag, so dirty again after 50 ms shows that the
		// dashboard's own loop invalidates it.
		Hote.image();
		assertFalse(c.isDirty());
		Hote.attendre(50);
		assertTrue("la boucle redessine", c.isDirty());
		main.Donnees.recevoir("V=40;F=0x0010\n".getBytes()); // oil light: a red alert
		// Here only depuis is moved back by the 500 ms hold, and the loop, not a second maj,
		// applies the set.
		main.Alertes.maj(); main.Alertes.depuis -= 500; Hote.attendre(50);
		assertEquals("la boucle met les alertes à jour", 1, main.Alertes.affiche);
		// Destroying the surface dismisses the presentation and stops Bluetooth.
		hote.detruire();
		assertFalse(presentation.isShowing());
		assertEquals("Bluetooth arrêté", main.Ble.etat);
		// With demo on and the frame time at 0, a running loop would refresh derniereTrame;
		// staying at 0 shows it stopped.
		main.Donnees.demo = true; main.Donnees.derniereTrame = 0; Hote.attendre(100);
		assertEquals("la boucle est arrêtée", 0, main.Donnees.derniereTrame);
	}

	@Test public void dessin() throws Exception {
		hote.surface(800, 480);
		assertNotNull("les icônes se chargent", main.Icones.on[0]);
		assertNotNull(main.Icones.off[12]);
		assertNotNull(main.Icones.rapports[6]);
		Bitmap sans = Hote.image();
		assertNotEquals(PANNEAU_ALERTES, sans.getPixel(10, 240));
		// F=0x0110 carries the oil bit 0x10, a red alert. Blinking may be off at any one sample,
		// so up to five images 200 ms apart are checked, and the alert column must be present in
		// each.
		alertes("V=40;R=3000;G=2;E=50;T=90;U=131;F=0x0110");
		boolean bordRouge = false;
		for (int i = 0; i < 5 && !bordRouge; i++) { Bitmap b = Hote.image(); assertEquals("colonne d'alertes", PANNEAU_ALERTES, b.getPixel(10, 240)); bordRouge = b.getPixel(400, 5) == ROUGE; Thread.sleep(200); }
		assertTrue("le bord rouge clignote", bordRouge);
		// With V=40 the kickstand bit 0x400 shows, but the border must stay without red in both
		// samples 310 ms apart.
		alertes("V=40;R=3000;G=0;F=0x0408"); // kickstand: orange, no red border
		for (int i = 0; i < 2; i++) { assertNotEquals(ROUGE, Hote.image().getPixel(400, 5)); Thread.sleep(310); }
		// Values persist between frames: after F=0 and a 480x800 surface, G=0 draws as N, and the
		// earlier E=50, T=90 and U=131 give 50 %, TEMP 90 and BATT 13,1 V.
		alertes("F=0");
		hote.surface(480, 800); // compact layout
		Hote.image();
		assertTrue(Hote.textes.toString(), Hote.textes.containsAll(List.of("40", "N", "3000 tr/min", "50 %", "TEMP 90", "BATT 13,1 V")));
		// A frame time of 0 counts as stale, and every value becomes dashes, with a single dash
		// for the gear.
		main.Donnees.derniereTrame = 0;
		Hote.image();
		assertTrue("sans données : --", Hote.textes.containsAll(List.of("--", "-", "-- tr/min", "TEMP --", "BATT --")));
	}

	@Test public void hoteInconnuRefuse() {
		// Clears the debug flag that Hote's constructor set, so the host check runs.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE; // a release build
		PackageInfo intrus = new PackageInfo(); // an app that names itself Android Auto, signed with its own key
		intrus.packageName = "com.google.android.projection.gearhead";
		intrus.signatures = new Signature[] {new Signature("3082010a")};
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(intrus);
		// Tying the package to uid 10123 and calling from that uid lets the service find this
		// package and its signature.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(10123, intrus.packageName);
		ShadowBinder.setCallingUid(10123);
		main.AeonCarService s = Robolectric.setupService(main.AeonCarService.class);
		assertNull(s.onBind(new Intent("androidx.car.app.CarAppService")));
		assertNull("pas de session ni d'écrans", s.getCurrentSession());
	}

	@Test public void menu() {
		hote.surface(800, 480);
		hote.menu();
		ListTemplate t = (ListTemplate) hote.ecran().onGetTemplate();
		assertEquals("AEON Auto", t.getTitle());
		assertSame(Action.BACK, t.getHeaderAction());
		List<String> lignes = new ArrayList<>();
		for (androidx.car.app.model.Row r : hote.lignes()) lignes.add(Hote.ligneTexte(r));
		// Row order is relied on: relay, timed relay, demo, reconnect. The relay row reads OFF
		// after the reset.
		assertEquals("Allumer le relais | Relais actuellement OFF", lignes.get(0));
		assertTrue(lignes.get(1).startsWith("Relais temporisé 1") && lignes.get(1).endsWith("| Durée réglable sur le téléphone"));
		assertEquals("Mode démo", lignes.get(2));
		assertEquals("Reconnecter le boîtier | Bluetooth non autorisé : ouvrez AEON Auto sur le téléphone", lignes.get(3));
		hote.car.getScreenManager().pop(); // the header's back
		assertTrue(hote.ecran() instanceof main.CompteurScreen);
		// With no box connected, every tap still returns to the dashboard; after the three taps
		// the latest toast is Boîtier non connecté.
		for (String ligne : new String[] {"Allumer le relais", "Relais temporisé", "Reconnecter le boîtier"}) {
			hote.choisir(ligne);
			assertTrue(ligne + " revient au tableau de bord", hote.ecran() instanceof main.CompteurScreen);
		}
		assertEquals("Boîtier non connecté", ShadowToast.getTextOfLatestToast());
		assertEquals("Bluetooth non autorisé : ouvrez AEON Auto sur le téléphone", main.Ble.etat);
	}

	@Test public void modeDemo() throws Exception {
		hote.surface(800, 480);
		hote.choisir("Mode démo");
		assertTrue(hote.ecran() instanceof main.CompteurScreen);
		Hote.attendre(50);
		// Demo fills data at once: right after choosing it, values are fresh and regime is at
		// least 3000.
		assertTrue(main.Donnees.demo && main.Donnees.frais() && main.Donnees.regime >= 3000);
		int regime = main.Donnees.regime, flags = main.Donnees.flags;
		// Real frames are dropped while demo is on.
		main.Donnees.recevoir("R=1000\n".getBytes());
		assertEquals("les vraies trames sont ignorées", regime, main.Donnees.regime);
		// Demo values change with wall-clock time, so this sleeps up to ten times 100 ms, idling
		// between, and stops once regime or flags moves.
		for (int i = 0; i < 10 && regime == main.Donnees.regime && flags == main.Donnees.flags; i++) { Thread.sleep(100); Hote.attendre(50); }
		assertTrue("les données de démo bougent", regime != main.Donnees.regime || flags != main.Donnees.flags);
		hote.menu();
		// The demo row, third in the list, now offers to return to real data.
		assertEquals("Revenir aux données réelles", hote.lignes().get(2).getTitle());
		hote.ligne("Revenir").getOnClickListener().onClick();
		// After leaving demo, the same frame is applied.
		main.Donnees.recevoir("R=1000\n".getBytes());
		assertFalse(main.Donnees.demo);
		assertEquals(1000, main.Donnees.regime);
	}

	@Test public void reglesDAlerte() {
		// Returns the shown set as bits: oil bit 0, battery bit 1, temperature bit 2, kickstand
		// bit 6. rouge() holds for the oil set and not for 0x32C0. Frames change only their own
		// keys, so each case builds on the values of the one before.
		assertEquals("huile, rouge", 1, alertes("V=30;R=2000;T=90;U=130;F=0x0010"));
		assertTrue(main.Alertes.rouge());
		assertEquals("bits dans l'ordre des textes", (1 << 3) | (1 << 4) | (1 << 5) | (1 << 7) | (1 << 8), alertes("F=0x32C0"));
		assertFalse(main.Alertes.rouge());
		// Temperature alerts at T=105 but not 104.
		assertEquals("température à 105", 1 << 2, alertes("F=0;T=105"));
		assertEquals(0, alertes("T=104"));
		// Battery needs both U below 120 and R above 1500: U=119 with R=1600 alerts, while R=1500
		// or U=120 clears it.
		assertEquals("batterie sous 12 V au-dessus de 1500 tr/min", 1 << 1, alertes("U=119;R=1600"));
		assertEquals(0, alertes("R=1500"));
		assertEquals(0, alertes("U=120;R=3000"));
		// The kickstand alert is ignored at V=5 and shown from V=6, with flags kept from the
		// previous frame.
		assertEquals("béquille ignorée à 5 km/h", 0, alertes("V=5;F=0x400"));
		assertEquals(1 << 6, alertes("V=6"));
		// A maj right after F=0x10 shows nothing. After 300 ms, F=0x20 restarts the wait, so
		// another 300 ms, 600 in all, is still too short, and the previous set, bit 6, stays
		// shown.
		main.Donnees.recevoir("F=0x10\n".getBytes());
		assertFalse("rien avant 500 ms", main.Alertes.maj());
		main.Alertes.depuis -= 300;
		main.Donnees.recevoir("F=0x20\n".getBytes());
		main.Alertes.maj(); main.Alertes.depuis -= 300;
		assertFalse("un changement relance l'attente", main.Alertes.maj());
		assertEquals(1 << 6, main.Alertes.affiche);
		// Two seconds without a frame clears every alert, even though F=0x20 is still set.
		main.Donnees.derniereTrame -= 2000;
		assertEquals("données périmées : aucune alerte", 0, alertes(""));
	}
}
