/*
 * Holds the app-wide state as static fields: the Bluetooth service and adapter, the loaded
 * profile's values, the exchange log and its terminal adapter. A static Handler turns service
 * messages into status text, log lines and stored records, and it starts the access exchange when
 * a link comes up. loadSettings fills the profile fields from an .ini file, decrypting some
 * values, and runs on create and on every resume. storeRecord parses a received hex frame into a
 * marktable row, using the date, degree and bearing helpers beside it. onCreate must set context
 * and statusView before the handler or setupChat uses them.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import smd.ua.markV2.R;

/**
 * Main screen. It holds the state the other screens share: the Bluetooth link, the current
 * profile's values and the exchange log.
 */
public class MainWindowActivity extends Activity {

    /**
     * Application context, set in onCreate and used by the handler, setupChat and storeRecord,
     * which run outside any one screen.
     */
    public static Context context;
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothChatService chatService;
    /**
     * This same list backs terminalAdapter, so adding to it and notifying the adapter updates the
     * terminal view.
     */
    public static ArrayList<String> exchangeLog = new ArrayList<String>();
    public static ArrayAdapter<String> terminalAdapter;
    /**
     * Every received frame as hex, including frames that are not stored.
     */
    public static ArrayList<String> dataBuffer = new ArrayList<String>();
    /**
     * Set by another screen to a profile name; loadSettings uses it once and then clears it.
     */
    public static String selectedProfile = "";
    public static String requestType = "";
    public static String dialogMode = "";
    public static int requestMode = 0;
    /**
     * Counts frames handed to storeRecord, whether or not the insert was accepted.
     */
    public static int dataCounter = 0;

    // The current profile, filled by loadSettings.
    public static String profileName = "", deviceId = "", timeShift = "", serverAddress = "", serverPort = "",
            portServeraDiv = "", newCoorFix = "", newCoorWrite = "", setTimeStop = "", setAks1 = "", setAks2 = "",
            setMaxTimeGpsOn = "", setLevelDvig = "", setTimeToServer = "", pageToSand = "", trackTimeTheft = "",
            diodOffOn = "", ipZp = "", portZp = "", portZpServer = "", password = "", mobileOsn = "", mobileZ1 = "",
            mobileZ2 = "", apn = "", mapFilePath = "", idR = "", send = "", clock = "";

    static TextView statusView;

