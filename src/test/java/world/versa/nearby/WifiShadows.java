/*
 * Robolectric shadows that take over a few Wi-Fi and connectivity calls, so a test can see what
 * the code under test asked for and answer it itself. Each shadow keeps the latest argument or
 * callback in a static field. A test reads that field after driving the code, then calls the
 * stored callback to play the platform's reply. Several shadows also pass the call on to
 * Robolectric's own shadow, so its bookkeeping still happens. The statics are shared by every test
 * and overwritten by each new call, so a test must read them after the call it cares about and
 * before the next one.
 */
package world.versa.nearby;

import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.aware.DiscoverySessionCallback;
import android.net.wifi.aware.PublishConfig;
import android.net.wifi.aware.SubscribeConfig;
import android.net.wifi.aware.WifiAwareManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowWifiAwareManager;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.Inet4Address;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Where Robolectric's Wi-Fi shadows fall short: each keeps what was asked, for the test to answer. */
public class WifiShadows {
    /** The caller, on a device whose one interface is the one a test names. */
    @Implements(Glue.class)
    public static class Interfaces extends Caller {
        /**
         * Set by the test together with address; the interface counts as present only while
         * address is non-null.
         */
        static String name;
        static Inet4Address address;

        @Implementation
        protected static HashSet<String> ipv4Names() {
            HashSet<String> names = new HashSet<>();
            // With no address the device reports no IPv4 interfaces, so the set is empty even when
            // name is set.
            if (address != null) names.add(name);
            return names;
        }

        @Implementation
        protected static Inet4Address ipv4Of(String iface) {
            // Null-safe comparison: only the named interface yields the address, and any other
            // name or null yields null.
            return iface != null && iface.equals(name) ? address : null;
        }
    }

    @Implements(WifiManager.class)
    public static class Wifi extends ShadowWifiManager {
        /**
         * Latest hotspot callback; tests call its onStarted to play the system granting the
         * hotspot.
         */
        static WifiManager.LocalOnlyHotspotCallback hotspot;
        /**
         * Counts stop calls; tests reset it to zero and compare it with the number of releases
         * they expect.
         */
        static int stopped;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            // Not forwarded to Robolectric, so nothing answers the callback until a test does.
            hotspot = callback;
        }

        @Implementation
        protected void stopLocalOnlyHotspot() {
            stopped++;
        }
    }

    @Implements(WifiP2pManager.class)
    public static class P2p extends ShadowWifiP2pManager {
        static WifiP2pConfig config;

        @Implementation
        protected void createGroup(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
            // Kept so tests can check the network name and group-owner band the code chose.
            P2p.config = config;
            // Still passes the call to Robolectric's shadow, whose group info the tests set per
            // channel.
            super.createGroup(channel, config, listener);
        }
    }

    /** Robolectric's channel has nothing to close. */
    @Implements(WifiP2pManager.Channel.class)
    public static class P2pChannel {
        /**
         * A concurrent set, so adds from threads other than the test's need no extra locking;
         * nothing here clears it, so it grows across tests.
         */
        static final Set<WifiP2pManager.Channel> closed = ConcurrentHashMap.newKeySet();
        /**
         * Robolectric injects the real Channel behind this shadow, so the record names the exact
         * channel object.
         */
        @RealObject WifiP2pManager.Channel channel;

        @Implementation
        protected void close() {
            closed.add(channel);
        }
    }

    @Implements(WifiAwareManager.class)
    public static class Aware extends ShadowWifiAwareManager {
        /**
         * Last publish config, so tests can compare its service-specific info with the beacon.
         */
        static PublishConfig publishing;
        /**
         * Callbacks of the latest publish and subscribe; tests call them to deliver peer messages
         * or discoveries.
         */
        static DiscoverySessionCallback published, subscribed;

        @Implementation
        protected void publish(int client, Looper looper, PublishConfig config, DiscoverySessionCallback callback) {
            publishing = config;
            published = callback;
            // Still forwarded to Robolectric's shadow, which tests set up with the sessions to
            // hand out.
            super.publish(client, looper, config, callback);
        }

        @Implementation
        protected void subscribe(int client, Looper looper, SubscribeConfig config, DiscoverySessionCallback callback) {
            subscribed = callback;
            super.subscribe(client, looper, config, callback);
        }
    }

    @Implements(ConnectivityManager.class)
    public static class Connectivity extends ShadowConnectivityManager {
        /**
         * Last request and its callback; tests inspect the request's transport and specifier, then
         * call onAvailable, onUnavailable or onLost on the callback.
         */
        static NetworkRequest asked;
        static ConnectivityManager.NetworkCallback callback;

        @Implementation
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler, int timeout) {
            asked = request;
            Connectivity.callback = callback;
            // Forwarded so the callback is also registered with Robolectric's shadow, which is
            // what getNetworkCallbacks counts in the tests.
            super.requestNetwork(request, callback, handler, timeout);
        }
    }
}
