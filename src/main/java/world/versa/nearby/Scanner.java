/*
 * Runs one Bluetooth LE scan at a time, filtered on Glue.SERVICE, and turns each match into an
 * EV_SCANNED report carrying the device's peer number, its RSSI and its service data. The scan
 * callbacks do no work themselves: they hand each result to Glue.post, and found builds the report
 * there. start always stops the previous scan first. stop clears the callback field, which found
 * checks, so results that were posted before the stop but run after it are dropped.
 */
package world.versa.nearby;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import java.util.Collections;
import java.util.List;

/** Scans with a ScanFilter on the service UUID and reports each result with its 13-byte
 * service data, or none. */
final class Scanner {
    private BluetoothLeScanner scanner;
    private ScanCallback callback;

    void start(int mode) {
        // The old scan is stopped before its fields are overwritten, or its callback would be lost
        // and could not be passed to stopScan.
        stop();
        BluetoothAdapter adapter = Glue.adapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Glue.report(Glue.EV_SCAN_FAILED, -1, 0, null, "Bluetooth is off");
            return;
        }

        // The filter is on the service and on nothing else.
        List<ScanFilter> filters = Collections.singletonList(
            new ScanFilter.Builder().setServiceUuid(Glue.SERVICE).build());
        // Mode 0 scans at low latency, and any other value scans balanced.
        int scanMode = mode == Glue.MODE_FAST ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED;
        final ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(scanMode)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build();

        // The ScanResult objects are captured by the posted lambdas, so they are handled later, in
        // order of posting, and never inside the callback itself.
        callback = new ScanCallback() {
            @Override public void onScanResult(int type, ScanResult result) {
                Glue.post(() -> found(result));
            }

            @Override public void onBatchScanResults(List<ScanResult> results) {
                Glue.post(() -> { for (ScanResult r : results) found(r); });
            }

            @Override public void onScanFailed(int error) {
                Log.w(Glue.TAG, "the scan failed: " + error);
                Glue.post(() -> Glue.report(Glue.EV_SCAN_FAILED, error, 0, null, words(error)));
            }
        };

        try {
            scanner.startScan(filters, settings, callback);
        } catch (SecurityException e) {
            // Scanning is not permitted.
            callback = null;
            Glue.report(Glue.EV_SCAN_FAILED, -2, 0, null, "Bluetooth's scanning is not allowed");
        }
    }

    void stop() {
        if (scanner != null && callback != null) {
            try {
                scanner.stopScan(callback);
            } catch (RuntimeException e) {
                Log.w(Glue.TAG, "the scan's stop: " + e.getClass().getSimpleName());
            }
        }
        // Both fields are cleared even when stopScan throws, so a second stop does nothing.
        callback = null;
        scanner = null;
    }

    private void found(ScanResult result) {
        if (callback == null) return;   // results posted after a stop are dropped
        ScanRecord record = result.getScanRecord();
        int peer = Glue.peer(result.getDevice());
        // Service data of any length but 13 is reported empty.
        final byte[] announcement = record == null ? null : record.getServiceData(Glue.SERVICE);
        // A result with no scan record takes the same path as wrong-length data and is reported
        // with an empty array.
        byte[] beacon = (announcement != null && announcement.length == Glue.BEACON_BYTES) ? announcement : new byte[0];
        Glue.report(Glue.EV_SCANNED, peer, result.getRssi(), beacon, null);
    }

    /**
     * The raw error code is reported next to these words, so codes not listed here still reach the
     * listener.
     */
    private static String words(int error) {
        switch (error) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "already scanning";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "the scan was not registered (started too often?)";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "the scanner's internal error";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "this phone cannot scan so";
            default:
                return "the scan failed";
        }
    }
}
