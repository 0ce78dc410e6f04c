package world.versa.nearby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Caller.class, instrumentedPackages = "world.versa.nearby")
public class StartTest {
    @Test
    public void startReportsTheRadiosAndStateReadsTheSame() {
        Activity activity = Caller.begin();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Glue.start(activity);
        Caller.Event state = Caller.await(Glue.EV_STATE);
        assertEquals(Glue.ST_BLUETOOTH, state.peer & Glue.ST_BLUETOOTH);
        assertArrayEquals(new int[]{state.peer, (int) state.count}, Glue.state());
    }
}
