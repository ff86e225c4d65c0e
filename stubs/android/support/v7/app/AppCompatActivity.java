/* Stand-in for the Android support library (served only as AARs): the app-compat activity base;
 * its fragment manager looks fragments up by id. */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {
    /**
     * Returns the platform fragment manager; the real AppCompatActivity returns the support
     * library's own FragmentManager.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
