package ua.prinonex.mark;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Locale;

/** Each test starts as a fresh start of the app would: no link, no profile chosen, storage mounted. */
public abstract class AppTest {
    private final Locale locale = Locale.getDefault();

    @Before
    public void freshStart() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (MainWindowActivity.chatService != null) {
            MainWindowActivity.chatService.stop();
            MainWindowActivity.chatService = null;
        }
        MainWindowActivity.selectedProfile = "";
        MainWindowActivity.profileName = "";
        MainWindowActivity.exchangeLog.clear();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
        // What the screens' onStop does: their watcher threads end.
        Map_View.running = Last_Coord.running = Find_Div.running = Last_Coord_google_map.active = false;
        Parking_Map.isActive = Theft_Map.isActive = Sixteen_Last_Coord.mapActive = false;
    }
}
