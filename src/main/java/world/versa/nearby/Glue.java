package world.versa.nearby;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The native end of versa-nearby: the shared constants, the one channel back to the native side, and the state
 * every other class leans on.
 */
public final class Glue {
    static final String TAG = "versa-nearby";

    /** Advertising and scanning modes. */
    static final int MODE_FAST = 0;
    static final int MODE_BALANCED = 1;

    /** The social layer's service UUID. */
    static final UUID SERVICE_UUID = UUID.fromString("40aa5d80-be26-40f1-bc6d-78b9d76da9a2");
    /** The identity record, read from the connected peer. */
    static final UUID RECORD_UUID = UUID.fromString("40aa5d80-be26-40f1-bc6d-78b9d76da9a3");
    /** Where the connector's hello is written. */
    static final UUID HELLO_UUID = UUID.fromString("40aa5d80-be26-40f1-bc6d-78b9d76da9a4");
    /** Where the acceptor's welcome is written. */
    static final UUID WELCOME_UUID = UUID.fromString("40aa5d80-be26-40f1-bc6d-78b9d76da9a5");
    /** The Client Characteristic Configuration Descriptor - how notifications get switched on. */
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The social layer's service as a filter parcel, built once. */
    static final ParcelUuid SERVICE = new ParcelUuid(SERVICE_UUID);

    /** Medium indices. */
    static final int MEDIUM_AWARE = 1;
    static final int MEDIUM_DIRECT = 2;
    static final int MEDIUM_HOTSPOT = 3;
    static final int MEDIUM_LAN = 0;
    static final int MEDIUM_L2CAP = 4;

    static final int BEACON_BYTES = 13;
    static final int BYTES_MOST = 512;
    static final int MTU_ASKED = 517;

    /** Permission bits. */
    static final int GR_NEARBY_WIFI = 0x1;
    static final int GR_BLUETOOTH_SCAN = 0x2;
    static final int GR_BLUETOOTH_ADVERTISE = 0x4;
    static final int GR_BLUETOOTH_CONNECT = 0x8;
    static final int GR_FINE_LOCATION = 0x10;

    /** State bits. */
    static final int ST_BLUETOOTH = 0x1;
    static final int ST_WIFI = 0x2;
    static final int ST_WIFI_JOINED = 0x4;
    static final int ST_LOCATION = 0x8;
    static final int ST_AIRPLANE = 0x10;
    static final int ST_WIFI_DFS = 0x20;
    /** Which {@link #settings} page it is being sent to. */
    static final int SETTINGS_BLUETOOTH = 1;
    static final int SETTINGS_WIFI = 2;
    static final int SETTINGS_LOCATION = 3;
    static final int SETTINGS_APP = 4;
    /** How many peers are numbered before one no connection holds is forgotten - nothing is forgotten until then. */
    static final int PEERS_MOST = 256;

    static final int LOOK_TRIES = 15;

    static final int LOOK_EVERY_MS = 200;

    /** Why a join failed. */
    static final int JOIN_DECLINED = 1;
    static final int JOIN_UNAVAILABLE = 2;
    static final int JOIN_OTHER = 3;

    /** Events reported to the native side. */
    static final int EV_STATE = 1;
    static final int EV_ADVERTISING = 2;
    static final int EV_SCANNED = 3;
    static final int EV_SCAN_FAILED = 4;
    static final int EV_RECORD = 5;
    static final int EV_HELLO = 6;
    static final int EV_WELCOME = 7;
    static final int EV_PEER_FAILED = 8;
    static final int EV_UP = 9;
    static final int EV_UP_FAILED = 10;
    static final int EV_JOINED = 11;
    static final int EV_JOIN_FAILED = 12;
    static final int EV_DROPPED = 13;
    static final int EV_L2CAP_LISTENING = 14;
    static final int EV_L2CAP_OPEN = 15;
    static final int EV_L2CAP_BYTES = 16;
    static final int EV_L2CAP_CLOSED = 17;

