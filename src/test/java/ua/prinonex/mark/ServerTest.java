/*
 * Runs the app's server screens against TrackingServer instances, each serving a temporary records
 * file for device 1234 with password secret. Standard output is captured before each test so that
 * the assertions can read the server's log lines. Every server started through server() is closed
 * afterwards. Each test writes a profile pointing at its server, starts MainWindowActivity so the
 * profile is loaded, and drives one screen. It then waits with Tracker.waitFor for a toast or a
 * log line.
 */
package ua.prinonex.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.os.Environment;
import android.widget.DatePicker;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.TrackingServer;
import smd.ua.markV2.R;


@RunWith(RobolectricTestRunner.class)
public class ServerTest extends AppTest {
    /**
     * Collects every server a test starts, so that stop can close them all.
     */
    private final List<TrackingServer> servers = new ArrayList<TrackingServer>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void capture() {
        out = System.out;
        // Autoflush is on, so each println from a server thread reaches printed at once.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void stop() {
        // System.out is restored before the servers are closed, so later output goes to the
        // console again.
        System.setOut(out);
        for (TrackingServer server : servers) {
            server.close();
        }
    }

    /** One port for the profile's server in every test: Send_Comm keeps the first it reads. */
    static int port;

    /** A stand-in server for device 1234, password secret, holding days 1 to count of March 2024. */
    TrackingServer server(int count) throws Exception {
        return server(count, port);
    }

    TrackingServer server(int count, int at) throws Exception {
        StringBuilder file = new StringBuilder("id=1234\npassword=secret\n");
        for (int day = 1; day <= count; day++) {
            // For day 5 the line is the same frame as TrackerJobsTest.RECORD, without its leading
            // 7E7E.
            file.append(String.format("01000004D2%02d0324103000502700000130312000", day)).append("3C0000000000000000000000\n");
        }
        File records = File.createTempFile("records", ".txt");
        Files.write(records.toPath(), file.toString().getBytes("US-ASCII"));
        TrackingServer server = new TrackingServer(at, records);
        // port is static, so once the first server has set it, server(count) binds every later
        // server to it. The servers are closed after each test, so the next test can take that
        // port again.
        port = port == 0 ? server.port() : port;
        // The server runs on its own thread, and the test thread polls for its effects.
        new Thread(server).start();
        servers.add(server);
        return server;
    }

    long rows() {
        // A new helper on MainWindowActivity.context counts the rows in marktable.
        return DatabaseUtils.queryNumEntries(new MarkDatabaseHelper(MainWindowActivity.context).getReadableDatabase(), "marktable");
    }

    @Test
    public void lastFixesAndTheChosenMonthAreDownloadedIntoTheDatabase() throws Exception {
        TrackingServer server = server(20);
        Profiles.write("car", "1234", "secret", "127.0.0.1", server.port());
        Robolectric.buildActivity(MainWindowActivity.class).setup();
        Data_From_Server download = Robolectric.buildActivity(Data_From_Server.class).setup().get();
        ((DatePicker) download.findViewById(R.id.datePicker2)).updateDate(2024, 2, 1);
        download.but_send(null);
        Tracker.waitFor(() -> download.getString(R.string.dowland_comp).equals(ShadowToast.getTextOfLatestToast()));
        // 20 rows come from 15 in the last-records reply plus 5 on month page 1. Page 2 returns 0
        // records, which ends the download.
        assertEquals(20, rows());
        String log = printed.toString();
        assertTrue(log, log.contains("02 1234: last 15 records"));
        assertTrue(log, log.contains("01 1234: month 0324 page 1, 5 records"));
        assertTrue(log, log.contains("01 1234: month 0324 page 2, 0 records"));
    }

