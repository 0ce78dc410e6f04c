/*
 * Drives the guest's side of a GATT exchange with a host, keeping one Link per peer number in
 * links. read opens a link when none is held, and that link's callbacks then run in order:
 * connect, MTU request, service discovery and the record read, whose result is reported through
 * Glue. write needs a link whose discovery has finished: it subscribes to the welcome's
 * indications, the host's acknowledgement triggers the hello write, and an arriving welcome is
 * reported. A failure reports EV_PEER_FAILED once and closes the link, while a disconnect after a
 * welcome ends the link quietly.
 */
package world.versa.nearby;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * The guest's GATT half: reads a host's record, subscribes to its welcome
 * and writes the hello, one link per numbered host.
 */
final class GattGuest {
  /**
   * Links keyed by peer number. An entry stays from read until disconnect, stopAll or a failure
   * removes it, so holds and a second read see the same Link.
   */
  private final HashMap<Integer, Link> links = new HashMap<>();

  /**
   * Read the numbered host's record, connecting first when no link is
   * held. A second call with the same number reads again.
   */
  void read(int peer) {
    // A held link only needs the flag: if discovery is still running, onServicesDiscovered sees
    // recordAsked and reads then.
    Link link = links.get(peer);
    if (link != null) {
      link.recordAsked = true;
      if (link.ready) {
        link.readRecord();
      }
      return;
    }
    BluetoothDevice device = Glue.device(peer);
    if (device == null) {
      Glue.report(Glue.EV_PEER_FAILED, peer, 0, null, "no device of that number was seen");
      return;
    }
    // The link goes into the map before connecting, so fail, which removes only its own entry,
    // also clears it when connectGatt gives nothing.
    link = new Link(peer);
    link.recordAsked = true;
    links.put(peer, link);
    try {
      // Connects directly (autoConnect false) over LE at the 1M PHY, with callbacks delivered on
      // Glue.handler.
      link.gatt = device.connectGatt(Glue.context, false, link, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, Glue.handler);
    } catch (SecurityException e) {
      link.gatt = null;
    }
    if (link.gatt == null) {
      link.fail(0, "the host could not be connected to");
    }
  }

  /**
   * Send {@code hello} over the host's numbered link, which must hold the host's
   * record. Android serves one request at a time, so the hello goes only
   * when the welcome's subscription was acknowledged.
   */
  void write(int peer, byte[] hello) {
    // A write before the record's discovery finished is refused with a report, and any held link
    // is left open.
    Link link = links.get(peer);
    if (link == null || !link.ready) {
      Glue.report(Glue.EV_PEER_FAILED, peer, 0, null, "the host's record was not read first");
      return;
    }
    // The hello is kept on the link because it is sent only later, from onDescriptorWrite, once
    // the host acknowledges the subscription.
    link.hello = hello;
    BluetoothGattCharacteristic welcome = link.characteristic(Glue.WELCOME_UUID);
    BluetoothGattDescriptor cccd = welcome == null ? null : welcome.getDescriptor(Glue.CCCD_UUID);
    if (cccd == null) {
      link.fail(0, "the host serves no welcome");
      return;
    }
    boolean sent = false;
    try {
      // Enables local delivery of the welcome's changes; the descriptor write below asks the host
      // itself to indicate.
      link.gatt.setCharacteristicNotification(welcome, true);
      byte[] value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
      // API 33 added the overload that takes the value and returns a status code; earlier releases
      // set the value on the descriptor and return a boolean.
      if (Build.VERSION.SDK_INT >= 33) {
        int status = link.gatt.writeDescriptor(cccd, value);
        sent = status == BluetoothStatusCodes.SUCCESS;
      } else {
        cccd.setValue(value);
        sent = link.gatt.writeDescriptor(cccd);
      }
    } catch (SecurityException e) {
      sent = false;
    }
    // Success here only means the request was queued; its outcome arrives in onDescriptorWrite.
    if (!sent) {
      link.fail(0, "the welcome could not be subscribed to");
    }
  }

  /** End the host's link. Quiet when there is no such link. */
  void disconnect(int peer) {
    // The entry is removed here because close itself never touches links.
    Link link = links.remove(peer);
    if (link != null) {
      link.close();
    }
  }

  /** Whether a link to the numbered host is held. */
  boolean holds(int peer) {
    return links.containsKey(peer);
  }

  /** Closes every link. */
  void stopAll() {
    // Closes from a copy of the values and clears the map afterwards; close sets each link's
    // closed flag, so their later callbacks return at once.
    for (Link link : new ArrayList<Link>(links.values())) {
      link.close();
    }
    links.clear();
  }

  /**
   * One connection's state and its callback. ready turns true once discovery finds the service,
   * recordAsked holds a pending read, discovering keeps discovery to one request, welcomed turns a
   * later disconnect into a finish, and closed makes every callback after close or fail return at
   * once.
   */
  private final class Link extends BluetoothGattCallback {
    final int peer;
    BluetoothGatt gatt;
    byte[] hello;
    boolean ready;
    boolean recordAsked;
    boolean discovering;
    boolean welcomed;
    boolean closed;

    Link(int peer) {
      this.peer = peer;
    }

    /**
     * Null when there is no connection, the service is not discovered or the characteristic is
     * absent; callers treat null as a failure.
     */
    BluetoothGattCharacteristic characteristic(UUID uuid) {
      BluetoothGattService service = gatt == null ? null : gatt.getService(Glue.SERVICE_UUID);
      return service == null ? null : service.getCharacteristic(uuid);
    }

