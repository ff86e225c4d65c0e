/* Stand-in for the Android support library (served only as AARs, and called under short names):
 * the app-compat activity base; f() looks fragments up by id. */
package android.support.v7.a;

import android.app.Activity;
import android.app.Fragment;

public class d extends Activity {
    /** Finds this activity's fragments. */
    public class Fragments {
        public Fragment a(int id) {
            return getFragmentManager().findFragmentById(id);
        }
    }

    public Fragments f() {
        return new Fragments();
    }
}
