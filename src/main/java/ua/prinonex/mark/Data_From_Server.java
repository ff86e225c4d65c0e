/*
 * Fetches records for one device and a chosen month from one or two UDP servers, and hands each
 * decoded record to MainWindowActivity. The send button starts UdpRequestWorker on a new thread.
 * The worker spins until the activity marks the progress dialog as shown, then runs
 * queryWithFallback, then queryFirstServer and querySecondServer for each host longer than two
 * characters, and finally dismisses the dialog. Every request is a 42-byte frame (header,
 * four-byte password tag, request text) followed by two CRC bytes, each XORed with a header byte.
 * Replies are cut to 512 bytes, decrypted in 16-byte AES blocks with aesKey, rendered as uppercase
 * hex and split into 68-character records that start with "7e7e".
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import smd.ua.markV2.R;

/**
 * The worker is an inner class, so it reaches the device id view, month picker, progress dialog
 * and runOnUiThread directly; all UI feedback from the worker goes through toasts posted with
 * runOnUiThread.
 */
public class Data_From_Server extends Activity {

    /**
     * Created in but_send on the UI thread and dismissed by run and by the query methods, so it
     * must exist before the worker reaches any of those calls; sendStarted enforces that.
     */
    public ProgressDialog progressDialog;
    public TextView deviceIdView;
    public Handler messageHandler;
    /**
     * Set false in onCreate and true in but_send after the dialog is shown; volatile so the empty
     * spin loop in UdpRequestWorker.run, on another thread, sees the write.
     */
    public volatile boolean sendStarted;
    /**
     * Only its month and year are read by the query methods; onCreate tries to hide its day
     * column.
     */
    private static DatePicker datePicker;

    public static Button sendButton;
    public static TextView logView;

    /**
     * Initialised from MainWindowActivity when the class loads and reassigned in onCreate after
     * loadSettings. The worker treats a host of two characters or fewer as not configured.
     */
    public static String primaryHost = MainWindowActivity.serverAddress;
    public static String primaryPort = MainWindowActivity.serverPort;
    public static String backupHost = MainWindowActivity.ipZp;
    public static String backupPort = MainWindowActivity.portZp;
    /**
     * Copied again in onCreate when the network check passes; queryWithFallback reads this copy to
     * decide whether the backup reply is decrypted.
     */
    public static String password   = MainWindowActivity.password;
    /**
     * The password right-padded with '1' to at least 16 characters; aesDecrypt keeps its first 16.
     * It stays empty without a password, in which case aesDecrypt ignores it and uses its fixed
     * key.
     */
    public static String aesKey     = "";

    /**
     * Uppercase digits, which is why hex strings from bytesToHex are compared against capital 'F'
     * in the record checks.
     */
    protected static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_from_server);
        //Отключение автоповорота
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Without a connection the screen is closed, but finish() does not leave this method, so
        // the view setup below still runs before the activity goes away.
        if(isNetworkConnected()!=true) {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            this.finish();
        } else {
            // The password is read here, before loadSettings runs below, while hosts and ports are
            // read after it.
            password = MainWindowActivity.password;
            if(!password.equals("")) {
                aesKey = MainWindowActivity.password;
                // Example: "abc" becomes "abc" followed by thirteen '1' characters, 16 in all; a
                // password of 16 or more characters is kept whole and aesDecrypt later takes its
                // first 16.
                while (aesKey.length() < 16) {
                    aesKey = aesKey+"1";
                }
            }
        }
        // Reload settings and copy the endpoints again, so the worker uses the values current when
        // the screen opens rather than those from class load.
        MainWindowActivity.loadSettings();
        primaryHost = MainWindowActivity.serverAddress;
        primaryPort = MainWindowActivity.serverPort;
        backupHost = MainWindowActivity.ipZp;
        backupPort = MainWindowActivity.portZp;
        deviceIdView = findViewById(R.id.id_dev);
        // The id shown here is what every query method reads back from the view to build its
        // header, so clearing it changes the requests.
        deviceIdView.setText(MainWindowActivity.deviceId);
        sendButton = findViewById(R.id.button1);
        datePicker = findViewById(R.id.datePicker2);

