/* Stand-in for the Android support library (served only as AARs, and called under short names):
 * ActivityCompat's permission check, the same as a_2's. */
package android.support.v4.app;

import android.content.Context;

public class ActivityCompat extends a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return a(context, permission);
    }
}
