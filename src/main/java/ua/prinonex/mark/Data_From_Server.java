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

public class Data_From_Server extends Activity {

    public ProgressDialog progressDialog;
    public TextView deviceIdView;
    public Handler messageHandler;
    public volatile boolean sendStarted;
    private static DatePicker datePicker;

    public static Button sendButton;
    public static TextView logView;

    public static String primaryHost = MainWindowActivity.serverAddress;
    public static String primaryPort = MainWindowActivity.serverPort;
    public static String backupHost = MainWindowActivity.ipZp;
    public static String backupPort = MainWindowActivity.portZp;
    public static String password   = MainWindowActivity.password;
    public static String aesKey     = "";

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
        if(isNetworkConnected()!=true) {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            this.finish();
        } else {
            password = MainWindowActivity.password;
            if(!password.equals("")) {
                aesKey = MainWindowActivity.password;
                while (aesKey.length() < 16) {
                    aesKey = aesKey+"1";
                }
            }
        }
        MainWindowActivity.loadSettings();
        primaryHost = MainWindowActivity.serverAddress;
        primaryPort = MainWindowActivity.serverPort;
        backupHost = MainWindowActivity.ipZp;
        backupPort = MainWindowActivity.portZp;
        deviceIdView = findViewById(R.id.id_dev);
        deviceIdView.setText(MainWindowActivity.deviceId);
        sendButton = findViewById(R.id.button1);
        datePicker = findViewById(R.id.datePicker2);

//отключаем вывод дней месяца на datePicker2
        try {
            Field ff[] = datePicker.getClass().getDeclaredFields();
            for (Field f : ff) {

                if (f.getName().equals("mDayPicker") || f.getName().equals("mDaySpinner")) {
                    f.setAccessible(true);
                    Object dayPicker = new Object();
                    dayPicker = f.get(datePicker);
                    ((View)dayPicker).setVisibility(View.GONE);
                }
            }
        }
        catch(Exception e){
        }
        sendStarted = false;
        messageHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                String message = (String)msg.obj;
                logView.append(message);
            }
        };
    }

    public void but_send(View v) {
        if(isNetworkConnected()!=true) {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        } else {
            new Thread(new UdpRequestWorker()).start();
            progressDialog = ProgressDialog.show(this, "",
                    "" + getResources().getString(R.string.title_connecting), true, false);
            // Set once the dialog exists, since the worker dismisses it.
            sendStarted = true;
        }
    }

    public class UdpRequestWorker implements Runnable {
        public void run() {
            while (!sendStarted) {
            }
            queryWithFallback();

            if (primaryHost.length() > 2) {
                queryFirstServer(primaryHost, primaryPort);
            }
            if (backupHost.length() > 2) {
                querySecondServer(backupHost, backupPort);
            }
            progressDialog.dismiss();

            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dowland_comp), Toast.LENGTH_LONG).show();
                }
            });
        }

        public void queryFirstServer(String hostName, String port)  {
            DatagramSocket socket = null;
            try {
                InetAddress inetAddress = InetAddress.getByName(hostName);
                socket = new DatagramSocket();
                String deviceId = "";
                String month = "";
                String year = "";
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
                for (int i = 0; i <= 9999; i++) {
                    String n = Integer.toString(i);
                    if (n.length() == 1) {
                        n = '0' + n;
                    }

                    if (n.length() == 2) {
                        n = '0' + n;
                    }

                    if (n.length() == 3) {
                        n = '0' + n;
                    }
                    Log.e("Data_from_Server", "Запрос №: " + n);
                    String pass = MainWindowActivity.password;
                    byte[] byte1;
                    if (pass.equalsIgnoreCase("")) {
                        Log.e("Data_from_Server", "Без pass");
                        byte1 = hexToBytes("bcbf217c");
                    } else {
                        // Дополняем ключ методом добавления символа до необходимой длины (16)
                        Log.e("Data_from_Server", "Есть pass");
                        while (pass.length() < 16) {
                            pass = pass + "1";
                        }
                        byte1 = MainWindowActivity.encryptAes(pass.getBytes(), pass);
                    }
                    byte[] pass_4b = Arrays.copyOfRange(byte1, 0, 4);
                    Log.e("Data_from_Server", "pass_4b.len = " + pass_4b.length);
                    byte[] buf1 = ("01" + deviceId).getBytes();
                    byte[] buf2 = ("00" + month + year + n + "!").getBytes();
                    byte[] buf = new byte[42];

                    System.arraycopy(buf1, 0, buf, 0, buf1.length);
                    System.arraycopy(pass_4b, 0, buf, buf1.length, pass_4b.length);
                    System.arraycopy(buf2, 0, buf, buf1.length + pass_4b.length, buf2.length);

                    Log.e("Data_from_Server", "DatagramPacket");

                    Log.e("Data_from_Server", "pass_4b.len = " + pass_4b.length + " len = " + buf.length);

                    byte[] crcbuf = hexToBytes(crc16Hex(buf, buf.length));

                    byte[] buf3 = new byte[44];
                    System.arraycopy(buf, 0, buf3, 0, buf.length);
                    buf3[42] = (byte) (buf1[1] ^ crcbuf[0]);
                    buf3[43] = (byte) (buf1[5] ^ crcbuf[1]);
                    DatagramPacket datagramPacket = new DatagramPacket(buf3, buf3.length,
                            inetAddress, Integer.valueOf(port));

                    Log.e("Data_from_Server", "send");
                    socket.send(datagramPacket);

                    socket.setSoTimeout(5000);

                    byte[] text = new byte[520];
                    DatagramPacket rdatagramPacket = new DatagramPacket(text, text.length, inetAddress, socket.getLocalPort());
                    Log.e("Data_from_Server", "Порт = " + socket.getLocalPort());
                    try {
                        socket.receive(rdatagramPacket);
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
                    int m = 0, b = 0;
                    byte[] decrypt_buf = new byte[512];
                    for (byte c : text) {
                        if (m > 5 && m < 518) {
                            decrypt_buf[b] = c;
                            b++;
                        }
                        m++;
                    }
                    char[] decData = bytesToHex(decrypt_buf).toCharArray();
                    if (decData[18] == '0' && decData[19] == '0' && decData[16] == '0' && decData[17] == '0' &&
                            decData[14] == '0' && decData[15] == '0') {
                        if (backupHost.length() < 2) {
                            progressDialog.dismiss();
                            Log.e("Data_from_Server", "Выход из 1 получено 0000");
                        }
                        Log.e("Data_from_Server", "Выход из 1 получено 0000");
                        return;
                    }
                    Log.e("Data_from_Server", "Получено decrypt_buf = " + bytesToHex(decrypt_buf));
                    byte[] decrypt16 = new byte[16];
                    String data512 = "";
                    int k = 0;
                    for (byte x : decrypt_buf) {
                        decrypt16[k] = x;
                        if (k == 15) {
                            Log.e("Data_from_Server", "Получено_dec16 = " + bytesToHex(decrypt16));
                            byte[] to_dec = aesDecrypt(decrypt16, aesKey);
                            Log.e("Data_from_Server", "Получено_to_dec = " + bytesToHex(to_dec));
                            data512 = data512 + bytesToHex(to_dec);
                            k = -1;
                        }
                        k++;
                    }
                    Log.e("Data_from_Server", "Получено data512 = " + data512);
                    char[] data = data512.toCharArray();
                    k = 0;
                    String data_to = "7e7e";
                    for (int i_char = 0; i_char < data.length; i_char++) {
                        char item = data[i_char];
                        data_to = data_to + item;
                        k++;
                        if (k == 64) {
                            Log.e("Data_from_Server", "data_to = " + data_to);

                            char[] data_t = data_to.toCharArray();
                            MainWindowActivity.handler.obtainMessage(10,
                                    data_to.length(), 0, data_to).sendToTarget();
                            Log.e("Data_from_Server", "data_t = " + data_t[4] + data_t[5] + data_t[6] + data_t[7] + data_t[8] +
                                    data_t[9] + data_t[10] + data_t[11] + data_t[12] + data_t[13] + data_t[14] + data_t[15] + data_t[16] +
                                    data_t[17] + data_t[18] + data_t[19]);
                            if ((data_t[4] == '0' && data_t[5] == '2') || (data_t[4] == '0' && data_t[5] == '1') || (data_t[4] == '0' && data_t[5] == '3')) {
                                MainWindowActivity.storeRecord(data_to);
                                k = 0;
                                data_to = "7e7e";
                            }

                            if (data_t[10] == 'F' && data_t[11] == 'F' && data_t[12] == 'F' && data_t[13] == 'F') {
                                break;
                            }
                            if (data_t[18] == '0' && data_t[19] == '0' && data_t[16] == '0' && data_t[17] == '0' &&
                                    data_t[14] == '0' && data_t[15] == '0') {
                                if (backupHost.length() < 2) {
                                    progressDialog.dismiss();
                                    Log.e("Data_from_Server", "Выход из 1 получено 0000");
                                }
                                return;
                            }
                        }
                        if (k == 16 && data_to.equalsIgnoreCase("7e7e2121212121212121")) {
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

                Log.e("Data_from_Server", "Client: Error");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.ser1_no_data), Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }

        public void querySecondServer(String hostName, String port)  {
            DatagramSocket socket = null;
            try {
                InetAddress inetAddress = InetAddress.getByName(hostName);
                socket = new DatagramSocket();
                String deviceId = "";
                String month = "";
                String year = "";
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
                for (int i = 0; i <= 9999; i++) {
                    String n = Integer.toString(i);
                    if (n.length() == 1) {
                        n = '0' + n;
                    }

                    if (n.length() == 2) {
                        n = '0' + n;
                    }

                    if (n.length() == 3) {
                        n = '0' + n;
                    }
                    Log.e("Data_from_Server", "Запрос №: " + n);
                    String pass = MainWindowActivity.password;
                    byte[] byte1;
                    if (pass.equalsIgnoreCase("")) {
                        Log.e("Data_from_Server", "Без pass");
                        byte1 = hexToBytes("bcbf217c");
                    }  else{
                        // Дополняем ключ методом добавления символа до необходимой длины (16)
                        Log.e("Data_from_Server", "Есть pass");
                        while (pass.length() < 16) {
                            pass = pass + "1";
                        }
                        byte1 = MainWindowActivity.encryptAes(pass.getBytes(), pass);
                    }
                    byte[] pass_4b = Arrays.copyOfRange(byte1, 0, 4);
                    Log.e("Data_from_Server", "pass_4b.len = " + pass_4b.length);
                    byte[] buf1 = ("01" + deviceId).getBytes();
                    byte[] buf2 = ("00" + month + year + n + "!").getBytes();
                    byte[] buf = new byte[42];

                    System.arraycopy(buf1, 0, buf, 0, buf1.length);
                    System.arraycopy(pass_4b, 0, buf, buf1.length, pass_4b.length);
                    System.arraycopy(buf2, 0, buf, buf1.length + pass_4b.length, buf2.length);

                    Log.e("Data_from_Server", "DatagramPacket");

                    byte[] crcbuf = hexToBytes(crc16Hex(buf, buf.length));

                    byte[] buf3 = new byte[44];
                    System.arraycopy(buf, 0, buf3, 0, buf.length);
                    buf3[42] = (byte) (buf1[1] ^ crcbuf[0]);
                    buf3[43] =  (byte) (buf1[5] ^ crcbuf[1]);
                    DatagramPacket datagramPacket = new DatagramPacket(buf3, buf3.length,
                            inetAddress, Integer.valueOf(port));

                    Log.e("Data_from_Server", "send");
                    socket.send(datagramPacket);

                    socket.setSoTimeout(5000);

                    byte[] text = new byte[520];
                    DatagramPacket rdatagramPacket = new DatagramPacket(text, text.length, inetAddress, socket.getLocalPort());
                    Log.e("Data_from_Server", "Порт = " + socket.getLocalPort());
                    try {
                        socket.receive(rdatagramPacket);
                        Log.e("Data_from_Server", "receive");
                    } catch (SocketTimeoutException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ser2_no_resp), Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    int m = 0, b = 0;
                    byte[] decrypt_buf = new byte[512];
                    for (byte c : text) {
                        if (m > 5 && m < 518) {
                            decrypt_buf[b] = c;
                            b++;
                        }
                        m++;
                    }
                    char[] decData = bytesToHex(decrypt_buf).toCharArray();

                    if (decData[18] == '0' && decData[19] == '0' && decData[16] == '0' && decData[17] == '0' &&
                            decData[14] == '0' && decData[15] == '0') {
                        progressDialog.dismiss();
                        Log.e("Data_from_Server", "Выход из 2 получено 0000");
                        return;
                    }
                    Log.e("Data_from_Server", "Получено decrypt_buf = " + bytesToHex(decrypt_buf));
                    byte[] decrypt16 = new byte[16];
                    String data512 = "";
                    int k = 0;
                    for (byte x : decrypt_buf) {
                        decrypt16[k] = x;
                        if (k == 15) {
                            Log.e("Data_from_Server", "Получено_dec16 = " + bytesToHex(decrypt16));
                            byte[] to_dec = aesDecrypt(decrypt16, aesKey);
                            Log.e("Data_from_Server", "Получено_to_dec = " + bytesToHex(to_dec));
                            data512 = data512 + bytesToHex(to_dec);
                            k = -1;
                        }
                        k++;
                    }
                    Log.e("Data_from_Server", "Получено data512 = " + data512);
                    char[] data = data512.toCharArray();
                    k = 0;
                    String data_to = "7e7e";
                    for (int i_char = 0; i_char < data.length; i_char++) {
                        char item = data[i_char];
                        data_to = data_to + item;
                        k++;
                        if (k == 64) {
                            Log.e("Data_from_Server", "data_to = " + data_to);
                            char[] data_t = data_to.toCharArray();
                            MainWindowActivity.handler.obtainMessage(10,
                                    data_to.length(), 0, data_to).sendToTarget();
                            if ((data_t[4] == '0' && data_t[5] == '2') || (data_t[4] == '0' && data_t[5] == '1') || (data_t[4] == '0' && data_t[5] == '3')) {
                                MainWindowActivity.storeRecord(data_to);
                                k = 0;
                                data_to = "7e7e";
                            }
                            if (data_t[10] == 'F' && data_t[11] == 'F' && data_t[12] == 'F' && data_t[13] == 'F') {
                                break;
                            }
                            if (data_t[18] == '0' && data_t[19] == '0' && data_t[16] == '0' && data_t[17] == '0' &&
                                    data_t[14] == '0' && data_t[15] == '0') {
                                progressDialog.dismiss();
                                Log.e("Data_from_Server", "Выход из 2 получено 0000");
                                return;
                            }
                        }
                        if (k == 16 && data_to.equalsIgnoreCase("7e7e2121212121212121")) {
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

        public void queryWithFallback()  {
            DatagramSocket socket = null;
            try {
                InetAddress inetAddress = InetAddress.getByName(primaryHost);
                socket = new DatagramSocket();
                String deviceId = "";
                if(deviceIdView.getText().toString().isEmpty() != true) {
                    deviceId = deviceIdView.getText().toString();
                }
                String pass = MainWindowActivity.password;
                byte[] byte1;
                if (!pass.equalsIgnoreCase("")) {
                    Log.e("Data_from_Server", "Есть pass");
                    while (pass.length() < 16) {
                        pass = pass + "1";
                    }
                    byte1 = MainWindowActivity.encryptAes(pass.getBytes(), pass);
                }
                else{
                    Log.e("Data_from_Server", "Без pass");
                    byte1 = hexToBytes("bcbf217c");
                }
                byte[] pass_4b = Arrays.copyOfRange(byte1, 0, 4);
                Log.e("Data_from_Server", "pass_4b.len = " + pass_4b.length);
                byte[] buf1 = ("02" + deviceId).getBytes();
                byte[] buf2 = ("0000000000" + "!").getBytes();
                byte[] buf = new byte[42];

                System.arraycopy(buf1, 0, buf, 0, buf1.length);
                System.arraycopy(pass_4b, 0, buf, buf1.length, pass_4b.length);
                System.arraycopy(buf2, 0, buf, buf1.length + pass_4b.length, buf2.length);

                Log.e("Data_from_Server", "DatagramPacket");

                byte[] crcbuf = hexToBytes(crc16Hex(buf, buf.length));

                byte[] buf3 = new byte[44];
                System.arraycopy(buf, 0, buf3, 0, buf.length);
                buf3[42] = (byte) (buf1[1] ^ crcbuf[0]);
                buf3[43] =  (byte) (buf1[5] ^ crcbuf[1]);
                DatagramPacket datagramPacket = new DatagramPacket(buf3, buf3.length,
                        inetAddress, Integer.valueOf(primaryPort));

                Log.e("Data_from_Server", "send");
                socket.send(datagramPacket);

                socket.setSoTimeout(4000);

                if (primaryHost.length() > 2) {
                    Log.e("Data_from_Server", "receive");
                    byte[] text = new byte[520];
                    DatagramPacket rdatagramPacket = new DatagramPacket(text, text.length, inetAddress, socket.getLocalPort());
                    try {
                        socket.receive(rdatagramPacket);
                        int m = 0, b = 0;
                        byte[] decrypt_buf = new byte[512];
                        for (byte c : text) {
                            if (m > 5 && m < 518) {
                                decrypt_buf[b] = c;
                                b++;
                            }
                            m++;
                        }
                        Log.e("Data_from_Server", "Получено decrypt_buf = " + bytesToHex(decrypt_buf));

                        char[] decData = bytesToHex(decrypt_buf).toCharArray();
                        if (decData[0] == '2' && decData[1] == '1' && decData[2] == '2' && decData[3] == '1' &&
                                decData[4] == '2' && decData[5] == '1' && decData[6] == '2' && decData[7] == '1' &&
                                decData[8] == '2' && decData[9] == '1' && decData[10] == '2' && decData[11] == '1' &&
                                decData[12] == '2' && decData[13] == '1' && decData[14] == '2' && decData[15] == '1') {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(Data_From_Server.this, getResources().getString(R.string.ser1_data_vs_n_pass), Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        } else {
                            byte[] decrypt16 = new byte[16];
                            String data512 = "";
                            int k = 0;
                            for (byte x : decrypt_buf) {
                                decrypt16[k] = x;
                                if (k == 15) {
                                    Log.e("Data_from_Server", "Получено_dec16 = " + bytesToHex(decrypt16));
                                    byte[] to_dec = aesDecrypt(decrypt16, aesKey);
                                    Log.e("Data_from_Server", "Получено_to_dec = " + bytesToHex(to_dec));
                                    data512 = data512 + bytesToHex(to_dec);
                                    k = -1;
                                }
                                k++;
                            }
                            Log.e("Data_from_Server", "Получено data512 = " + data512);
                            char[] data = data512.toCharArray();
                            k = 0;
                            String data_to = "7e7e";
                            for (int i_char = 0; i_char < data.length; i_char++) {
                                char item = data[i_char];
                                data_to = data_to + item;
                                k++;
                                if (k == 64) {
                                    Log.e("Data_from_Server", "data_to = " + data_to);
                                    char[] data_t = data_to.toCharArray();
                                    if ((data_t[4] == '0' && data_t[5] == '2') || (data_t[4] == '0' && data_t[5] == '1') ||
                                            (data_t[4] == '0' && data_t[5] == '0') || (data_t[4] == '0' && data_t[5] == '3')) {
                                        String bd_ans = MainWindowActivity.storeRecord(data_to);
                                        Log.e("Data_from_Server", "bd_ans = " + bd_ans);
                                        k = 0;
                                        data_to = "7e7e";
                                    }
                                    if (data_t[10] == 'F' && data_t[11] == 'F' && data_t[12] == 'F' && data_t[13] == 'F') {
                                        break;
                                    }
                                    if (data_t[18] == '0' && data_t[19] == '0' && data_t[16] == '0' && data_t[17] == '0' &&
                                            data_t[14] == '0' && data_t[15] == '0') {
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
                if (backupHost.length() > 2) {
                    try {
                        InetAddress inetAddress2 = InetAddress.getByName(backupHost);
                        datagramPacket = new DatagramPacket(buf3, buf3.length,
                                inetAddress2, Integer.valueOf(backupPort));
                        socket.send(datagramPacket);
                        Log.e("Data_from_Server", "Отправил на запасной 2!");
                        socket.setSoTimeout(4000);
                        byte[] text = new byte[520];
                        DatagramPacket rdatagramPacket2 = new DatagramPacket(text, text.length, inetAddress2, socket.getLocalPort());
                        try {
                            socket.receive(rdatagramPacket2);
                            int m = 0, b = 0;
                            int startIndex;
                            char[] decData;
                            if(password.equals(""))
                            {
                                // without a password the reply is parsed as it came, skipping its first 12 hex chars
                                decData = bytesToHex(text).toCharArray();
                                startIndex = 12;
                            } else{
                                byte[] decrypt_buf = new byte[512];
                                for (byte c : text) {
                                    if (m > 5 && m < 518) {
                                        decrypt_buf[b] = c;
                                        b++;
                                    }
                                    m++;
                                }
                                Log.e("Data_from_Server", "Получено decrypt_buf = " + bytesToHex(decrypt_buf));
                                decData = bytesToHex(decrypt_buf).toCharArray();
                                if (decData[0] == '2' && decData[1] == '1' && decData[2] == '2' && decData[3] == '1' &&
                                        decData[4] == '2' && decData[5] == '1' && decData[6] == '2' &&
                                        decData[7] == '1' && decData[8] == '2' && decData[9] == '1' &&
                                        decData[10] == '2' && decData[11] == '1' && decData[12] == '2' &&
                                        decData[13] == '1' && decData[14] == '2' && decData[15] == '1') {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(Data_From_Server.this, getResources().getString(R.string.ser2_data_vs_n_pass), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }
                                byte[] decrypt16 = new byte[16];
                                String data512 = "";
                                int k = 0;
                                for (byte x : decrypt_buf) {
                                    decrypt16[k] = x;
                                    if (k == 15) {
                                        Log.e("Data_from_Server", "Получено_dec16_2 = " + bytesToHex(decrypt16));
                                        byte[] to_dec = aesDecrypt(decrypt16, aesKey);
                                        Log.e("Data_from_Server", "Получено_to_dec_2 = " + bytesToHex(to_dec));
                                        data512 = data512 + bytesToHex(to_dec);
                                        k = -1;
                                    }
                                    k++;
                                }
                                Log.e("Data_from_Server", "Получено data512_2 = " + data512);
                                decData = data512.toCharArray();
                                startIndex = 0;
                            }
                            int k = 0;
                            String data_to = "7e7e";
                            for (int i_char = startIndex; i_char < decData.length; i_char++) {
                                char item = decData[i_char];
                                data_to = data_to + item;
                                k++;
                                if (k == 64) {
                                    Log.e("Data_from_Server", "data_to2 = " + data_to);
                                    char[] data_t = data_to.toCharArray();
                                    if ((data_t[4] == '0' && data_t[5] == '2') || (data_t[4] == '0' && data_t[5] == '1') ||
                                            (data_t[4] == '0' && data_t[5] == '0') || (data_t[4] == '0' && data_t[5] == '3')) {
                                        String bd_ans = MainWindowActivity.storeRecord(data_to);
                                        Log.e("Data_from_Server", "bd_ans = " + bd_ans);
                                        k = 0;
                                        data_to = "7e7e";
                                    }
                                    if (data_t[10] == 'F' && data_t[11] == 'F' && data_t[12] == 'F' && data_t[13] == 'F') {
                                        break;
                                    }
                                    if (data_t[18] == '0' && data_t[19] == '0' && data_t[16] == '0' && data_t[17] == '0' &&
                                            data_t[14] == '0' && data_t[15] == '0') {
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
                        Log.e("Data_from_Server", "e= " + e3.toString());
                    }
                }
                Log.e("Data_from_Server", "Последние координаты!");

            } catch (Exception e) {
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

    public static String bytesToHex(byte[] bytes) {
        char[] buf = new char[bytes.length * 2];
        int index = 0;
        for (byte b : bytes) {
            buf[index++] = HEX_DIGITS[(b >>> 4) & 0x0F];
            buf[index++] = HEX_DIGITS[b & 0x0F];
        }
        return new String(buf);
    }

    public Boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without a mobile radio has no mobile network info.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED);
    }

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

    public byte[] aesDecrypt (byte[] encryptedData, String passw)
                                                throws UnsupportedEncodingException,
                                                InvalidKeyException,
                                                NoSuchAlgorithmException,
                                                BadPaddingException,
                                                IllegalBlockSizeException,
                                                NoSuchPaddingException {
        byte[] raw=null;
        if (MainWindowActivity.password.equalsIgnoreCase("")) {
            raw = hexToBytes("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
        } else {
            raw = passw.substring(0, 16).getBytes("UTF-8");
        }
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] original = cipher.doFinal(encryptedData);
        return original;
    }

    public static final byte[] hexToBytes(String str) {
        int len = str.length() >> 1;
        byte[] buffer = new byte[len];
        for (int i = 0; i < len; i++) {
            buffer[i] = (byte) Integer.parseInt(str.substring(i << 1, (i << 1) + 2), 16);
        }
        return buffer;
    }
}