    /** Discovery capability bits. */
    static final int FIND_BLE_ADVERTISE = 0x1;
    static final int FIND_BLE_SCAN = 0x2;
    static final int FIND_GATT_SERVE = 0x4;
    static final int FIND_GATT_READ = 0x8;
    static final int FIND_DNS_SD = 0x10;
    static final int FIND_AWARE = 0x20;

    private static final int PERMISSIONS_ASKED = 4242;

    /** The one thread every radio call runs on. */
    static Handler handler;
    /** The main thread: dialogs and activities are started from there. */
    static Handler main;
    static Context context;
    static Activity activity;
    static State state;
    static Advertiser advertiser;
    static Scanner scanner;
    static GattHost gattHost;
    static GattGuest gattGuest;
    static L2cap l2cap;
    static Hotspot hotspot;
    static Direct direct;
    static Join join;

    /** The last beacon handed to {@link #advertise}. */
    static volatile byte[] beacon = new byte[0];
    static Aware aware;

    /** A device is known by its address; the native side is told only a per-run number. */
    private static final LinkedHashMap<String, Integer> peers = new LinkedHashMap<>(16, 0.75f, true);
    private static final HashMap<Integer, BluetoothDevice> devices = new HashMap<>();
    private static int nextPeer = 1;

    /** The held cellular network request, if any. */
    private static ConnectivityManager.NetworkCallback cellular;

    /** The multicast lock, once created. */
    private static WifiManager.MulticastLock lock;

    private Glue() {
    }

    /**
     * Initialise the channel and start the machine.
     *
     * @param activity the activity kept for dialogs and settings pages
     */
    public static synchronized boolean start(Activity activity) {
        Glue.activity = activity;
        // The setup happens only on the first call. Later calls replace just the activity, and
        // each call posts another state.start.
        if (handler == null) {
            // The application context is kept, so it outlives the activity that is passed in.
            context = activity.getApplicationContext();
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            handler = new Handler(thread.getLooper());
            main = new Handler(Looper.getMainLooper());
            state = new State();
            advertiser = new Advertiser();
            scanner = new Scanner();
            gattHost = new GattHost();
            gattGuest = new GattGuest();
            l2cap = new L2cap();
            hotspot = new Hotspot();
            direct = new Direct();
            join = new Join();
            aware = new Aware();
        }
        // Posted, so the machine starts on the radio thread after every helper above exists.
        post(state::start);
        return true;
    }

    /** Two medium bit sets, the discovery bits, and the SDK's version. */
    public static int[] caps() {
        PackageManager packages = context.getPackageManager();
        int sdk = Build.VERSION.SDK_INT;
        boolean hasWifi = packages.hasSystemFeature(PackageManager.FEATURE_WIFI);
        boolean hasDirect = packages.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
        boolean hasBle = packages.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        // Bit n stands for medium n, so bit(LAN)=1, AWARE=2, DIRECT=4, HOTSPOT=8, L2CAP=16. A
        // device with Wi-Fi, Direct and BLE but no Aware gives leave=29 and mediums=29 on SDK 30.
        // On SDK 28 it gives leave=9 and mediums=29, because Direct and L2CAP are added to the
        // first set only from 29.
        int leave = 0;
        int mediums = 0;
        int find = 0;
        if (hasWifi) {
            leave |= bit(MEDIUM_LAN) | bit(MEDIUM_HOTSPOT);
            mediums |= bit(MEDIUM_LAN) | bit(MEDIUM_HOTSPOT) | bit(MEDIUM_DIRECT);
            find |= FIND_DNS_SD;
        }
        if (hasDirect && sdk >= 29) {
            leave |= bit(MEDIUM_DIRECT);
        }
        if (Aware.present()) {
            find |= FIND_AWARE;
            leave |= bit(MEDIUM_AWARE);
            mediums |= bit(MEDIUM_AWARE);
        }
        if (hasBle) {
            // For BLE, find becomes 0x0F; with Wi-Fi added it is 0x1F.
            find |= FIND_BLE_ADVERTISE | FIND_BLE_SCAN | FIND_GATT_SERVE | FIND_GATT_READ;
            mediums |= bit(MEDIUM_L2CAP);
            if (sdk >= 29) leave |= bit(MEDIUM_L2CAP);
        }
        return new int[]{leave, mediums, find, sdk};
    }

