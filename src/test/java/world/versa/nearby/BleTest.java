/*
 * Drives the Bluetooth LE side of Glue in Robolectric: advertising, scanning, serving the identity
 * record over GATT, taking hello writes, answering centrals, and reading a host as a central. Each
 * test starts from on(), which resets Caller, enables the adapter, starts Glue and waits for its
 * first state event. The tests then invoke system callbacks by hand on the captured scan callback,
 * GATT server callback or client callback. Results are read from Caller's recorded events and from
 * the BleShadows server lists, with Caller.settle() letting Glue's radio thread finish its posted
 * work before each assertion.
 */
package world.versa.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

/** The Bluetooth LE jobs: advertise, scan, serve, answer, read, greet, let go. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Caller.class, BleShadows.Advertiser.class, BleShadows.Server.class},
        instrumentedPackages = "world.versa.nearby")
public class BleTest {
    // The record passed to Glue.serve; the read-offset checks slice into it.
    private static final byte[] RECORD = "the host's identity record".getBytes();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // Distinct addresses, so Glue numbers them as two separate peers.
    private final BluetoothDevice one = device(1), two = device(2);

    private void on() {
        // Must come first: it quits the previous test's radio looper and clears the events, so the
        // await below sees only this start's state event.
        android.app.Activity activity = Caller.begin();
        // Enabled before start, so the advertise and scan calls that follow find Bluetooth on.
        shadowOf(adapter).setEnabled(true);
        Glue.start(activity);
        Caller.await(Glue.EV_STATE);
    }

    private BleShadows.Server serving() {
        on();
        // Needs a started Glue. The settle lets the radio thread open the GATT server before
        // server() reaches into Glue.gattHost for it.
        Glue.serve(RECORD);
        Caller.settle();
        return server();
    }

    @Test
    public void advertisesTheBeaconAndReplacesIt() {
        on();
        byte[] first = beacon(1), second = beacon(2);
        Glue.advertise(first, Glue.MODE_FAST);
        // Peer 0 marks a started advertisement; the shadow reports success at once.
        assertEquals(0, Caller.await(Glue.EV_ADVERTISING).peer);
        // The beacon travels in the scan response's service data under Glue.SERVICE.
        assertArrayEquals(first, BleShadows.Advertiser.response.getServiceData().get(Glue.SERVICE));
        Glue.advertise(second, Glue.MODE_BALANCED);
        // Advertising again replaces the running advertisement and reports a second start event.
        assertEquals(0, Caller.await(Glue.EV_ADVERTISING, 2).peer);
        assertArrayEquals(second, BleShadows.Advertiser.response.getServiceData().get(Glue.SERVICE));
        Glue.stopAdvertising();
        Caller.settle();
        assertNull(BleShadows.Advertiser.callback);
        shadowOf(adapter).setEnabled(false);
        // With the adapter off and BLE scanning not always available, advertise reports peer -1
        // instead of starting.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        Glue.advertise(first, Glue.MODE_FAST);
        assertEquals(-1, Caller.await(Glue.EV_ADVERTISING, 3).peer);
    }

    @Test
    public void scanReportsEachPeerItsRssiAndBeacon() {
        on();
        ScanCallback scan = scanning();
        // Results are fed straight into Glue's captured scan callback. The third repeats device
        // one with a new beacon and RSSI.
        scan.onScanResult(1, result(one, beacon(1), -40));
        scan.onScanResult(1, result(two, new byte[5], -70));
        scan.onScanResult(1, result(one, beacon(3), -41));
        Caller.Event first = Caller.await(Glue.EV_SCANNED), second = Caller.await(Glue.EV_SCANNED, 2);
        // The event's count carries the RSSI and its bytes carry the beacon.
        assertEquals(-40, first.count);
        assertArrayEquals(beacon(1), first.bytes);
        // Service data of 5 bytes comes through as an empty array, while beacon-length data is
        // passed on whole.
        assertEquals(0, second.bytes.length);
        assertNotEquals(first.peer, second.peer);
        // The same device keeps its peer number across results.
        assertEquals(first.peer, Caller.await(Glue.EV_SCANNED, 3).peer);
        Glue.stopScan();
        Caller.settle();
        // A result delivered after stopScan produces no event, so the count stays at three.
        scan.onScanResult(1, result(two, beacon(2), -50));
        Caller.settle();
        assertEquals(3, Caller.all(Glue.EV_SCANNED).size());
        // A failure code reaches the caller as text.
        scanning().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals("the scanner's internal error", Caller.await(Glue.EV_SCAN_FAILED).text);
    }

    @Test
    public void servesTheRecordTakesHellosAndCutsSilentCentrals() {
        BleShadows.Server server = serving();
        BluetoothGattServerCallback central = server.getGattServerCallback();
        BluetoothDevice three = device(3);
        // All three connect, but only three stays silent, so it is the one cut once the idle limit
        // passes.
        for (BluetoothDevice device : new BluetoothDevice[]{one, two, three})
            central.onConnectionStateChange(device, 0, BluetoothProfile.STATE_CONNECTED);
        // A read at offset 0 returns the whole record.
        central.onCharacteristicReadRequest(one, 1, 0, characteristic(Glue.RECORD_UUID));
        Caller.settle();
        assertArrayEquals(RECORD, server.last());
        // Offset 4 skips the first four bytes, "the ", so the response holds the rest of the
        // record.
        central.onCharacteristicReadRequest(one, 2, 4, characteristic(Glue.RECORD_UUID));
        Caller.settle();
        assertEquals("host's identity record", new String(server.last()));
        // An offset one past the end of the record is refused with GATT_INVALID_OFFSET.
        central.onCharacteristicReadRequest(one, 3, RECORD.length + 1, characteristic(Glue.RECORD_UUID));
        Caller.settle();
        assertEquals(BluetoothGatt.GATT_INVALID_OFFSET, server.status());
        BluetoothGattCharacteristic hello = characteristic(Glue.HELLO_UUID);
        // Without preparedWrite, the hello from one is delivered at once.
        central.onCharacteristicWriteRequest(one, 4, hello, false, true, 0, "hi".getBytes());
        // Two prepares "hel" at offset 0 and "lo" at offset 3. The pieces are delivered together,
        // as "hello", only after onExecuteWrite with execute set to true.
        central.onCharacteristicWriteRequest(two, 5, hello, true, true, 0, "hel".getBytes());
        central.onCharacteristicWriteRequest(two, 6, hello, true, true, 3, "lo".getBytes());
        central.onExecuteWrite(two, 7, true);
        Caller.Event plain = Caller.await(Glue.EV_HELLO), piled = Caller.await(Glue.EV_HELLO, 2);
        assertEquals("hi", new String(plain.bytes));
        assertEquals(Glue.peer(one), plain.peer);
        assertEquals("hello", new String(piled.bytes));
        // Moves Robolectric's clock just past IDLE_MOST_MS, and the settle lets the radio thread
        // act on the new time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(GattHost.IDLE_MOST_MS + 1));
        Caller.settle();
        // Three never read or wrote and is cut. Two wrote a hello and is kept.
        assertTrue(server.isConnectionCancelled(three));
        assertFalse(server.isConnectionCancelled(two));
    }

    @Test
    public void writesPastTheCeilingOrOutOfPlaceAreNoHello() {
        BleShadows.Server server = serving();
        BluetoothGattServerCallback central = server.getGattServerCallback();
        BluetoothGattCharacteristic hello = characteristic(Glue.HELLO_UUID);
        // A prepared piece at offset 500 with 13 bytes would end at 513 and is refused as
        // GATT_INVALID_ATTRIBUTE_LENGTH.
        central.onCharacteristicWriteRequest(one, 1, hello, true, true, 500, new byte[13]);
        Caller.settle();
        assertEquals(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, server.status());
        central.onCharacteristicWriteRequest(one, 2, hello, true, true, 0, "ab".getBytes());
        // "ab" ends at 2, so a next piece at offset 5 leaves a gap and is refused.
        central.onCharacteristicWriteRequest(one, 3, hello, true, true, 5, "cd".getBytes());
        Caller.settle();
        assertEquals(BluetoothGatt.GATT_INVALID_OFFSET, server.status());
        central.onCharacteristicWriteRequest(one, 4, hello, true, true, 2, "cd".getBytes());
        // The execute here yields no hello: the count at the end is one, which is the BYTES_MOST
        // write alone.
        central.onExecuteWrite(one, 5, true);
        // A plain, non-prepared write with a nonzero offset is refused as GATT_INVALID_OFFSET.
        central.onCharacteristicWriteRequest(one, 6, hello, false, true, 3, "ef".getBytes());
        Caller.settle();
        assertEquals(BluetoothGatt.GATT_INVALID_OFFSET, server.status());
        // A plain write of exactly BYTES_MOST bytes is accepted whole.
        central.onCharacteristicWriteRequest(one, 7, hello, false, true, 0, new byte[Glue.BYTES_MOST]);
        assertEquals(Glue.BYTES_MOST, Caller.await(Glue.EV_HELLO).bytes.length);
        assertEquals(1, Caller.all(Glue.EV_HELLO).size());
    }

    @Test
    public void answersWithinTheMtuAndAdmitsTheAnsweredPastTheCap() {
        BleShadows.Server server = serving();
        BluetoothGattServerCallback central = server.getGattServerCallback();
        // The numbers are taken before any connection, because answer addresses peers by number.
        int first = Glue.peer(one), second = Glue.peer(two);
        // MTU 23 leaves 20 value bytes per ATT indication (23 minus the 3-byte header). The 21
        // bytes for two cannot fit, so they fail as EV_PEER_FAILED.
        central.onMtuChanged(two, 23);
        Glue.answer(first, "welcome".getBytes());
        Glue.answer(second, new byte[21]);
        Caller.Event failed = Caller.await(Glue.EV_PEER_FAILED);
        assertEquals(second, failed.peer);
        // The answer to one goes out as an indication to that device.
        assertEquals(one, server.indicated.get(0));
        assertEquals("welcome", new String(server.last()));
        // An unknown peer number fails, and the event echoes the number.
        Glue.answer(-7, new byte[1]);
        assertEquals(-7, Caller.await(Glue.EV_PEER_FAILED, 2).peer);
        // Devices from 10 onward fill the central cap with silent centrals.
        fill(central, 10);
        // Past the cap, two, whose answer failed, is cut, while one, which was answered, is
        // admitted.
        central.onConnectionStateChange(two, 0, BluetoothProfile.STATE_CONNECTED);
        central.onConnectionStateChange(one, 0, BluetoothProfile.STATE_CONNECTED);
        Caller.settle();
        assertTrue(server.isConnectionCancelled(two));
        assertFalse(server.isConnectionCancelled(one));
        central.onConnectionStateChange(one, 0, BluetoothProfile.STATE_DISCONNECTED);
        // After one disconnects and ANSWERED_FOR_MS passes, its answered standing lapses, so it is
        // cut when it reconnects into a full server.
        ShadowSystemClock.advanceBy(Duration.ofMillis(GattHost.ANSWERED_FOR_MS + 1));
        Caller.settle();
        fill(central, 20);                          // the silent ones were cut meanwhile
        central.onConnectionStateChange(one, 0, BluetoothProfile.STATE_CONNECTED);
        Caller.settle();
        assertTrue(server.isConnectionCancelled(one));
    }

    @Test
    public void readsAHostsRecordGreetsItAndLetsItGo() {
        on();
        ScanCallback scan = scanning();
        scan.onScanResult(1, result(one, beacon(1), -40));
        scan.onScanResult(1, result(two, beacon(2), -40));
        int host = Caller.await(Glue.EV_SCANNED).peer, other = Caller.await(Glue.EV_SCANNED, 2).peer;
        // A write before any link to the host exists fails at once.
        Glue.write(host, "hello".getBytes());
        assertEquals(host, Caller.await(Glue.EV_PEER_FAILED).peer);
        // Both reads start GATT connections; two's is refused later with status 133.
        Glue.read(host);
        Glue.read(other);
        Caller.settle();
        // The client link opened by the read. Its service is supplied before the connection
        // callback so that discovery finds record, hello and welcome.
        BluetoothGatt gatt = shadowOf(one).getBluetoothGatts().get(0);
        BluetoothGattService service = hostService();
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        // Callbacks run on Glue's radio thread, where the system delivers them. Connecting is
        // enough for Glue to report the record.
        Caller.onRadio(() -> link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        Caller.Event record = Caller.await(Glue.EV_RECORD);
        assertEquals(host, record.peer);
        assertArrayEquals(RECORD, record.bytes);
        BluetoothGatt refused = shadowOf(two).getBluetoothGatts().get(0);
        Caller.onRadio(() -> shadowOf(refused).getGattCallback().onConnectionStateChange(refused, 133,
                BluetoothProfile.STATE_DISCONNECTED));
        assertEquals(other, Caller.await(Glue.EV_PEER_FAILED, 2).peer);
        Glue.write(host, "hello".getBytes());
        Caller.settle();
        // The hello write both turns on indications in welcome's CCCD and writes the hello bytes.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                service.getCharacteristic(Glue.WELCOME_UUID).getDescriptor(Glue.CCCD_UUID).getValue());
        assertEquals("hello", new String(shadowOf(gatt).getLatestWrittenBytes()));
        BluetoothGattCharacteristic welcome = service.getCharacteristic(Glue.WELCOME_UUID);
        // An indication on welcome is reported as EV_WELCOME.
        Caller.onRadio(() -> link.onCharacteristicChanged(gatt, welcome, "welcome".getBytes()));
        assertEquals("welcome", new String(Caller.await(Glue.EV_WELCOME).bytes));
        // Serving as well, so one is both a host read as a central and a central connected to the
        // local server. The disconnect below drops both links.
        Glue.serve(RECORD);
        Caller.settle();
        server().getGattServerCallback().onConnectionStateChange(one, 0, BluetoothProfile.STATE_CONNECTED);
        Glue.disconnect(host);
        Caller.settle();
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(server().isConnectionCancelled(one));
        // A read of an unknown peer fails with that number.
        Glue.read(-5);
        assertEquals(-5, Caller.await(Glue.EV_PEER_FAILED, 3).peer);
    }

    private static void fill(BluetoothGattServerCallback central, int from) {
        // Connects CENTRALS_MOST new devices numbered from `from`, enough to fill the server's
        // cap.
        for (int i = from; i < from + GattHost.CENTRALS_MOST; i++)
            central.onConnectionStateChange(device(i), 0, BluetoothProfile.STATE_CONNECTED);
    }

    private ScanCallback scanning() {
        // Starts a scan and hands back the callback Glue registered, so the test can play the
        // system's part.
        Glue.scan(Glue.MODE_FAST);
        Caller.settle();
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    private static BleShadows.Server server() {
        // Reaches Glue's private GATT server by reflection and returns its BleShadows.Server
        // shadow.
        return Shadow.extract(ReflectionHelpers.getField(Glue.gattHost, "server"));
    }

    private static BluetoothGattCharacteristic characteristic(java.util.UUID uuid) {
        // Taken from the server Glue built, so the requests carry the very characteristic objects
        // Glue registered.
        BluetoothGattService service = ReflectionHelpers.<android.bluetooth.BluetoothGattServer>getField(Glue.gattHost, "server")
                .getService(Glue.SERVICE_UUID);
        return service.getCharacteristic(uuid);
    }

    /** A host's service as a central discovers it. */
    private static BluetoothGattService hostService() {
        BluetoothGattService service = new BluetoothGattService(Glue.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic record = new BluetoothGattCharacteristic(Glue.RECORD_UUID, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        BluetoothGattCharacteristic welcome = new BluetoothGattCharacteristic(Glue.WELCOME_UUID, 0, 0);
        // The record carries RECORD as its readable value. Welcome gets a CCCD so Glue can turn on
        // indications for it.
        record.setValue(RECORD);
        welcome.addDescriptor(new BluetoothGattDescriptor(Glue.CCCD_UUID, 0));
        service.addCharacteristic(record);
        service.addCharacteristic(new BluetoothGattCharacteristic(Glue.HELLO_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        service.addCharacteristic(welcome);
        return service;
    }

    private static ScanResult result(BluetoothDevice device, byte[] beacon, int rssi) {
        // Builds one AD structure: a length byte, type 0x21 (service data with a 128-bit UUID),
        // the UUID little-endian as its low then high half, then the beacon. The total is 18 + n
        // bytes, and the length field is 17 + n, counting everything after itself.
        ByteBuffer raw = ByteBuffer.allocate(18 + beacon.length).order(ByteOrder.LITTLE_ENDIAN);
        raw.put((byte) (17 + beacon.length)).put((byte) 0x21);
        raw.putLong(Glue.SERVICE_UUID.getLeastSignificantBits()).putLong(Glue.SERVICE_UUID.getMostSignificantBits());
        raw.put(beacon);
        return new ScanResult(device, ScanRecord.parseFromBytes(raw.array()), rssi, 0L);
    }

    private static byte[] beacon(int seed) {
        byte[] beacon = new byte[Glue.BEACON_BYTES];
        // Seed * 31 + i keeps beacons from different seeds distinct. Seed 1 gives 31, 32, 33 and
        // so on, wrapping as bytes.
        for (int i = 0; i < beacon.length; i++) beacon[i] = (byte) (seed * 31 + i);
        return beacon;
    }

    private static BluetoothDevice device(int n) {
        // n becomes the last address byte in hex; for example, 3 gives AA:BB:CC:DD:EE:03.
        return ShadowBluetoothDevice.newInstance(String.format("AA:BB:CC:DD:EE:%02X", n));
    }
}
