/*
 * Plays the tracker's end of the app's Bluetooth link in Robolectric tests. pairedDevice grants
 * the Bluetooth permissions, turns the shadow adapter on and bonds one device. connect takes the
 * socket first and only then starts the app's connect. Bytes the app writes are drained into
 * received, and expect, take and next consume them from there. reply pushes bytes into the app's
 * input, and waitFor idles the main looper while background threads make progress.
 */
package ua.prinonex.mark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

/**
 * The tracker's end of the Bluetooth link, over Robolectric's socket shadow: what the app writes
 * comes out of sent(), and reply() feeds the app.
 */
class Tracker {
    static final String ADDRESS = "00:11:22:33:44:55";
    private final BluetoothSocket socket;
    /**
     * Holds drained but unconsumed bytes. sent appends to it, expect and take clear it, and next
     * keeps what follows the first "!".
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private Tracker(BluetoothSocket socket) { this.socket = socket; }

    static BluetoothDevice pairedDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // ADDRESS is also the address TrackerJobsTest hands back as the picked device.
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Mark");
        // Only this one device is bonded.
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(device));
        return device;
    }

    /** The socket the app's next connect uses, to be fed and read. */
    static Tracker socket() throws Exception {
        return new Tracker(pairedDevice().createRfcommSocketToServiceRecord(UUID.randomUUID()));
    }

    /** Connects the app's chat service to the tracker and answers the access code with ok. */
    static Tracker connect() throws Exception {
        Tracker tracker = socket();
        MainWindowActivity.chatService.connect(pairedDevice());
        tracker.waitFor(() -> MainWindowActivity.chatService.getState() == 3);
        // The app's first message starts with 18. The tracker is handed back only after the ok
        // reply has reached Send18Task.response.
        tracker.expect("18");
        tracker.reply("ok");
        tracker.waitFor(() -> Send18Task.response.equals("ok"));
        return tracker;
    }

    void reply(String text) throws Exception { reply(text.getBytes("US-ASCII")); }

    void reply(byte[] bytes) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(bytes);
        // The flush makes the bytes available to the app's reader at once.
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    /** All the app has written so far. */
    String sent() throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Each read may return fewer bytes than available, so only the count actually read is
        // appended.
        while (sink.available() > 0) {
            byte[] buffer = new byte[sink.available()];
            received.write(buffer, 0, sink.read(buffer));
        }
        // ISO-8859-1 maps each byte to one char, so binary packet and CRC bytes survive, and
        // lengths count bytes, as in take(130).
        return received.toString("ISO-8859-1");
    }

    /** Waits until the app has written text starting with start, returns it and forgets it. */
    String expect(String start) throws Exception {
        waitFor(() -> sent().contains(start));
        String all = sent();
        received.reset();
        // Text before start is dropped, and everything after it, later messages included, is
        // returned and cleared.
        String text = all.substring(all.indexOf(start));
        return text;
    }

    /** Waits until the app has written at least length bytes, returns all it wrote and forgets it. */
    String take(int length) throws Exception {
        waitFor(() -> sent().length() >= length);
        // expect("") returns everything, because indexOf("") is 0.
        return expect("");
    }

    /** Waits for the app's next "!"-terminated message and takes it. */
    String next() throws Exception {
        waitFor(() -> sent().contains("!"));
        String all = sent();
        received.reset();
        // The remainder after the first "!" is put back. For example, "17!09" returns "17!" and
        // keeps "09".
        received.write(all.substring(all.indexOf('!') + 1).getBytes("ISO-8859-1"));
        return all.substring(0, all.indexOf('!') + 1);
    }

    interface Condition { boolean met() throws Exception; }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void waitFor(Condition condition) throws Exception {
        // 400 rounds of 50 ms give the 20 s limit, and each round runs the work posted to the main
        // thread.
        for (int i = 0; i < 400 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The last idle and check let a condition met in the final round pass; a timeout fails
        // here.
        assertEquals(true, condition.met());
    }
}