    @Test
    public void screensOpenWithAPasswordOverSixteenCharacters() throws Exception {
        // A 19-character password must not make any of the three screens close.
        Profiles.write("car", "1234", "secretsecretsecret1", "127.0.0.1", server(0).port());
        Robolectric.buildActivity(MainWindowActivity.class).setup();
        assertFalse(Robolectric.buildActivity(Data_From_Server.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(Send_Comm.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(Send_Comm_Term.class).setup().get().isFinishing());
    }

    @Test
    public void backupServerIsAskedToo() throws Exception {
        wifiOnly();
        TrackingServer empty = server(0);
        TrackingServer backup = server(3, 0);
        File profile = Profiles.write("car", "1234", "secret", "127.0.0.1", empty.port());
        String text = new String(Files.readAllBytes(profile.toPath()), "UTF-8");
        Files.write(profile.toPath(), text.replaceFirst("ip_zp =[^\n]*\n", "ip_zp =" + Create_New_Profil.encryptAes("127.0.0.1").trim() + "\n")
                .replace("port_zp =8189", "port_zp =" + backup.port()).getBytes("UTF-8"));
        Robolectric.buildActivity(MainWindowActivity.class).setup();
        Data_From_Server download = Robolectric.buildActivity(Data_From_Server.class).setup().get();
        ((DatePicker) download.findViewById(R.id.datePicker2)).updateDate(2024, 3, 1);
        download.but_send(null);
        Tracker.waitFor(() -> download.getString(R.string.dowland_comp).equals(ShadowToast.getTextOfLatestToast()));
        // The main server holds no records, so all 3 rows come from the backup.
        assertEquals(3, rows());
        assertTrue(printed.toString().contains("02 1234: last 0 records"));
    }

    @Test
    public void serverCommandsRebootDeleteAndTerminalReachTheServer() throws Exception {
        wifiOnly();
        TrackingServer server = server(2);
        Profiles.write("car", "1234", "secret", "127.0.0.1", server.port());
        Robolectric.buildActivity(MainWindowActivity.class).setup();
        Config_work_vs_Server menu = Robolectric.buildActivity(Config_work_vs_Server.class).setup().get();
        menu.send_reb_to_server(null);
        // The reboot reaches the server as a command for the tracker, starting with the id 04D2.
        Tracker.waitFor(() -> printed.toString().contains("07 1234: command to the tracker 04D204"));
        menu.del_all_data_server(null);
        // The delete reports 2 records, the count given to server(2).
        Tracker.waitFor(() -> printed.toString().contains("09 1234: deleted 2 records"));

        menu.to_send_comm_term(null);
        Send_Comm_Term term = Robolectric.buildActivity(Send_Comm_Term.class).setup().get();
        ((EditText) term.findViewById(R.id.editText5)).setText("0a0b");
        term.Send_to_server(null);
        // The typed text 0a0b is sent uppercased, after 04D2 and followed by 00.
        Tracker.waitFor(() -> printed.toString().contains("07 1234: command to the tracker 04D20A0B00"));
        Tracker.waitFor(() -> term.getString(R.string.sand_conf).equals(ShadowToast.getTextOfLatestToast()));
        // An id of five hex digits makes a frame too long for the terminal's command: it says so.
        ((EditText) term.findViewById(R.id.editText4)).setText("70000");
        term.Send_to_server(null);
        Tracker.waitFor(() -> term.getString(R.string.error_conn_server).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void timedCommandGoesThroughTheServerAndABadTimeIsRefused() throws Exception {
        wifiOnly();
        TrackingServer server = server(0);
        Profiles.write("car", "1234", "secret", "127.0.0.1", server.port());
        Robolectric.buildActivity(MainWindowActivity.class).setup();
        Send_Comm send = Robolectric.buildActivity(Send_Comm.class).setup().get();
        send.Send_to_server(null);
        // An empty time and the value 12 are both refused with no_time_data. The value 5 goes
        // through as 04D20105.
        assertEquals(send.getString(R.string.no_time_data), ShadowToast.getTextOfLatestToast());
        ((EditText) send.findViewById(R.id.editPass)).setText("12");
        send.Send_to_server(null);
        assertEquals(send.getString(R.string.no_time_data), ShadowToast.getTextOfLatestToast());
        ((EditText) send.findViewById(R.id.editPass)).setText("5");
        send.Send_to_server(null);
        Tracker.waitFor(() -> send.getString(R.string.sand_conf).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(printed.toString().contains("07 1234: command to the tracker 04D20105"));
        ((EditText) send.findViewById(R.id.editText2)).setText("70000");
        send.Send_to_server(null);
        Tracker.waitFor(() -> send.getString(R.string.no_server_resp).equals(ShadowToast.getTextOfLatestToast()));
        // The server logs the id as 7000 and refuses it, and the screen shows no_server_resp.
        assertTrue(printed.toString().contains("07 7000: wrong id or password"));
    }
}
