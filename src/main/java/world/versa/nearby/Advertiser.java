package world.versa.nearby;

import android.annotation.SuppressLint;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.util.Log;

/**
 * Advertises this phone over Bluetooth LE: with no name, the
 * {@link Glue#SERVICE} uuid in the advertisement and the beacon as that
 * service's data in the scan response, and connectable.
 */
final class Advertiser {

	private BluetoothLeAdvertiser advertiser;
	private AdvertiseCallback callback;

	/**
	 * Opens the advertisement, stopping any earlier one.
	 *
	 * @param beacon the service data to advertise
	 * @param mode   0 for low latency, any other value for balanced
	 */
	@SuppressLint("MissingPermission")
	void start(byte[] beacon, int mode) {
		// The earlier advertisement is stopped and its callback cleared first, so a late answer
		// for it fails the identity check below and is dropped.
		stop();

		var adapter = Glue.adapter();
		advertiser = adapter == null
				? null
				: adapter.getBluetoothLeAdvertiser();
		// The adapter is null without Bluetooth, and the advertiser is null while Bluetooth is
		// off.
		if (advertiser == null) {
			Glue.report(Glue.EV_ADVERTISING, -1, 0, null, "Bluetooth is off or cannot advertise");
			return;
		}

		var settings = new AdvertiseSettings.Builder()
				.setAdvertiseMode(mode == Glue.MODE_FAST
						? AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
						: AdvertiseSettings.ADVERTISE_MODE_BALANCED)
				.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
				.setConnectable(true)
				.setTimeout(0) // until stopped
				.build();

		// The uuid goes in the advertisement, the beacon in the scan response.
		var advertisement = new AdvertiseData.Builder()
				.setIncludeDeviceName(false)
				.setIncludeTxPowerLevel(false)
				.addServiceUuid(Glue.SERVICE)
				.build();
		// This is the scan response. It holds only the beacon, with no name or power level.
		var response = new AdvertiseData.Builder()
				.setIncludeDeviceName(false)
				.setIncludeTxPowerLevel(false)
				.addServiceData(Glue.SERVICE, beacon)
				.build();
		callback = new AdvertiseCallback() {
			@Override
			public void onStartSuccess(AdvertiseSettings settings) {
				// The answer is handled on Glue's thread, where callback is compared and changed.
				Glue.post(() -> {
					// An answer for a stopped or replaced advertisement is dropped.
					if (this == callback) {
						Glue.report(Glue.EV_ADVERTISING, 0, 0, null, null);
					}
				});
			}

			@Override
			public void onStartFailure(int code) {
				Log.w(Glue.TAG, "advertising failed: " + code);
				Glue.post(() -> {
					if (this == callback) {
						Glue.report(Glue.EV_ADVERTISING, code, 0, null, words(code));
					}
				});
			}
		};
		try {
			// The arguments are the settings, the advertisement, the scan response and the
			// callback.
			advertiser.startAdvertising(settings, advertisement, response, callback);
		} catch (SecurityException cause) {
			// The callback is cleared so stop() does not stop an advertisement that never started.
			callback = null;
			Glue.report(Glue.EV_ADVERTISING, -2, 0, null, "Bluetooth's advertising is not allowed");
		} catch (IllegalArgumentException cause) {
			// Reported as an advertisement too large.
			callback = null;
			Glue.report(Glue.EV_ADVERTISING, AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE, 0, null,
					words(AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE));
		}
	}

	/** Closes the advertisement. */
	@SuppressLint("MissingPermission")
	void stop() {
		// Both must be set: a start that failed early leaves callback null, and there is nothing
		// to stop.
		if (advertiser != null && callback != null) {
			try {
				advertiser.stopAdvertising(callback);
			} catch (RuntimeException cause) {
				Log.w(Glue.TAG, "advertising's stop: "
						+ cause.getClass().getSimpleName());
			}
		}
		callback = null;
		advertiser = null;
	}

	/**
	 * The words of an advertise failure.
	 *
	 * @param code one of the ADVERTISE_FAILED_* values
	 * @return the words
	 */
	private static String words(int code) {
		// 1 to 5 are the platform's advertise failure codes. The negative codes reported above are
		// this class's own.
		return switch (code) {
			case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "the advertisement is too large";
			case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "too many advertisers";
			case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "already advertising";
			case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "the advertiser's internal error";
			case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "this phone cannot advertise";
			default -> "advertising failed";
		};
	}

}