    /** The machine's live readings. */
    public static int[] state() {
        return State.read();
    }

    /** One request for the permissions this SDK knows of. */
    public static void request(String[] permissions) {
        int sdk = Build.VERSION.SDK_INT;
        ArrayList<String> asking = new ArrayList<>();
        for (String permission : permissions) {
            // Permissions this SDK does not define are dropped. On SDK 30, for example,
            // NEARBY_WIFI_DEVICES, BLUETOOTH_SCAN and ACCESS_FINE_LOCATION become
            // ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION.
            if (permission.equals(Manifest.permission.NEARBY_WIFI_DEVICES) && sdk < 33) continue;
            if (permission.startsWith("android.permission.BLUETOOTH_") && sdk < 31) continue;
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // From 33 up fine location is not asked for at all. At 32 and below, coarse is
                // requested just before it.
                if (sdk > 32) continue;
                asking.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            asking.add(permission);
        }
        // Nothing is left to ask, so the native side gets the current state straight away instead
        // of waiting on a dialog.
        if (asking.isEmpty()) {
            post(state::report);
            return;
        }
        String[] ask = asking.toArray(new String[0]);
        main.post(() -> {
            try {
                activity.requestPermissions(ask, PERMISSIONS_ASKED);
            } catch (RuntimeException error) {
                Log.w(TAG, "the permissions' dialog: " + error.getClass().getSimpleName());
                post(state::report);
            }
        });
    }

