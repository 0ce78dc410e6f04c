package world.versa.nearby;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.LocalOnlyHotspotReservation;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.util.HashSet;

/** A LocalOnlyHotspot. Its name and passphrase are read off its configuration, and it is up
 * only when its address is read.
 */
final class Hotspot {
    private LocalOnlyHotspotReservation reservation;
    private String name;
    private String passphrase;

    private volatile String iface;
    private volatile Inet4Address address;

    /** True while the reservation is being asked and is not yet given. */
    private boolean starting;
    /** The stop was asked while the hotspot was still being asked: when it comes, it is let go. */
    private boolean released;

    /**
     * Asks for the hotspot once. When it is held and has its address, it is reported again. When
     * it is still being asked for, a call only undoes an earlier release.
     */
    void bringUp() {
        if (reservation != null && address != null) {
            up();
            return;
        }
        if (starting) {
            // A bringUp after a release that came during the asking cancels that release, so the
            // reservation is kept when it comes.
            released = false;
            return;
        }
        if (reservation != null) {
            // The reservation given, its address still shy: nothing more to ask.
            return;
        }
        final WifiManager wifi = Glue.wifi();
        if (wifi == null) {
            Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_HOTSPOT, -1, null,
                    "this phone has no Wi-Fi");
            return;
        }
        // These are the IPv4 interfaces before the request. The hotspot's interface is the one
        // that later shows up and is not among them.
        final HashSet<String> before = Glue.ipv4Names();
        starting = true;
        released = false;
        try {
            wifi.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override public void onStarted(LocalOnlyHotspotReservation given) {
                    starting = false;
                    if (released) {
                        // Asked off while it was let loose: it goes straight back off.
                        released = false;
                        Log.i(Glue.TAG, "a hotspot released while it started: closed");
                        Hotspot.close(given);
                        return;
                    }
                    // The reservation is set before look is called, since look stops at once while
                    // it is null.
                    reservation = given;
                    read(given);
                    look(before, 0);
                }

                @Override public void onStopped() {
                    // This is read before forget, which clears it.
                    boolean live = reservation != null;
                    forget();
                    // Told only if a hotspot was held.
                    if (live) {
                        Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_HOTSPOT, -1, null,
                                "the system stopped the hotspot");
                    }
                }

                @Override public void onFailed(int reason) {
                    starting = false;
                    Log.w(Glue.TAG, "the hotspot failed: " + reason);
                    if (released) {
                        released = false;
                        return;
                    }
                    Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_HOTSPOT, reason, null, words(reason));
                }
            }, Glue.handler);
        } catch (SecurityException e) {
            starting = false;
            Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_HOTSPOT, -2, null,
                    "the hotspot is not allowed");
        } catch (IllegalStateException e) {
            // One hotspot per app: the phone's own.
            starting = false;
            Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_HOTSPOT, -3, null,
                    "a hotspot is already asked by this app");
        }
    }

    void release() {
        if (starting) {
            // It was taken back while still being asked: when it comes, it is given back at once
            // and not used for anything.
            released = true;
        }
        // A release during the asking does not clear starting, so onStarted still sees released
        // and closes what it is given.
        LocalOnlyHotspotReservation given = reservation;
        if (given != null) {
            close(given);
        }
        forget();
    }

    /** Given back, whatever its state; a failing close is only logged. */
    private static void close(LocalOnlyHotspotReservation given) {
        try {
            given.close();
        } catch (RuntimeException e) {
            Log.w(Glue.TAG, "the hotspot's close: " + e.getClass().getSimpleName());
        }
    }

    /** The hotspot's line: its interface, 3 and its address. Nothing while there is no
     * hotspot. */
    void line(StringBuilder out) {
        // Each volatile field is read once, so the check and the line use the same pair.
        String iface = this.iface;
        Inet4Address address = this.address;
        if (iface == null || address == null) return;
        Glue.line(out, 0, iface, Glue.MEDIUM_HOTSPOT, false, Glue.text(address));
    }

    private void forget() {
        reservation = null;
        iface = null;
        address = null;
        name = null;
        passphrase = null;
    }

    private void read(LocalOnlyHotspotReservation given) {
        // From API 30 the SoftApConfiguration is read. Below that only the WifiConfiguration is at
        // hand, and its SSID and key may be quoted.
        if (Build.VERSION.SDK_INT >= 30) {
            SoftApConfiguration config = given.getSoftApConfiguration();
            name = unquoted(config.getSsid());
            passphrase = config.getPassphrase();
        } else {
            WifiConfiguration config = given.getWifiConfiguration();
            name = config == null ? null : unquoted(config.SSID);
            passphrase = config == null ? null : unquoted(config.preSharedKey);
        }
    }

    /** Its address only after the hotspot is given, and often no instant after. The interface is
     * found by its being new, not by its name, which the OS hands out however it pleases. */
    private void look(HashSet<String> before, int tried) {
        // This also ends the polling once the hotspot has been released.
        if (reservation == null) return;
        for (String name : Glue.ipv4Names()) {
            if (before.contains(name)) continue;
            // The interface is kept even without an address. A later new name, or a later look,
            // replaces it.
            iface = name;
            address = Glue.ipv4Of(name);
            if (address != null) {
                up();
                return;
            }
        }
        // There are 15 looks: the first at once, then 14 more 200 ms apart, about 2.8 s in all,
        // before it is given up.
        if (tried + 1 >= Glue.LOOK_TRIES) {
            // It is released first, so a hotspot without an address is not left held.
            release();
            Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_HOTSPOT, -4, null,
                    "the hotspot's address was not found");
            return;
        }
        Glue.handler.postDelayed(() -> look(before, tried + 1), Glue.LOOK_EVERY_MS);
    }

    /** Reports the hotspot's address, name and passphrase, or lets it go if they were not read. */
    private void up() {
        if (name == null || passphrase == null) {
            release();
            Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_HOTSPOT, -5, null,
                    "the hotspot's name was not read");
            return;
        }
        Log.i(Glue.TAG, "hotspot up");
        // The name and the passphrase are joined by a newline.
        Glue.report(Glue.EV_UP, Glue.MEDIUM_HOTSPOT, 0, address.getAddress(),
                name + "\n" + passphrase);
    }

    /**
     * "\"game\"" becomes "game". A lone quote, or a string quoted at one end only, is kept as it
     * is.
     */
    private static String unquoted(String s) {
        return s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")
                ? s.substring(1, s.length() - 1) : s;
    }

    private static String words(int reason) {
        switch (reason) {
            case WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL:
                return "no channel for a hotspot";
            case WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC:
                return "the hotspot failed (beside a joined network on a phone of one radio?)";
            case WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE:
                return "the hotspot cannot run beside what Wi-Fi does now";
            case WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED:
                return "hotspots are not allowed on this phone";
            default:
                return "the hotspot failed";
        }
    }
}
