package world.versa.nearby;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;

/** Joins a host's network: asks Android for the network by its name and passphrase, without the
 * internet capability, and reports the address it is given there. The aware medium is joined
 * through {@code Glue.aware}.
 */
final class Join {

    /** How long a network request waits before it is unavailable. */
    private static final int JOIN_MOST_MS = 29_000;
    /** An unavailable network that ends this long before the request's end counts as declined
     * rather than not found. */
    private static final int DECLINED_BEFORE_MS = 1_000;

    /** The joins asked and held. */
    private final ArrayList<Held> held = new ArrayList<>();

    /** Asks a host's network after the medium. What it cannot do is reported, never silently
     * let drop. */
    void join(int medium, String name, String password) {
        // Medium 1 goes to Glue.aware. Only media 2 and 3 are asked for here.
        if (medium == Glue.MEDIUM_AWARE) {
            Glue.aware.join(name, password);
            return;
        }
        if (medium != Glue.MEDIUM_HOTSPOT && medium != Glue.MEDIUM_DIRECT) {
            Glue.report(Glue.EV_JOIN_FAILED, medium, Glue.JOIN_OTHER, null,
                    "that medium is not joined so");
            return;
        }
        // WifiNetworkSpecifier exists only from API 29.
        if (Build.VERSION.SDK_INT < 29) {
            Glue.report(Glue.EV_JOIN_FAILED, medium, Glue.JOIN_OTHER, null,
                    "this phone's Android is too old to join a phone's game away from Wi-Fi");
            return;
        }
        final WifiNetworkSpecifier specifier;
        try {
            specifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(name)
                    .setWpa2Passphrase(password)
                    .build();
        } catch (IllegalArgumentException e) {
            // A name or passphrase the builder refuses.
            Glue.report(Glue.EV_JOIN_FAILED, medium, Glue.JOIN_OTHER, null, "the host's network name is refused");
            return;
        }
        request(medium, NetworkCapabilities.TRANSPORT_WIFI, specifier);
    }

    /** Asks Android for a network of the transport and specifier, without the internet
     * capability. A request the system cannot take at all is told at once; one it takes and
     * loses in its course is told by losing.
     */
    void request(int medium, int transport, NetworkSpecifier specifier) {
        ConnectivityManager cm = Glue.connectivity();
        if (cm == null) {
            Glue.report(Glue.EV_JOIN_FAILED, medium, Glue.JOIN_OTHER, null, "no connectivity service");
            return;
        }
        // A request includes the internet capability unless it is removed, and a local host's
        // network would then never match.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(transport)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
        // The request is added to held before it is made, so its callbacks on the handler find it.
        // If the asking throws, it is forgotten again.
        Held held = new Held(medium);
        synchronized (this.held) {
            this.held.add(held);
        }
        try {
            // Because of the timeout, onUnavailable comes after JOIN_MOST_MS if no network is
            // found.
            cm.requestNetwork(request, held, Glue.handler, JOIN_MOST_MS);
        } catch (RuntimeException e) {
            forget(held);
            Glue.report(Glue.EV_JOIN_FAILED, medium, Glue.JOIN_OTHER, null, "the network was not asked");
        }
    }

    /** Lets go of the joined network of that handle: a request is how Android keeps a
     * network, and a held request is no less than a held connection.
     */
    void leave(long handle) {
        // Zero is the handle of a request that has no network yet, never of a joined one.
        if (handle == 0) return;
        // letGo removes the request from held, so the loop runs over a copy.
        for (Held held : snapshot()) {
            if (held.reported && held.handle() == handle) held.letGo();
        }
    }

    /** Cancels the joins asked but not answered. Those already joined are kept until they are
     * left.
     */
    void cancel() {
        for (Held held : snapshot()) {
            if (!held.reported) held.letGo();
        }
        Glue.aware.cancelJoin();
    }

    /** Lets go of them all. */
    void stopAll() {
        for (Held held : snapshot()) held.letGo();
    }

    /** The medium the request of a handle is of, or -1 if no such request is held any longer.
     */
    int mediumOf(long handle) {
        synchronized (held) {
            for (Held held : this.held) {
                // A request without a network has no handle, so it matches nothing here.
                if (held.network != null && held.handle() == handle) return held.medium;
            }
            return -1;
        }
    }

    private ArrayList<Held> snapshot() {
        synchronized (held) {
            return new ArrayList<>(held);
        }
    }

