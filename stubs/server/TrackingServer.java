/* Stand-in for the tracking server (a server the app only talks to; it cannot be had here).
 * A small UDP server on 127.0.0.1 that holds one device's records and answers the app's requests
 * in the app's own frame format. Start it with
 *     java stubs/server/TrackingServer.java PORT RECORDS_FILE
 * RECORDS_FILE holds "id=NNNN", "password=..." (may be empty) and then one record a line: the 64
 * hex digits that follow 7E 7E in a tracker frame.
 *
 * A request is 44 bytes: two command digits and the four-digit device id in ASCII, a four-byte
 * password tag, the command's data, and at 42 and 43 the CRC-16 (0xFFFF, 0x8408) of the first 42
 * bytes, each byte XORed with byte 1 and byte 5. A reply to 01 and 02 is 520 bytes: the command and
 * id, then 512 bytes, 16 records AES/ECB-encrypted with the password padded with '1' to 16
 * characters (sixteen 0xFF bytes without a password), a record of 0xFF ending them. 512 bytes of
 * 0x21 say the password is wrong; 512 zero bytes say there is no (more) data. */
package server;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TrackingServer implements Runnable {
    private final DatagramSocket socket;
    private final String deviceId;
    private final String password;
    private final List<String> records = new ArrayList<String>();

    public TrackingServer(int port, File recordsFile) throws Exception {
        String id = "", pass = "";
        for (String line : Files.readAllLines(recordsFile.toPath())) {
            line = line.trim();
            if (line.startsWith("id=")) {
                id = line.substring(3);
            } else if (line.startsWith("password=")) {
                pass = line.substring(9);
            } else if (line.length() == 64) {
                records.add(line.toUpperCase());
            }
        }
        deviceId = id;
        password = pass;
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("listening on 127.0.0.1:" + server.port() + " for device " + server.deviceId);
        server.run();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[44];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                byte[] reply = answer(Arrays.copyOf(request.getData(), request.getLength()));
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.out.println("error: " + e);
                }
            }
        }
    }

    /** The reply to one request, or null when none is due. */
    byte[] answer(byte[] request) throws Exception {
        String command = new String(request, 0, 2, "US-ASCII");
        String id = new String(request, 2, 4, "US-ASCII");
        if (request.length != 44 || !checksumOk(request)) {
            System.out.println("dropped: bad frame");
            return null;
        }
        String key = password;
        while (key.length() < 16) {
            key += "1";
        }
        byte[] tag = Arrays.copyOfRange(request, 6, 10);
        boolean tagOk = Arrays.equals(tag, Arrays.copyOf(aes(Cipher.ENCRYPT_MODE, key.getBytes("UTF-8"), key.getBytes("UTF-8")), 4))
                || (password.isEmpty() && Arrays.equals(tag, new byte[]{(byte) 0xbc, (byte) 0xbf, 0x21, 0x7c}));
        byte[] aesKey = password.isEmpty() ? filled(16, (byte) 0xFF) : key.getBytes("UTF-8");
        if (!id.equals(deviceId) || !tagOk) {
            System.out.println(command + " " + id + ": wrong id or password");
            return command.equals("07") || command.equals("09") ? null : page(command, id, filled(512, (byte) 0x21));
        }
        switch (command) {
            case "02": {
                List<String> last = records.subList(Math.max(0, records.size() - 15), records.size());
                System.out.println("02 " + id + ": last " + last.size() + " records");
                return page(command, id, encrypt(last, aesKey));
            }
            case "01": {
                String data = new String(request, 10, 11, "US-ASCII");
                String monthYear = data.substring(2, 6);
                int number = Integer.parseInt(data.substring(6, 10));
                List<String> month = new ArrayList<String>();
                for (String record : records) {
                    if (record.substring(12, 16).equals(monthYear)) {
                        month.add(record);
                    }
                }
                List<String> page = month.subList(Math.min(month.size(), number * 15), Math.min(month.size(), number * 15 + 15));
                System.out.println("01 " + id + ": month " + monthYear + " page " + number + ", " + page.size() + " records");
                return page(command, id, page.isEmpty() ? new byte[512] : encrypt(page, aesKey));
            }
            case "07": {
                byte[] plain = aes(Cipher.DECRYPT_MODE, aesKey, Arrays.copyOfRange(request, 10, 42));
                System.out.println("07 " + id + ": command to the tracker " + hex(plain));
                byte[] ack = new byte[13];
                System.arraycopy(request, 0, ack, 0, 6);
                System.arraycopy("ok".getBytes("US-ASCII"), 0, ack, 6, 2);
                return ack;
            }
            case "09":
                System.out.println("09 " + id + ": deleted " + records.size() + " records");
                records.clear();
                return null;
            default:
                System.out.println(command + " " + id + ": unknown command");
                return null;
        }
    }

    static boolean checksumOk(byte[] frame) {
        int crc = 0xFFFF;
        for (int i = 0; i < 42; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
        }
        return frame[42] == (byte) (frame[1] ^ (crc >> 8)) && frame[43] == (byte) (frame[5] ^ crc);
    }

    /** Up to 15 records and the 0xFF end record, padded and encrypted into 512 bytes. */
    static byte[] encrypt(List<String> page, byte[] key) throws Exception {
        byte[] plain = new byte[512];
        int at = 0;
        for (String record : page) {
            for (int i = 0; i < 32; i++) {
                plain[at++] = (byte) Integer.parseInt(record.substring(2 * i, 2 * i + 2), 16);
            }
        }
        Arrays.fill(plain, at, at + 32, (byte) 0xFF);
        return aes(Cipher.ENCRYPT_MODE, key, plain);
    }

    static byte[] page(String command, String id, byte[] body) throws Exception {
        byte[] reply = new byte[520];
        System.arraycopy((command + id).getBytes("US-ASCII"), 0, reply, 0, 6);
        System.arraycopy(body, 0, reply, 6, 512);
        return reply;
    }

    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    static byte[] filled(int length, byte value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, value);
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