    /**
     * Created with no Looper argument, so messages run on the Looper of the thread that first
     * loads this class.
     */
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothChatService.MESSAGE_STATE_CHANGE:
                    // When the link is up, the access exchange runs on its own thread so the
                    // handler is not blocked while it writes.
                    if (msg.arg1 == BluetoothChatService.STATE_CONNECTED) {
                        statusView.setText(R.string.title_connected);
                        new Thread(new Send18Task()).start();
                    } else if (msg.arg1 == BluetoothChatService.STATE_CONNECTING) {
                        statusView.setText(R.string.title_connecting);
                    } else {
                        statusView.setText(R.string.title_not_connected);
                    }
                    break;
                case BluetoothChatService.MESSAGE_READ:
                    // Each read is logged and buffered as hex. Only frames whose type byte after
                    // 7E7E is 01, 02 or 03 are stored, and these are the typePack values
                    // Map_View_google picks icons by.
                    String frame = BluetoothChatService.bytesToHex((byte[]) msg.obj);
                    exchangeLog.add("R: " + currentTime() + "\n" + frame);
                    dataBuffer.add(frame);
                    if (frame.startsWith("7E7E01") || frame.startsWith("7E7E02") || frame.startsWith("7E7E03")) {
                        storeRecord(frame);
                        dataCounter++;
                    }
                    break;
                case BluetoothChatService.MESSAGE_WRITE:
                    // Writes are logged as text, not as hex.
                    exchangeLog.add("W: " + currentTime() + "\n" + new String((byte[]) msg.obj));
                    break;
                case BluetoothChatService.MESSAGE_DEVICE_NAME:
                    Toast.makeText(context, context.getString(R.string.title_connected_to)
                            + msg.getData().getString(BluetoothChatService.DEVICE_NAME), Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothChatService.MESSAGE_TOAST:
                    Toast.makeText(context, msg.getData().getString(BluetoothChatService.TOAST), Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothChatService.UPDATE_STATUS:
                    statusView.setText(context.getString(R.string.reply) + msg.obj);
                    break;
                case BluetoothChatService.UPDATE_DIV_STATUS:
                    Toast.makeText(context, R.string.div_refused, Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    Toast.makeText(context, R.string.access_denied, Toast.LENGTH_LONG).show();
                    break;
                case BluetoothChatService.MESSAGE_TOAST_LOG:
                // Message code 10 is logged in the same way as MESSAGE_TOAST_LOG.
                case 10:
                    exchangeLog.add("R: " + currentTime() + "\n" + msg.obj);
                    break;
            }
            // Null until onCreate has run. The refresh follows every message, including ones that
            // did not change the log.
            if (terminalAdapter != null) {
                terminalAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language chosen in Config_Menu applies from the next start.
        String lang = getSharedPreferences("langfile", 0).getString("lang", "");
        if (!lang.equals("")) {
            Locale.setDefault(new Locale(lang));
            Configuration config = new Configuration(getResources().getConfiguration());
            config.setLocale(new Locale(lang));
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            // The application resources get the same configuration, so strings read through the
            // static context are in that language too.
            getApplicationContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        setContentView(R.layout.main);
        context = getApplicationContext();
        statusView = (TextView) findViewById(R.id.status);
        terminalAdapter = new ArrayAdapter<String>(context, R.layout.device_name, exchangeLog);
        // Creates the profile folder so that loadSettings and getFirstProfileName have a folder to
        // list. mkdirs does nothing if it already exists.
        new File(Environment.getExternalStorageDirectory().getPath() + "/Mark Connect/profil").mkdirs();
        loadSettings();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // chatService is static and outlives a recreated activity, so only the first creation
        // builds it. It needs context, which is assigned above.
        if (chatService == null) {
            setupChat();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the service which screen is in front, and onPause clears it again.
        BluetoothChatService.currentScreen = "Main";
        // Reloads the profile so that a change made on another screen applies when the user
        // returns here.
        loadSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BluetoothChatService.currentScreen = "";
    }

    public static void setupChat() {
        chatService = new BluetoothChatService(context, handler);
    }

    public void connect(View v) {
        startActivityForResult(new Intent(this, DeviceListActivity.class), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code is accepted. Only a successful pick carries the device address extra,
        // which is needed here.
        if (resultCode == Activity.RESULT_OK) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(
                    data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
            chatService.connect(device);
        }
    }

    public void config_menu(View v) {
        startActivity(new Intent(this, Config_Menu.class));
    }

    public void data_show(View v) {
        startActivity(new Intent(this, Data_show.class));
    }

    public void data_from_server(View v) {
        startActivity(new Intent(this, Data_From_Server.class));
    }

    public void insert_show(View v) {
        startActivity(new Intent(this, Insert_Show.class));
    }

    public void find_div(View v) {
        startActivity(new Intent(this, Find_Div.class));
    }

    public void send_comm(View v) {
        startActivity(new Intent(this, Send_Comm.class));
    }

    public void last_coord(View v) {
        startActivity(new Intent(this, Last_Coord.class));
    }

    public void last_coord_google(View v) {
        startActivity(new Intent(this, Last_Coord_google_map.class));
    }

    static File profileDir() {
        return new File(Environment.getExternalStorageDirectory().getPath() + "/Mark Connect/profil");
    }

    public static boolean isDirectoryEmpty(File dir) {
        return countFiles(dir) == 0;
    }

    /**
     * A missing or unreadable folder gives null from listFiles and counts as 0, so
     * isDirectoryEmpty reports it as empty.
     */
    public static int countFiles(File dir) {
        File[] files = dir.listFiles();
        return files == null ? 0 : files.length;
    }

    /** The first profile in name order, without ".ini", or "" with none. */
    public static String getFirstProfileName() {
        File[] files = profileDir().listFiles();
        if (files == null || files.length == 0) {
            return "";
        }
        // Files sort by path name. Any file in the folder qualifies, not only .ini files. For
        // example, "car.ini" gives "car", and a name with no dot is returned whole.
        Arrays.sort(files);
        String name = files[0].getName();
        return name.lastIndexOf('.') >= 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /**
     * Reads the current profile: the one chosen in FileDirList (taken once), else the one already
     * loaded, else the first. The values Create_New_Profil and Config_file_ini encrypt are
     * decrypted here.
     */
    public static void loadSettings() {
        // Takes the pending choice once, so later resumes keep this profile until another one is
        // chosen.
        if (!selectedProfile.equals("")) {
            profileName = selectedProfile;
            selectedProfile = "";
        }
        File file = new File(profileDir(), profileName + ".ini");
        // An unset profile, or one whose file is gone, falls back to the first profile. With no
        // profiles at all the name stays "" and every field below becomes "".
        if (profileName.equals("") || !file.exists()) {
            profileName = getFirstProfileName();
            file = new File(profileDir(), profileName + ".ini");
        }
        HashMap<String, String> values = new HashMap<String, String>();
        if (!profileName.equals("")) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = reader.readLine()) != null) {
                    // A line splits at the first " ="; for example, "apn =internet" gives key apn
                    // and value internet. eq > 0 skips lines that begin with " =". The value is
                    // kept verbatim, so "apn = internet" keeps its leading space.
                    int eq = line.indexOf(" =");
                    if (eq > 0) {
                        values.put(line.substring(0, eq), line.substring(eq + 2));
                    }
                }
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every field is reassigned on each load, so a key the new profile lacks becomes ""
        // instead of keeping the old profile's value.
        deviceId = decrypt(values, "id_device");
        timeShift = value(values, "time_shift");
        serverAddress = decrypt(values, "ip_servera");
        serverPort = value(values, "port_servera");
        portServeraDiv = value(values, "port_servera_div");
        newCoorFix = value(values, "new_coor_fix");
        newCoorWrite = value(values, "new_coor_write");
        setTimeStop = value(values, "set_time_stop");
        setAks1 = value(values, "set_aks1");
        setAks2 = value(values, "set_aks2");
        setMaxTimeGpsOn = value(values, "set_max_time_gps_on");
        setLevelDvig = value(values, "set_level_dvig");
        setTimeToServer = value(values, "set_time_to_server");
        pageToSand = value(values, "page_to_sand");
        trackTimeTheft = value(values, "track_time_theft");
        diodOffOn = value(values, "diod_off_on");
        ipZp = decrypt(values, "ip_zp");
        portZp = value(values, "port_zp");
        portZpServer = value(values, "port_zp_server");
        password = decrypt(values, "pass");
        mobileOsn = decrypt(values, "mobile_osn");
        mobileZ1 = decrypt(values, "mobile_z1");
        mobileZ2 = decrypt(values, "mobile_z2");
        apn = value(values, "apn");
        mapFilePath = value(values, "map_path");
        idR = decrypt(values, "id_r");
        send = value(values, "send");
        clock = value(values, "clock");
    }

    static String value(HashMap<String, String> values, String key) {
        String v = values.get(key);
        // Absent keys read as "", so callers never see null.
        return v == null ? "" : v;
    }

    /** Undoes the AES/CBC + Base64 of the profile file's encrypted values. */
    static String decrypt(HashMap<String, String> values, String key) {
        String v = value(values, key);
        // Empty values skip the cipher entirely.
        if (v.equals("")) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes("UTF-8"), "AES"),
                    new IvParameterSpec(new byte[16]));
            return new String(cipher.doFinal(Base64.decode(v, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** AES/ECB of data with the first 16 characters of key, as Send_Comm encrypts. */
    public static byte[] encryptAes(byte[] data, String key) throws Exception {
        // NoPadding means doFinal throws unless data is a multiple of 16 bytes long. A key shorter
        // than 16 characters makes substring throw.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.substring(0, 16).getBytes("UTF-8"), "AES"));
        return cipher.doFinal(data);
    }

    public static String bytesToHex(byte[] bytes) {
        return BluetoothChatService.bytesToHex(bytes);
    }

    public static String currentTime() {
        // Uses the default time zone and is used only for log stamps.
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    /**
     * The device's date (yyMMdd) and time (HHmmss), taken as UTC, shown in the profile's time zone
     * as "yyMMdd HHmmss".
     */
    public static String formatDateTime(String date, String time) {
        try {
            // The strings are joined and parsed as one UTC instant. For example, "240315" and
            // "120000" with timeShift "GMT+02:00" give "240315 140000".
            SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat local = new SimpleDateFormat("yyMMdd HHmmss");
            // TimeZone.getTimeZone returns GMT for an id it does not recognise, so a bad shift
            // shows UTC times.
            local.setTimeZone(timeShift.equals("") ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(timeShift));
            return local.format(utc.parse(date + time));
        } catch (Exception e) {
            // Unparseable input comes back as the two parts joined with a space.
            return date + " " + time;
        }
    }

    /** Bearing in degrees (0 north, clockwise) from the first point to the second. */
    public static double calculateAngle(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2), dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        // For example, from (0,0) to (1,0) dLon is 0, so atan2(0, x > 0) gives 0, which is north.
        // From (0,0) to (0,1) x is 0, which gives 90. Adding 360 before % maps atan2's range of
        // -180..180 onto 0..360.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    public static Bitmap rotateBitmap(Bitmap source, double angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate((float) angle);
        // The filter flag smooths the rotated pixels. The result is sized to hold the rotated
        // image.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Stores one record, "7e7e" and 64 hex digits, in marktable. Date, time, degrees and minutes
     * sit where Last_Coord reads them; the device number is the fifth and sixth byte. Returns what
     * happened, for the log.
     */
    public static String storeRecord(String record) {
        // Upper-casing lets lower-case input match the stored hex. Both the char array and the
        // string index the same 68 characters.
        char[] c = record.toUpperCase().toCharArray();
        String hex = new String(c);
        ContentValues values = new ContentValues();
        values.put("typePack", hex.substring(4, 6));
        values.put("idOpt", hex.substring(6, 10));
        // The hex id becomes a 4-digit decimal; for example, "007B" gives 123 and then "0123".
        values.put("idDiv", String.format("%04d", Integer.parseInt(hex.substring(10, 14), 16)));
        // Characters 14 to 19 are reordered in pairs from the last pair to the first. For example,
        // "150324" becomes "240315", the yyMMdd form that queries compare.
        values.put("date", "" + c[18] + c[19] + c[16] + c[17] + c[14] + c[15]);
        values.put("time", hex.substring(20, 26));
        values.put("len", degrees(hex.substring(26, 28), hex.substring(28, 34)));
        values.put("height", hex.substring(34, 36));
        values.put("longitude", degrees(hex.substring(36, 38), hex.substring(38, 44)));
        // Speed is one hex byte stored as decimal; for example, "3C" gives "60".
        values.put("speed", Integer.toString(Integer.parseInt(hex.substring(44, 46), 16)));
        // Column i takes the byte at hex offset 46 + 2i, running from 46 to 66. The null at index
        // 4 skips the byte at 54.
        String[] columns = {"byte23", "batt", "temp", "dvig", null, "byte28", "byte29", "azimut", "byte31", "byte32"};
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] != null) {
                values.put(columns[i], hex.substring(46 + 2 * i, 48 + 2 * i));
            }
        }
        MarkDatabaseHelper helper = new MarkDatabaseHelper(context);
        // insert returns -1 when the row is rejected, and that is reported as "exists".
        long row = helper.getWritableDatabase().insert("marktable", null, values);
        helper.close();
        return row == -1 ? "exists" : "stored";
    }

    /** Degree digits and minute digits (mm.mmmm) to "dd.dddddd", as Last_Coord does. */
    static String degrees(String deg, String minutes) {
        // The six minute digits are scaled by 100/60. For example, "305000" gives 30500000 / 60 =
        // 508333, so with deg "50" the result is "50.508333". "012000" gives 20000, which is
        // padded to "020000". Six digits times 100 stays within int.
        String fraction = String.valueOf(Integer.parseInt(minutes) * 100 / 60);
        while (fraction.length() < 6) {
            fraction = "0" + fraction;
        }
        return deg + "." + fraction;
    }
}