    private void forget(Held held) {
        synchronized (this.held) {
            this.held.remove(held);
        }
    }

    /** One requested network, from its asking until it is let go of.
     */
    private final class Held extends ConnectivityManager.NetworkCallback {
        final int medium;
        /**
         * This is the time of the asking. onUnavailable uses it to tell declined from not found.
         */
        final long asked = SystemClock.elapsedRealtime();
        volatile Network network;
        /** Whether the network of this request has been reported joined, once.
         */
        boolean reported;
        /** Whether the request has been let go of, and a join must not be reported of it.
         */
        boolean gone;

        Held(int medium) {
            this.medium = medium;
        }

        /** Zero until the network of the request is available in the system's judgment. */
        long handle() {
            Network network = this.network;
            return network == null ? 0 : network.getNetworkHandle();
        }

        /** Lets the request go: the network is given back and no more is told.
         */
        void letGo() {
            // gone is set first, so callbacks that come after the unregistering tell nothing.
            gone = true;
            forget(this);
            ConnectivityManager cm = Glue.connectivity();
            if (cm != null) {
                try {
                    cm.unregisterNetworkCallback(this);
                } catch (RuntimeException e) {
                    Log.w(Glue.TAG, "a join's let go: " + e.getClass().getSimpleName());
                }
            }
        }

        @Override public void onAvailable(Network network) {
            if (gone) return;
            this.network = network;
            ConnectivityManager cm = Glue.connectivity();
            // Without link properties yet, the join waits for onLinkPropertiesChanged.
            LinkProperties lp = cm == null ? null : cm.getLinkProperties(network);
            if (lp != null) joined(lp);
        }

        /** The address may arrive a moment after the connection does: the properties are
         * waited for.
         */
        @Override public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
            if (gone || !network.equals(this.network)) return;
            joined(lp);
        }

        private void joined(LinkProperties lp) {
            // A join is reported once, whichever callback gets there first.
            if (reported) return;
            InetAddress address = null;
            for (LinkAddress addr : lp.getLinkAddresses()) {
                InetAddress candidate = addr.getAddress();
                // The Wi-Fi media are joined at their IPv4 address, the aware medium at its
                // IPv6 link-local one.
                if (medium == Glue.MEDIUM_AWARE) {
                    if (candidate instanceof Inet6Address && candidate.isLinkLocalAddress()) {
                        address = candidate;
                        break;
                    }
                } else if (candidate instanceof Inet4Address) {
                    address = candidate;
                    break;
                }
            }
            if (address == null) return;   // no fitting address yet: wait for one
            reported = true;
            // Only the aware medium's IPv6 link-local address needs its interface index. The
            // others send 0.
            int interfaceIndex = medium == Glue.MEDIUM_AWARE
                    ? Glue.indexOf(lp.getInterfaceName()) : 0;
            Log.i(Glue.TAG, "joined medium " + medium);
            Glue.report(Glue.EV_JOINED, medium, handle(), address.getAddress(),
                    String.valueOf(interfaceIndex));
        }

        /** The request could not be answered in its time: declined if it ended early, not found
         * if it ran out its time.
         */
        @Override public void onUnavailable() {
            // The request is forgotten even when it was already let go of.
            forget(this);
            if (gone) return;
            long waited = SystemClock.elapsedRealtime() - asked;
            // With 29 000 − 1 000 = 28 000 ms, an end after 5 s is declined, and an end after 28.5
            // s is not found.
            boolean declined = waited < JOIN_MOST_MS - DECLINED_BEFORE_MS;
            int kind = declined ? Glue.JOIN_DECLINED : Glue.JOIN_UNAVAILABLE;
            String words = declined
                    ? "the host's network was declined" : "the host's network was not found in time";
            Log.i(Glue.TAG, "join of medium " + medium + " failed: " + kind);
            Glue.report(Glue.EV_JOIN_FAILED, medium, kind, null, words);
        }

        @Override public void onLost(Network network) {
            if (gone || !network.equals(this.network)) return;
            long handle = network.getNetworkHandle();
            // Given back at once: the request does not hold a dead network and say nothing.
            letGo();
            if (reported) {
                Glue.report(Glue.EV_DROPPED, 0, handle, null,
                        "the host's network was lost");
            } else {
                // Never answered and never again will be: the join is failed.
                Glue.report(Glue.EV_JOIN_FAILED, medium, Glue.JOIN_UNAVAILABLE, null,
                        "the host's network was lost");
            }
        }
    }
}
