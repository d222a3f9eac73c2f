/*
 * Runs the app's whole start as a printed walkthrough rather than a set of checks. It launches the
 * phone activity, answers its permission requests and binds the car service through Hote, then
 * gives it a wide surface. Next it connects a Boitier, feeds three frames and taps each relay row.
 * It then toggles demo mode, switches to a narrow surface, destroys the surface and relaunches the
 * phone screen. At each step telephone and voiture print the state and save a PNG through png,
 * from the activity's window or from Hote.image's dashboard.
 */
package com.seltedor.aeon_auto;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import androidx.car.app.model.Action;
import androidx.car.app.model.Row;
import androidx.car.app.navigation.model.NavigationTemplate;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The app's start (mvn test -Dtest=Demarrage; not in the default test run). Robolectric is Android; this example plays
 * the phone's launcher and user, Android Auto (Hote) and the bike's box (Boitier), prints what each screen shows and
 * writes the phone screen and the car's display as PNG files under target/demarrage/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Demarrage {
	/**
	 * Relative to the working directory; demarrer creates it first, since FileOutputStream fails
	 * when the folder is absent.
	 */
	static final File DOSSIER = new File("target/demarrage");

	static void png(Bitmap b, String nom) throws Exception {
		// The quality argument is ignored for PNG, which is lossless.
		try (FileOutputStream f = new FileOutputStream(new File(DOSSIER, nom))) { b.compress(Bitmap.CompressFormat.PNG, 100, f); }
		System.out.println("   -> " + new File(DOSSIER, nom));
	}
	static void telephone(main m, String nom) throws Exception {
		// Draws the decor view at its laid-out size, so the activity must be set up first;
		// otherwise createBitmap gets zero sizes and throws.
		View v = m.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		System.out.println(TelephoneTest.statut(m));
		// Only the buttons currently visible are listed, matching what the phone shows.
		for (Object o : new Object[] {m._btntempo.getObject(), m._btnautoriser.getObject(), m._btnoublier.getObject()})
			if (TelephoneTest.visible(o)) System.out.println("[ " + ((TextView) o).getText() + " ]");
		png(b, nom);
	}
	static void voiture(Hote hote, String titre, String nom) throws Exception {
		System.out.println("== Voiture : " + titre + " | " + main.Ble.etat + " | vitesse " + main.Donnees.vitesse + ", rapport " + main.Donnees.rapport + ", " + main.Donnees.regime + " tr/min");
		png(Hote.image(), nom);
	}

	@Test public void demarrer() throws Exception {
		DOSSIER.mkdirs();
		// No @Before runs here, so the statics are reset by hand before the first launch.
		Hote.processusNeuf();
		System.out.println("== Téléphone : le lanceur ouvre AEON Auto");
		main m = TelephoneTest.lancer();
		telephone(m, "telephone.png");
		System.out.println("== L'utilisateur accepte les autorisations et allume le Bluetooth");
		// One true per request the first launch makes (three), and only then is Bluetooth turned
		// on.
		TelephoneTest.repondre(m, true, true, true);
		Boitier.bluetoothPret();

		System.out.println("== Android Auto lie main$AeonCarService");
		Hote hote = new Hote();
		// The template is read before any surface exists: a navigation template whose strip holds
		// the menu action.
		NavigationTemplate t = (NavigationTemplate) hote.ecran().onGetTemplate();
		System.out.println(hote.ecran().getClass().getSimpleName() + " : NavigationTemplate, " + t.getActionStrip().getActions().size() + " action (menu)");
		hote.surface(800, 480);
		voiture(hote, "surface 800x480 à 160 dpi, pas encore de données", "voiture_attente.png");

		Boitier boitier = new Boitier("AEON-7", "00:11:22:33:44:55");
		boitier.annoncer();
		boitier.accepter();
		// The idle lets the posted connection and notification setup run before frames arrive;
		// each frame gets 40 ms for the same reason.
		Hote.attendre(50);
		for (String trame : new String[] {"V=87;G=4;R=6200;F=0x0041;E=45;T=92;U=138\n", "V=92;G=4;R=6600;F=0x0041;E=44;T=93;U=137\n", "V=95;G=5;R=5400;F=0x0801;E=44;T=106;U=118\n"}) {
			boitier.notifier(trame); Hote.attendre(40);
		}
		// A new alert set shows only after it has held about 500 ms. maj records it, the real 600
		// ms sleep outlasts the hold, and the idle lets the dashboard's loop apply it.
		main.Alertes.maj(); Thread.sleep(600); Hote.attendre(80);
		voiture(hote, "trames du boîtier (température haute, batterie faible)", "voiture_donnees.png");

		hote.menu();
		System.out.println("== Menu");
		for (Row r : hote.lignes()) System.out.println("  " + Hote.ligneTexte(r));
		hote.car.getScreenManager().pop();
		for (String ligne : new String[] {"Allumer le relais", "Couper le relais", "Relais temporisé"}) {
			hote.choisir(ligne);
			System.out.println("  touche « " + ligne + " » : le boîtier reçoit " + boitier.dernierRecu().trim() + ", toast « " + ShadowToast.getTextOfLatestToast() + " »");
		}

		hote.choisir("Mode démo");
		// Demo values move with real time, so the sleep comes before the idle that redraws.
		Thread.sleep(1500); Hote.attendre(200);
		voiture(hote, "mode démo", "voiture_demo.png");
		hote.choisir("Revenir aux données réelles");
		boitier.notifier("V=12;G=1;R=2500;F=0x0008;E=40;T=88;U=140\n");
		// A surface taller than it is wide switches the dashboard to its compact layout.
		hote.surface(480, 800);
		voiture(hote, "surface étroite 480x800 (disposition compacte)", "voiture_compacte.png");
		hote.detruire();
		System.out.println("== Surface détruite : " + main.Ble.etat);
		System.out.println("== Téléphone");
		// A new activity shows the status after the run, including the box now remembered.
		telephone(TelephoneTest.lancer(), "telephone_apres.png");
	}
}