    void readRecord() {
      BluetoothGattCharacteristic record = characteristic(Glue.RECORD_UUID);
      boolean started = false;
      if (record != null) {
        try {
          started = gatt.readCharacteristic(record);
        } catch (SecurityException e) {
          started = false;
        }
      }
      // A missing characteristic, a refused request and a missing permission all leave started
      // false and end the link.
      if (!started) {
        fail(0, "the host's record could not be read");
      }
    }

    void writeHello() {
      BluetoothGattCharacteristic characteristic = characteristic(Glue.HELLO_UUID);
      boolean sent = false;
      if (characteristic != null) {
        try {
          if (Build.VERSION.SDK_INT >= 33) {
            // WRITE_TYPE_DEFAULT asks for a write with response, so the host's answer comes back
            // through onCharacteristicWrite.
            int status = gatt.writeCharacteristic(characteristic, hello, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            sent = status == BluetoothStatusCodes.SUCCESS;
          } else {
            characteristic.setValue(hello);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            sent = gatt.writeCharacteristic(characteristic);
          }
        } catch (SecurityException e) {
          sent = false;
        }
      }
      if (!sent) {
        fail(0, "the hello could not be written");
      }
    }

    /**
     * Reports once and closes; closed makes repeat calls return silently. The identity check keeps
     * a stale link from removing a newer Link stored under the same number.
     */
    void fail(int status, String reason) {
      if (closed) {
        return;
      }
      Glue.report(Glue.EV_PEER_FAILED, peer, status, null, reason);
      if (links.get(peer) == this) {
        links.remove(peer);
      }
      close();
    }

    void close() {
      closed = true;
      if (gatt != null) {
        try {
          gatt.disconnect();
          gatt.close();
        } catch (SecurityException e) {
        }
      }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      if (closed) {
        return;
      }
      // On success an MTU request goes first and discovery follows from onMtuChanged; if the
      // request is not accepted, discovery starts at once.
      if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
        boolean asked = false;
        try {
          asked = g.requestMtu(Glue.MTU_ASKED);
        } catch (SecurityException e) {
          asked = false;
        }
        if (!asked) {
          discover();
        }
      } else if (welcomed) {
        // Once welcomed, the link's end is the finish, not a failure.
        if (links.get(peer) == this) {
          links.remove(peer);
        }
        close();
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED
          || status != BluetoothGatt.GATT_SUCCESS) {
        // A non-success status fails the link even for a connected state, while a success status
        // in any other intermediate state changes nothing.
        fail(status, "the host's GATT link closed");
      }
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
      // Discovery follows whatever MTU status arrives; the MTU's value is not kept here.
      if (!closed) {
        discover();
      }
    }

    private void discover() {
      // Both onMtuChanged and the fallback in onConnectionStateChange can reach here; the flag
      // lets only the first one ask.
      if (discovering) {
        return;
      }
      discovering = true;
      boolean asked = false;
      try {
        asked = gatt.discoverServices();
      } catch (SecurityException e) {
        asked = false;
      }
      if (!asked) {
        fail(0, "the host's services could not be asked");
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      if (closed) {
        return;
      }
      if (status != BluetoothGatt.GATT_SUCCESS
          || g.getService(Glue.SERVICE_UUID) == null) {
        fail(status, "the host serves no nearby service");
        return;
      }
      // ready lets write and later reads act directly; a read asked while connecting is served
      // here.
      ready = true;
      if (recordAsked) {
        readRecord();
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value,
        int status) {
      record(c, value, status);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      // Before API 33 the value arrives only on the characteristic.
      if (Build.VERSION.SDK_INT < 33) {
        record(c, c.getValue(), status);
      }
    }

    private void record(BluetoothGattCharacteristic c, byte[] value, int status) {
      // Reads of other characteristics are ignored, as are results arriving after close.
      if (closed || !Glue.RECORD_UUID.equals(c.getUuid())) {
        return;
      }
      if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
        fail(status, "the host's record was not read");
      } else if (value.length > Glue.BYTES_MOST) {
        fail(0, "the host's record is past its most");
      } else {
        recordAsked = false;
        Glue.report(Glue.EV_RECORD, peer, 0, value, null);
      }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
      if (closed || !Glue.CCCD_UUID.equals(descriptor.getUuid())) {
        return;
      }
      // An acknowledged subscription with a stored hello moves on to the hello write; a refused
      // one ends the link.
      if (status != BluetoothGatt.GATT_SUCCESS || hello == null) {
        fail(status, "the welcome was not subscribed to");
      } else {
        writeHello();
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      if (closed) {
        return;
      }
      // A refused write names the failure.
      if (status != BluetoothGatt.GATT_SUCCESS) {
        // A successful write needs no step here; the link then waits for the host's welcome
        // indication.
        fail(status, "the hello was not written");
      }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
      welcome(c, value);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
      // Before API 33 the value arrives only on the characteristic.
      if (Build.VERSION.SDK_INT < 33) {
        welcome(c, c.getValue());
      }
    }

    private void welcome(BluetoothGattCharacteristic c, byte[] value) {
      // A null value is ignored without failing the link.
      if (closed || !Glue.WELCOME_UUID.equals(c.getUuid()) || value == null) {
        return;
      }
      if (value.length > Glue.BYTES_MOST) {
        fail(0, "the host's welcome is past its most");
      } else {
        // Setting welcomed before reporting makes any disconnect from here on a finish rather than
        // a failure.
        welcomed = true;
        Glue.report(Glue.EV_WELCOME, peer, 0, value, null);
      }
    }
  }
}
