package world.versa.nearby;

import android.app.Activity;
import android.os.Handler;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native caller: a shadow of {@link Glue} whose native {@code event} records each
 * event, and lets a test wait for one by counted short sleeps (the clock stands still in here).
 */
@Implements(Glue.class)
public class Caller {
    /** One event as the native side gets it. */
    public static final class Event {
        public final int kind, peer;
        public final long count;
        public final byte[] bytes;
        public final String text;

        Event(int kind, int peer, long count, byte[] bytes, String text) {
            this.kind = kind;
            this.peer = peer;
            this.count = count;
            this.bytes = bytes;
            this.text = text;
        }

        @Override public String toString() {
            return "event " + kind + " peer " + peer + " count " + count
                    + (bytes == null ? "" : " bytes " + bytes.length) + (text == null ? "" : " \"" + text + "\"");
        }
    }

    static final List<Event> events = new ArrayList<>();
    /** The host activity's controller, from {@link #begin}. */
    static ActivityController<Activity> host;

    @Implementation
    protected static void event(int kind, int peer, long count, byte[] bytes, String text) {
        synchronized (events) {
            events.add(new Event(kind, peer, count, bytes, text));
        }
    }

    /** The events of a kind so far. */
    public static List<Event> all(int kind) {
        List<Event> found = new ArrayList<>();
        synchronized (events) {
            for (Event event : events) if (event.kind == kind) found.add(event);
        }
        return found;
    }

    /** Waits for the {@code nth} event of a kind (from 1), idling the main looper; null if none comes. */
    public static Event await(int kind, int nth) {
        for (int round = 0; round < 500; round++) {
            ShadowLooper.idleMainLooper();
            List<Event> found = all(kind);
            if (found.size() >= nth) return found.get(nth - 1);
            sleep(10);
        }
        return null;
    }

    public static Event await(int kind) {
        return await(kind, 1);
    }

    /** Waits until Glue's radio thread has run everything posted to it so far. */
    public static void settle() {
        final boolean[] done = {false};
        Glue.handler.post(() -> {
            synchronized (done) { done[0] = true; }
        });
        for (int round = 0; round < 3000; round++) {
            ShadowLooper.idleMainLooper();
            synchronized (done) { if (done[0]) return; }
            sleep(1);
        }
        throw new AssertionError("Glue's thread did not settle");
    }

    /** Runs work on Glue's radio thread, as the system's callbacks come there, and waits for it. */
    public static void onRadio(Runnable work) {
        Glue.handler.post(work);
        settle();
    }

    /** A fresh start: the last test's Glue let go of, no events, and a host activity. */
    public static Activity begin() {
        Handler old = Glue.handler;
        if (old != null) old.getLooper().quit();
        Glue.handler = null;
        synchronized (events) {
            events.clear();
        }
        host = Robolectric.buildActivity(Activity.class).setup();
        return host.get();
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }
}
