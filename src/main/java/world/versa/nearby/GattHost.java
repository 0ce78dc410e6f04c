/*
 * Serves the host's side: a GATT server with a readable record, a writable hello and an indicated
 * welcome under one service. Server callbacks only post work to Glue, and the posted methods keep
 * per-address maps of long-write piles, MTUs and connected centrals, plus a per-peer map of when
 * each welcome was indicated. A connecting central gets a slot if fewer than CENTRALS_MOST are
 * held or it was welcomed lately, and loses it unless a hello arrives within IDLE_MOST_MS. A
 * complete hello is reported as EV_HELLO; answer then indicates the welcome and stamps the time
 * that answered checks.
 */
package world.versa.nearby;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The host's GATT half: three characteristics under {@link Glue#SERVICE_UUID}.
 * The callbacks' work is posted to Glue's handler.
 */
final class GattHost {
  /** How long an answered guest is remembered. */
  static final int ANSWERED_FOR_MS = 30000;

  /** How many centrals may hold the GATT at once. */
  static final int CENTRALS_MOST = 8;

  /** A central must say its hello within this long, or the link is torn. */
  static final int IDLE_MOST_MS = 10000;

  /**
   * Null until serve opens the server and again after unserve; respond and cancel return early
   * while it is null.
   */
  private BluetoothGattServer server;
  /**
   * Kept so answer can indicate on it; null whenever the server is not open.
   */
  private BluetoothGattCharacteristic welcome;
  /**
   * The record served to reads; readRequest takes the current value for each request.
   */
  private byte[] record;
  /**
   * Long-write piles by device address, grown by prepared writes and taken by executeWrite.
   */
  private final HashMap<String, ByteArrayOutputStream> prepared = new HashMap<>();
  /**
   * The MTU each central negotiated, by address; answer uses it to bound a welcome's size.
   */
  private final HashMap<String, Integer> mtus = new HashMap<>();
  private final HashMap<String, Central> centrals = new HashMap<>();
  /**
   * Peer number to the elapsedRealtime at which its welcome was indicated; answer prunes stale
   * entries.
   */
  private final HashMap<Integer, Long> answered = new HashMap<>();

