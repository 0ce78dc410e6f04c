package world.versa.nearby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.aware.AttachCallback;
import android.net.wifi.aware.DiscoverySessionCallback;
import android.net.wifi.aware.PeerHandle;
import android.net.wifi.aware.PublishConfig;
import android.net.wifi.aware.PublishDiscoverySession;
import android.net.wifi.aware.SubscribeConfig;
import android.net.wifi.aware.SubscribeDiscoverySession;
import android.net.wifi.aware.WifiAwareManager;
import android.net.wifi.aware.WifiAwareNetworkSpecifier;
import android.net.wifi.aware.WifiAwareSession;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi Aware rail: this phone either publishes a service and answers
 * each peer's message with a data path, or subscribes to a service and
 * asks for a data path to the first peer it discovers.
 */
@SuppressLint("NewApi") // guarded by present() before any Aware type is used
final class Aware {

	/** The Aware data interface whose link-local address is reported. */
	private static final String INTERFACE = "aware_data0";

	/**
	 * Whether the feature (Android 10 up) stands on this phone.
	 *
	 * @return whether Aware may be used
	 */
	static boolean present() {
		// The version test comes first, so below Android 10 the package manager is never asked.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& Glue.context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_WIFI_AWARE);
	}

	/** The acts queued while the session attaches. */
	private final ArrayList<Runnable> waiting = new ArrayList<>();

	private boolean attaching;

	private WifiAwareSession session;

	private PublishDiscoverySession publish;

	private SubscribeDiscoverySession subscribe;

	/**
	 * A counter that invalidates every earlier join: each join takes the next
	 * value, so a queued act or a late callback of an older one does nothing.
	 */
	private int subscription;

	/** Whether the current join has already asked for a path, so later discoveries are ignored. */
	private boolean joining;

	/** The requested data paths' callbacks, held so they can be unregistered. */
	private final ArrayList<ConnectivityManager.NetworkCallback> paths = new ArrayList<>();

	/** The passphrase put on the data paths' specifiers, if any. */
	private String passphrase;

