/*
 * Base class for Robolectric tests that resets the app's static state around each test. Before a
 * test it mounts external storage, stops and drops the shared Bluetooth service, and clears the
 * profile choice and the exchange log. After a test it restores the default locale and lowers the
 * static flags that keep screen watcher threads running. wifiOnly sets up a connection state with
 * Wi-Fi and no mobile network.
 */
package ua.prinonex.mark;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Locale;

/** Each test starts as a fresh start of the app would: no link, no profile chosen, storage mounted. */
public abstract class AppTest {
    /**
     * Captured when the test instance is built, so a language applied by
     * MainWindowActivity.onCreate is undone afterwards.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void freshStart() {
        // Profile files and folders live on external storage, so it must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The service is static and outlives an activity. Without this, the next onCreate would
        // reuse a service bound to an earlier test's handler and link.
        if (MainWindowActivity.chatService != null) {
            MainWindowActivity.chatService.stop();
            MainWindowActivity.chatService = null;
        }
        MainWindowActivity.selectedProfile = "";
        // Clearing the loaded name makes loadSettings choose the first profile again.
        MainWindowActivity.profileName = "";
        MainWindowActivity.exchangeLog.clear();
    }

    /** The device has Wi-Fi and no mobile radio. */
    static void wifiOnly() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null entry removes the mobile network, leaving Wi-Fi as the only connected type.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
        // What the screens' onStop does: their watcher threads end.
        Map_View.running = Last_Coord.running = Find_Div.running = Last_Coord_google_map.active = false;
        Parking_Map.isActive = Theft_Map.isActive = Sixteen_Last_Coord.mapActive = false;
    }
}
