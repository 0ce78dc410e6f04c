package world.versa.nearby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;

/**
 * A Wi-Fi Direct group this phone owns: on Android 10 up, created with the
 * given name and passphrase, on the joined network's frequency when a group
 * may use it, and reported with its address once that is read back.
 */
@SuppressLint("MissingPermission")
final class Direct {

	/**
	 * DFS runs from 5260 to 5720 MHz inclusive, checked by dfs().
	 */
	private static final int DFS_LOWEST_MHZ = 5260;

	private static final int DFS_HIGHEST_MHZ = 5720;

	/**
	 * Frequencies from 5925 MHz are 6 GHz and are refused by groupMayUse().
	 */
	private static final int SIX_GHZ_LOWEST_MHZ = 5925;

	/** The open group's interface and address. */
	private volatile String iface;

	private volatile Inet4Address address;

	private String name;

	private String passphrase;

	/** Whether a group is pending or open, so a repeated ask does not make another. */
	private boolean asked;

	/** Whether the group's removal and creation are in hand right now. */
	private boolean making;

	/** Whether a release came while the group was being made, to be done once it answers. */
	private boolean released;

	private WifiP2pManager manager;

	private WifiP2pManager.Channel channel;

	/**
	 * Starts a group over the phone's own radio.
	 *
	 * @param name       the group's name; one not of the form
	 *                   {@code DIRECT-xy...} is replaced by one derived from it
	 * @param passphrase the group's passphrase
	 */
	void bringUp(String name, String passphrase) {
		// WifiP2pConfig.Builder, needed to set the name and passphrase, exists only from Android
		// 10.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_DIRECT, -4, null,
					"this phone's Android is too old to name a Wi-Fi Direct group");
			return;
		}
		// The address is set only after the group was read back, so this means the group is fully
		// open.
		if (address != null) {
			// The group is already up: it is reported again.
			up();
			return;
		}
		// A bringUp that arrives while a release is pending cancels the release. The creation
		// already in hand goes on.
		if (asked) {
			released = false;
			return;
		}
		manager = (WifiP2pManager) Glue.context.getSystemService(
				Context.WIFI_P2P_SERVICE);
		if (manager == null) {
			Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_DIRECT, -1, null,
					"this phone has no Wi-Fi Direct");
			return;
		}
		// When the channel is lost, the group is forgotten. It is reported only if it had been up.
		channel = manager.initialize(Glue.context, Glue.handler.getLooper(),
				() -> {
					var lost = address != null;
					forget();
					if (lost) {
						Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_DIRECT, -1, null,
								"Wi-Fi Direct's channel was lost");
					}
				});
		String networkName;
		// The name must start with "DIRECT-" and two letters or digits. A null name becomes
		// "DIRECT-aa-versa", since two(null) is "aa".
		if (name != null && name.matches("DIRECT-[A-Za-z0-9]{2}.*")) {
			networkName = name;
		} else {
			networkName = "DIRECT-" + two(name) + "-versa";
		}
		final WifiP2pConfig config;
		try {
			var builder = new WifiP2pConfig.Builder()
					.setNetworkName(networkName)
					.setPassphrase(passphrase)
					.enablePersistentMode(false); // one group per ask
			var joined = joinedFrequency();
			// The group shares the joined network's frequency only when one is known and it is
			// neither DFS nor 6 GHz. Otherwise the system picks the band.
			var onJoined = joined > 0 && groupMayUse(joined);
			if (onJoined) {
				builder.setGroupOperatingFrequency(joined);
			} else {
				builder.setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_AUTO);
			}
			Log.i(Glue.TAG, "direct: the joined network's frequency "
					+ joined + " MHz: the group "
					+ (onJoined ? "on it" : "on the system's choice"));
			config = builder.build();
		} catch (IllegalArgumentException | IllegalStateException cause) {
			// A refused name or passphrase leaves nothing asked: the channel is closed and both
			// fields are cleared.
			channel.close();
			channel = null;
			manager = null;
			Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_DIRECT, -6, null,
					"the group's name or passphrase is refused");
			return;
		}
		asked = true;
		making = true;
		released = false;
		// A leftover group is removed first, then the new one is made.
		var groupManager = manager;
		var groupChannel = channel;
		try {
			// A removal fails when no group is left over. The creation follows whatever the
			// outcome.
			groupManager.removeGroup(groupChannel, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
					create(groupManager, groupChannel, config);
				}

				@Override
				public void onFailure(int reason) {
					create(groupManager, groupChannel, config);
				}
			});
		} catch (SecurityException cause) {
			create(groupManager, groupChannel, config);
		}
	}

	/** Makes the group, or ends it when a release came meanwhile. */
	private void create(
			WifiP2pManager groupManager,
			WifiP2pManager.Channel groupChannel,
			WifiP2pConfig config
	) {
		// A release that came during the removal is finished here instead of making the group.
		if (released) {
			ended(groupManager, groupChannel);
			return;
		}
		try {
			groupManager.createGroup(groupChannel, config,
					new WifiP2pManager.ActionListener() {
						@Override
						public void onSuccess() {
							making = false;
							if (released) {
								Log.i(Glue.TAG, "a Direct group released while it was made: removed");
								ended(groupManager, groupChannel);
								return;
							}
							// The group's address is read in polls that start here.
							look(0); // the address arrives after the answer
						}

						@Override
						public void onFailure(int reason) {
							making = false;
							Log.w(Glue.TAG, "the Direct group failed: " + reason);
							if (released) {
								ended(groupManager, groupChannel);
								return;
							}
							// Releasing closes this channel and clears asked, so a later bringUp tries again on a new one.
							release();
							Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_DIRECT, reason, null,
									words(reason));
						}
					});
		} catch (SecurityException cause) {
			making = false;
			if (released) {
				ended(groupManager, groupChannel);
				return;
			}
			release();
			Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_DIRECT, -2, null,
					"Wi-Fi Direct is not allowed");
		}
	}

	/**
	 * Finishes a release that came while the group was made: the group is
	 * removed and the channel closed. The fields are cleared only when that
	 * channel is still the current one.
	 */
	private void ended(
			WifiP2pManager groupManager,
			WifiP2pManager.Channel groupChannel
	) {
		making = false;
		released = false;
		// Fields of a newer channel are left alone. Only this creation's own channel is cleared.
		if (channel == groupChannel) {
			channel = null;
			manager = null;
			forget();
		}
		try {
			// The channel is closed whatever the removal answers.
			groupManager.removeGroup(groupChannel, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
					groupChannel.close();
				}

				@Override
				public void onFailure(int reason) {
					groupChannel.close();
				}
			});
		} catch (SecurityException cause) {
			Log.w(Glue.TAG, "the Direct group's removal is not allowed");
			groupChannel.close();
		}
	}

	/**
	 * Removes the group and closes the channel; while the group is being
	 * made, the release is left to the creation's answer.
	 */
	void release() {
		// During creation, release() only leaves a flag. The fields stay until the creation's
		// answer calls ended().
		if (making) {
			released = true;
			return;
		}
		// A group is removed only when one was asked on this channel.
		if (manager != null && channel != null && asked) {
			try {
				manager.removeGroup(channel, null);
			} catch (SecurityException cause) {
				Log.w(Glue.TAG, "the Direct group's removal is not allowed");
			}
		}
		if (channel != null) {
			channel.close();
		}
		channel = null;
		manager = null;
		forget();
	}

	/**
	 * The frequency of the Wi-Fi network the phone is connected to, or 0.
	 *
	 * @return the frequency in MHz, or 0
	 */
	static int joinedFrequency() {
		var wifi = Glue.wifi();
		if (wifi == null) {
			return 0;
		}
		try {
			var info = wifi.getConnectionInfo();
			// Only a finished association counts. Otherwise 0, which bringUp takes as "no joined
			// network".
			if (info == null
					|| info.getSupplicantState() != SupplicantState.COMPLETED) {
				return 0;
			}
			return Math.max(info.getFrequency(), 0);
		} catch (RuntimeException cause) {
			return 0;
		}
	}

	/**
	 * Whether a group may be put on a frequency: not on 6 GHz and not on a
	 * DFS channel.
	 *
	 * @param mhz the frequency
	 * @return whether a group may use it
	 */
	private static boolean groupMayUse(int mhz) {
		// For example, 2437 and 5180 MHz may be used, while 5500 (DFS) and 5955 (6 GHz) may not.
		return mhz < SIX_GHZ_LOWEST_MHZ && !dfs(mhz);
	}

	/**
	 * Appends the open group's line: its interface and address.
	 *
	 * @param out the text under construction
	 */
	void line(StringBuilder out) {
		// Each volatile field is read once, so the test and the use see the same values.
		var iface = this.iface;
		var address = this.address;
		if (iface != null && address != null) {
			Glue.line(out, 0L, iface, Glue.MEDIUM_DIRECT, false, Glue.text(address));
		}
	}

	/** Forgets the group. */
	private void forget() {
		asked = false;
		iface = null;
		address = null;
		name = null;
		passphrase = null;
	}

	/**
	 * Reads the group's information.
	 *
	 * @param tries the tries so far
	 */
	private void look(int tries) {
		if (manager == null || channel == null) {
			return;
		}
		try {
			manager.requestGroupInfo(channel, group -> found(group, tries));
		} catch (SecurityException cause) {
			Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_DIRECT, -2, null,
					"Wi-Fi Direct's group is not readable");
		}
	}

	/** Takes the group's interface and address, or looks again a little later. */
	private void found(WifiP2pGroup group, int tries) {
		// The group counts only when this phone owns it and its interface already has an IPv4
		// address.
		if (group != null && group.isGroupOwner()) {
			var ipv4 = Glue.ipv4Of(group.getInterface());
			if (ipv4 != null) {
				iface = group.getInterface();
				name = group.getNetworkName();
				passphrase = group.getPassphrase();
				address = ipv4;
				up();
				return;
			}
		}
		// 15 tries, 200 ms apart, wait about 3 s. By now making is false, so release() removes the
		// group in full.
		if (tries + 1 >= Glue.LOOK_TRIES) {
			release();
			Glue.report(Glue.EV_UP_FAILED, Glue.MEDIUM_DIRECT, -4, null,
					"the group's address was not found");
			return;
		}
		Glue.handler.postDelayed(() -> look(tries + 1), Glue.LOOK_EVERY_MS);
	}

	/** Reports the group: its address, name and passphrase. */
	private void up() {
		Log.i(Glue.TAG, "direct up");
		// The name and passphrase are the ones read back from the group. Only call this once
		// address is set.
		Glue.report(Glue.EV_UP, Glue.MEDIUM_DIRECT, 0, address.getAddress(),
				name + "\n" + passphrase);
	}

	/**
	 * Two characters derived from a label's hash, for a group name.
	 *
	 * @param label the label, or none
	 * @return the two characters
	 */
	private static String two(String label) {
		// floorMod keeps both indexes in 0..35 even for a negative hash. For example, a hash of
		// 100 gives index 28, '2', then 100/36 = 2, 'c', so "2c".
		var code = label == null ? 0 : label.hashCode();
		var a = Math.floorMod(code, 36);
		var b = Math.floorMod(code / 36, 36);
		return "" + "abcdefghijklmnopqrstuvwxyz0123456789".charAt(a)
				+ "abcdefghijklmnopqrstuvwxyz0123456789".charAt(b);
	}

	/** Whether a frequency sits on the DFS channels. */
	static boolean dfs(int mhz) {
		return mhz >= DFS_LOWEST_MHZ && mhz <= DFS_HIGHEST_MHZ;
	}

	/**
	 * The words for a group failure.
	 *
	 * @param reason the WifiP2pManager's reason code
	 * @return the words
	 */
	private static String words(int reason) {
		return switch (reason) {
			case WifiP2pManager.BUSY -> "Wi-Fi Direct is busy (is Wi-Fi off?)";
			case WifiP2pManager.P2P_UNSUPPORTED -> "this phone has no Wi-Fi Direct";
			case WifiP2pManager.ERROR -> "Wi-Fi Direct's error";
			default -> "the Direct group failed";
		};
	}

}
