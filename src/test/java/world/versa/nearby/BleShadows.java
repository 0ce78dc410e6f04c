/*
 * Replaces two Bluetooth LE system objects for Robolectric tests, so that what the code under test
 * sends through them can be checked afterwards. The advertiser shadow keeps the newest scan
 * response and callback in static fields and reports every start as successful at once. The GATT
 * server shadow appends each response status to one list, and each response or indication value to
 * another. status() and last() read the newest entry of those lists, and indications and responses
 * share the values list.
 */
package world.versa.nearby;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.ArrayList;
import java.util.List;

/** Where Robolectric's Bluetooth shadows fall short: the 4-argument advertise, and a GATT server's answers. */
public class BleShadows {
    /** Takes every advertisement and answers it started. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser {
        /**
         * Static, so a test reads it through the class without needing the shadow instance. It
         * holds only the newest advertisement's scan response.
         */
        static AdvertiseData response;
        static AdvertiseCallback callback;

        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData scanResponse,
                AdvertiseCallback answer) {
            response = scanResponse;
            callback = answer;
            // Calls back synchronously, before startAdvertising returns, so the code under test
            // sees success on the thread that asked.
            answer.onStartSuccess(settings);
        }

        @Implementation
        protected void stopAdvertising(AdvertiseCallback answer) {
            // Compared by identity: a stop with a different callback leaves the recorded one in
            // place, so a test that finds null knows the same callback was stopped.
            if (callback == answer) callback = null;
        }
    }

    /** Records each response's status and value, and takes each indication. */
    @Implements(BluetoothGattServer.class)
    public static class Server extends ShadowBluetoothGattServer {
        final List<Integer> statuses = new ArrayList<>();
        final List<byte[]> values = new ArrayList<>();
        final List<BluetoothDevice> indicated = new ArrayList<>();

        @Implementation
        @Override
        protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
            statuses.add(status);
            values.add(value);
            // Every response is reported as sent.
            return true;
        }

        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                boolean confirm, byte[] value) {
            indicated.add(device);
            // Shares the values list with responses, so last() returns whichever came most
            // recently, a response or an indication.
            values.add(value);
            return BluetoothStatusCodes.SUCCESS;
        }

        /** The status of the last response. */
        int status() {
            // Throws IndexOutOfBoundsException when no response has been recorded yet, since the
            // index is then -1.
            return statuses.get(statuses.size() - 1);
        }

        byte[] last() {
            // Throws IndexOutOfBoundsException when nothing has been recorded, as in status().
            return values.get(values.size() - 1);
        }
    }
}