    /** Opens the settings page where the user switches it on themselves. */
    public static void settings(int page) {
        int sdk = Build.VERSION.SDK_INT;
        Intent intent;
        switch (page) {
            case SETTINGS_BLUETOOTH:
                // From 12 up, asking to enable Bluetooth needs the connect permission.
                boolean canAsk = sdk < 31 || granted(Manifest.permission.BLUETOOTH_CONNECT);
                intent = new Intent(canAsk ? BluetoothAdapter.ACTION_REQUEST_ENABLE : Settings.ACTION_BLUETOOTH_SETTINGS);
                break;
            case SETTINGS_WIFI:
                // The Wi-Fi panel exists from 10; below it, the Wi-Fi settings page.
                intent = new Intent(sdk >= 29 ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS);
                break;
            case SETTINGS_LOCATION:
                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                break;
            case SETTINGS_APP:
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.getPackageName(), null));
                break;
            default:
                Log.w(TAG, "no settings page " + page);
                return;
        }
        main.post(() -> {
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException first) {
                // Fall back to the main settings screen.
                try {
                    activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                } catch (RuntimeException error) {
                    Log.w(TAG, "no settings page: " + error.getClass().getSimpleName());
                }
            }
        });
    }

    /** Start advertising {@code beacon}. */
    public static void advertise(byte[] beacon, int mode) {
        // Stored before posting, so it is visible to other threads at once, even before the
        // advertiser has started.
        Glue.beacon = beacon;
        post(() -> advertiser.start(beacon, mode), () -> report(EV_ADVERTISING, -3, 0, null, "advertising could not be started"));
    }

    public static void stopAdvertising() {
        post(advertiser::stop);
    }

    /** Start scanning in the given mode. */
    public static void scan(int mode) {
        post(() -> scanner.start(mode), () -> report(EV_SCAN_FAILED, -3, 0, null, "the scan could not be started"));
    }

    public static void stopScan() {
        post(scanner::stop);
    }

    /** Serve the identity record over GATT. */
    public static void serve(byte[] record) {
        post(() -> gattHost.serve(record));
    }

    public static void unserve() {
        post(gattHost::unserve);
    }

    /** Connect to {@code peer} to read its identity record. */
    public static void read(int peer) {
        post(() -> gattGuest.read(peer), () -> report(EV_PEER_FAILED, peer, 0, null, "the record's read failed"));
    }

    /** Connect and write the connector's hello. */
    public static void write(int peer, byte[] hello) {
        post(() -> gattGuest.write(peer, hello), () -> report(EV_PEER_FAILED, peer, 0, null, "the hello failed"));
    }

    /** Hand the welcome to the peer. */
    public static void answer(int peer, byte[] welcome) {
        post(() -> gattHost.answer(peer, welcome), () -> report(EV_PEER_FAILED, peer, 0, null, "the welcome failed"));
    }

    /** Let go of {@code peer} on every GATT and L2CAP path at once. */
    public static void disconnect(int peer) {
        // All three paths are dropped in one task on the radio thread, so no other radio work can
        // slip in between them.
        post(() -> {
            gattGuest.disconnect(peer);
            gattHost.disconnect(peer);
            l2cap.close(peer);
        });
    }

    /** Holds or lets go of the Wi-Fi multicast lock. */
    public static void multicast(boolean want) {
        post(() -> {
            if (!want) {
                letGo();
                return;
            }
            if (lock == null) {
                WifiManager wifi = wifi();
                // With no Wi-Fi service the lock is never made and nothing is reported.
                if (wifi == null) return;
                lock = wifi.createMulticastLock(TAG);
                // Not reference counted, so calling multicast(true) again does no harm and one
                // letGo releases the lock.
                lock.setReferenceCounted(false);
            }
            lock.acquire();
        });
    }

    /** Bring up the medium's own radio state. */
    public static void bringUp(int medium, String network, String passphrase) {
        // Used only when the work throws. The LAN case below reports through its own -1 instead.
        Runnable fail = () -> report(EV_UP_FAILED, medium, -7, null, "the medium could not be brought up");
        post(() -> {
            switch (medium) {
                case MEDIUM_DIRECT:
                    direct.bringUp(network, passphrase);
                    break;
                case MEDIUM_HOTSPOT:
                    hotspot.bringUp();
                    break;
                case MEDIUM_AWARE:
                    aware.bringUp(network, passphrase);
                    break;
                case MEDIUM_L2CAP:
                    l2cap.listen();
                    break;
                case MEDIUM_LAN:
                // Unknown medium numbers end up here with LAN and get the same -1 report. In
                // release they are simply ignored.
                default:
                    report(EV_UP_FAILED, medium, -1, null, "the LAN needs nothing brought up");
                    break;
            }
        }, fail);
    }

    public static void release(int medium) {
        post(() -> {
            switch (medium) {
                case MEDIUM_DIRECT:
                    direct.release();
                    break;
                case MEDIUM_HOTSPOT:
                    hotspot.release();
                    break;
                case MEDIUM_AWARE:
                    aware.release();
                    break;
                case MEDIUM_L2CAP:
                    l2cap.stopListening();
                    break;
            }
        });
    }

    /** Ask to join {@code network} on the given medium. */
    public static void join(int medium, String network, String passphrase) {
        post(() -> join.join(medium, network, passphrase), () -> report(EV_JOIN_FAILED, medium, JOIN_OTHER, null, "the network could not be asked"));
    }

    public static void leave(long network) {
        post(() -> join.leave(network));
    }

    /** Cancel the join and give up on every L2CAP channel. */
    public static void cancelJoin() {
        // Cancelling a join also drops every L2CAP channel, not just the join.
        post(() -> {
            join.cancel();
            l2cap.giveUpAll();
        });
    }

    public static void listenL2cap() {
        post(l2cap::listen);
    }

    public static void stopL2cap() {
        post(l2cap::stopListening);
    }

    /** Open an L2CAP channel to {@code peer} on {@code psm}. */
    public static void openL2cap(int peer, int psm) {
        post(() -> l2cap.open(peer, psm), () -> report(EV_L2CAP_CLOSED, peer, 0, null, "the L2CAP channel could not be opened"));
    }

    /** Sends straight from the caller's thread; returns whether the bytes were taken. */
    public static boolean sendL2cap(int peer, byte[] bytes) {
        // Not posted. This runs on the caller's thread alongside the radio thread, and anything
        // l2cap.send throws reaches the caller.
        return l2cap.send(peer, bytes);
    }

    public static void closeL2cap(int peer) {
        post(() -> l2cap.close(peer));
    }

    /** The current networks, one line each. */
    public static String networks() {
        StringBuilder out = new StringBuilder();
        ConnectivityManager cm = connectivity();
        if (cm != null) {
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                LinkProperties link = cm.getLinkProperties(network);
                // A network can disappear between getAllNetworks and these lookups; such networks
                // are skipped.
                if (caps == null || link == null) continue;
                long handle = network.getNetworkHandle();
                int medium = join.mediumOf(handle);
                // A network that join does not recognise is shown as LAN only if it is Wi-Fi; any
                // other keeps the negative value from mediumOf.
                if (medium < 0 && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) medium = MEDIUM_LAN;
                line(out, handle, link.getInterfaceName(), medium,
                        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED), addresses(link));
            }
        }
        // The hotspot's and Direct's own lines come after the system networks.
        hotspot.line(out);
        direct.line(out);
        return out.toString();
    }

    /** Everything down, and the machine stopped. */
    public static void stopAll() {
        // Before start there is nothing to stop, and post would fail on the null handler.
        if (handler == null) return;
        post(() -> {
            releaseAll();
            state.stop();
        });
    }

    /** Whether a cellular network with internet is requested and held. */
    public static void keepCellular(boolean want) {
        if (handler == null) return;
        post(() -> {
            if (!want) {
                letCellularGo();
                return;
            }
            ConnectivityManager cm = connectivity();
            // Only one request is ever held; asking again while one is held does nothing.
            if (cm == null || cellular != null) return;
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback();
            // Callbacks come on the radio thread, like every other radio call.
            cm.requestNetwork(request, callback, handler);
            // Kept only once the request is registered, so letting go never unregisters a refused one.
            cellular = callback;
        });
    }

    private static void letCellularGo() {
        ConnectivityManager cm = connectivity();
        if (cm != null && cellular != null) cm.unregisterNetworkCallback(cellular);
        // Cleared even when the connectivity service is missing, so a later request can go ahead.
        cellular = null;
    }

    /** Everything down, on every medium. */
    static void releaseAll() {
        advertiser.stop();
        scanner.stop();
        gattHost.unserve();
        gattGuest.stopAll();
        l2cap.stopAll();
        hotspot.release();
        direct.release();
        join.stopAll();
        aware.release();
        letCellularGo();
        letGo();
    }

    private static void letGo() {
        // Checking isHeld makes letting go safe to repeat, and safe before any lock exists.
        if (lock != null && lock.isHeld()) lock.release();
    }

    /** Run {@code work} on the radio thread, where every radio call happens. */
    static void post(Runnable work) {
        post(work, null);
    }

    /** Run {@code work} on the radio thread, and if it throws, run {@code failed} instead. */
    static void post(Runnable work, Runnable failed) {
        // SecurityException is a RuntimeException, so its catch has to come first. Errors that are
        // not RuntimeExceptions are not caught here and reach the radio thread.
        handler.post(() -> {
            try {
                work.run();
            } catch (SecurityException error) {
                Log.w(TAG, "a radio call lacks a permission");
                said(failed);
            } catch (RuntimeException error) {
                Log.w(TAG, "a radio call failed: " + error.getClass().getSimpleName());
                said(failed);
            }
        });
    }

    /** Take the failure's word without letting a second one out of it. */
    private static void said(Runnable failed) {
        if (failed == null) return;
        try {
            failed.run();
        } catch (RuntimeException error) {
            Log.w(TAG, "a failure's report failed: " + error.getClass().getSimpleName());
        }
    }

    /** Deliver one event to the native side. */
    static void report(int kind, int peer, long count, byte[] bytes, String text) {
        // UnsatisfiedLinkError comes up when the native library is not loaded; the event is logged
        // and dropped rather than thrown into the radio work.
        try {
            event(kind, peer, count, bytes, text);
        } catch (UnsatisfiedLinkError error) {
            Log.w(TAG, "report " + kind + " with no native side");
        }
    }

    /** The one event's way back, implemented natively. */
    static native void event(int kind, int peer, long count, byte[] bytes, String text);

    /** The per-run number for a device. */
    static synchronized int peer(BluetoothDevice device) {
        String address = device.getAddress();
        Integer known = peers.get(address);
        if (known != null) {
            // The address is already known; the stored device object is replaced with the newer
            // one, and the number stays the same.
            devices.put(known, device);
            return known;
        }
        // The cap is checked before the new entry goes in, so with nothing held the size stays at
        // PEERS_MOST: the 257th new address pushes out the oldest free one.
        if (peers.size() >= PEERS_MOST) forgetOne();
        // Numbers only count up and are never handed out twice in a run, so a forgotten device
        // that comes back gets a new number.
        int number = nextPeer++;
        peers.put(address, number);
        devices.put(number, device);
        return number;
    }

    /** Over the cap: the least recently used number that no connection holds goes. */
    private static void forgetOne() {
        Iterator<Map.Entry<String, Integer>> entries = peers.entrySet().iterator();
        while (entries.hasNext()) {
            int number = entries.next().getValue();
            BluetoothDevice device = devices.get(number);
            if (gattGuest.holds(number) || l2cap.holds(number)
                    || (device != null && gattHost.holds(device))) continue;
            entries.remove();
            devices.remove(number);
            return;
        }
    }

    /**
     * Null for a number that was never given out or has since been forgotten.
     */
    static synchronized BluetoothDevice device(int peer) {
        return devices.get(peer);
    }

    static boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    static WifiManager wifi() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** One line of the networks list: handle, interface, medium, metered and addresses. */
    static void line(StringBuilder out, long network, String iface, int medium, boolean metered, String addresses) {
        out.append(network).append('|')
           .append(iface == null ? "" : iface).append('|')
           .append(medium).append('|')
           .append(metered ? 1 : 0).append('|')
           .append(addresses).append('\n');
    }

    static String addresses(LinkProperties link) {
        StringBuilder out = new StringBuilder();
        for (LinkAddress address : link.getLinkAddresses()) {
            if (out.length() > 0) out.append(',');
            out.append(text(address.getAddress()));
        }
        return out.toString();
    }

    /** An address's text without its scope suffix. */
    static String text(InetAddress address) {
        // For example "fe80::1%wlan0" becomes "fe80::1".
        String text = address.getHostAddress();
        int cut = text.indexOf('%');
        return cut < 0 ? text : text.substring(0, cut);
    }

    static HashSet<String> ipv4Names() {
        HashSet<String> names = new HashSet<>();
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only interfaces that are up and have a non-loopback IPv4 address are listed. If
                // enumeration fails, the names collected so far are returned.
                if (ipv4Of(iface.getName()) != null) names.add(iface.getName());
            }
        } catch (Exception error) {
            Log.w(TAG, "the device's interfaces: " + error.getClass().getSimpleName());
        }
        return names;
    }

    /** The interface's first non-loopback IPv4 address, if the interface is up. */
    static Inet4Address ipv4Of(String name) {
        try {
            NetworkInterface iface = name == null ? null : NetworkInterface.getByName(name);
            if (iface == null || !iface.isUp()) return null;
            for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress())
                    return (Inet4Address) address;
            }
        } catch (Exception error) {
            Log.w(TAG, "an interface's address: " + error.getClass().getSimpleName());
        }
        return null;
    }

    /** The interface's first link-local IPv6 address. */
    static Inet6Address linkLocalOf(String name) {
        try {
            NetworkInterface iface = name == null ? null : NetworkInterface.getByName(name);
            // Unlike ipv4Of, this does not check whether the interface is up.
            if (iface == null) return null;
            for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                if (address instanceof Inet6Address && address.isLinkLocalAddress())
                    return (Inet6Address) address;
            }
        } catch (Exception error) {
            Log.w(TAG, "an interface's address: " + error.getClass().getSimpleName());
        }
        return null;
    }

    /** The interface's index, or 0 if there is none. */
    static int indexOf(String name) {
        try {
            NetworkInterface iface = name == null ? null : NetworkInterface.getByName(name);
            // An unknown name, a null name or a failed lookup all give 0.
            return iface == null ? 0 : iface.getIndex();
        } catch (Exception error) {
            return 0;
        }
    }

    static int bit(int position) {
        return 1 << position;
    }
}
