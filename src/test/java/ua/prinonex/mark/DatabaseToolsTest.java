/*
 * Drives the Config_work_vs_BD screen against a table holding two stored records and checks its
 * clearing, text export, backup and restore through toasts, files on external storage and row
 * counts. Before each test, twoStoredFixes stores the records through MainWindowActivity and links
 * the absolute path the app names to Robolectric's database file, so both names reach one file.
 * The helpers rows and click read a database file directly and pick entries in the file chooser
 * dialog. unlink removes the link after each test.
 */
package ua.prinonex.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import smd.ua.markV2.R;

@RunWith(RobolectricTestRunner.class)
public class DatabaseToolsTest extends AppTest {
    /** Where the app names its database, as on a device. */
    static final Path DEVICE_PATH = Paths.get("/data/data/smd.ua.markV2/databases/mark_db.prinonex.ua");

    Config_work_vs_BD tools;

    @Before
    public void twoStoredFixes() throws Exception {
        // storeRecord and MainWindowActivity.context are used only after the main screen has been
        // set up.
        Robolectric.buildActivity(MainWindowActivity.class).setup();
        // Stores a second record that differs from RECORD only in the replaced part, so the table
        // holds two rows.
        MainWindowActivity.storeRecord(TrackerJobsTest.RECORD.replace("7E7E01000004D205", "7E1CF3467BC505DD"));
        MainWindowActivity.storeRecord(TrackerJobsTest.RECORD);
        // The app's database lives where Robolectric keeps it; the path the app names leads there.
        Files.createDirectories(DEVICE_PATH.getParent());
        // A link left by an earlier run would make createSymbolicLink throw
        // FileAlreadyExistsException, so it is removed first.
        Files.deleteIfExists(DEVICE_PATH);
        Files.createSymbolicLink(DEVICE_PATH, MainWindowActivity.context.getDatabasePath("mark_db.prinonex.ua").toPath());
        // The screen is built only after the link exists, so anything it opens by the device path
        // reaches the test database.
        tools = Robolectric.buildActivity(Config_work_vs_BD.class).setup().get();
    }

    @After
    public void unlink() throws Exception {
        Files.deleteIfExists(DEVICE_PATH);
    }

    /**
     * Counts marktable rows in any database file, opened read-only so counting never changes it;
     * used on the live database and on a backup alike.
     */
    static long rows(File database) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        long rows = DatabaseUtils.queryNumEntries(db, "marktable");
        db.close();
        return rows;
    }

    static void click(AlertDialog dialog, String name) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are taken to be File objects and are matched on the bare name, not the
            // path.
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                // Clicks the first match only; entering a folder and picking a file both happen in
                // the same dialog's list.
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void clearAfterTheConfirmEmptiesTheTable() {
        tools.clear_bd(null);
        TrackerJobsTest.confirm();
        assertEquals(tools.getString(R.string.data_del), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(MainWindowActivity.context.getDatabasePath("mark_db.prinonex.ua")));
    }

    @Test
    public void exportWritesOneLinePerRowOldestFirst() throws Exception {
        tools.ConB(null);
        // The export finishes later, so the test waits until the conver_comp toast is the latest
        // one.
        Tracker.waitFor(() -> tools.getString(R.string.conver_comp).equals(ShadowToast.getTextOfLatestToast()));
        File[] files = new File(Environment.getExternalStorageDirectory(), "Mark Connect/txt").listFiles();
        assertEquals(1, files.length);
        assertFalse(files[0].getName().contains(":"));
        // One line per row, fields separated and ended by semicolons, the older record first.
        assertEquals("1234;05.03.24;10:30:00;50.450000;30.520000;60;\n1234;06.03.24;10:30:00;50.450000;30.520000;60;\n",
                new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));

        // An export that takes more than a second still writes all its rows to one file.
        SQLiteDatabase db = new MarkDatabaseHelper(tools).getWritableDatabase();
        for (int i = 0; i < 1000; i++) {
            ContentValues row = new ContentValues();
            row.put("typePack", "01");
            row.put("idDiv", "1234");
            row.put("date", "240307");
            // %06d pads the counter to six digits, giving times 000000 to 000999 on one date.
            row.put("time", String.format("%06d", i));
            db.insert("marktable", null, row);
        }
        db.close();
        // Removing the first export and the old toast means the next wait only ends on the new
        // export's own completion.
        files[0].delete();
        ShadowToast.reset();
        long start = System.currentTimeMillis();
        tools.ConB(null);
        Tracker.waitFor(() -> tools.getString(R.string.conver_comp).equals(ShadowToast.getTextOfLatestToast()));
        // Confirms that this export really takes more than a second, the case the single-file
        // check below is about.
        assertTrue(System.currentTimeMillis() - start > 1000);
        files = new File(Environment.getExternalStorageDirectory(), "Mark Connect/txt").listFiles();
        assertEquals(1, files.length);
        // 1002 lines: the 2 stored records plus the 1000 inserted rows.
        assertEquals(1002, Files.readAllLines(files[0].toPath()).size());
    }

    @Test
    public void backupCopiesTheDatabaseAndRestoreBringsItBack() throws Exception {
        tools.exportDB(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(tools.getString(R.string.bd_trans) + "/Mark Connect/backup/exportDB_"));
        File[] backups = new File(Environment.getExternalStorageDirectory(), "Mark Connect/backup").listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().endsWith(".sq3lt"));
        assertEquals(2, rows(backups[0]));

        tools.clear_bd(null);
        TrackerJobsTest.confirm();
        // A file that is not a database, placed beside the backup, for the rejected import.
        Files.write(new File(backups[0].getParentFile(), "notes.txt").toPath(), "x".getBytes());

        tools.importDB(null);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser starts one level above Mark Connect; two clicks walk down to the backup
        // folder.
        click(chooser, "Mark Connect");
        click(chooser, "backup");
        click(chooser, "notes.txt");
        TrackerJobsTest.confirm();
        assertEquals(tools.getString(R.string.file_not_corr), ShadowToast.getTextOfLatestToast());

        tools.importDB(null);
        chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        click(chooser, "Mark Connect");
        click(chooser, "backup");
        click(chooser, backups[0].getName());
        TrackerJobsTest.confirm();
        assertEquals(tools.getString(R.string.bd_imp), ShadowToast.getTextOfLatestToast());
        // The table emptied earlier has its 2 rows again, read from the restored file.
        assertEquals(2, rows(MainWindowActivity.context.getDatabasePath("mark_db.prinonex.ua")));
    }
}
