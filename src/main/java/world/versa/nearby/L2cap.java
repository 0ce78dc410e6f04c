package world.versa.nearby;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** L2CAP channels, insecure (no pairing): a listener for the host and dials to seen devices.
 * An accepted channel is kept only once its device is welcomed by the GATT host, and is
 * closed if that does not happen in time.
 */
final class L2cap {

    /** How long an accepted channel waits for its device to be welcomed. */
    static final int UNANSWERED_MOST_MS = 5_000;
    /** Most accepted channels of other devices, held or waiting, before another is refused. */
    static final int ACCEPTED_MOST = 8;

    /** The most bytes one read takes. */
    private static final int READ_MOST = 4096;

    /** The channels now, by their device. */
    private final HashMap<Integer, Channel> channels = new HashMap<>();
    /** The dials in the minute of their dialing, so that they can be given up.
     */
    private final ArrayList<Connecting> connecting = new ArrayList<>();
    /** Most writes waiting on one channel; beyond it the oldest is dropped.
     */
    static final int WAITING_MOST = 64;

    private BluetoothServerSocket server;
    /** Accepted channels waiting for their device to be welcomed.
     */
    private int pending;

    /** Listens for channels, or reports the PSM already listened on.
     */
    void listen() {
        // A second listen reports the PSM already in use rather than opening another listener.
        BluetoothServerSocket existing = server;
        if (existing != null) {
            Glue.report(Glue.EV_L2CAP_LISTENING, existing.getPsm(), 0, null, null);
            return;
        }
        if (Build.VERSION.SDK_INT < 29) {
            Glue.report(Glue.EV_L2CAP_CLOSED, 0, 0, null,
                    "this phone's Android is too old for an L2CAP channel");
            return;
        }
        BluetoothAdapter adapter = Glue.adapter();
        try {
            server = adapter == null ? null : adapter.listenUsingInsecureL2capChannel();
        } catch (IOException | SecurityException e) {
            server = null;
        }
        final BluetoothServerSocket created = server;
        if (created == null) {
            Glue.report(Glue.EV_L2CAP_CLOSED, 0, 0, null,
                    "no L2CAP channel could be listened for");
            return;
        }
        final int psm = created.getPsm();
        Glue.report(Glue.EV_L2CAP_LISTENING, psm, 0, null, null);
        // accept blocks, so it runs on its own thread. Each socket is posted with the server it
        // came from, so one from a replaced listener is closed in accepted.
        Thread listener = new Thread(() -> {
            while (true) {
                final BluetoothSocket socket;
                try {
                    socket = created.accept();
                } catch (IOException e) {
                    // Closing the server in stopListening makes accept throw, and that ends this
                    // thread.
                    return;
                }
                Glue.post(() -> accepted(created, Glue.peer(socket.getRemoteDevice()), socket, psm));
            }
        }, "versa-nearby-l2cap");
        listener.setDaemon(true);
        listener.start();
    }

