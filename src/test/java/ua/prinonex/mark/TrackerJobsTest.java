package ua.prinonex.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import smd.ua.markV2.R;

@RunWith(RobolectricTestRunner.class)
public class TrackerJobsTest extends AppTest {
    static final String RECORD = "7E7E01000004D2050324103000502700000130312000" + "3C" + "0000000000000000000000";

    Tracker tracker;

    @Before
    public void connect() throws Exception {
        Profiles.write("car", "1234", "secret", "127.0.0.1", 8189);
        Robolectric.buildActivity(MainWindowActivity.class).setup();
        tracker = Tracker.connect();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothMenuCommandsReachTheTracker() throws Exception {
        Config_work_vs_BT menu = Robolectric.buildActivity(Config_work_vs_BT.class).setup().get();
        menu.sound_on(null);
        assertEquals("17!", tracker.next());
        menu.send_reb_to_bt(null);
        assertEquals("141234!", tracker.next());
        menu.send_com11(null);
        confirm();
        assertEquals("11!", tracker.next());
        menu.clear_div_flash(null);
        confirm();
        assertEquals("091234!", tracker.next());

        menu.reset_pass(null);
        assertEquals(Reset_Pass_Brl.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        Reset_Pass_Brl reset = Robolectric.buildActivity(Reset_Pass_Brl.class).setup().get();
        ((EditText) reset.findViewById(R.id.editPass)).setText("abc");
        reset.send03(null);
        assertEquals("03abc1111111111111!", tracker.next());
        ((EditText) reset.findViewById(R.id.editPass)).setText("abcdefghijklmnopq");
        reset.send03(null);
        assertEquals("03abcdefghijklmnopq!", tracker.next());

        MainWindowActivity.chatService.stop();
        menu.sound_on(null);
        assertEquals(menu.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(DeviceListActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Not connected, Bluetooth off: one request to enable it, and the screen stays for its answer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        menu.clear_div_flash(null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(menu).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.isFinishing());
        answerEnableRequest(menu);
    }

    /** Bluetooth was turned on at the screen's request: the callback returns at once, the device list follows 5 s later. */
    static Intent answerEnableRequest(Activity screen) throws Exception {
        long start = System.currentTimeMillis();
        screen.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class).invoke(screen, 2, Activity.RESULT_OK, null);
        assertTrue(System.currentTimeMillis() - start < 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        return pick;
    }

    @Test
    public void terminalSendsTypedTextListsTheExchangeAndExportsIt() throws Exception {
        Config_work_vs_BT menu = Robolectric.buildActivity(Config_work_vs_BT.class).setup().get();
        menu.data_read(null);
        assertEquals(Data_read.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        Data_read terminal = Robolectric.buildActivity(Data_read.class).setup().get();
        ((EditText) terminal.findViewById(R.id.edit_text_out)).setText("15!");
        terminal.Send__mes_t(null);
        assertEquals("15!", tracker.next());
        tracker.waitFor(() -> MainWindowActivity.exchangeLog.get(MainWindowActivity.exchangeLog.size() - 1).endsWith("\n15!"));
        ListView list = (ListView) terminal.findViewById(R.id.in);
        assertEquals(MainWindowActivity.exchangeLog.size(), list.getCount());

        terminal.imp(null);
        File export = new File(Environment.getExternalStorageDirectory(),
                "Mark Connect/txt_term/" + new SimpleDateFormat("dd-MM-yy").format(new Date()) + ".txt");
        tracker.waitFor(() -> export.exists() && new String(Files.readAllBytes(export.toPath()), "UTF-8").contains("\n15!;"));
    }

    @Test
    public void findTheTrackerShowsEachSignalFrame() throws Exception {
        Find_Div find = Robolectric.buildActivity(Find_Div.class).setup().get();
        assertEquals("19!", tracker.next());
        tracker.reply(new byte[]{0x3F, 0x00, (byte) 0xA5, (byte) 0xC8});
        TextView device = (TextView) find.findViewById(R.id.textView64);
        tracker.waitFor(() -> device.getText().toString().equals(find.getString(R.string.div) + "0165"));
        assertEquals(find.getString(R.string.s_lvl) + "-102", ((TextView) find.findViewById(R.id.textView52)).getText().toString());
        assertEquals("10 %", ((TextView) find.findViewById(R.id.textView20)).getText().toString());
        assertEquals(8, ((ProgressBar) find.findViewById(R.id.progressBar)).getProgress());
        find.onBackPressed();
        assertEquals("00!", tracker.next());
        Find_Div.running = false;

        // Not connected, Bluetooth off: the screen stays while Bluetooth is turned on and a device
        // picked, tries to connect to it and closes. The link's one socket is closed now, so the try fails.
        MainWindowActivity.chatService.stop();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Find_Div lost = Robolectric.buildActivity(Find_Div.class).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(lost).getNextStartedActivity().getAction());
        assertFalse(lost.isFinishing());
        Intent pick = answerEnableRequest(lost);
        assertFalse(lost.isFinishing());
        shadowOf(lost).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, Tracker.ADDRESS));
        assertTrue(lost.isFinishing());
        Tracker.waitFor(() -> lost.getString(R.string.lost_conn).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void requestsForADayAMonthAndTheLastParkingGoOutAndTheFramesAreStored() throws Exception {
        Insert_Show show = Robolectric.buildActivity(Insert_Show.class).setup().get();
        show.za_day(null);
        assertEquals(Insert_to_BD_data.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());
        Insert_to_BD_data day = Robolectric.buildActivity(Insert_to_BD_data.class).setup().get();
        ((DatePicker) day.findViewById(R.id.datePicker)).updateDate(2024, 2, 5);
        day.onClick_but(null);
        assertEquals("011234050324!", tracker.next());

        tracker.reply(Data_From_Server.hexToBytes(RECORD));
        tracker.waitFor(() -> MainWindowActivity.dataCounter == 1);
        Cursor row = new MarkDatabaseHelper(show).getReadableDatabase().query("marktable", null, null, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("01", row.getString(row.getColumnIndex("typePack")));
        assertEquals("1234", row.getString(row.getColumnIndex("idDiv")));
        assertEquals("240305", row.getString(row.getColumnIndex("date")));
        assertEquals("103000", row.getString(row.getColumnIndex("time")));
        assertEquals("50.450000", row.getString(row.getColumnIndex("len")));
        assertEquals("30.520000", row.getString(row.getColumnIndex("longitude")));
        assertEquals("60", row.getString(row.getColumnIndex("speed")));
        row.close();

        show.za_month(null);
        assertEquals(Month_piker_db.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());
        Month_piker_db month = Robolectric.buildActivity(Month_piker_db.class).setup().get();
        ((DatePicker) month.findViewById(R.id.datePicker)).updateDate(2024, 2, 5);
        month.onClick_but(null);
        assertEquals("011234000324!", tracker.next());

        show.last_parking(null);
        Parking_load_Data parking = Robolectric.buildActivity(Parking_load_Data.class).setup().get();
        parking.paking_but(null);
        assertEquals("021234!", tracker.next());
        ((EditText) parking.findViewById(R.id.id_dev)).setText("12");
        parking.paking_but(null);
        assertEquals(parking.getString(R.string.data_inc), ShadowToast.getTextOfLatestToast());
    }

    /** Picks name in the FileBrowserDialog that the screen's browse button opens. */
    static void browseAndPick(android.app.Activity screen, String name) {
        screen.findViewById(R.id.btExplore).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView files = dialog.getListView();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (files.getAdapter().getItem(i).equals(name)) {
                shadowOf(files).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File firmware(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7 + 1);
        }
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * The packets file goes out in, each followed by its CRC-16 (reflected polynomial 0x8408 from
     * 0xFFFF, high byte first): size bytes each, the last filled up with '0'. The tracker's 512-byte
     * blocks end in a packet of 26 bytes and '5', or '7' at the end of the file.
     */
    static List<String> packets(File file, int size, boolean tracker) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        List<String> packets = new ArrayList<String>();
        for (int from = 0; from < bytes.length; ) {
            boolean blockEnd = tracker && from % 512 == 486;
            int length = Math.min(blockEnd ? size - 1 : size, bytes.length - from);
            byte[] packet = new byte[size];
            Arrays.fill(packet, (byte) '0');
            System.arraycopy(bytes, from, packet, 0, length);
            from += length;
            if (blockEnd) {
                packet[size - 1] = (byte) (from == bytes.length ? '7' : '5');
            }
            int crc = 0xFFFF;
            for (byte b : packet) {
                crc ^= b & 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
                }
            }
            packets.add(new String(packet, "ISO-8859-1") + (char) (crc >> 8) + (char) (crc & 0xFF));
        }
        return packets;
    }

    @Test
    public void firmwareGoesToTheFobInAnnouncedPacketsAndEachIsAcknowledged() throws Exception {
        File file = firmware("fob.bin", 2500);
        Config_work_vs_Insert menu = Robolectric.buildActivity(Config_work_vs_Insert.class).setup().get();
        menu.trink(null);
        assertEquals(Insertion_Trinket.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        Insertion_Trinket fob = Robolectric.buildActivity(Insertion_Trinket.class).setup().get();
        browseAndPick(fob, "fob.bin");
        assertEquals(file.getAbsolutePath(), Insertion_Trinket.selectedFilePath);
        fob.onProgressButton(null);
        // 2500 bytes make 20 packets of 128: the header announces 0x0014.
        assertEquals("070000\u0000\u0014!", tracker.next());
        tracker.reply("ok");
        List<String> packets = packets(file, 128, false);
        for (int i = 0; i < packets.size(); i++) {
            assertEquals(packets.get(i), tracker.take(130));
            if (i < packets.size() - 1) {
                tracker.reply("ok");
            }
        }
        tracker.waitFor(() -> fob.getString(R.string.insert_comp).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2500, ((ProgressBar) fob.findViewById(R.id.progressbar)).getProgress());

        MainWindowActivity.chatService.stop();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        menu.trink(null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(menu).getNextStartedActivity().getAction());
        answerEnableRequest(menu);
    }

    /** Uploads file to the tracker, which echoes the CRC it works out itself for each packet. */
    void uploadToTracker(Insertion insertion, File file, String count) throws Exception {
        browseAndPick(insertion, file.getName());
        insertion.onProgressButton(null);
        assertEquals("061234" + count + "!", tracker.next());
        tracker.reply("ok");
        List<String> packets = packets(file, 27, true);
        assertEquals(count, "" + (char) (packets.size() >> 8) + (char) (packets.size() & 0xFF));
        for (String packet : packets) {
            assertEquals(packet, tracker.take(29));
            tracker.reply(new byte[]{0x6D, 0x6D, (byte) packet.charAt(27), (byte) packet.charAt(28)});
        }
        tracker.waitFor(() -> insertion.getString(R.string.insert_comp).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void firmwareGoesToTheTrackerInCheckedPacketsEchoedBack() throws Exception {
        Config_work_vs_Insert menu = Robolectric.buildActivity(Config_work_vs_Insert.class).setup().get();
        menu.div(null);
        Insertion insertion = Robolectric.buildActivity(Insertion.class).setup().get();
        // 30 blocks of 19 packets: 570 = 0x023A, the last marked '7'.
        uploadToTracker(insertion, firmware("tracker.bin", 30 * 512), "\u0002\u003A");
        // 54 bytes more make two whole packets: 572 = 0x023C.
        uploadToTracker(insertion, firmware("longer.bin", 30 * 512 + 54), "\u0002\u003C");
    }

    @Test
    public void trackerUploadWithoutAnEchoEndsWithTheTimeoutText() throws Exception {
        firmware("tracker.bin", 30 * 512);
        Insertion insertion = Robolectric.buildActivity(Insertion.class).setup().get();
        browseAndPick(insertion, "tracker.bin");
        insertion.onProgressButton(null);
        tracker.next();
        tracker.reply("ok");
        tracker.waitFor(() -> insertion.getString(R.string.s10_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
