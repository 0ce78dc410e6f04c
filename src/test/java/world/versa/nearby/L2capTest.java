/*
 * Exercises Glue's L2CAP channels in Robolectric: listening, accepting subject to answered state
 * and a cap, opening outgoing channels, moving bytes, and closing. listening() starts Glue with a
 * served record, brings up the L2CAP medium and captures the listener socket by reflection.
 * connects() then plays a device connecting to that listener and waits until Glue has taken the
 * socket. Results come from Caller's events and from the shadow sockets' streams and state.
 */
package world.versa.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

/** The L2CAP jobs: listen, accept, open, send, receive, close. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Caller.class, BleShadows.Server.class}, instrumentedPackages = "world.versa.nearby")
public class L2capTest {
    private BluetoothServerSocket listener;

    private void listening() {
        android.app.Activity activity = Caller.begin();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Glue.start(activity);
        Glue.serve(new byte[]{1});
        Glue.bringUp(Glue.MEDIUM_L2CAP, null, null);
        // The listener field is read only after the listening event, once it has been set.
        assertNotNull(Caller.await(Glue.EV_L2CAP_LISTENING));
        listener = ReflectionHelpers.getField(Glue.l2cap, "server");
    }

    @Test
    public void acceptsTheAnsweredAtOnceAndOthersOnlyOnceAnswered() throws Exception {
        listening();
        // Device 1 is answered before it connects, so it opens at once. Device 2 connects before
        // its answer, and device 3 never gets one.
        Glue.answer(Glue.peer(device(1)), new byte[]{7});
        BluetoothSocket first = connects(1), late = connects(2), never = connects(3);
        Caller.Event open = Caller.await(Glue.EV_L2CAP_OPEN);
        assertEquals(Glue.peer(device(1)), open.peer);
        // Bytes fed into the accepted socket come out as an EV_L2CAP_BYTES event.
        shadowOf(first).getInputStreamFeeder().write(new byte[]{4, 5, 6});
        assertArrayEquals(new byte[]{4, 5, 6}, Caller.await(Glue.EV_L2CAP_BYTES).bytes);
        assertTrue(Glue.sendL2cap(open.peer, new byte[]{8, 9}));
        byte[] out = new byte[2];
        assertEquals(2, shadowOf(first).getOutputStreamSink().read(out));
        assertArrayEquals(new byte[]{8, 9}, out);
        // A send to a peer without an open channel returns false.
        assertFalse(Glue.sendL2cap(Glue.peer(device(3)), new byte[]{1}));
        Glue.answer(Glue.peer(device(2)), new byte[]{7});
        Caller.settle();
        // After its answer, device 2 opens once UNANSWERED_MOST_MS has passed, while device 3,
        // still unanswered, is closed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(L2cap.UNANSWERED_MOST_MS));
        assertEquals(Glue.peer(device(2)), Caller.await(Glue.EV_L2CAP_OPEN, 2).peer);
        Caller.settle();
        assertTrue(closed(never));
        assertEquals(2, Caller.all(Glue.EV_L2CAP_OPEN).size());
        // Ending the input stream is reported as that channel closing.
        shadowOf(late).getInputStreamFeeder().close();
        assertEquals(Glue.peer(device(2)), Caller.await(Glue.EV_L2CAP_CLOSED).peer);
        // stopL2cap closes the remaining channel and reports it.
        Glue.stopL2cap();
        assertEquals(open.peer, Caller.await(Glue.EV_L2CAP_CLOSED, 2).peer);
        assertTrue(closed(first));
    }

    @Test
    public void opensToASeenPeerAndClosesQuietly() throws Exception {
        listening();
        int peer = Glue.peer(device(4)), other = Glue.peer(device(5));
        // The second argument comes back as the open event's count.
        Glue.openL2cap(peer, 0x80);
        Caller.Event open = Caller.await(Glue.EV_L2CAP_OPEN);
        assertEquals(peer, open.peer);
        assertEquals(0x80, open.count);
        BluetoothSocket socket = channel(peer);
        // closeL2cap closes the socket without an EV_L2CAP_CLOSED event, as the single closed
        // event at the end shows.
        Glue.closeL2cap(peer);
        Caller.settle();
        assertTrue(closed(socket));
        Glue.openL2cap(peer, 0x80);
        Caller.await(Glue.EV_L2CAP_OPEN, 2);
        socket = channel(peer);
        // disconnect closes the channel quietly as well.
        Glue.disconnect(peer);
        Caller.settle();
        assertTrue(closed(socket));
        // The latch blocks Glue's radio thread while openL2cap and cancelJoin are called. After
        // the release and the waits, other holds no channel.
        CountDownLatch hold = new CountDownLatch(1);
        Glue.handler.post(() -> {
            try { hold.await(); } catch (InterruptedException ignored) { }
        });
        Glue.openL2cap(other, 0x81);
        Glue.cancelJoin();
        hold.countDown();
        Caller.settle();
        Thread.sleep(100);
        Caller.settle();
        assertFalse(Glue.l2cap.holds(other));
        // An unknown peer number gets an EV_L2CAP_CLOSED event carrying that number, the only
        // closed event in this test.
        Glue.openL2cap(-3, 0x80);
        assertEquals(-3, Caller.await(Glue.EV_L2CAP_CLOSED).peer);
        assertEquals(1, Caller.all(Glue.EV_L2CAP_CLOSED).size());
        assertEquals(2, Caller.all(Glue.EV_L2CAP_OPEN).size());
    }

    private static BluetoothSocket channel(int peer) {
        // Reaches a peer's socket through L2cap's private channels map, by reflection.
        return ReflectionHelpers.getField(((Map<?, ?>) ReflectionHelpers.getField(Glue.l2cap, "channels")).get(peer), "socket");
    }

    @Test
    public void capsTheAcceptedAndReplacesADevicesOwnChannel() throws Exception {
        listening();
        Glue.answer(Glue.peer(device(1)), new byte[]{7});
        BluetoothSocket old = connects(1);
        Caller.await(Glue.EV_L2CAP_OPEN);
        // A second connection from the same device replaces its channel and closes the old socket.
        BluetoothSocket renewed = connects(1);
        Caller.await(Glue.EV_L2CAP_OPEN, 2);
        assertTrue(closed(old));
        // With the renewed channel, these make ACCEPTED_MOST accepted sockets, none of them
        // answered.
        for (int i = 10; i < 10 + L2cap.ACCEPTED_MOST - 1; i++) connects(i);
        Glue.answer(Glue.peer(device(2)), new byte[]{7});
        BluetoothSocket over = connects(2);
        Caller.settle();
        // At the cap, even an answered device's new socket is closed, while the renewed one stays
        // open; no close event is sent.
        assertTrue(closed(over));
        assertFalse(closed(renewed));
        assertEquals(2, Caller.all(Glue.EV_L2CAP_OPEN).size());
        assertTrue(Caller.all(Glue.EV_L2CAP_CLOSED).isEmpty());
        // Releasing the medium closes the open channel and reports it.
        Glue.release(Glue.MEDIUM_L2CAP);
        assertNotNull(Caller.await(Glue.EV_L2CAP_CLOSED));
    }

    /** A device connects to the listener; waits until Glue has taken it. */
    private BluetoothSocket connects(int n) throws InterruptedException {
        BluetoothSocket socket = shadowOf(listener).deviceConnected(device(n));
        BlockingQueue<?> waiting = ReflectionHelpers.getField(shadowOf(listener), "sockets");
        // Polls the shadow listener's queue until Glue's accept has taken the socket, for at most
        // 300 rounds of 5 ms. It then waits and settles so Glue finishes handling the socket.
        for (int round = 0; round < 300 && !waiting.isEmpty(); round++) Thread.sleep(5);
        Thread.sleep(50);
        Caller.settle();
        return socket;
    }

    private static boolean closed(BluetoothSocket socket) {
        // The shadow's private state field is compared by its string form.
        return "CLOSED".equals(String.valueOf((Object) ReflectionHelpers.getField(shadowOf(socket), "state")));
    }

    private static BluetoothDevice device(int n) {
        return ShadowBluetoothDevice.newInstance(String.format("AA:BB:CC:00:00:%02X", n));
    }
}
