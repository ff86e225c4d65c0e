/*
 * Starts the main screen and checks its first state: the status text, the profil folder on
 * external storage and BluetoothChatService.currentScreen. It then checks that two of its button
 * handlers start Config_Menu and Last_Coord_google_map.
 */
package ua.prinonex.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import smd.ua.markV2.R;

@RunWith(RobolectricTestRunner.class)
public class MainWindowActivityTest extends AppTest {

    @Test
    public void startShowsTheMainScreenAndItsButtonsOpenTheScreens() {
        MainWindowActivity main = Robolectric.buildActivity(MainWindowActivity.class).setup().get();
        assertEquals("Not connected", ((TextView) main.findViewById(R.id.status)).getText().toString());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Mark Connect/profil").isDirectory());
        assertEquals("Main", BluetoothChatService.currentScreen);

        main.config_menu(null);
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // activity started after it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Config_Menu.class.getName(), next.getComponent().getClassName());
        main.last_coord_google(null);
        assertEquals(Last_Coord_google_map.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