  /**
   * Opens the GATT service and publishes {@code record}. A second call only
   * replaces the record.
   */
  void serve(byte[] record) {
    // Set before the early return, so a repeated call swaps the published record without
    // rebuilding the service.
    this.record = record;
    if (server != null) {
      return;
    }
    BluetoothManager manager =
        (BluetoothManager) Glue.context.getSystemService(Context.BLUETOOTH_SERVICE);
    try {
      server = manager == null ? null : manager.openGattServer(Glue.context, new Callback());
    } catch (SecurityException e) {
      server = null;
    }
    if (server == null) {
      Log.w(Glue.TAG, "the GATT service could not be served (Bluetooth off, or not allowed)");
      return;
    }
    BluetoothGattService service =
        new BluetoothGattService(Glue.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    service.addCharacteristic(
        new BluetoothGattCharacteristic(
            Glue.RECORD_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ));
    service.addCharacteristic(
        new BluetoothGattCharacteristic(
            Glue.HELLO_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE));
    // The welcome only indicates, so a central receives it after writing the descriptor added
    // below.
    welcome =
        new BluetoothGattCharacteristic(
            Glue.WELCOME_UUID,
            BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PERMISSION_READ);
    welcome.addDescriptor(
        new BluetoothGattDescriptor(
            Glue.CCCD_UUID,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(welcome);
    server.addService(service);
  }

  /** The GATT service and every central's state end. */
  void unserve() {
    if (server != null) {
      try {
        server.clearServices();
        server.close();
      } catch (RuntimeException e) {
        Log.w(Glue.TAG, "the GATT service's end: " + e.getClass().getSimpleName());
      }
    }
    server = null;
    welcome = null;
    record = null;
    prepared.clear();
    mtus.clear();
    centrals.clear();
  }

  /** Whether a guest's welcome is answered recently enough. */
  boolean answered(int peer) {
    // A stamp at 100000 ms still counts at 130000 (a difference of 30000) but no longer at 130001.
    Long at = answered.get(peer);
    return at != null
        && SystemClock.elapsedRealtime() - at
            <= ANSWERED_FOR_MS;
  }

  private void connected(BluetoothDevice device) {
    String address = device.getAddress();
    // A repeated connect event for a held address leaves the existing Central and its timer
    // untouched.
    if (centrals.containsKey(address)) {
      return;
    }
    // A full house turns newcomers away, unless the central is already welcomed.
    if (centrals.size() >= CENTRALS_MOST && !welcomed(device)) {
      Log.w(Glue.TAG, "a central disconnected: " + CENTRALS_MOST + " connected already");
      // With CENTRALS_MOST at 8, the ninth distinct address is cancelled unless welcomed; it gets
      // no Central entry, so no idle timer starts for it.
      cancel(device);
      return;
    }
    final Central central = new Central();
    centrals.put(address, central);
    // The check runs IDLE_MOST_MS later; the identity test skips a Central replaced by a reconnect
    // of the same address, whose own timer then applies.
    Glue.handler.postDelayed(() -> {
      if (centrals.get(address) == central && !central.helloed && !welcomed(device)) {
        Log.w(Glue.TAG, "a central disconnected: no hello in " + IDLE_MOST_MS + " ms");
        centrals.remove(address);
        cancel(device);
      }
    }, IDLE_MOST_MS);
  }

  /** Whether the central's peer was answered lately or holds an L2CAP link. */
  private boolean welcomed(BluetoothDevice device) {
    // A central counts as welcomed when its peer number was answered within ANSWERED_FOR_MS or the
    // L2CAP side holds a link for it; such a central bypasses both the capacity limit and the
    // hello deadline.
    int peer = Glue.peer(device);
    return answered(peer) || Glue.l2cap.holds(peer);
  }

  private void helloed(BluetoothDevice device) {
    // Unknown addresses, such as a central turned away at capacity, are ignored.
    Central central = centrals.get(device.getAddress());
    if (central != null) {
      central.helloed = true;
    }
  }

  private void cancel(BluetoothDevice device) {
    // After unserve there is no server to cancel through, so nothing is done.
    if (server == null) {
      return;
    }
    try {
      server.cancelConnection(device);
    } catch (SecurityException e) {
      Log.w(Glue.TAG, "a central's disconnect is not allowed");
    }
  }

  /** Indicate {@code value} as the welcome to the numbered central. */
  void answer(int peer, byte[] value) {
    BluetoothDevice device = Glue.device(peer);
    if (server == null || welcome == null || device == null) {
      Glue.report(Glue.EV_PEER_FAILED, peer, 0, null, "no central of that number is served");
      return;
    }
    // Without an MTU entry no size check is made here.
    Integer mtu = mtus.get(device.getAddress());
    // An indication carries the MTU less the three-byte ATT header.
    if (mtu != null && value.length > mtu - 3) {
      // With an MTU of 23 a welcome may carry 20 bytes; a 21-byte welcome is refused before
      // sending.
      Glue.report(Glue.EV_PEER_FAILED, peer, 0, null, "the welcome does not fit the central's MTU");
      return;
    }
    boolean sent = false;
    try {
      if (Build.VERSION.SDK_INT >= 33) {
        // The true argument asks for an indication, which the central confirms; the confirmation's
        // outcome arrives in onNotificationSent.
        int status = server.notifyCharacteristicChanged(device, welcome, true, value);
        sent = status == BluetoothStatusCodes.SUCCESS;
      } else {
        welcome.setValue(value);
        sent = server.notifyCharacteristicChanged(device, welcome, true);
      }
    } catch (SecurityException e) {
      sent = false;
    }
    if (!sent) {
      Glue.report(Glue.EV_PEER_FAILED, peer, 0, null, "the welcome was not indicated");
      return;
    }
    // The stamp is taken when the indication is handed over, not when it is confirmed.
    long now = SystemClock.elapsedRealtime();
    // Forget answers older than ANSWERED_FOR_MS.
    Iterator<Map.Entry<Integer, Long>> iterator = answered.entrySet().iterator();
    while (iterator.hasNext()) {
      if (now - iterator.next().getValue() > ANSWERED_FOR_MS) {
        iterator.remove();
      }
    }
    // Replaces any earlier stamp for the same peer.
    answered.put(peer, now);
  }

  /** Drop the numbered central's link. */
  void disconnect(int peer) {
    BluetoothDevice device = Glue.device(peer);
    if (device != null) {
      // Removing the entry first makes the idle timer's identity test fail, so it does nothing
      // later.
      centrals.remove(device.getAddress());
      cancel(device);
    }
  }

  /** Whether the device is held as a central. */
  boolean holds(BluetoothDevice device) {
    return centrals.containsKey(device.getAddress());
  }

  /**
   * Responses are dropped once the server is gone.
   */
  private void respond(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
    if (server == null) {
      return;
    }
    try {
      server.sendResponse(device, requestId, status, offset, value);
    } catch (SecurityException e) {
      Log.w(Glue.TAG, "a GATT response is not allowed");
    }
  }

  /**
   * Answer a central's read of {@code characteristic}: the record from the asked
   * offset for the record characteristic, the standard attribute errors for
   * anything else and a position past the end.
   */
  private void readRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
    byte[] value = record;
    if (!Glue.RECORD_UUID.equals(characteristic.getUuid()) || value == null) {
      respond(device, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED, 0, null);
    } else if (offset > value.length) {
      respond(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, 0, null);
    } else {
      respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, Arrays.copyOfRange(value, offset, value.length));
    }
  }

  private void writeRequest(
      BluetoothDevice device,
      int requestId,
      BluetoothGattCharacteristic characteristic,
      boolean longWrite,
      boolean responseNeeded,
      int offset,
      byte[] value) {
    // sound is false for any other characteristic or a null value, which leaves the answer at
    // GATT_WRITE_NOT_PERMITTED and reports nothing.
    boolean sound = Glue.HELLO_UUID.equals(characteristic.getUuid()) && value != null;
    int status = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
    byte[] whole = null;
    // The ceiling counts offset plus piece length, so a prepared piece that would carry the pile
    // past BYTES_MOST fails even when each piece is small.
    if (sound && value.length + offset > Glue.BYTES_MOST) {
      // A write past the ceiling drops the whole hello.
      prepared.remove(device.getAddress());
      status = BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
    } else if (sound) {
      // Starts as an offset error; only an accepted append or a plain write at offset 0 turns it
      // into success.
      status = BluetoothGatt.GATT_INVALID_OFFSET;
      if (longWrite) {
        ByteArrayOutputStream buffer = prepared.get(device.getAddress());
        if (buffer == null) {
          buffer = new ByteArrayOutputStream();
          prepared.put(device.getAddress(), buffer);
        }
        // GATT's prepared writes are append-only and ordered: an offset
        // that does not continue the pile drops the pile.
        if (offset != buffer.size()) {
          prepared.remove(device.getAddress());
        } else {
          // Pieces of 18 bytes at offsets 0 and 18 grow the pile to 36; a next piece at offset 30
          // drops it and is answered GATT_INVALID_OFFSET.
          buffer.write(value, 0, value.length);
          status = BluetoothGatt.GATT_SUCCESS;
        }
      } else if (offset == 0) {
        whole = value;
        status = BluetoothGatt.GATT_SUCCESS;
      }
      // A plain write at a nonzero offset does not become the hello.
    }
    // The response echoes the offset and value, and goes out before the hello is reported.
    if (responseNeeded) {
      respond(device, requestId, status, offset, value);
    }
    // Only a plain write sets whole; prepared pieces wait for executeWrite.
    if (whole != null) {
      helloed(device);
      Glue.report(Glue.EV_HELLO, Glue.peer(device), 0, whole, null);
    }
  }

  private void executeWrite(BluetoothDevice device, int requestId, boolean execute) {
    // The pile is taken out whether the write is executed or cancelled, so the next long write
    // starts empty.
    ByteArrayOutputStream buffer = prepared.remove(device.getAddress());
    // Answered with success in every case, including when no pile exists.
    respond(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
    if (execute && buffer != null && buffer.size() > 0) {
      helloed(device);
      Glue.report(Glue.EV_HELLO, Glue.peer(device), 0, buffer.toByteArray(), null);
    }
  }

  private void descriptorWrite(
      BluetoothDevice device,
      int requestId,
      BluetoothGattDescriptor descriptor,
      boolean responseNeeded,
      int offset,
      byte[] value) {
    // Any write to the descriptor is accepted whatever its value; the value is not kept.
    boolean granted = Glue.CCCD_UUID.equals(descriptor.getUuid());
    if (responseNeeded) {
      respond(device, requestId, granted ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED, offset, value);
    }
  }

  /** Per-central bookkeeping: whether its hello arrived. */
  private static final class Central {
    /**
     * Set by a hello, plain or executed; the idle timer drops a Central that still lacks it.
     */
    boolean helloed;
  }

  /**
   * Each framework callback only posts to Glue, so the maps are changed by the posted work.
   */
  private final class Callback extends BluetoothGattServerCallback {
    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        Glue.post(() -> connected(device));
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        // A disconnect drops the address's pile, MTU and Central; answered stays, keyed by peer
        // and bounded by time.
        Glue.post(() -> {
          prepared.remove(device.getAddress());
          mtus.remove(device.getAddress());
          centrals.remove(device.getAddress());
        });
      }
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
      // A later MTU change overwrites the earlier one.
      Glue.post(() -> mtus.put(device.getAddress(), mtu));
    }

    @Override
    public void onCharacteristicReadRequest(
        BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
      Glue.post(() -> readRequest(device, requestId, offset, characteristic));
    }

    @Override
    public void onCharacteristicWriteRequest(
        BluetoothDevice device,
        int requestId,
        BluetoothGattCharacteristic characteristic,
        boolean preparedWrite,
        boolean responseNeeded,
        int offset,
        byte[] value) {
      Glue.post(() -> writeRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value));
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
      Glue.post(() -> executeWrite(device, requestId, execute));
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
      // Every descriptor read is answered with the disabled value.
      Glue.post(() -> respond(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
    }

    @Override
    public void onDescriptorWriteRequest(
        BluetoothDevice device,
        int requestId,
        BluetoothGattDescriptor descriptor,
        boolean preparedWrite,
        boolean responseNeeded,
        int offset,
        byte[] value) {
      Glue.post(() -> descriptorWrite(device, requestId, descriptor, responseNeeded, offset, value));
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
      // A confirmed indication needs nothing more, since answer already stamped its time.
      if (status != BluetoothGatt.GATT_SUCCESS) {
        // The welcome never reached this central.
        Glue.post(() -> Glue.report(Glue.EV_PEER_FAILED, Glue.peer(device), status, null, "the welcome's indication was not confirmed"));
      }
    }
  }
}
