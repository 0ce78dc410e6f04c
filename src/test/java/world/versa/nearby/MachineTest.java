/*
 * Tests Glue's device-facing work outside the radio links: state reports and following them,
 * capability numbers, permission requests and grant bits by SDK level, settings pages, the
 * multicast lock, the cellular request, network listing, stopping, and peer numbering. Most tests
 * begin with started(), which resets Caller and starts Glue on a fresh activity. SDK_INT is
 * rewritten by reflection to try older levels, and the tests that change it set it back to 35.
 * Results are read from Caller's events, Robolectric's shadows, and Glue's static fields.
 */
package world.versa.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The machine's jobs: state, caps, permissions, settings, multicast, cellular, networks, stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Caller.class, instrumentedPackages = "world.versa.nearby")
public class MachineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity started() {
        Activity activity = Caller.begin();
        Glue.start(activity);
        // Waits for the first state event, so later counts start from one.
        Caller.await(Glue.EV_STATE);
        return activity;
    }

    private void radioBroadcast() {
        // An empty ACTION_STATE_CHANGED broadcast; while Glue still follows the radios, it answers
        // with a new state event.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /** The multicast lock let go of, and a radio's broadcast no longer reported past the states so far. */
    private void assertLetGoAndNoLongerFollowing(int states) {
        // Settles first, so any stop work on the radio thread is done before the checks.
        Caller.settle();
        assertFalse(lock().isHeld());
        radioBroadcast();
        Caller.settle();
        assertEquals(states, Caller.all(Glue.EV_STATE).size());
    }

    private static void sdk(int version) {
        // Overwrites the static SDK_INT so Glue takes that level's code paths.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", version);
    }

    @Test
    public void startReportsTheRadiosThenFollowsThemUntilDestroyed() {
        Activity activity = Caller.begin();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Glue.start(activity);
        Caller.Event state = Caller.await(Glue.EV_STATE);
        // The event's peer carries the state bits and its count the grant bits, matching the two
        // entries of state().
        assertEquals(Glue.ST_BLUETOOTH, state.peer & Glue.ST_BLUETOOTH);
        assertArrayEquals(new int[]{state.peer, (int) state.count}, Glue.state());
        radioBroadcast();
        assertNotNull(Caller.await(Glue.EV_STATE, 2));
        // A network becoming available on any registered callback is another state change.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks())
            callback.onAvailable(ShadowNetwork.newInstance(7));
        assertNotNull(Caller.await(Glue.EV_STATE, 3));
        // Resuming the activity reports the state again.
        Caller.host.pause().resume();
        assertNotNull(Caller.await(Glue.EV_STATE, 4));
        Glue.multicast(true);
        Caller.settle();
        // Destroying the host activity lets go of the lock and stops following broadcasts.
        Caller.host.pause().stop().destroy();
        assertLetGoAndNoLongerFollowing(4);
    }

    @Test
    public void capsFollowTheFeatures() {
        started();
        PackageManager packages = app.getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, false);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // caps() follows the feature flags set just above. The second set of flags changes its
        // first three entries.
        assertArrayEquals(new int[]{29, 29, 31, 35}, Glue.caps());
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_WIFI, false);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, true);
        assertArrayEquals(new int[]{18, 18, 0x2F, 35}, Glue.caps());
    }

    @Test
    public void requestAsksOnlyWhatTheSdkKnows() {
        Activity activity = started();
        // At the starting level, fine location is dropped from the request.
        String[] asked = {Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION};
        Glue.request(asked);
        Caller.settle();
        assertArrayEquals(new String[]{Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // At 32, the Wi-Fi permission is dropped and coarse location is asked just before fine.
        sdk(32);
        Glue.request(asked);
        Caller.settle();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        sdk(30);
        // At 30, neither permission is known, so nothing is asked and a state event is sent.
        Glue.request(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES});
        assertNotNull(Caller.await(Glue.EV_STATE, 2));
        // Puts the level back.
        sdk(35);
    }

    @Test
    public void grantBitsFollowTheSdk() {
        started();
        assertEquals(0, Glue.state()[1]);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        // At the starting level, these two grants set exactly these two bits.
        assertEquals(Glue.GR_BLUETOOTH_SCAN | Glue.GR_FINE_LOCATION, Glue.state()[1]);
        sdk(32);
        // The same grants set more bits at older levels: 0x13 at 32 and 0x1F at 30.
        assertEquals(0x13, Glue.state()[1]);
        sdk(30);
        assertEquals(0x1F, Glue.state()[1]);
        sdk(35);
    }

    @Test
    public void settingsOpenTheirPageOrTheMainOne() {
        Activity activity = started();
        String[] pages = {Settings.ACTION_BLUETOOTH_SETTINGS, Settings.Panel.ACTION_WIFI,
                Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS};
        // Pages 1 to 4 open their settings actions in order while Bluetooth connect is not
        // granted.
        for (int page = 1; page <= 4; page++) {
            Glue.settings(page);
            Caller.settle();
            assertEquals(pages[page - 1], shadowOf(activity).getNextStartedActivity().getAction());
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With connect granted, the Bluetooth page asks to turn the adapter on instead.
        Glue.settings(Glue.SETTINGS_BLUETOOTH);
        Caller.settle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        // An unknown page number opens nothing.
        Glue.settings(9);
        Caller.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With activity checking on, the location page does not resolve, so Glue falls back to the
        // main settings page registered here.
        shadowOf(app).checkActivities(true);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.android.settings";
        main.activityInfo.name = "Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), main);
        Glue.settings(Glue.SETTINGS_LOCATION);
        Caller.settle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void multicastAndCellularAreHeldThenLetGo() {
        started();
        // Counted first, because starting Glue already registers callbacks; keepCellular adds
        // exactly one more.
        int callbacks = shadowOf(connectivity()).getNetworkCallbacks().size();
        Glue.multicast(true);
        Glue.keepCellular(true);
        Caller.settle();
        assertTrue(lock().isHeld());
        assertEquals(callbacks + 1, shadowOf(connectivity()).getNetworkCallbacks().size());
        Glue.multicast(false);
        Glue.keepCellular(false);
        Caller.settle();
        assertFalse(lock().isHeld());
        assertEquals(callbacks, shadowOf(connectivity()).getNetworkCallbacks().size());
    }

    @Test
    public void networksListAJoinedWifiNetwork() {
        started();
        Network network = ShadowNetwork.newInstance(42);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress("192.168.1.20/24"));
        shadowOf(connectivity()).clearAllNetworks();
        shadowOf(connectivity()).addNetwork(network, null);
        shadowOf(connectivity()).setNetworkCapabilities(network, caps);
        shadowOf(connectivity()).setLinkProperties(network, link);
        // One line per network: handle, interface, two flags, and the address without its prefix
        // length, ending in a newline.
        assertEquals(network.getNetworkHandle() + "|wlan0|0|1|192.168.1.20\n", Glue.networks());
    }

    @Test
    public void stopAllLetsEverythingGoAndStopsFollowing() {
        started();
        Glue.multicast(true);
        Glue.stopAll();
        // Only the state event from start remains.
        assertLetGoAndNoLongerFollowing(1);
    }

    @Test
    public void peersAreNumberedByAddressAndTheLeastRecentFreeOneForgotten() {
        started();
        int first = Glue.peer(device(0));
        // Numbers are given by address, so asking again for the same address returns the same
        // number.
        assertEquals(first, Glue.peer(device(0)));
        Glue.read(first);                           // a held link keeps its number
        Caller.settle();
        for (int i = 1; i < Glue.PEERS_MOST; i++) assertEquals(first + i, Glue.peer(device(i)));
        Glue.peer(device(1));                       // used again: no longer the least recent
        // Going one past PEERS_MOST forgets the least recently used peer without a held link.
        // Device 0 is held by the read and device 1 was just used, so device 2's number is
        // dropped.
        Glue.peer(device(Glue.PEERS_MOST));         // one past the cap
        assertEquals(first, Glue.peer(device(0)));
        assertEquals(first + 1, Glue.peer(device(1)));
        assertNull(Glue.device(first + 2));
        // Numbers are not reused: the newcomer took first + PEERS_MOST, so device 2 now gets the
        // next one.
        assertEquals(first + Glue.PEERS_MOST + 1, Glue.peer(device(2)));
    }

    private static BluetoothDevice device(int n) {
        // Two address bytes keep n up to 65535 distinct; for example, 300 gives 01:2C.
        return ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:%02X:%02X", n >> 8, n & 0xFF));
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static WifiManager.MulticastLock lock() {
        // Glue's static multicast lock, read by reflection.
        return ReflectionHelpers.getStaticField(Glue.class, "lock");
    }
}
