/*
 * Drives the profile screens through Robolectric: the language menu, create, edit, choose, delete
 * and send-to-tracker. Profiles are written on disk with Profiles.write or saved through a
 * screen's Set_Config. The tests check each outcome in three ways: the latest toast, the .ini
 * text, or MainWindowActivity's static fields after loadSettings. MainWindowActivity is started
 * before the other screens so that its static state exists. tap and create are helpers for
 * choosing a list row and saving a fixed profile under a given name.
 */
package ua.prinonex.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import smd.ua.markV2.R;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest extends AppTest {
    @Test
    public void languageChosenInTheMenuAppliesAtTheNextStart() {
        Robolectric.buildActivity(MainWindowActivity.class).setup();
        Config_Menu menu = Robolectric.buildActivity(Config_Menu.class).setup().get();
        // After this single click the dialog is open and langfile already holds ru. The value is
        // read from preferences, not from a choice made in the dialog.
        menu.findViewById(R.id.imageButton2).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("ru", menu.getSharedPreferences("langfile", 0).getString("lang", ""));

        // A fresh MainWindowActivity shows its status in Russian, so the stored language takes
        // effect when a screen starts.
        MainWindowActivity main = Robolectric.buildActivity(MainWindowActivity.class).setup().get();
        assertEquals("Нет подключения", ((TextView) main.findViewById(R.id.status)).getText().toString());
        Config_Menu next = Robolectric.buildActivity(Config_Menu.class).setup().get();
        // The walk goes three parents up from imageButton2 and takes child 1. It depends on how
        // the menu layout is nested.
        assertEquals("Профили", ((Button) ((android.view.ViewGroup) next.findViewById(R.id.imageButton2).getParent().getParent().getParent()).getChildAt(1)).getText().toString());
    }

    @Test
    public void createdProfileIsWrittenWithItsChoicesAndLoadsBack() throws Exception {
        // The profile folder is created before any screen starts.
        Profiles.dir();
        Robolectric.buildActivity(MainWindowActivity.class).setup();
        Create_New_Profil create = Robolectric.buildActivity(Create_New_Profil.class).setup().get();
        ((EditText) create.findViewById(R.id.name_conf)).setText("car");
        ((EditText) create.findViewById(R.id.id_dev)).setText("1234");
        ((EditText) create.findViewById(R.id.pass)).setText("secret");
        ((EditText) create.findViewById(R.id.ip_1)).setText("127.0.0.1");
        ((Spinner) create.findViewById(R.id.spinner5)).setSelection(1);
        ((Spinner) create.findViewById(R.id.spinner3)).setSelection(1);
        // Each save outcome is read from the latest toast, because Set_Config reports its result
        // there.
        create.Set_Config(null);
        assertEquals(create.getString(R.string.config_save), ShadowToast.getTextOfLatestToast());

        String text = new String(Files.readAllBytes(new File(Profiles.dir(), "car.ini").toPath()), "UTF-8");
        // The id and password must not appear as plain text in the file, only in encrypted form.
        assertFalse(text.contains("1234"));
        assertFalse(text.contains("secret"));
        assertTrue(text.contains("time_shift =EET\n"));
        assertTrue(text.contains("\nsend =1\n"));
        assertTrue(text.contains("\nclock =0\n"));
        // diod_off_on =0 here differs from the 1 that Profiles.write uses, so it comes from the
        // create screen's own choices.
        assertTrue(text.contains("\ndiod_off_on =0\n"));

        MainWindowActivity.loadSettings();
        assertEquals("car", MainWindowActivity.profileName);
        assertEquals("1234", MainWindowActivity.deviceId);
        assertEquals("secret", MainWindowActivity.password);
        assertEquals("127.0.0.1", MainWindowActivity.serverAddress);
        // Port 8189 was never typed, so it comes from what the create screen fills in by itself.
        assertEquals("8189", MainWindowActivity.serverPort);

        Create_New_Profil again = Robolectric.buildActivity(Create_New_Profil.class).setup().get();
        ((EditText) again.findViewById(R.id.name_conf)).setText("car");
        ((EditText) again.findViewById(R.id.id_dev)).setText("4321");
        ((EditText) again.findViewById(R.id.pass)).setText("x");
        again.Set_Config(null);
        // The name car already exists, so the second save is refused with conf_is_no_w.
        assertEquals(again.getString(R.string.conf_is_no_w), ShadowToast.getTextOfLatestToast());

        ((EditText) again.findViewById(R.id.id_dev)).setText("12");
        again.Set_Config(null);
        // Same existing name, but a two-digit id now gives wrong_data followed by "№1". Field
        // checks therefore run before the duplicate-name check, and field 1 is the device id.
        assertEquals(again.getString(R.string.wrong_data) + " \u21161", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editedProfileKeepsItsZoneAndChoicesAndIsRenamed() throws Exception {
        File file = Profiles.write("car", "1234", "secret", "127.0.0.1", 8189);
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The zone and send are changed on disk so that the edit screen must carry over values it
        // did not create.
        Files.write(file.toPath(), text.replace("time_shift =EET", "time_shift =Asia/Tbilisi").replace("send =1", "send =0").getBytes("UTF-8"));
        Robolectric.buildActivity(MainWindowActivity.class).setup();
        Config_file_ini edit = Robolectric.buildActivity(Config_file_ini.class).setup().get();
        assertEquals("1234", ((EditText) edit.findViewById(R.id.id_dev)).getText().toString());
        assertEquals(3, ((Spinner) edit.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals(View.GONE, edit.findViewById(R.id.new_coor_fix).getVisibility());
        // new_coor_fix starts hidden, and dop_data makes it visible.
        edit.dop_data(null);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.new_coor_fix).getVisibility());

        ((EditText) edit.findViewById(R.id.editText6)).setText("truck");
        ((EditText) edit.findViewById(R.id.set_max_time_gps_on)).setText("300");
        edit.Set_Config(null);
        assertEquals(edit.getString(R.string.config_save), ShadowToast.getTextOfLatestToast());
        // Saving under a new name writes truck.ini and removes car.ini.
        assertFalse(file.exists());
        String saved = new String(Files.readAllBytes(new File(Profiles.dir(), "truck.ini").toPath()), "UTF-8");
        assertTrue(saved.contains("time_shift =Asia/Tbilisi\n"));
        assertTrue(saved.contains("\nsend =0\n"));
        assertTrue(saved.contains("\nclock =0\n"));
        // clock =0 and diod_off_on =1 come from the file as Profiles.write left it; the edit keeps
        // them.
        assertTrue(saved.contains("\ndiod_off_on =1\n"));
        MainWindowActivity.loadSettings();
        assertEquals("truck", MainWindowActivity.profileName);
        // The password was not retyped, yet it survives the rename.
        assertEquals("secret", MainWindowActivity.password);
    }

    /** Taps the row that shows name. */
    static void tap(ListView view, String name) {
        // populateItems makes the shadow list build its row views, so getChildAt can find the
        // rows. Every row whose text matches is clicked, not only the first.
        shadowOf(view).populateItems();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (((TextView) view.getChildAt(i)).getText().toString().equals(name)) {
                shadowOf(view).performItemClick(i);
            }
        }
    }

    /** Saves a profile named name on the create screen and returns what the screen says. */
    static String create(String name) {
        // Id 3333 and password p3 are fixed, so only the name decides whether the save is
        // accepted.
        Create_New_Profil create = Robolectric.buildActivity(Create_New_Profil.class).setup().get();
        ((EditText) create.findViewById(R.id.name_conf)).setText(name);
        ((EditText) create.findViewById(R.id.id_dev)).setText("3333");
        ((EditText) create.findViewById(R.id.pass)).setText("p3");
        create.Set_Config(null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void chosenProfileBecomesCurrentStaysSoWhenRenamedAndDeletedNameIsFreeAgain() throws Exception {
        Profiles.write("a", "1111", "p1", "127.0.0.1", 8189);
        Profiles.write("b", "2222", "p2", "127.0.0.1", 8189);
        Robolectric.buildActivity(MainWindowActivity.class).setup();
        // Device id 1111 shows that profile a is the one loaded at start.
        assertEquals("1111", MainWindowActivity.deviceId);

        FileDirList list = Robolectric.buildActivity(FileDirList.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.show_all).getVisibility());
        tap((ListView) list.findViewById(R.id.listView), "b");
        // Tapping a row closes the list, and the tapped profile becomes current.
        assertTrue(list.isFinishing());
        MainWindowActivity.loadSettings();
        assertEquals("b", MainWindowActivity.profileName);
        assertEquals("2222", MainWindowActivity.deviceId);
        assertEquals("p2", MainWindowActivity.password);

        Config_file_ini edit = Robolectric.buildActivity(Config_file_ini.class).setup().get();
        ((EditText) edit.findViewById(R.id.editText6)).setText("metro");
        edit.Set_Config(null);
        MainWindowActivity.loadSettings();
        assertEquals("metro", MainWindowActivity.profileName);
        // Renaming the current profile keeps it current and keeps its device id.
        assertEquals("2222", MainWindowActivity.deviceId);

        // Profile a is still on disk, so creating it again is refused.
        assertEquals(edit.getString(R.string.conf_is_no_w), create("a"));
        Delete_Profil delete = Robolectric.buildActivity(Delete_Profil.class).setup().get();
        // The delete list hides show_all, which the choose list shows.
        assertEquals(View.GONE, delete.findViewById(R.id.show_all).getVisibility());
        tap((ListView) delete.findViewById(R.id.listView), "a");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled after the confirm, before the file is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(new File(Profiles.dir(), "a.ini").exists());
        assertTrue(new File(Profiles.dir(), "metro.ini").exists());
        // Once a.ini is gone, the name a can be saved again.
        assertEquals(edit.getString(R.string.config_save), create("a"));
        assertTrue(new File(Profiles.dir(), "a.ini").exists());

        for (File file : Profiles.dir().listFiles()) {
            file.delete();
        }
        Config_work_vs_Profil profil = Robolectric.buildActivity(Config_work_vs_Profil.class).setup().get();
        profil.ch_prof(null);
        // With the folder emptied, ch_prof finds no profile and says no_profil.
        assertEquals(profil.getString(R.string.no_profil), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileScreensTakeAMissingFolderANameWithoutDotAndAFieldWithoutNumber() throws Exception {
        // The delete must succeed, so the folder is empty here. The two list screens then start
        // with no folder at all, and create still saves.
        assertTrue(Profiles.dir().delete());
        Robolectric.buildActivity(FileDirList.class).setup();
        Robolectric.buildActivity(Delete_Profil.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.config_save), create("a"));

        Files.write(new File(Profiles.dir(), "notes").toPath(), new byte[0]);
        Delete_Profil delete = Robolectric.buildActivity(Delete_Profil.class).setup().get();
        // A file named notes, with no dot, is listed too, next to a.ini, so the list counts 2.
        assertEquals(2, ((ListView) delete.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(delete.getString(R.string.config_save), create("b"));

        Create_New_Profil create = Robolectric.buildActivity(Create_New_Profil.class).setup().get();
        ((EditText) create.findViewById(R.id.name_conf)).setText("c");
        ((EditText) create.findViewById(R.id.id_dev)).setText("3333");
        ((EditText) create.findViewById(R.id.new_coor_fix)).setText("");
        create.Set_Config(null);
        // An empty new_coor_fix on the create screen is reported as field 16.
        assertEquals(create.getString(R.string.wrong_data) + " \u211616", ShadowToast.getTextOfLatestToast());

        Robolectric.buildActivity(MainWindowActivity.class).setup();
        Config_file_ini edit = Robolectric.buildActivity(Config_file_ini.class).setup().get();
        ((EditText) edit.findViewById(R.id.set_aks2)).setText("x");
        edit.Set_Config(null);
        // A non-numeric set_aks2 on the edit screen is reported as field 20.
        assertEquals(edit.getString(R.string.wrong_data) + " \u211620", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void currentProfileIsSentToTheTrackerAsTwentyAcknowledgedMessages() throws Exception {
        File file = Profiles.write("car", "1234", "secret", "127.0.0.1", 8189);
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Five digits in new_coor_fix are sent unpadded, as "12345!". Shorter numbers go out
        // padded to four digits, for example 15 as "0015".
        Files.write(file.toPath(), text.replace("new_coor_fix =15", "new_coor_fix =12345").getBytes("UTF-8"));
        Robolectric.buildActivity(MainWindowActivity.class).setup();
        Config_work_vs_Profil profil = Robolectric.buildActivity(Config_work_vs_Profil.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, the first send only asks to enable it, and answerEnableRequest
        // answers that request.
        profil.send_to_div(null);
        TrackerJobsTest.answerEnableRequest(profil);
        Tracker.pairedDevice();
        // Bluetooth is on and a device is paired but nothing is connected, so the send opens
        // DeviceListActivity.
        profil.send_to_div(null);
        assertEquals(DeviceListActivity.class.getName(), shadowOf(profil).getNextStartedActivity().getComponent().getClassName());

        Tracker tracker = Tracker.connect();
        profil.send_to_div(null);
        // The password is padded with 1s to 16 characters: "secret" plus ten 1s. The server entry
        // uses port_servera_div 8389, not port 8189. The last ten values follow the file's order,
        // from new_coor_write 15 to diod_off_on 1.
        String[] expected = {"041234!", "internet!", "+380501112233!", "\"127.0.0.1\",\"8389\"!", "/!", "/!", "/10!", "!",
                "secret1111111111!", "12345!", "0015!", "1200!", "0002!", "0095!", "0130!", "0012!", "0090!", "0000!", "3600!", "0001!"};
        for (String message : expected) {
            assertEquals(message, tracker.next());
            // The app sends the next message only after the previous one is answered with ok.
            tracker.reply("ok");
        }
        // config_sand appears only after the twentieth reply.
        tracker.waitFor(() -> profil.getString(R.string.config_sand).equals(ShadowToast.getTextOfLatestToast()));
    }
}