    /** Stops listening and closes the channels it accepted. */
    void stopListening() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                Log.w(Glue.TAG, "the L2CAP listener's close: " + e.getClass().getSimpleName());
            }
        }
        // server is cleared before the channels close, so any accepted socket still queued is
        // closed unread.
        server = null;
        // The channels accepted through the listener go with it.
        ArrayList<Channel> held = new ArrayList<>();
        synchronized (channels) {
            for (Channel channel : channels.values()) {
                if (channel.accepted) held.add(channel);
            }
        }
        // A channel closed with a reason is removed and its closing is reported.
        for (Channel channel : held) channel.close("the host's L2CAP listener stopped");
    }

    /** Opens a channel to a seen device at the given PSM. */
    void open(int peer, int psm) {
        if (Build.VERSION.SDK_INT < 29) {
            Glue.report(Glue.EV_L2CAP_CLOSED, peer, 0, null,
                    "this phone's Android is too old for an L2CAP channel");
            return;
        }
        BluetoothDevice device = Glue.device(peer);
        if (device == null) {
            Glue.report(Glue.EV_L2CAP_CLOSED, peer, 0, null, "no device of that number was seen");
            return;
        }
        final BluetoothSocket socket;
        try {
            socket = device.createInsecureL2capChannel(psm);
        } catch (IOException | SecurityException e) {
            Glue.report(Glue.EV_L2CAP_CLOSED, peer, 0, null,
                    "the L2CAP channel was not opened");
            return;
        }
        // The dial is registered before its thread starts, so giveUp can find it from the first
        // moment.
        final Connecting connecting = new Connecting(peer, socket);
        synchronized (this.connecting) {
            this.connecting.add(connecting);
        }
        Thread dialer = new Thread(() -> {
            try {
                socket.connect();   // blocks until the channel is opened or fails
            } catch (IOException | SecurityException e) {
                // A dial that was given up is not reported.
                connecting.finish();
                // giveUp sets given before it closes the socket. The failure that close causes is
                // then not reported.
                if (!connecting.given) {
                    Glue.report(Glue.EV_L2CAP_CLOSED, peer, 0, null,
                            "the L2CAP channel was not opened");
                }
                return;
            }
            // Given up while it connected: the socket is closed and nothing reported.
            Glue.post(() -> {
                connecting.finish();
                if (connecting.given) {
                    quietly(socket);
                    return;
                }
                opened(peer, socket, psm, false);
            });
        }, "versa-nearby-l2cap");
        dialer.setDaemon(true);
        dialer.start();
    }

    /** Hands bytes to a device's channel; false if it has none or it is closed.
     */
    boolean send(int peer, byte[] bytes) {
        Channel channel;
        synchronized (channels) {
            channel = channels.get(peer);
        }
        return channel != null && channel.hand(bytes);
    }

    /** Closes a device's channel and gives up its dial, without a report.
     */
    void close(int peer) {
        // One may be let go of in the minute of its dial: given up, too, at once.
        giveUp(peer);
        final Channel channel;
        synchronized (channels) {
            channel = channels.remove(peer);
        }
        // Without a reason, the close reports nothing.
        if (channel != null) channel.close(null);
    }

    /** Gives up every dial in the air.
     */
    void giveUpAll() {
        giveUp(-1);
    }

    private void giveUp(int peer) {
        ArrayList<Connecting> held = new ArrayList<>();
        synchronized (connecting) {
            for (Connecting c : connecting) {
                // A negative peer gives up every dial.
                if (peer < 0 || c.peer == peer) held.add(c);
            }
        }
        for (Connecting c : held) {
            // given is set before the socket is closed, so the dialer sees it when its connect
            // fails.
            c.given = true;
            quietly(c.socket);
        }
    }

    /** Whether a device has a channel or a dial live.
     */
    boolean holds(int peer) {
        synchronized (channels) {
            if (channels.containsKey(peer)) return true;
        }
        synchronized (connecting) {
            for (Connecting c : connecting) {
                if (c.peer == peer) return true;
            }
        }
        return false;
    }

    void stopAll() {
        stopListening();
        giveUpAll();
        final ArrayList<Channel> all;
        synchronized (channels) {
            all = new ArrayList<>(channels.values());
            // The map is emptied before the closes, and close(null) does not touch it.
            channels.clear();
        }
        for (Channel channel : all) channel.close(null);
    }

    private void accepted(BluetoothServerSocket listener, int peer, BluetoothSocket socket, int psm) {
        // The listener stopped or was replaced since.
        if (server != listener) {
            quietly(socket);
            return;
        }
        // Hard cap: the accepted channels of other devices and those waiting; a device's own
        // channel is replaced by its new one.
        int held = pending;
        synchronized (channels) {
            for (Channel connected : channels.values()) {
                if (connected.accepted && connected.peer != peer) held++;
            }
        }
        if (held >= ACCEPTED_MOST) {
            Log.w(Glue.TAG, "an L2CAP channel closed unread: " + ACCEPTED_MOST + " held already");
            quietly(socket);
            return;
        }
        // The welcoming is waited for, and not forever.
        if (Glue.gattHost.answered(peer)) {
            opened(peer, socket, psm, true);
            return;
        }
        // pending is lowered when the delayed check runs, whatever its outcome.
        pending++;
        Glue.handler.postDelayed(() -> {
            pending--;
            // There is one check after UNANSWERED_MOST_MS, not a polling.
            if (server == listener && Glue.gattHost.answered(peer)) {
                opened(peer, socket, psm, true);
                return;
            }
            // Not welcomed in time, or the listener is gone: closed, not reported.
            Log.w(Glue.TAG, "an L2CAP channel closed: its device was not welcomed in its time");
            quietly(socket);
        }, UNANSWERED_MOST_MS);
    }

    private void opened(int peer, BluetoothSocket socket, int psm, boolean accepted) {
        final Channel channel = new Channel(peer, socket, accepted);
        final Channel replaced;
        synchronized (channels) {
            replaced = channels.put(peer, channel);
        }
        // The old channel is closed without a reason, so nothing is reported and the map keeps the
        // new one.
        if (replaced != null) replaced.close(null);
        Glue.report(Glue.EV_L2CAP_OPEN, peer, psm, null, null);
        channel.start();
    }

    private static void quietly(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** One dial in the air, kept until it is answered or given up.
     */
    private final class Connecting {
        final int peer;
        final BluetoothSocket socket;
        volatile boolean given;

        Connecting(int peer, BluetoothSocket socket) {
            this.peer = peer;
            this.socket = socket;
        }

        void finish() {
            synchronized (connecting) {
                connecting.remove(this);
            }
        }
    }

    /** One channel, from its opening until it is closed, read and written by a thread each,
     * holding the writes that wait to be sent.
     */
    private final class Channel {
        final int peer;
        final BluetoothSocket socket;
        /** Whether the other end opened it, through the listener.
         */
        final boolean accepted;
        private final ArrayDeque<byte[]> waiting = new ArrayDeque<>();
        private boolean closed;

        Channel(int peer, BluetoothSocket socket, boolean accepted) {
            this.peer = peer;
            this.socket = socket;
            this.accepted = accepted;
        }

        void start() {
            Thread reader = new Thread(this::read, "versa-nearby-l2cap-read");
            Thread writer = new Thread(this::write, "versa-nearby-l2cap-write");
            reader.setDaemon(true);
            writer.setDaemon(true);
            reader.start();
            writer.start();
        }

        synchronized boolean hand(byte[] bytes) {
            if (closed) return false;
            // At the cap the oldest waiting write is dropped.
            if (waiting.size() >= WAITING_MOST) waiting.pollFirst();
            waiting.addLast(bytes);
            // This wakes the writer waiting for a write.
            notifyAll();
            return true;
        }

        private void read() {
            byte[] buffer = new byte[READ_MOST];
            final InputStream in;
            try {
                in = socket.getInputStream();
            } catch (IOException e) {
                close("the L2CAP channel failed");
                return;
            }
            while (true) {
                final int n;
                try {
                    // Closing the socket makes this read throw, and the close it then calls
                    // returns at once.
                    n = in.read(buffer);
                } catch (IOException e) {
                    close("the L2CAP channel failed");
                    return;
                }
                if (n < 0) {   // end of stream: the other end closed it
                    close("the L2CAP channel was closed");
                    return;
                }
                if (n == 0) continue;   // nothing read
                // The bytes are copied, since the buffer is reused by the next read.
                Glue.report(Glue.EV_L2CAP_BYTES, peer, 0, Arrays.copyOf(buffer, n), null);
            }
        }

        private void write() {
            final OutputStream out;
            try {
                out = socket.getOutputStream();
            } catch (IOException e) {
                close("the L2CAP channel failed");
                return;
            }
            while (true) {
                final byte[] bytes;
                synchronized (this) {
                    // The loop waits again after a wakeup that brings no write and no close.
                    while (waiting.isEmpty() && !closed) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            close("the L2CAP channel's writer was stopped");
                            return;
                        }
                    }
                    // Once closed, the writes still waiting are dropped unsent.
                    if (closed) return;
                    bytes = waiting.pollFirst();
                }
                try {
                    // Each write is flushed at once.
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    close("the L2CAP channel failed");
                    return;
                }
            }
        }

        /** Closes once. With a reason, the channel is removed from the channels if it is still
         * there and its closing is reported; without one, nothing is reported.
         */
        void close(String reason) {
            // closed is set under the lock, and notifyAll wakes the writer to see it. A second
            // close returns here.
            synchronized (this) {
                if (closed) return;
                closed = true;
                notifyAll();
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (reason != null) {
                synchronized (channels) {
                    // The channel is removed only while it is still the device's. A channel that
                    // replaced it is left in place.
                    if (channels.get(peer) == this) channels.remove(peer);
                }
                Glue.report(Glue.EV_L2CAP_CLOSED, peer, 0, null, reason);
            }
        }
    }
}
