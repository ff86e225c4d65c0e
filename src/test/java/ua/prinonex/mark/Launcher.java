/*
 * start resolves the MAIN/LAUNCHER activities of the app's own package, loads the first by class
 * name and sets it up with the same intent. print then walks the decor view depth first.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the activity the manifest names as launcher, under Robolectric, and prints what its
 * screen shows. Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; with none declared this throws IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        System.out.println("== " + activity.getTitle() + " (" + launcher.activityInfo.name + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    /** Prints each shown text, with the click handler of a button, indented by depth. */
    static void print(View view, String indent) {
        // An invisible or gone view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons are TextViews too, so their labels print here under the class's simple name.
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Only groups with an id add two spaces, so unnamed wrapper layouts do not deepen
                // the indent.
                print(((ViewGroup) view).getChildAt(i), view.getId() == View.NO_ID ? indent : indent + "  ");
            }
        }
    }
}
