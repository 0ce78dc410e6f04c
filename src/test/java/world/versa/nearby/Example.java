/*
 * Calls Glue's caller-facing methods once each and prints their results and every recorded event,
 * without asserting anything. Caller.begin resets the state and supplies the activity. The final
 * settle lets the radio thread finish the request, multicast and stop before the events are
 * listed.
 */
package world.versa.nearby;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The caller's part, and no more: run it with {@code mvn -B -q test -Dtest=Example}. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Caller.class, instrumentedPackages = "world.versa.nearby")
public class Example {
    @Test
    public void run() {
        Activity activity = Caller.begin();
        System.out.println("start: " + Glue.start(activity));
        System.out.println("caps: " + Arrays.toString(Glue.caps()));
        System.out.println("state: " + Arrays.toString(Glue.state()));
        // Bracketed so the ends of the returned text are visible.
        System.out.println("networks: [" + Glue.networks() + "]");
        Glue.request(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.NEARBY_WIFI_DEVICES});
        Glue.multicast(true);
        Glue.stopAll();
        Caller.settle();
        for (Caller.Event event : Caller.events) System.out.println(event);
    }
}
