/*
 * Drives the app's Bluetooth link end to end against a simulated box. Each test resets the app's
 * statics, binds the car service through Hote and builds a Boitier. It then hands the car a
 * surface, which the assertions show is what starts scanning. Announcements, acceptance,
 * notifications and disconnection reach the app through Robolectric's shadows, and Hote.attendre
 * advances the main looper so posted callbacks and timers run. The checks read main.Ble.etat, the
 * parsed values in main.Donnees, the drawn dashboard texts and the bytes the phone wrote back.
 */
package com.seltedor.aeon_auto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The link to the bike's box, started from the car screen's surface as the app starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BleTest {
	/**
	 * Shared by the default box and by the box named AUTRE in connexion, so AUTRE matches the
	 * remembered address despite its different name.
	 */
	static final String ADRESSE = "00:11:22:33:44:55";
	Hote hote;
	Boitier boitier;

	/**
	 * The reset runs before Hote is built, so the service binds against cleared statics; it runs
	 * again after each test so one test's link and data do not carry into the next.
	 */
	@Before public void lier() { Hote.processusNeuf(); hote = new Hote(); boitier = new Boitier("AEON-7", ADRESSE); }
	@After public void fin() { Hote.processusNeuf(); }

	/**
	 * Reaches the connected state in the required order: the surface must come before annoncer,
	 * whose true only means a scan callback was registered. accepter needs a GATT the phone opened
	 * to this box. The 50 ms idle lets the posted connection and setup work finish.
	 */
	void connecter() {
		Boitier.bluetoothPret();
		hote.surface(800, 480);
		assertTrue(boitier.annoncer());
		assertTrue(boitier.accepter());
		Hote.attendre(50);
	}

	@Test public void connexion() {
		Boitier.bluetoothPret();
		hote.surface(800, 480);
		assertEquals("Recherche d'un boîtier AEON…", main.Ble.etat);
		// A phone-like name is passed over (gatt stays null) while kairos-2 is taken, so
		// acceptance is not limited to names starting with AEON.
		assertTrue(new Boitier("Pixel 9", "66:77:88:99:AA:BB").annoncer());
		assertNull("un autre appareil n'est pas pris", main.Ble.gatt);
		assertTrue(new Boitier("kairos-2", "66:77:88:99:AA:BC").annoncer());
		assertEquals("Connexion à kairos-2", main.Ble.etat);
		// Restarting the link drops the kairos-2 attempt, so the default box is announced to a
		// fresh scan.
		main.Ble.arreter(); main.Ble.demarrer(hote.car);
		assertTrue(boitier.annoncer());
		assertEquals("Connexion à AEON-7", main.Ble.etat);
		assertTrue(boitier.accepter());
		Hote.attendre(50);
		assertEquals("Connecté à AEON-7, en attente de données", main.Ble.etat);
		// The app must have written the notification-enable value into FFE1's CCCD; without it no
		// frames would be delivered.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, boitier.carac.getDescriptor(Boitier.CCCD).getValue());
		// A successful connection stores the box, and the phone screen's status then shows its
		// name and address.
		assertTrue(TelephoneTest.statut(TelephoneTest.lancer()).contains("Boîtier mémorisé : AEON-7 (" + ADRESSE + ")"));
		// Once a box is remembered, reconnecting takes only its address: a new name at another
		// address is refused, while any name at the stored address is accepted.
		hote.choisir("Reconnecter le boîtier");
		assertEquals("Recherche du boîtier mémorisé…", main.Ble.etat);
		assertTrue(new Boitier("AEON-8", "66:77:88:99:AA:BD").annoncer());
		assertNull("seul le boîtier mémorisé est pris", main.Ble.gatt);
		assertTrue(new Boitier("AUTRE", ADRESSE).annoncer());
		assertEquals("Connexion à AUTRE", main.Ble.etat);
	}

	/**
	 * The idle spans bound the app's retry timing: not allowed, then Bluetooth off, then
	 * searching, each reached within 5 s. The search gives up within 15 s, and after a drop it
	 * searches again within 2 s.
	 */
	@Test public void erreursEtNouveauxEssais() {
		hote.surface(800, 480);
		assertEquals("Bluetooth non autorisé : ouvrez AEON Auto sur le téléphone", main.Ble.etat);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TelephoneTest.PERMS); // Bluetooth still off
		Hote.attendre(5000);
		assertEquals("Bluetooth désactivé", main.Ble.etat);
		Boitier.bluetoothPret();
		Hote.attendre(5000);
		assertEquals("Recherche d'un boîtier AEON…", main.Ble.etat);
		Hote.attendre(15000);
		assertEquals("Boîtier introuvable, nouvel essai…", main.Ble.etat);
		Hote.attendre(3000);
		assertTrue(boitier.annoncer());
		assertTrue(boitier.accepter());
		Hote.attendre(50);
		boitier.couper();
		// Only the prefix of the disconnected status is checked, and the GATT must be released.
		assertTrue(main.Ble.etat, main.Ble.etat.startsWith("Déconnecté de AEON-7"));
		assertNull(main.Ble.gatt);
		Hote.attendre(2000);
		assertEquals("Recherche du boîtier mémorisé…", main.Ble.etat);
	}

	/**
	 * Frames end with a newline and may be split across notifications: V=87;G=4;R=62 waits in the
	 * buffer, and 00;F=… completes R=6200. U=138 is drawn as 13,8 V.
	 */
	@Test public void trames() {
		connecter();
		boitier.notifier("V=87;G=4;R=62");
		assertFalse("une trame finit par un saut de ligne", main.Donnees.frais());
		boitier.notifier("00;F=0x0041;E=45;T=92;U=138\n");
		assertEquals(87, main.Donnees.vitesse); assertEquals(4, main.Donnees.rapport); assertEquals(6200, main.Donnees.regime);
		assertEquals(0x41, main.Donnees.flags); assertEquals(45, main.Donnees.essence); assertEquals(92, main.Donnees.temp); assertEquals(138, main.Donnees.tension);
		Hote.image();
		assertTrue(Hote.textes.toString(), Hote.textes.containsAll(List.of("87", "4", "6200 tr/min", "45 %", "92", "13,8 V")));
		// The non-numeric V and the unknown X are skipped, so vitesse stays 87 while G and F in
		// the same frame still apply.
		boitier.notifier("V=abc;X=5;G=2;F=4000\n");
		assertEquals(87, main.Donnees.vitesse); assertEquals(2, main.Donnees.rapport); assertEquals(0x4000, main.Donnees.flags);
		// Backdating the last frame by 2 s makes the data stale, and the drawn values turn to
		// dashes.
		main.Donnees.derniereTrame -= 2000;
		assertFalse(main.Donnees.frais());
		Hote.image();
		assertTrue("après 2 s sans trame : --", Hote.textes.containsAll(List.of("--", "-- tr/min")) && !Hote.textes.contains("87"));
	}

	@Test public void relais() {
		connecter();
		// The stored tempo, 5 here, is set before the menu is opened so the timed row and command
		// use it.
		RuntimeEnvironment.getApplication().getSharedPreferences("aeon_auto", Context.MODE_PRIVATE).edit().putInt("tempo", 5).apply();
		hote.choisir("Allumer le relais");
		assertEquals("RELAIS=1\n", boitier.dernierRecu());
		assertEquals("Relais ON", ShadowToast.getTextOfLatestToast());
		hote.choisir("Couper le relais");
		assertEquals("RELAIS=0\n", boitier.dernierRecu());
		assertEquals("Relais OFF", ShadowToast.getTextOfLatestToast());
		hote.choisir("Relais temporisé 5");
		assertEquals("TEMPO=5\n", boitier.dernierRecu());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Relais activé 5"));
		// The menu row follows the flag the box reports, not the last command sent: F=0x4000 gives
		// ON, and F=0 gives OFF again.
		boitier.notifier("F=0x4000\n");
		hote.menu();
		assertEquals("l'état vient du boîtier", "Couper le relais | Relais actuellement ON", Hote.ligneTexte(hote.lignes().get(0)));
		boitier.notifier("F=0\n");
		assertEquals("Allumer le relais", hote.lignes().get(0).getTitle());
		hote.car.getScreenManager().pop();
		// In demo mode the relay tap only shows a toast; the last write stays TEMPO=5, so nothing
		// new reaches the box.
		main.Donnees.demo = true;
		hote.choisir("Allumer le relais");
		assertEquals("Démo : relais ON", ShadowToast.getTextOfLatestToast());
		assertEquals("TEMPO=5\n", boitier.dernierRecu());
	}
}
