/*
 * Robolectric tests that drive the Wi-Fi features through Glue's static calls and check the events
 * that come back through Caller. Each test starts with on(), then triggers a bring-up, release,
 * join or leave. It then plays the platform's side by reading what the WifiShadows shadows
 * captured and calling the stored callbacks through Caller.onRadio. advance moves the fake clock,
 * which is how timed steps such as repeated group lookups and the join cutoff are reached. The
 * shadows' statics outlive each test, so a test reads them only after the call that sets them.
 */
package world.versa.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.aware.PeerHandle;
import android.net.wifi.aware.WifiAwareManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiAwareManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.time.Duration;

/** The Wi-Fi jobs: Direct group, hotspot, Aware, joining a host's network. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WifiShadows.Interfaces.class, WifiShadows.Wifi.class, WifiShadows.P2p.class, WifiShadows.P2pChannel.class,
        WifiShadows.Aware.class, WifiShadows.Connectivity.class}, instrumentedPackages = "world.versa.nearby")
public class WifiTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    private void on() {
        // Wifi.stopped is static, and earlier tests leave it non-zero, so it is reset before
        // counting stops again.
        WifiShadows.Wifi.stopped = 0;
        Glue.start(Caller.begin());
        // Waits for the first EV_STATE event, so each test begins after startup has reported in.
        Caller.await(Glue.EV_STATE);
    }

    private static void iface(String name, String address) throws Exception {
        // getByName on a dotted IPv4 literal parses it without a lookup, so the cast to
        // Inet4Address holds for these strings.
        WifiShadows.Interfaces.address = (Inet4Address) InetAddress.getByName(address);
        WifiShadows.Interfaces.name = name;
    }

    private static void advance(int ms) {
        // Moves the shadow clock by ms and then calls settle four times in a row; advance(0)
        // settles without moving time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        for (int i = 0; i < 4; i++) Caller.settle();
    }

    @Test
    public void directGroupComesUpIsListedAndReleased() throws Exception {
        on();
        iface("p2p-wlan0-0", "192.168.49.1");
        Glue.bringUp(Glue.MEDIUM_DIRECT, "table", "passphrase1");
        advance(0);
        // The given name "table" does not start with DIRECT-, so the group gets a generated name:
        // DIRECT-, two lowercase letters or digits, then -versa.
        assertTrue(WifiShadows.P2p.config.getNetworkName().matches("DIRECT-[a-z0-9]{2}-versa"));
        WifiP2pGroup group = new WifiP2pGroup();
        group.setIsGroupOwner(true);
        group.setInterface("p2p-wlan0-0");
        group.setNetworkName("DIRECT-ab-versa");
        group.setPassphrase("passphrase1");
        // The channel held by Glue's direct job, read by reflection so the fake group can be tied
        // to that channel.
        WifiP2pManager.Channel channel = ReflectionHelpers.getField(Glue.direct, "channel");
        // The group is set only after the first look, so the next look, one LOOK_EVERY_MS later,
        // is what finds it.
        shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE)).setGroupInfo(channel, group);
        advance(Glue.LOOK_EVERY_MS);
        Caller.Event up = Caller.await(Glue.EV_UP);
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 49, 1}, up.bytes);
        // The event text is the network name and passphrase joined by a newline.
        assertEquals("DIRECT-ab-versa\npassphrase1", up.text);
        assertTrue(Glue.networks().endsWith("0|p2p-wlan0-0|2|0|192.168.49.1\n"));
        Glue.release(Glue.MEDIUM_DIRECT);
        advance(0);
        // Release closes the very channel the group was created on.
        assertTrue(WifiShadows.P2pChannel.closed.contains(channel));
        assertFalse(Glue.networks().contains("p2p-wlan0-0"));
        Glue.bringUp(Glue.MEDIUM_DIRECT, "DIRECT-xy-mine", "short");
        // The passphrase "short" makes bring-up fail with code -6 without any clock move.
        assertEquals(-6, Caller.await(Glue.EV_UP_FAILED).count);
        Glue.bringUp(Glue.MEDIUM_DIRECT, "DIRECT-xy-mine", "passphrase1");
        advance(0);
        // A name that already starts with DIRECT- is used as given.
        assertEquals("DIRECT-xy-mine", WifiShadows.P2p.config.getNetworkName());
        // No group is set for this bring-up, so every look finds none: during the first LOOK_TRIES
        // - 1 looks only the earlier failure exists, and the last look gives failure -4.
        for (int look = 1; look < Glue.LOOK_TRIES; look++) {
            assertEquals(1, Caller.all(Glue.EV_UP_FAILED).size());
            advance(Glue.LOOK_EVERY_MS);
        }
        assertEquals(-4, Caller.await(Glue.EV_UP_FAILED, 2).count);
        Glue.bringUp(Glue.MEDIUM_LAN, null, null);
        // MEDIUM_LAN cannot be brought up and fails with -1, the third failure event.
        assertEquals(-1, Caller.await(Glue.EV_UP_FAILED, 3).count);
    }

    @Test
    public void groupSharesTheJoinedFrequencyUnlessDfsOrSixGigahertz() throws Exception {
        on();
        // Each pair is the joined frequency and the expected group-owner band: 2437 MHz is shared
        // as is, while 5500 MHz (a DFS channel) and 5955 MHz (6 GHz) both give 0.
        for (int[] c : new int[][]{{2437, 2437}, {5500, 0}, {5955, 0}}) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            // A COMPLETED supplicant state marks the device as connected at the set frequency.
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf(info).setFrequency(c[0]);
            shadowOf(wifi).setConnectionInfo(info);
            Glue.bringUp(Glue.MEDIUM_DIRECT, "table", "passphrase1");
            advance(0);
            assertEquals(c[1], WifiShadows.P2p.config.getGroupOwnerBand());
            // Released each round, so the next bring-up builds a new config.
            Glue.release(Glue.MEDIUM_DIRECT);
            advance(0);
        }
    }

    @Test
    public void hotspotComesUpIsListedAndReleasedEvenWhileAsked() throws Exception {
        on();
        Glue.bringUp(Glue.MEDIUM_HOTSPOT, null, null);
        advance(0);
        // The interface is set before onStarted, so it is present when the hotspot reports up.
        iface("swlan0", "192.168.43.1");
        SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid("game")
                .setPassphrase("passphrase1", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
        // Plays the system granting the hotspot with this SSID and passphrase.
        Caller.onRadio(() -> WifiShadows.Wifi.hotspot.onStarted(wifi.new LocalOnlyHotspotReservation(config)));
        assertEquals("game\npassphrase1", Caller.await(Glue.EV_UP).text);
        assertTrue(Glue.networks().endsWith("0|swlan0|3|0|192.168.43.1\n"));
        Glue.release(Glue.MEDIUM_HOTSPOT);
        advance(0);
        // One release has led to exactly one stop.
        assertEquals(1, WifiShadows.Wifi.stopped);
        assertFalse(Glue.networks().contains("swlan0"));
        Glue.bringUp(Glue.MEDIUM_HOTSPOT, null, null);
        Glue.release(Glue.MEDIUM_HOTSPOT);
        advance(0);
        // This grant arrives after the release, so it brings no second EV_UP, and the hotspot is
        // stopped again, taking stopped to 2.
        Caller.onRadio(() -> WifiShadows.Wifi.hotspot.onStarted(wifi.new LocalOnlyHotspotReservation(config)));
        assertEquals(1, Caller.all(Glue.EV_UP).size());
        assertEquals(2, WifiShadows.Wifi.stopped);
        // At SDK_INT 29 the event text comes from the legacy WifiConfiguration rather than the
        // SoftApConfiguration, with the quotes around its SSID and key dropped.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        Glue.bringUp(Glue.MEDIUM_HOTSPOT, null, null);
        advance(0);
        iface("swlan1", "192.168.43.1");
        WifiConfiguration old = new WifiConfiguration();
        old.SSID = "\"old\"";
        old.preSharedKey = "\"passphrase2\"";
        Caller.onRadio(() -> WifiShadows.Wifi.hotspot.onStarted(wifi.new LocalOnlyHotspotReservation(config) {
            @Override public WifiConfiguration getWifiConfiguration() { return old; }
        }));
        assertEquals("old\npassphrase2", Caller.await(Glue.EV_UP, 2).text);
        // Set back to 35 after the check.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void awarePublishesTheBeaconAnswersPeersAndJoins() throws Exception {
        on();
        WifiAwareManager aware = (WifiAwareManager) app.getSystemService(Context.WIFI_AWARE_SERVICE);
        ShadowWifiAwareManager shadow = shadowOf(aware);
        // The Aware shadow is made available, with sessions ready for attach, publish and
        // subscribe.
        shadow.setAvailable(true);
        shadow.setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(aware, new Binder(), 1));
        shadow.setDiscoverySessionToPublish(ShadowWifiAwareManager.newPublishDiscoverySession(aware, 1, 1));
        shadow.setDiscoverySessionToSubscribe(ShadowWifiAwareManager.newSubscribeDiscoverySession(aware, 1, 2));
        byte[] beacon = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        // Advertising first means the publish carries the 13-byte beacon as its service-specific
        // info.
        Glue.advertise(beacon, Glue.MODE_FAST);
        Glue.bringUp(Glue.MEDIUM_AWARE, "service", "passphrase1");
        assertEquals(16, Caller.await(Glue.EV_UP).bytes.length);
        assertArrayEquals(beacon, WifiShadows.Aware.publishing.mServiceSpecificInfo);
        // Baseline count of registered network callbacks, since others may already be registered.
        int callbacks = shadowOf(connectivity).getNetworkCallbacks().size();
        // A message from a peer makes Glue request a network, adding exactly one callback.
        Caller.onRadio(() -> WifiShadows.Aware.published.onMessageReceived(new PeerHandle(4), new byte[]{1}));
        assertEquals(callbacks + 1, shadowOf(connectivity).getNetworkCallbacks().size());
        Glue.release(Glue.MEDIUM_AWARE);
        advance(0);
        // Release unregisters that callback again.
        assertEquals(callbacks, shadowOf(connectivity).getNetworkCallbacks().size());
        shadow.setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(aware, new Binder(), 2));
        shadow.setSessionDetached(true);
        Glue.join(Glue.MEDIUM_AWARE, "service", "passphrase1");
        advance(0);
        // A discovered service leads to a network request with the Wi-Fi Aware transport.
        Caller.onRadio(() -> WifiShadows.Aware.subscribed.onServiceDiscovered(new PeerHandle(9), null, null));
        assertTrue(WifiShadows.Connectivity.asked.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE));
        Network path = network(61, "aware_data0", "fe80::1/64");
        Caller.onRadio(() -> WifiShadows.Connectivity.callback.onAvailable(path));
        // The joined event carries the link's 16-byte IPv6 address.
        assertArrayEquals(InetAddress.getByName("fe80::1").getAddress(), Caller.await(Glue.EV_JOINED).bytes);
    }

    @Test
    public void joinsAHostsNetworkAndTellsDeclinedNotFoundAndLost() throws Exception {
        on();
        Glue.join(Glue.MEDIUM_HOTSPOT, "hostnet", "passphrase1");
        // One settle is enough for the request to reach the shadow.
        Caller.settle();
        NetworkRequest asked = WifiShadows.Connectivity.asked;
        // The request is for Wi-Fi without the internet capability, and its specifier matches the
        // SSID that was given.
        assertTrue(asked.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        assertFalse(asked.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        assertEquals("hostnet", ((WifiNetworkSpecifier) asked.getNetworkSpecifier()).ssidPatternMatcher.getPath());
        // Held apart because later joins overwrite Connectivity.callback.
        ConnectivityManager.NetworkCallback held = WifiShadows.Connectivity.callback;
        Network network = network(51, "wlan1", "192.168.43.20/24");
        Caller.onRadio(() -> held.onAvailable(network));
        Caller.Event joined = Caller.await(Glue.EV_JOINED);
        // The joined event's count is the network handle, and its bytes are the link's IPv4
        // address.
        assertEquals(network.getNetworkHandle(), joined.count);
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 43, 20}, joined.bytes);
        Glue.join(Glue.MEDIUM_DIRECT, "other", "passphrase1");
        Caller.settle();
        ConnectivityManager.NetworkCallback waiting = WifiShadows.Connectivity.callback;
        Glue.cancelJoin();
        Caller.settle();
        // Cancelling the waiting join unregisters only its callback; the joined network's callback
        // stays.
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().contains(waiting));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(held));
        Caller.onRadio(() -> held.onLost(network));
        // Losing the joined network reports EV_DROPPED with its handle.
        assertEquals(network.getNetworkHandle(), Caller.await(Glue.EV_DROPPED).count);
        Glue.join(Glue.MEDIUM_DIRECT, "again", "passphrase1");
        Caller.settle();
        ConnectivityManager.NetworkCallback left = WifiShadows.Connectivity.callback;
        Network second = network(52, "wlan1", "192.168.49.20/24");
        Caller.onRadio(() -> left.onAvailable(second));
        // leave takes the handle from the second EV_JOINED and unregisters that network's
        // callback.
        Glue.leave(Caller.await(Glue.EV_JOINED, 2).count);
        Caller.settle();
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().contains(left));
        Glue.join(Glue.MEDIUM_DIRECT, "far", "passphrase1");
        Caller.settle();
        Caller.onRadio(WifiShadows.Connectivity.callback::onUnavailable);
        // onUnavailable straight after the join counts as declined.
        assertEquals(Glue.JOIN_DECLINED, Caller.await(Glue.EV_JOIN_FAILED).count);
        Glue.join(Glue.MEDIUM_DIRECT, "far", "passphrase1");
        Caller.settle();
        // After just over 28 seconds, the same onUnavailable maps to JOIN_UNAVAILABLE instead of
        // JOIN_DECLINED.
        advance(28_001);
        Caller.onRadio(WifiShadows.Connectivity.callback::onUnavailable);
        assertEquals(Glue.JOIN_UNAVAILABLE, Caller.await(Glue.EV_JOIN_FAILED, 2).count);
        // Medium 7 is unknown here and fails with JOIN_OTHER at once, with no settle or callback.
        Glue.join(7, "far", "passphrase1");
        assertEquals(Glue.JOIN_OTHER, Caller.await(Glue.EV_JOIN_FAILED, 3).count);
    }

    // Builds a shadow network and registers its link properties with the connectivity shadow, so a
    // lookup for it returns this interface and address.
    private Network network(int id, String iface, String address) {
        Network network = ShadowNetwork.newInstance(id);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(iface);
        link.addLinkAddress(new LinkAddress(address));
        shadowOf(connectivity).setLinkProperties(network, link);
        return network;
    }
}
