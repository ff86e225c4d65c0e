/*
 * Drives the Bluetooth path end to end through Robolectric, from picking a device to replies
 * reaching the main screen. It first checks that an empty device list ignores a click, then
 * connects through the picker and its result. It expects the access frame to carry the profile's
 * "secret" value, and checks that replies reach the status line.
 */
package ua.prinonex.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import smd.ua.markV2.R;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppTest {

    @Test
    public void pickedDeviceConnectsSendsTheAccessCodeAndRepliesReachTheMainScreen() throws Exception {
        // The profile is written before the main screen is built, because onCreate loads it.
        Profiles.write("car", "1234", "secret", "127.0.0.1", 8189);
        MainWindowActivity main = Robolectric.buildActivity(MainWindowActivity.class).setup().get();
        // Granted so that the device list can query and offer paired devices.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        DeviceListActivity none = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView nonePaired = (ListView) none.findViewById(R.id.paired_devices);
        shadowOf(nonePaired).populateItems();
        // With no tracker yet there is nothing to pick, and the click must not close the list.
        shadowOf(nonePaired).performItemClick(0);
        assertEquals(false, none.isFinishing());

        // From here on the test stands in for the tracker at the far end of the link.
        Tracker tracker = Tracker.socket();
        main.connect(null);
        Intent pick = shadowOf(main).getNextStartedActivity();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView paired = (ListView) list.findViewById(R.id.paired_devices);
        shadowOf(paired).populateItems();
        // The paired row shows the device name and its address on two lines.
        assertEquals("Mark\n" + Tracker.ADDRESS, ((TextView) paired.getChildAt(0)).getText().toString());
        shadowOf(paired).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Hands the picked address to onActivityResult, which asks the service to connect.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        // Waits for the service to report a connected state before checking the status line.
        tracker.waitFor(() -> MainWindowActivity.chatService.getState() == 3);
        assertEquals(main.getString(R.string.title_connected), ((TextView) main.findViewById(R.id.status)).getText().toString());
        // Connecting starts the access exchange, and the tracker must receive this exact frame,
        // built with the profile's "secret".
        assertEquals("18secret1111111111!", tracker.expect("18"));
        tracker.reply("ok");
        tracker.waitFor(() -> ((TextView) main.findViewById(R.id.status)).getText().toString().equals(main.getString(R.string.reply) + "ok"));
        // Two separate pieces are expected to show on the status line as the single reply "no".
        tracker.reply("n");
        tracker.reply("o");
        tracker.waitFor(() -> ((TextView) main.findViewById(R.id.status)).getText().toString().equals(main.getString(R.string.reply) + "no"));
    }
}
