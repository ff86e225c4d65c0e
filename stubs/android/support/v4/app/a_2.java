/* Stand-in for the Android support library (served only as AARs, and called under short names):
 * the permission check, which asks the framework. */
package android.support.v4.app;

import android.content.Context;
import android.os.Process;

public class a_2 {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