	/**
	 * Publishes this phone once the session is up.
	 *
	 * @param name       the service's name
	 * @param passphrase the data paths' passphrase, or none for open paths
	 */
	void bringUp(String name, String passphrase) {
		if (!present()) {
			Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_AWARE, -1, null, "this phone has no Wi-Fi Aware");
			return;
		}
		// This is kept for respond(), which puts it on every data path this publish answers.
		this.passphrase = passphrase;
		attach(() -> publish(name), () -> Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_AWARE, -1, null,
				"Wi-Fi Aware could not be attached"));
	}

	/**
	 * Joins a published service once the session is up.
	 *
	 * @param name       the service's name
	 * @param passphrase the data path's passphrase, or none for an open path
	 */
	void join(String name, String passphrase) {
		if (!present()) {
			Glue.report(Glue.EV_JOIN_FAILED, Glue.MEDIUM_AWARE, Glue.JOIN_OTHER, null,
					"this phone has no Wi-Fi Aware");
			return;
		}
		// An earlier join's subscribe session is closed, as a cancel closes it.
		cancelJoin();
		// The lambda keeps this value, so a later join or a cancel makes the queued subscribe() do
		// nothing.
		var asked = ++subscription;
		attach(() -> subscribe(name, passphrase, asked), () -> Glue.report(Glue.EV_JOIN_FAILED, Glue.MEDIUM_AWARE, Glue.JOIN_UNAVAILABLE, null,
				"Wi-Fi Aware could not be attached"));
	}

	/** Stops the current join and closes its subscribe session. */
	void cancelJoin() {
		// The counter first, so late callbacks of this join do nothing.
		subscription++;
		if (subscribe != null) {
			subscribe.close();
		}
		subscribe = null;
		joining = false;
	}

	/** Lets go of the data paths, the discovery sessions and the session. */
	void release() {
		// The counter goes up first, so subscribe callbacks still on the handler see a stale join.
		subscription++;
		var connectivity = Glue.connectivity();
		for (var path : paths) {
			if (connectivity != null) {
				try {
					// One failed unregister is logged and the loop goes on. The list is cleared in
					// any case.
					connectivity.unregisterNetworkCallback(path);
				} catch (RuntimeException cause) {
					Log.w(Glue.TAG, "an Aware data path's let go: "
							+ cause.getClass().getSimpleName());
				}
			}
		}
		paths.clear();
		if (publish != null) {
			publish.close();
		}
		if (subscribe != null) {
			subscribe.close();
		}
		if (session != null) {
			session.close();
		}
		publish = null;
		subscribe = null;
		session = null;
		attaching = false;
		waiting.clear();
		passphrase = null;
		joining = false;
	}

	/**
	 * Runs the act once the session is up -- at once, when it is.
	 *
	 * @param act    the discovery work
	 * @param failed what runs when Aware will not attach
	 */
	private void attach(Runnable act, Runnable failed) {
		// When the session is already up, the act runs at once, on the caller's thread.
		if (session != null) {
			act.run();
			return;
		}
		waiting.add(act);
		// Only one attach is in flight. Later acts wait in the list for its answer.
		if (attaching) {
			return;
		}
		var manager = (WifiAwareManager) Glue.context.getSystemService(
				Context.WIFI_AWARE_SERVICE);
		if (manager == null || !manager.isAvailable()) {
			// Every waiting act is dropped. Only the failure of the call that started the attach
			// runs.
			waiting.clear();
			failed.run();
			return;
		}
		attaching = true;
		try {
			manager.attach(new AttachCallback() {
				@Override
				public void onAttached(WifiAwareSession opened) {
					attaching = false;
					session = opened;
					// The list is copied and cleared before the acts run, so nothing they add is
					// lost or run twice.
					var queued = new ArrayList<>(waiting);
					waiting.clear();
					for (var act : queued) {
						act.run();
					}
				}

				@Override
				public void onAttachFailed() {
					attaching = false;
					waiting.clear();
					failed.run();
				}
			}, Glue.handler);
		} catch (SecurityException cause) {
			attaching = false;
			waiting.clear();
			failed.run();
		}
	}

	/**
	 * Publishes this phone under the given service name, with the beacon as
	 * its service-specific info.
	 *
	 * @param name the service's name
	 */
	private void publish(String name) {
		var config = new PublishConfig.Builder()
				.setServiceName(name)
				.setServiceSpecificInfo(Glue.beacon)
				.build();
		session.publish(config, new DiscoverySessionCallback() {
			@Override
			public void onPublishStarted(PublishDiscoverySession started) {
				publish = started;
				var link = Glue.linkLocalOf(INTERFACE);
				// The address is 16 bytes, IPv6 size, and all zero when the interface has none
				// yet.
				var address = link == null ? new byte[16] : link.getAddress();
				Log.i(Glue.TAG, "aware up");
				Glue.report(Glue.EV_UP, Glue.MEDIUM_AWARE, 0, address, "\n");
			}

			@Override
			public void onMessageReceived(PeerHandle peer, byte[] message) {
				// Any message, whatever it holds, gets a fresh data path request from this peer.
				respond(peer);
			}

			@Override
			public void onSessionConfigFailed() {
				Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_AWARE, -1, null,
						"Aware's publish failed");
			}

			@Override
			public void onSessionTerminated() {
				// The end is reported only once, and not after release() has already cleared
				// publish.
				if (publish != null) {
					publish = null;
					Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_AWARE, -1, null,
							"Aware's publish ended");
				}
			}
		}, Glue.handler);
	}

	/** Requests a data path to the peer that messaged the publish session. */
	private void respond(PeerHandle peer) {
		// Once the publish is released or ended, a message gets no path.
		if (publish == null) {
			return;
		}
		var specifier = specifier(new WifiAwareNetworkSpecifier.Builder(
				publish, peer));
		var request = new NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
				.setNetworkSpecifier(specifier)
				.build();
		var callback = new ConnectivityManager.NetworkCallback();
		var connectivity = Glue.connectivity();
		if (connectivity != null) {
			try {
				connectivity.requestNetwork(request, callback, Glue.handler);
				// The callback is kept only once the request is registered, so release()
				// unregisters only registered ones.
				paths.add(callback);
			} catch (RuntimeException cause) {
				Log.w(Glue.TAG, "an Aware data path not answered: "
						+ cause.getClass().getSimpleName());
			}
		}
	}

	/**
	 * Subscribes to the service and, at the first peer found, messages it
	 * and asks for a data path to it.
	 *
	 * @param name       the service's name
	 * @param passphrase the data path's passphrase
	 * @param asked      the join's counter value
	 */
	private void subscribe(String name, String passphrase, int asked) {
		// A stale join, or a session released before the act ran, starts nothing.
		if (asked != subscription || session == null) {
			return;
		}
		var config = new SubscribeConfig.Builder().setServiceName(name).build();
		session.subscribe(config, new DiscoverySessionCallback() {
			@Override
			public void onSubscribeStarted(SubscribeDiscoverySession started) {
				if (asked != subscription) {
					// The join was cancelled meanwhile.
					started.close();
					return;
				}
				subscribe = started;
			}

			@Override
			public void onServiceDiscovered(
					PeerHandle peer,
					byte[] info,
					List<byte[]> filters
			) {
				// Only the first discovery of the current join goes on, and only once its
				// subscribe session is known.
				if (asked != subscription || joining || subscribe == null) {
					return;
				}
				joining = true;
				// Tells the publisher to request its side of the path.
				subscribe.sendMessage(peer, 1, new byte[] { 1 });
				// This must be set before specifier() reads it. It also changes the passphrase
				// later publish paths get.
				Aware.this.passphrase = passphrase;
				var specifier = specifier(new WifiAwareNetworkSpecifier.Builder(
						subscribe, peer));
				Glue.join.request(Glue.MEDIUM_AWARE, NetworkCapabilities.TRANSPORT_WIFI_AWARE, specifier);
			}

			@Override
			public void onSessionConfigFailed() {
				if (asked != subscription) {
					return;
				}
				Glue.report(Glue.EV_JOIN_FAILED, Glue.MEDIUM_AWARE, Glue.JOIN_UNAVAILABLE, null,
						"Aware's subscribe failed");
			}
		}, Glue.handler);
	}

	/**
	 * The specifier, with the passphrase when one stands -- open otherwise.
	 *
	 * @param builder the specifier's builder
	 * @return the finished specifier
	 */
	private NetworkSpecifier specifier(
			WifiAwareNetworkSpecifier.Builder builder
	) {
		// A null or empty passphrase gives an open path.
		if (passphrase != null && !passphrase.isEmpty()) {
			builder.setPskPassphrase(passphrase);
		}
		return builder.build();
	}

}