//отключаем вывод дней месяца на datePicker2
        try {
            // Hide the day spinner by reflection. getDeclaredFields lists only fields declared on
            // the picker's runtime class, and two field names are tried. Any failure is swallowed
            // and the picker keeps its day column; the queries read only month and year either
            // way.
            Field[] fields = datePicker.getClass().getDeclaredFields();
            for (Field f : fields) {

                if (f.getName().equals("mDayPicker") || f.getName().equals("mDaySpinner")) {
                    f.setAccessible(true);
                    Object dayPicker = f.get(datePicker);
                    ((View)dayPicker).setVisibility(View.GONE);
                }
            }
        }
        catch(Exception e){
        }
        // Start unset so a worker cannot pass its wait before but_send has created the dialog.
        sendStarted = false;
        // Created on the UI thread, so handleMessage runs there and may touch logView; msg.obj
        // must be a String or the cast throws.
        messageHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                String message = (String)msg.obj;
                logView.append(message);
            }
        };
    }

    /**
     * Click handler for the send button. It checks connectivity again, then starts the worker
     * before showing the dialog; the worker waits on sendStarted, so it does no network work until
     * the dialog reference is set.
     */
    public void but_send(View v) {
        if(isNetworkConnected()!=true) {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        } else {
            new Thread(new UdpRequestWorker()).start();
            // Indeterminate and not cancelable, so the dialog stays up until a dismiss call from
            // the worker side.
            progressDialog = ProgressDialog.show(this, "",
                    "" + getResources().getString(R.string.title_connecting), true, false);
            // Set once the dialog exists, since the worker dismisses it.
            sendStarted = true;
        }
    }

    /**
     * Runs the whole exchange off the UI thread. It shares progressDialog, deviceIdView,
     * datePicker and the static endpoints with the activity, and posts every toast through
     * runOnUiThread.
     */
    public class UdpRequestWorker implements Runnable {
        public void run() {
            // Busy-wait until but_send sets sendStarted, which happens only after progressDialog
            // has been assigned.
            while (!sendStarted) {
            }
            // Always runs first, whatever primaryHost holds; the month queries then follow,
            // primary before backup, only for hosts longer than two characters.
            queryWithFallback();

            if (primaryHost.length() > 2) {
                queryFirstServer(primaryHost, primaryPort);
            }
            if (backupHost.length() > 2) {
                querySecondServer(backupHost, backupPort);
            }
            // Dismissed after both month queries return, even if one of them already dismissed it.
            progressDialog.dismiss();

            runOnUiThread(new Runnable() {
                public void run() {
                    // The completion toast is shown after every run, including runs where a query
                    // reported a timeout or an error.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dowland_comp), Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Requests the picked month from one server, one request number at a time from 0000 to
         * 9999, waiting up to 5 seconds for each reply. It stops on the first timeout, on a raw
         * reply with zeros at hex chars 14 to 19, on a decrypted record with zeros at the same
         * spot, after the last number, or on any exception, which only shows a toast. The socket
         * is closed in every case.
         */
        public void queryFirstServer(String hostName, String port)  {
            DatagramSocket socket = null;
            try {
                InetAddress inetAddress = InetAddress.getByName(hostName);
                socket = new DatagramSocket();
                String deviceId = "";
                String month = "";
                String year = "";
                // With an empty id the header is just "01" and month and year stay empty. Any id
                // shorter than four characters makes header[5] below throw, and the catch reports
                // no data.
                if(deviceIdView.getText().toString().isEmpty() != true) {
                    deviceId = deviceIdView.getText().toString();
                    // DatePicker months are zero-based, so 1 is added; a one-digit month gets a
                    // leading zero, e.g. index 2 gives "03".
                    month = Integer.toString(datePicker.getMonth() + 1);
                    year = Integer.toString(datePicker.getYear());
                    if (month.length() == 1) {
                        month = '0' + month;
                    }

                    // A four-digit year keeps only its third and fourth digits, so month and year
                    // add four characters to the request.
                    if (year.length() == 4) {
                        char[] chars = year.toCharArray();
                        year = "" + chars[2] + chars[3];
                    }
                }
                // The three chained checks pad to four digits: 7 becomes "07", then "007", then
                // "0007"; 42 becomes "042", then "0042"; four-digit numbers pass unchanged.
                for (int i = 0; i <= 9999; i++) {
                    String requestNumber = Integer.toString(i);
                    if (requestNumber.length() == 1) {
                        requestNumber = '0' + requestNumber;
                    }

                    if (requestNumber.length() == 2) {
                        requestNumber = '0' + requestNumber;
                    }

                    if (requestNumber.length() == 3) {
                        requestNumber = '0' + requestNumber;
                    }
                    Log.e("Data_from_Server", "Запрос №: " + requestNumber);
                    // The tag is rebuilt on every pass from MainWindowActivity.password. With a
                    // password it is the first four bytes of what MainWindowActivity.encryptAes
                    // returns for the padded key; without one it is the four bytes parsed from the
                    // hex constant.
                    String key = MainWindowActivity.password;
                    byte[] privateKey;
                    if (key.equalsIgnoreCase("")) {
                        Log.e("Data_from_Server", "Без pass");
                        privateKey = hexToBytes("bcbf217c");
                    } else {
                        // Дополняем ключ методом добавления символа до необходимой длины (16)
                        Log.e("Data_from_Server", "Есть pass");
                        while (key.length() < 16) {
                            key = key + "1";
                        }
                        privateKey = MainWindowActivity.encryptAes(key.getBytes(), key);
                    }
                    byte[] passTag = Arrays.copyOfRange(privateKey, 0, 4);
                    Log.e("Data_from_Server", "pass_4b.len = " + passTag.length);
                    // Frame layout: "01" plus the id, then the four tag bytes, then "00", month,
                    // year, number and "!", 11 characters, and zeros to byte 41. With a
                    // 10-character id the tag sits at bytes 12..15 and the request at 16..26. An
                    // id longer than 25 characters overflows the 42 bytes and arraycopy throws.
                    byte[] header = ("01" + deviceId).getBytes();
                    byte[] request = ("00" + month + year + requestNumber + "!").getBytes();
                    byte[] frame = new byte[42];

                    System.arraycopy(header, 0, frame, 0, header.length);
                    System.arraycopy(passTag, 0, frame, header.length, passTag.length);
                    System.arraycopy(request, 0, frame, header.length + passTag.length, request.length);

                    Log.e("Data_from_Server", "DatagramPacket");

                    Log.e("Data_from_Server", "pass_4b.len = " + passTag.length + " len = " + frame.length);

                    // CRC-16 over all 42 bytes, zero tail included, returned as four hex digits
                    // and parsed into two bytes, high byte first.
                    byte[] crcBytes = hexToBytes(crc16Hex(frame, frame.length));

                    byte[] datagram = new byte[44];
                    System.arraycopy(frame, 0, datagram, 0, frame.length);
                    // The wire bytes are the CRC bytes XORed with header bytes 1 and 5, the second
                    // header character and the fourth id character, so the trailing pair depends
                    // on the device id as well as the frame.
                    datagram[42] = (byte) (header[1] ^ crcBytes[0]);
                    datagram[43] = (byte) (header[5] ^ crcBytes[1]);
                    DatagramPacket datagramPacket = new DatagramPacket(datagram, datagram.length,
                            inetAddress, Integer.valueOf(port));

                    Log.e("Data_from_Server", "send");
                    socket.send(datagramPacket);

                    // Set after the send and before the receive on each pass; it bounds the wait
                    // for the reply to this request.
                    socket.setSoTimeout(5000);

                    // A shorter reply leaves the rest of the 520 bytes zero, and receive truncates
                    // a longer one. The address and port given here are replaced by the sender's
                    // when receive fills the packet.
                    byte[] reply = new byte[520];
                    DatagramPacket replyPacket = new DatagramPacket(reply, reply.length, inetAddress, socket.getLocalPort());
                    Log.e("Data_from_Server", "Порт = " + socket.getLocalPort());
                    try {
                        socket.receive(replyPacket);
                        Log.e("Data_from_Server", "receive");
                    } catch (SocketTimeoutException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (backupHost.length() < 2) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ser1_no_resp), Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    // Copies reply bytes 6 through 517 (greater than 5 and less than 518),
                    // dropping the first six and the last two; the 512 bytes are 32 AES blocks.
                    int replyIndex = 0, blockIndex = 0;
                    byte[] encryptedData = new byte[512];
                    for (byte c : reply) {
                        if (replyIndex > 5 && replyIndex < 518) {
                            encryptedData[blockIndex] = c;
                            blockIndex++;
                        }
                        replyIndex++;
                    }
                    // Hex chars 14 to 19 are bytes 7, 8 and 9 of the still-encrypted data. If all
                    // three are zero, the query ends before anything is decrypted.
                    char[] replyChars = bytesToHex(encryptedData).toCharArray();
                    if (replyChars[18] == '0' && replyChars[19] == '0' && replyChars[16] == '0' && replyChars[17] == '0' &&
                            replyChars[14] == '0' && replyChars[15] == '0') {
                        if (backupHost.length() < 2) {
                            progressDialog.dismiss();
                            Log.e("Data_from_Server", "Выход из 1 получено 0000");
                        }
                        Log.e("Data_from_Server", "Выход из 1 получено 0000");
                        return;
                    }
                    Log.e("Data_from_Server", "Получено decrypt_buf = " + bytesToHex(encryptedData));
                    // Each 16-byte block is decrypted on its own with aesKey and appended as hex,
                    // so 32 blocks give 1024 characters. Setting charCount to -1 lets the
                    // increment bring it back to 0 for the next block. The block array is reused,
                    // while doFinal returns a new array each time.
                    byte[] block = new byte[16];
                    String data512 = "";
                    int charCount = 0;
                    for (byte x : encryptedData) {
                        block[charCount] = x;
                        if (charCount == 15) {
                            Log.e("Data_from_Server", "Получено_dec16 = " + bytesToHex(block));
                            byte[] decrypted = aesDecrypt(block, aesKey);
                            Log.e("Data_from_Server", "Получено_to_dec = " + bytesToHex(decrypted));
                            data512 = data512 + bytesToHex(decrypted);
                            charCount = -1;
                        }
                        charCount++;
                    }
                    Log.e("Data_from_Server", "Получено data512 = " + data512);
                    char[] replyText = data512.toCharArray();
                    charCount = 0;
                    // Records are "7e7e" plus 64 hex characters (32 decrypted bytes), 68
                    // characters in all; chars 4 and 5 hold the record type.
                    String record = "7e7e";
                    for (int charIndex = 0; charIndex < replyText.length; charIndex++) {
                        char letter = replyText[charIndex];
                        record = record + letter;
                        charCount++;
                        if (charCount == 64) {
                            Log.e("Data_from_Server", "data_to = " + record);

                            char[] recordChars = record.toCharArray();
                            // Every full record is sent to MainWindowActivity.handler as message
                            // 10, with arg1 set to its length (68), whether or not it is stored.
                            MainWindowActivity.handler.obtainMessage(10,
                                    record.length(), 0, record).sendToTarget();
                            Log.e("Data_from_Server", "data_t = " + recordChars[4] + recordChars[5] + recordChars[6] + recordChars[7] + recordChars[8] +
                                    recordChars[9] + recordChars[10] + recordChars[11] + recordChars[12] + recordChars[13] + recordChars[14] + recordChars[15] + recordChars[16] +
                                    recordChars[17] + recordChars[18] + recordChars[19]);
                            // Only types 01, 02 and 03 are stored and reset the record. For any
                            // other type, charCount keeps rising past 64, so later characters are
                            // appended to the same record and the 64-character checks do not run
                            // again for this reply.
                            if ((recordChars[4] == '0' && recordChars[5] == '2') || (recordChars[4] == '0' && recordChars[5] == '1') || (recordChars[4] == '0' && recordChars[5] == '3')) {
                                MainWindowActivity.storeRecord(record);
                                charCount = 0;
                                record = "7e7e";
                            }

                            // FFFF at chars 10 to 13 stops reading this reply; the outer loop goes
                            // on with the next request number.
                            if (recordChars[10] == 'F' && recordChars[11] == 'F' && recordChars[12] == 'F' && recordChars[13] == 'F') {
                                break;
                            }
                            // Zeros at chars 14 to 19 end the whole query. The dialog is closed
                            // only when backupHost is shorter than two characters.
                            if (recordChars[18] == '0' && recordChars[19] == '0' && recordChars[16] == '0' && recordChars[17] == '0' &&
                                    recordChars[14] == '0' && recordChars[15] == '0') {
                                if (backupHost.length() < 2) {
                                    progressDialog.dismiss();
                                    Log.e("Data_from_Server", "Выход из 1 получено 0000");
                                }
                                return;
                            }
                        }
                        // At charCount 16 the record holds "7e7e" plus the first 8 decrypted bytes
                        // of the current record. If all of them are 21, the password toast is
                        // posted and this reply is abandoned, while the request-number loop
                        // continues.
                        if (charCount == 16 && record.equalsIgnoreCase("7e7e2121212121212121")) {
                            Log.e("Data_from_Server", "Выход из 2 получено 21212121");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(Data_From_Server.this, getResources().getString(R.string.ser1_no_pass), Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        }
                    }
                }
            } catch (Exception e) {

                // Lookup failures, a non-numeric port, a frame overflow, a short id or a
                // decryption error all land here with a no-data toast; the dialog is left for run
                // to dismiss.
                Log.e("Data_from_Server", "Client: Error");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.ser1_no_data), Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                // One socket serves every request number in this call and is closed once.
                if (socket != null) {
                    socket.close();
                }
            }
        }

        /**
         * Same frame, CRC masking, checks and record parsing as queryFirstServer, sent to the
         * backup endpoint. Every exit through a timeout, a zero marker or an exception dismisses
         * the dialog, and the toasts use the second-server strings.
         */
        public void querySecondServer(String hostName, String port)  {
            DatagramSocket socket = null;
            try {
                InetAddress inetAddress = InetAddress.getByName(hostName);
                socket = new DatagramSocket();
                String deviceId = "";
                String month = "";
                String year = "";
                // An id shorter than four characters makes header[5] below throw, and the catch
                // then dismisses the dialog.
                if(deviceIdView.getText().toString().isEmpty() != true) {
                    deviceId = deviceIdView.getText().toString();
                    month = Integer.toString(datePicker.getMonth() + 1);
                    year = Integer.toString(datePicker.getYear());
                    if (month.length() == 1) {
                        month = '0' + month;
                    }

                    if (year.length() == 4) {
                        char[] chars = year.toCharArray();
                        year = "" + chars[2] + chars[3];
                    }
                }
                // Request numbers 0000 to 9999, padded to four digits exactly as in
                // queryFirstServer.
                for (int i = 0; i <= 9999; i++) {
                    String requestNumber = Integer.toString(i);
                    if (requestNumber.length() == 1) {
                        requestNumber = '0' + requestNumber;
                    }

                    if (requestNumber.length() == 2) {
                        requestNumber = '0' + requestNumber;
                    }

                    if (requestNumber.length() == 3) {
                        requestNumber = '0' + requestNumber;
                    }
                    Log.e("Data_from_Server", "Запрос №: " + requestNumber);
                    String key = MainWindowActivity.password;
                    byte[] privateKey;
                    if (key.equalsIgnoreCase("")) {
                        Log.e("Data_from_Server", "Без pass");
                        privateKey = hexToBytes("bcbf217c");
                    }  else{
                        // Дополняем ключ методом добавления символа до необходимой длины (16)
                        Log.e("Data_from_Server", "Есть pass");
                        while (key.length() < 16) {
                            key = key + "1";
                        }
                        privateKey = MainWindowActivity.encryptAes(key.getBytes(), key);
                    }
                    byte[] passTag = Arrays.copyOfRange(privateKey, 0, 4);
                    Log.e("Data_from_Server", "pass_4b.len = " + passTag.length);
                    byte[] header = ("01" + deviceId).getBytes();
                    byte[] request = ("00" + month + year + requestNumber + "!").getBytes();
                    byte[] frame = new byte[42];

                    System.arraycopy(header, 0, frame, 0, header.length);
                    System.arraycopy(passTag, 0, frame, header.length, passTag.length);
                    System.arraycopy(request, 0, frame, header.length + passTag.length, request.length);

                    Log.e("Data_from_Server", "DatagramPacket");

                    // CRC over the full 42-byte frame, then masked with header bytes 1 and 5 as
                    // for the first server.
                    byte[] crcBytes = hexToBytes(crc16Hex(frame, frame.length));

                    byte[] datagram = new byte[44];
                    System.arraycopy(frame, 0, datagram, 0, frame.length);
                    datagram[42] = (byte) (header[1] ^ crcBytes[0]);
                    datagram[43] =  (byte) (header[5] ^ crcBytes[1]);
                    DatagramPacket datagramPacket = new DatagramPacket(datagram, datagram.length,
                            inetAddress, Integer.valueOf(port));

                    Log.e("Data_from_Server", "send");
                    socket.send(datagramPacket);

                    socket.setSoTimeout(5000);

                    byte[] reply = new byte[520];
                    DatagramPacket replyPacket = new DatagramPacket(reply, reply.length, inetAddress, socket.getLocalPort());
                    Log.e("Data_from_Server", "Порт = " + socket.getLocalPort());
                    try {
                        socket.receive(replyPacket);
                        Log.e("Data_from_Server", "receive");
                    } catch (SocketTimeoutException e) {
                        // No host is queried after this one, so a timeout always closes the
                        // dialog.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ser2_no_resp), Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    // Drops the first six and last two reply bytes, leaving 32 AES blocks.
                    int replyIndex = 0, blockIndex = 0;
                    byte[] encryptedData = new byte[512];
                    for (byte c : reply) {
                        if (replyIndex > 5 && replyIndex < 518) {
                            encryptedData[blockIndex] = c;
                            blockIndex++;
                        }
                        replyIndex++;
                    }
                    char[] replyChars = bytesToHex(encryptedData).toCharArray();

                    if (replyChars[18] == '0' && replyChars[19] == '0' && replyChars[16] == '0' && replyChars[17] == '0' &&
                            replyChars[14] == '0' && replyChars[15] == '0') {
                        // The dialog is closed whenever the raw reply has zeros at hex chars 14 to
                        // 19.
                        progressDialog.dismiss();
                        Log.e("Data_from_Server", "Выход из 2 получено 0000");
                        return;
                    }
                    Log.e("Data_from_Server", "Получено decrypt_buf = " + bytesToHex(encryptedData));
                    byte[] block = new byte[16];
                    String data512 = "";
                    int charCount = 0;
                    // Per-block decryption as in queryFirstServer; charCount wraps from 15 back to
                    // 0.
                    for (byte x : encryptedData) {
                        block[charCount] = x;
                        if (charCount == 15) {
                            Log.e("Data_from_Server", "Получено_dec16 = " + bytesToHex(block));
                            byte[] decrypted = aesDecrypt(block, aesKey);
                            Log.e("Data_from_Server", "Получено_to_dec = " + bytesToHex(decrypted));
                            data512 = data512 + bytesToHex(decrypted);
                            charCount = -1;
                        }
                        charCount++;
                    }
                    Log.e("Data_from_Server", "Получено data512 = " + data512);
                    char[] replyText = data512.toCharArray();
                    charCount = 0;
                    String record = "7e7e";
                    for (int charIndex = 0; charIndex < replyText.length; charIndex++) {
                        char letter = replyText[charIndex];
                        record = record + letter;
                        charCount++;
                        if (charCount == 64) {
                            Log.e("Data_from_Server", "data_to = " + record);
                            char[] recordChars = record.toCharArray();
                            MainWindowActivity.handler.obtainMessage(10,
                                    record.length(), 0, record).sendToTarget();
                            // Only types 01 to 03 are stored and reset the record; any other type
                            // lets the record grow past 68 characters.
                            if ((recordChars[4] == '0' && recordChars[5] == '2') || (recordChars[4] == '0' && recordChars[5] == '1') || (recordChars[4] == '0' && recordChars[5] == '3')) {
                                MainWindowActivity.storeRecord(record);
                                charCount = 0;
                                record = "7e7e";
                            }
                            if (recordChars[10] == 'F' && recordChars[11] == 'F' && recordChars[12] == 'F' && recordChars[13] == 'F') {
                                break;
                            }
                            // Zeros in the decrypted record end the query and close the dialog.
                            if (recordChars[18] == '0' && recordChars[19] == '0' && recordChars[16] == '0' && recordChars[17] == '0' &&
                                    recordChars[14] == '0' && recordChars[15] == '0') {
                                progressDialog.dismiss();
                                Log.e("Data_from_Server", "Выход из 2 получено 0000");
                                return;
                            }
                        }
                        // Eight leading 21 bytes in a record abandon this reply only; the next
                        // request number is still sent.
                        if (charCount == 16 && record.equalsIgnoreCase("7e7e2121212121212121")) {
                            Log.e("Data_from_Server", "Выход из 2 получено 21212121");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(Data_From_Server.this, getResources().getString(R.string.ser2_no_pass), Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Data_from_Server", "Client: Error");
                // The dialog is dismissed before the no-data toast is posted.
                progressDialog.dismiss();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.ser2_no_data), Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }

        /**
         * Sends one type-02 request, with "0000000000!" in place of month, year and number, to the
         * primary host and, when configured, the same datagram to the backup host, each with a
         * 4-second wait on the same socket. Replies are parsed like the month queries, but type 00
         * is also stored and the FFFF and zero markers only stop parsing. A reply whose first 8
         * encrypted bytes are all 21 shows a toast and returns at once, skipping the backup host.
         */
        public void queryWithFallback()  {
            DatagramSocket socket = null;
            try {
                // The lookup and send to primaryHost happen before the length check below, which
                // guards only the receive.
                InetAddress inetAddress = InetAddress.getByName(primaryHost);
                socket = new DatagramSocket();
                String deviceId = "";
                if(deviceIdView.getText().toString().isEmpty() != true) {
                    deviceId = deviceIdView.getText().toString();
                }
                String key = MainWindowActivity.password;
                byte[] privateKey;
                // Same tag rule as the month queries: the encryptAes output with a password, the
                // parsed constant without one.
                if (!key.equalsIgnoreCase("")) {
                    Log.e("Data_from_Server", "Есть pass");
                    while (key.length() < 16) {
                        key = key + "1";
                    }
                    privateKey = MainWindowActivity.encryptAes(key.getBytes(), key);
                }
                else{
                    Log.e("Data_from_Server", "Без pass");
                    privateKey = hexToBytes("bcbf217c");
                }
                byte[] passTag = Arrays.copyOfRange(privateKey, 0, 4);
                Log.e("Data_from_Server", "pass_4b.len = " + passTag.length);
                // The request part keeps the 11-character length of the month queries, so the
                // frame layout and the header-byte masking match.
                byte[] header = ("02" + deviceId).getBytes();
                byte[] request = ("0000000000" + "!").getBytes();
                byte[] frame = new byte[42];

                System.arraycopy(header, 0, frame, 0, header.length);
                System.arraycopy(passTag, 0, frame, header.length, passTag.length);
                System.arraycopy(request, 0, frame, header.length + passTag.length, request.length);

                Log.e("Data_from_Server", "DatagramPacket");

                byte[] crcBytes = hexToBytes(crc16Hex(frame, frame.length));

                byte[] datagram = new byte[44];
                System.arraycopy(frame, 0, datagram, 0, frame.length);
                datagram[42] = (byte) (header[1] ^ crcBytes[0]);
                datagram[43] =  (byte) (header[5] ^ crcBytes[1]);
                DatagramPacket datagramPacket = new DatagramPacket(datagram, datagram.length,
                        inetAddress, Integer.valueOf(primaryPort));

                Log.e("Data_from_Server", "send");
                socket.send(datagramPacket);

                // 4 seconds, shorter than the month queries' 5; it stays set for the backup
                // receive as well.
                socket.setSoTimeout(4000);

                if (primaryHost.length() > 2) {
                    Log.e("Data_from_Server", "receive");
                    byte[] reply = new byte[520];
                    DatagramPacket replyPacket = new DatagramPacket(reply, reply.length, inetAddress, socket.getLocalPort());
                    try {
                        socket.receive(replyPacket);
                        int replyIndex = 0, blockIndex = 0;
                        byte[] encryptedData = new byte[512];
                        for (byte c : reply) {
                            if (replyIndex > 5 && replyIndex < 518) {
                                encryptedData[blockIndex] = c;
                                blockIndex++;
                            }
                            replyIndex++;
                        }
                        Log.e("Data_from_Server", "Получено decrypt_buf = " + bytesToHex(encryptedData));

                        char[] replyChars = bytesToHex(encryptedData).toCharArray();
                        // The first 16 hex chars are bytes 0 to 7 of the encrypted data. If all
                        // are 21, the password toast is posted and the method returns; finally
                        // still closes the socket.
                        if (replyChars[0] == '2' && replyChars[1] == '1' && replyChars[2] == '2' && replyChars[3] == '1' &&
                                replyChars[4] == '2' && replyChars[5] == '1' && replyChars[6] == '2' && replyChars[7] == '1' &&
                                replyChars[8] == '2' && replyChars[9] == '1' && replyChars[10] == '2' && replyChars[11] == '1' &&
                                replyChars[12] == '2' && replyChars[13] == '1' && replyChars[14] == '2' && replyChars[15] == '1') {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(Data_From_Server.this, getResources().getString(R.string.ser1_data_vs_n_pass), Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        } else {
                            byte[] block = new byte[16];
                            String data512 = "";
                            int charCount = 0;
                            for (byte x : encryptedData) {
                                block[charCount] = x;
                                if (charCount == 15) {
                                    Log.e("Data_from_Server", "Получено_dec16 = " + bytesToHex(block));
                                    byte[] decrypted = aesDecrypt(block, aesKey);
                                    Log.e("Data_from_Server", "Получено_to_dec = " + bytesToHex(decrypted));
                                    data512 = data512 + bytesToHex(decrypted);
                                    charCount = -1;
                                }
                                charCount++;
                            }
                            Log.e("Data_from_Server", "Получено data512 = " + data512);
                            char[] replyText = data512.toCharArray();
                            charCount = 0;
                            String record = "7e7e";
                            for (int charIndex = 0; charIndex < replyText.length; charIndex++) {
                                char letter = replyText[charIndex];
                                record = record + letter;
                                charCount++;
                                if (charCount == 64) {
                                    Log.e("Data_from_Server", "data_to = " + record);
                                    char[] recordChars = record.toCharArray();
                                    // This path also stores type 00 records, and the storeRecord
                                    // result is only logged. Nothing is sent to
                                    // MainWindowActivity.handler here.
                                    if ((recordChars[4] == '0' && recordChars[5] == '2') || (recordChars[4] == '0' && recordChars[5] == '1') ||
                                            (recordChars[4] == '0' && recordChars[5] == '0') || (recordChars[4] == '0' && recordChars[5] == '3')) {
                                        String bd_ans = MainWindowActivity.storeRecord(record);
                                        Log.e("Data_from_Server", "bd_ans = " + bd_ans);
                                        charCount = 0;
                                        record = "7e7e";
                                    }
                                    // Both end markers only break out of parsing, so the backup
                                    // host is still tried afterwards.
                                    if (recordChars[10] == 'F' && recordChars[11] == 'F' && recordChars[12] == 'F' && recordChars[13] == 'F') {
                                        break;
                                    }
                                    if (recordChars[18] == '0' && recordChars[19] == '0' && recordChars[16] == '0' && recordChars[17] == '0' &&
                                            recordChars[14] == '0' && recordChars[15] == '0') {
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ser1_no_resp_lc), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                // The same datagram, CRC bytes included, is resent to the backup endpoint over the
                // same socket. Failures in this block other than a timeout are only logged.
                if (backupHost.length() > 2) {
                    try {
                        InetAddress inetAddress2 = InetAddress.getByName(backupHost);
                        datagramPacket = new DatagramPacket(datagram, datagram.length,
                                inetAddress2, Integer.valueOf(backupPort));
                        socket.send(datagramPacket);
                        Log.e("Data_from_Server", "Отправил на запасной 2!");
                        socket.setSoTimeout(4000);
                        byte[] reply = new byte[520];
                        DatagramPacket replyPacket2 = new DatagramPacket(reply, reply.length, inetAddress2, socket.getLocalPort());
                        try {
                            socket.receive(replyPacket2);
                            int replyIndex = 0, blockIndex = 0;
                            int startIndex;
                            char[] replyChars;
                            if(password.equals(""))
                            {
                                // without a password the reply is parsed as it came, skipping its first 12 hex chars
                                replyChars = bytesToHex(reply).toCharArray();
                                // Starting at hex char 12 skips the same six leading bytes the
                                // encrypted path drops; the last two reply bytes stay in, so 1028
                                // characters are parsed.
                                startIndex = 12;
                            } else{
                                byte[] encryptedData = new byte[512];
                                for (byte c : reply) {
                                    if (replyIndex > 5 && replyIndex < 518) {
                                        encryptedData[blockIndex] = c;
                                        blockIndex++;
                                    }
                                    replyIndex++;
                                }
                                Log.e("Data_from_Server", "Получено decrypt_buf = " + bytesToHex(encryptedData));
                                replyChars = bytesToHex(encryptedData).toCharArray();
                                // Same check as for the primary reply: eight leading 21 bytes post
                                // the second-server password toast and return.
                                if (replyChars[0] == '2' && replyChars[1] == '1' && replyChars[2] == '2' && replyChars[3] == '1' &&
                                        replyChars[4] == '2' && replyChars[5] == '1' && replyChars[6] == '2' &&
                                        replyChars[7] == '1' && replyChars[8] == '2' && replyChars[9] == '1' &&
                                        replyChars[10] == '2' && replyChars[11] == '1' && replyChars[12] == '2' &&
                                        replyChars[13] == '1' && replyChars[14] == '2' && replyChars[15] == '1') {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(Data_From_Server.this, getResources().getString(R.string.ser2_data_vs_n_pass), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }
                                byte[] block = new byte[16];
                                String data512 = "";
                                int charCount = 0;
                                for (byte x : encryptedData) {
                                    block[charCount] = x;
                                    if (charCount == 15) {
                                        Log.e("Data_from_Server", "Получено_dec16_2 = " + bytesToHex(block));
                                        byte[] decrypted = aesDecrypt(block, aesKey);
                                        Log.e("Data_from_Server", "Получено_to_dec_2 = " + bytesToHex(decrypted));
                                        data512 = data512 + bytesToHex(decrypted);
                                        charCount = -1;
                                    }
                                    charCount++;
                                }
                                Log.e("Data_from_Server", "Получено data512_2 = " + data512);
                                replyChars = data512.toCharArray();
                                // The decrypted text has no leading bytes to skip, so parsing
                                // starts at 0.
                                startIndex = 0;
                            }
                            // Parsing shared by both branches, with the same stored types and end
                            // markers as the primary reply.
                            int charCount = 0;
                            String record = "7e7e";
                            for (int charIndex = startIndex; charIndex < replyChars.length; charIndex++) {
                                char letter = replyChars[charIndex];
                                record = record + letter;
                                charCount++;
                                if (charCount == 64) {
                                    Log.e("Data_from_Server", "data_to2 = " + record);
                                    char[] recordChars = record.toCharArray();
                                    if ((recordChars[4] == '0' && recordChars[5] == '2') || (recordChars[4] == '0' && recordChars[5] == '1') ||
                                            (recordChars[4] == '0' && recordChars[5] == '0') || (recordChars[4] == '0' && recordChars[5] == '3')) {
                                        String bd_ans = MainWindowActivity.storeRecord(record);
                                        Log.e("Data_from_Server", "bd_ans = " + bd_ans);
                                        charCount = 0;
                                        record = "7e7e";
                                    }
                                    if (recordChars[10] == 'F' && recordChars[11] == 'F' && recordChars[12] == 'F' && recordChars[13] == 'F') {
                                        break;
                                    }
                                    if (recordChars[18] == '0' && recordChars[19] == '0' && recordChars[16] == '0' && recordChars[17] == '0' &&
                                            recordChars[14] == '0' && recordChars[15] == '0') {
                                        break;
                                    }
                                }
                            }
                        } catch (SocketTimeoutException e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ser2_no_resp_lc), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } catch (Exception e3) {
                        // After logging, execution falls through to the final log and the socket
                        // is closed.
                        Log.e("Data_from_Server", "e= " + e3.toString());
                    }
                }
                Log.e("Data_from_Server", "Последние координаты!");

            } catch (Exception e) {
                // Reached when the primary lookup, the port parse, the primary send or a
                // primary-side decryption fails; the backup host is then never tried.
                Log.e("Data_from_Server", "Client: Error " + e.toString());
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(Data_From_Server.this, getResources().getString(R.string.server_conn_error), Toast.LENGTH_SHORT).show();
                    }
                });
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    /**
     * Two uppercase digits per byte. The byte is sign-extended before the shift, so the & 0x0F
     * keeps only the high nibble: 0xA5 becomes int 0xFFFFFFA5, shifted 0x0FFFFFFA, masked A,
     * giving "A5".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] buf = new char[bytes.length * 2];
        int index = 0;
        for (byte b : bytes) {
            buf[index++] = HEX_DIGITS[(b >>> 4) & 0x0F];
            buf[index++] = HEX_DIGITS[b & 0x0F];
        }
        return new String(buf);
    }

    /**
     * True when the mobile network or Wi-Fi reports CONNECTED. The result is a boxed Boolean,
     * which callers unbox when they compare it with true.
     */
    public Boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without a mobile radio has no mobile network info.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * Lowercase hex with a leading zero for values below 0x10, e.g. 0x0A gives "0a" and 0xFF gives
     * "ff"; & 0xFF first maps negative bytes to 0..255.
     */
    public final String bytesToHexLower(byte[] bytes) {
        StringBuffer buffer = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] & 0x000000FF) < 0x10) {
                buffer.append("0");
            }
            buffer.append(Long.toString((long) (bytes[i] & 0x000000FF), 16));
        }
        return buffer.toString();
    }

    /**
     * CRC-16 with start value 0xFFFF and polynomial 0x8408 (0x1021 bit-reversed), shifting out the
     * low bit first and applying no final XOR; only the first len bytes count. crc never exceeds
     * 16 bits, so the loop only adds leading zeros to reach four lowercase digits, e.g. 0x3A
     * becomes "003a".
     */
    public String crc16Hex(byte[] bytes, int len) {
        int crc = 0x0000ffff;
        int polynomial = 0x8408;
        String ret;

        for (int index = 0; index < len; index++) {
            byte b = bytes[index];
            crc = crc ^ (b & 0xff);
            for (int i = 8; i != 0; i--) {
                if (((crc & 0x0001) != 0)) {
                    crc = (crc >> 1);
                    crc = crc ^ polynomial;
                } else {
                    crc = (crc >> 1);
                }
            }
        }
        ret = Integer.toHexString(crc);
        while (ret.length() != 4) {
            ret = '0' + ret;
        }
        return ret;
    }

    /**
     * AES in ECB mode without padding, so the input length must be a multiple of 16; the callers
     * pass exactly one 16-byte block. Without a password in MainWindowActivity, key is ignored and
     * the fixed 16 bytes from the hex literal are used. Otherwise the first 16 characters of key
     * are encoded as UTF-8, which gives a 16-byte key only for ASCII text; a key under 16
     * characters makes substring throw.
     */
    public byte[] aesDecrypt (byte[] encryptedData, String key)
                                                throws UnsupportedEncodingException,
                                                InvalidKeyException,
                                                NoSuchAlgorithmException,
                                                BadPaddingException,
                                                IllegalBlockSizeException,
                                                NoSuchPaddingException {
        byte[] keyData=null;
        if (MainWindowActivity.password.equalsIgnoreCase("")) {
            keyData = hexToBytes("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
        } else {
            keyData = key.substring(0, 16).getBytes("UTF-8");
        }
        SecretKeySpec keySpec = new SecretKeySpec(keyData, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        byte[] original = cipher.doFinal(encryptedData);
        return original;
    }

    /**
     * Two hex digits of either case per byte; an odd trailing character is ignored, e.g. "abc"
     * gives the single byte 0xAB. A non-hex pair throws NumberFormatException, and values above
     * 0x7F wrap to negative bytes through the cast.
     */
    public static final byte[] hexToBytes(String str) {
        int len = str.length() >> 1;
        byte[] buffer = new byte[len];
        for (int i = 0; i < len; i++) {
            buffer[i] = (byte) Integer.parseInt(str.substring(i << 1, (i << 1) + 2), 16);
        }
        return buffer;
    }
}
