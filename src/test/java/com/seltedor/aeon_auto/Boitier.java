/*
 * Simulates the bike's box through Robolectric's shadows, and its calls must come in order. The
 * constructor makes a remote device at the given address and hangs the CCCD under FFE1. annoncer
 * feeds an advertisement to whatever scan callbacks the app registered. accepter serves FFE0 on
 * the latest GATT the app opened and reports the connection. notifier, couper and dernierRecu all
 * use the stored gatt, which only accepter sets.
 */
package com.seltedor.aeon_auto;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;

/** The bike's box, a device: played through Robolectric's Bluetooth shadows. It announces a name, serves FFE0 / FFE1
 * with its CCCD, sends text frames as notifications and records what the phone writes to it. */
public class Boitier {
	/**
	 * 16-bit UUIDs written out with the Bluetooth base UUID; 0x2902 is the standard client
	 * characteristic configuration descriptor.
	 */
	static final UUID FFE0 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), FFE1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	final String nom, adresse;
	final BluetoothDevice appareil;
	/**
	 * One characteristic object per box, shared by the served service, notifier's value and the
	 * descriptor the app writes, so BleTest can read the CCCD back from it.
	 */
	final BluetoothGattCharacteristic carac = new BluetoothGattCharacteristic(FFE1, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
	BluetoothGatt gatt;

	/** Turns Bluetooth on and grants the permissions, as the phone's user does. */
	static BluetoothAdapter bluetoothPret() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
		BluetoothAdapter a = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(a).setEnabled(true);
		return a;
	}

	Boitier(String nom, String adresse) {
		this.nom = nom; this.adresse = adresse;
		// getDefaultAdapter returns the adapter bluetoothPret enables; getRemoteDevice throws on
		// an address that is not colon-separated hex.
		appareil = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(adresse);
		carac.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
	}

	/** Answers the phone's running scans with this box's advertisement (its complete local name). */
	boolean annoncer() {
		// Builds a single advertising structure: a length byte, type 0x09 (complete local name),
		// then the ASCII name. For AEON-7 that is 8 bytes, with a length of 7 that counts the type
		// byte.
		byte[] n = nom.getBytes(StandardCharsets.US_ASCII), pub = new byte[n.length + 2];
		pub[0] = (byte) (n.length + 1); pub[1] = 0x09; System.arraycopy(n, 0, pub, 2, n.length);
		ScanResult r = new ScanResult(appareil, ScanRecord.parseFromBytes(pub), -50, System.nanoTime());
		// The list is copied so a callback that stops or starts a scan while handling the result
		// cannot disturb the loop; false means no scan was running.
		List<ScanCallback> scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
		for (ScanCallback cb : scans) cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
		return !scans.isEmpty();
	}

	/** Accepts the phone's connection: serves FFE0 / FFE1, then tells the phone it is connected. */
	boolean accepter() {
		List<BluetoothGatt> g = shadowOf(appareil).getBluetoothGatts();
		if (g.isEmpty()) return false;
		// The last GATT comes from the most recent connection attempt, so a reconnect after couper
		// gets the new one.
		gatt = g.get(g.size() - 1);
		BluetoothGattService s = new BluetoothGattService(FFE0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		s.addCharacteristic(carac);
		shadowOf(gatt).addDiscoverableService(s);
		// The service is added before the connection is reported, so discovery started on
		// connection already finds FFE0.
		shadowOf(gatt).notifyConnection(adresse);
		return true;
	}

	/** Sends one notification, as the box's radio delivers it. */
	void notifier(String morceau) {
		byte[] v = morceau.getBytes(StandardCharsets.US_ASCII);
		carac.setValue(v);
		// The bytes go straight to the app's callback; the value is also set on carac for code
		// that reads it from the characteristic.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, carac, v);
	}

	void couper() { shadowOf(gatt).notifyDisconnection(adresse); }

	/** The last command the phone wrote to FFE1. */
	String dernierRecu() { byte[] b = shadowOf(gatt).getLatestWrittenBytes(); return b == null ? null : new String(b, StandardCharsets.US_ASCII); }
}
