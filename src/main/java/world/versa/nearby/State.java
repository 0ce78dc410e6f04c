package world.versa.nearby;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

// Where wireless devices stand: the radios, the grants, the Wi-Fi network
// joined, the host's lifecycle — read it, watch it change, report it.
final class State {

	/**
	 * The receiver is non-null exactly while following; start() and stop() both test it.
	 */
	private BroadcastReceiver receiver;
	private ConnectivityManager.NetworkCallback networks;
	private Application.ActivityLifecycleCallbacks lifecycle;

	void start() {
		if (receiver != null) { report(); return; }   // already following: start() is idempotent

		receiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { report(); }
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		filter.addAction(LocationManager.MODE_CHANGED_ACTION);
		if (Build.VERSION.SDK_INT >= 33)   // from 33 on the receiver takes an export flag
			Glue.context.registerReceiver(receiver, filter, null, Glue.handler,
			                              Context.RECEIVER_NOT_EXPORTED);
		else
			Glue.context.registerReceiver(receiver, filter, null, Glue.handler);

		ConnectivityManager cm = Glue.connectivity();
		if (cm != null) {
			networks = new ConnectivityManager.NetworkCallback() {
				@Override public void onAvailable(Network network) { report(); }
				@Override public void onLost(Network network) { report(); }
			};
			// every Wi-Fi network, with or without internet access
			NetworkRequest wifi = new NetworkRequest.Builder()
			                      .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
			                      .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			                      .build();
			try {
				cm.registerNetworkCallback(wifi, networks, Glue.handler);
			} catch (RuntimeException e) {
				Log.w(Glue.TAG, "the Wi-Fi networks not followed: "
				      + e.getClass().getSimpleName());
				// Dropped so that stop() never unregisters a callback that was never registered.
				networks = null;
			}
		}

		// Reports again when the activity resumes, tears down when it is destroyed.
		lifecycle = new Lifecycle();
		// Registered on the application, so callbacks come for every activity; Lifecycle passes
		// over any activity but the host.
		Glue.activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);

		report();   // the state as it stands
	}

	void stop() {
		if (receiver != null) {
			try {
				// A receiver already gone makes this throw; the failure is only logged and the
				// field is cleared anyway.
				Glue.context.unregisterReceiver(receiver);
			} catch (RuntimeException e) {
				Log.w(Glue.TAG, "the radios' receiver: " + e.getClass().getSimpleName());
			}
			receiver = null;
		}
		ConnectivityManager cm = Glue.connectivity();
		if (networks != null && cm != null) {
			try {
				cm.unregisterNetworkCallback(networks);
			} catch (RuntimeException e) {
				Log.w(Glue.TAG, "the Wi-Fi networks' callback: "
				      + e.getClass().getSimpleName());
			}
		}
		// Cleared even when the connectivity service is gone, so after stop() every field is null
		// and start() can register afresh.
		networks = null;
		if (lifecycle != null) {
			Glue.activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
			lifecycle = null;
		}
	}

	// Sends the radio bits and the grant bits, both read in one go.
	void report() {
		int[] state = read();
		Log.i(Glue.TAG, "state " + state[0] + ", grants " + state[1]);
		Glue.report(Glue.EV_STATE, state[0], state[1], null, null);
	}

	// The radio bits: 1 Bluetooth on, 2 Wi-Fi on, 4 a Wi-Fi network joined,
	// 0x20 that network on a DFS channel, 8 location on, 0x10 airplane mode;
	// then the grant bits.
	/*package*/ static int[] read() {
		Context context = Glue.context;
		BluetoothAdapter bt = Glue.adapter();
		boolean bluetooth = false;
		if (bt != null) {
			try { bluetooth = bt.isEnabled(); } catch (SecurityException e) {}   // no grant reads as off
		}
		WifiManager wm = Glue.wifi();
		boolean wifi = (wm != null) && wm.isWifiEnabled();
		boolean joined = wifiJoined();
		// The DFS bit is only ever set together with the joined bit.
		boolean dfs = joined && Direct.dfs(Direct.joinedFrequency());
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean location = (lm != null) && lm.isLocationEnabled();
		boolean airplane = Settings.Global.getInt(context.getContentResolver(),
		                                          Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		// With Bluetooth, Wi-Fi and location on and a network joined, this is 1|2|4|8 = 0x0F;
		// airplane mode on top makes 0x1F.
		int bits = (bluetooth ? Glue.ST_BLUETOOTH : 0)
		         | (wifi ? Glue.ST_WIFI : 0)
		         | (joined ? Glue.ST_WIFI_JOINED : 0)
		         | (dfs ? Glue.ST_WIFI_DFS : 0)
		         | (location ? Glue.ST_LOCATION : 0)
		         | (airplane ? Glue.ST_AIRPLANE : 0);
		return new int[] { bits, grants() };
	}

	// Whether a Wi-Fi network is joined that is not one of our own media.
	private static boolean wifiJoined() {
		ConnectivityManager cm = Glue.connectivity();
		if (cm == null) return false;
		// Capabilities can be null for a network lost between listing and query; such a network is
		// skipped.
		for (Network network : cm.getAllNetworks()) {
			NetworkCapabilities caps = cm.getNetworkCapabilities(network);
			if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
			// A negative medium means the network is none of our own, so our own links never count
			// as a joined network.
			if (Glue.join.mediumOf(network.getNetworkHandle()) < 0)
				return true;
		}
		return false;
	}

	// The grant bits: 1 nearby Wi-Fi devices, 2 Bluetooth scan, 4 Bluetooth advertise,
	// 8 Bluetooth connect, 0x10 fine location. Permissions the system doesn't have yet
	// count as granted.
	private static int grants() {
		// On SDK 30 with fine location granted, this is 1|2|4|8|0x10 = 0x1F; without fine location
		// it is 0x0F.
		int g = 0;
		if (Build.VERSION.SDK_INT < 33 || Glue.granted(Manifest.permission.NEARBY_WIFI_DEVICES))
			g |= Glue.GR_NEARBY_WIFI;
		if (Build.VERSION.SDK_INT < 31 || Glue.granted(Manifest.permission.BLUETOOTH_SCAN))
			g |= Glue.GR_BLUETOOTH_SCAN;
		if (Build.VERSION.SDK_INT < 31 || Glue.granted(Manifest.permission.BLUETOOTH_ADVERTISE))
			g |= Glue.GR_BLUETOOTH_ADVERTISE;
		if (Build.VERSION.SDK_INT < 31 || Glue.granted(Manifest.permission.BLUETOOTH_CONNECT))
			g |= Glue.GR_BLUETOOTH_CONNECT;
		// Fine location has no version gate: it is always checked.
		if (Glue.granted(Manifest.permission.ACCESS_FINE_LOCATION))
			g |= Glue.GR_FINE_LOCATION;
		return g;
	}

	private final class Lifecycle implements Application.ActivityLifecycleCallbacks {
		/**
		 * Posted rather than run inside the lifecycle callback.
		 */
		@Override public void onActivityResumed(Activity activity) { if (activity == Glue.activity) Glue.post(State.this::report); }
		@Override public void onActivityDestroyed(Activity activity) {
			if (activity != Glue.activity) return;
			// the host activity is gone: release everything and stop following
			Glue.post(() -> {
				Glue.releaseAll();
				State.this.stop();
			});
		}
		@Override public void onActivityCreated(Activity activity, Bundle bundle) {}
		@Override public void onActivityPaused(Activity activity) {}
		@Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
		@Override public void onActivityStarted(Activity activity) {}
		@Override public void onActivityStopped(Activity activity) {}
	}
}
