package ua.prinonex.mark;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;

import smd.ua.markV2.R;

/**
 * Screen for managing stored profiles and sending the current profile to the connected device over
 * Bluetooth. The send is a fixed sequence of "!"-terminated text messages, and each one must be
 * acknowledged before the next is written.
 */
public class Config_work_vs_Profil extends Activity {
    final static String TAG = "Work_vs_Profil";
    public CheckBox profileCheckBox;
    /**
     * Polled by SendProfileTask after each write. "ok" moves on to the next message, "net" aborts
     * the whole send, and "" means still waiting.
     */
    public static String transferStatus = "";
    /**
     * The static fields below hold the value last built for each step of the send. Every run of
     * SendProfileTask overwrites them.
     */
    public static String paddedKey = "";
    public static String rootDirectory;
    public static String firstDirectory; //для получения пути
    public static String secondDirectory;
    public static String thirdDirectory;
    public static String fourthDirectory;
    public static String firstDirectoryName; //получение назначения
    public static String thirdDirectoryName;
    public static String checkFlags;
    public static String valueCode1;
    public static String valueCode2;
    public static String valueCode3;
    public static String valueCode4;
    public static String valueCode5;
    public static String valueCode6;
    public static String valueCode7;
    public static String valueCode8;
    public static String valueCode9;
    public static String valueCode10;
    public static String valueCode11;
    public static String pinCode;
    /**
     * Shown by find_dev while Bluetooth is being enabled, and dismissed in onActivityResult for
     * request code 2.
     */
    public static ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_work_vs_profil);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainWindowActivity.loadSettings();
    }

    /**
     * Opens the device picker when the adapter is on. Otherwise it asks the user to enable
     * Bluetooth first, and the picker is opened from onActivityResult once that succeeds.
     */
    public void find_dev() {//поиск устройств
        if (MainWindowActivity.bluetoothAdapter.isEnabled()) {
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            // Request code 1 returns the address of the chosen device.
            startActivityForResult(serverIntent, 1);
        } else {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 2 reports whether the user agreed to turn Bluetooth on.
            startActivityForResult(enableIntent, 2);
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("" + getResources().getString(R.string.wait));
            progressDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            case 1://после того, как выбрали устройство
                if (resultCode == Activity.RESULT_OK) {
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    BluetoothDevice device = MainWindowActivity.bluetoothAdapter.getRemoteDevice(address);
                    // An existing connection is stopped before connecting to the newly chosen
                    // device.
                    if (MainWindowActivity.chatService != null) {
                        Log.d(TAG, "mChatService stop");
                        MainWindowActivity.chatService.stop();
                    }
                    if (MainWindowActivity.chatService == null) {
                        Log.d(TAG, "setupChat");
                        MainWindowActivity.setupChat();
                    }
                    // This needs chatService to be non-null here, either the one that was stopped
                    // or the one created by setupChat.
                    MainWindowActivity.chatService.connect(device);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "con = " + getApplicationContext());
                    // The 5 s pause separates enabling the adapter from opening the device
                    // list. It is posted, so the thread that delivers this callback is not held.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // This relies on the static dialog created in find_dev, which is the only
                            // place request code 2 is started.
                            progressDialog.dismiss();
                            Intent serverIntent = new Intent(Config_work_vs_Profil.this, DeviceListActivity.class);//выбираем устройство
                            startActivityForResult(serverIntent, 1);
                        }
                    }, 5000);
                } else {
                    progressDialog.dismiss();
                    Log.d(TAG, "BT not enabled");
                    // No device list is opened on refusal, so the user has to start the send
                    // again.
                    Toast.makeText(this, getResources().getString(R.string.bt_not_enabled_leaving), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Opens the profile list only when the profile folder under external storage has entries. An
     * empty folder gives a toast instead.
     */
    public void ch_prof(View view){
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Mark Connect/profil");
        if (MainWindowActivity.isDirectoryEmpty(file)) {
            Toast.makeText(this, getResources().getString(R.string.no_profil), Toast.LENGTH_LONG).show();
        }else {
            Intent intent = new Intent(this, FileDirList.class); //создаем intent
            startActivity(intent);
        }
    }
    public void create_conf(View view){
        Intent intent = new Intent(this, Create_New_Profil.class);
        startActivity(intent);
    }
    public void config_file(View view){
        Intent intent = new Intent(this, Config_file_ini.class);
        startActivity(intent);
    }
    /**
     * Same empty-folder check as ch_prof before opening the delete screen.
     */
    public void del_prof(View view){
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Mark Connect/profil");
        if (MainWindowActivity.isDirectoryEmpty(file)) {
            Toast.makeText(this, getResources().getString(R.string.no_profil), Toast.LENGTH_LONG).show();
        }else {
            Intent intent = new Intent(this, Delete_Profil.class);
            startActivity(intent);
        }
    }
    /**
     * Starts the profile send only when chatService exists and its state is 3. In every other case
     * it starts a device search instead.
     */
    public void send_to_div(View view) {
        if (MainWindowActivity.chatService != null) {
            // 3 - подключено
            if (MainWindowActivity.chatService.getState() != 3){
                Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                // After a connection is made through find_dev, the send is not retried. The user
                // has to press again.
                find_dev();
            }else{
                // Perform the defined AsyncTask
                new Config_work_vs_Profil.SendProfileTask().execute();
            }
        } else {
            find_dev();
            Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the profile as 20 sequential messages. The order is: profile code, root path, work
     * path, first pair, third pair, search path, flags, pin, key, and codes 1 to 11. The device's
     * acknowledgements are tied to this order, so reordering or dropping a step shifts every later
     * value.
     */
    class SendProfileTask extends AsyncTask<Void, Void, String> {
        /**
         * This is separate from the activity's static progressDialog, which only find_dev and
         * onActivityResult use.
         */
        public ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Display a progress dialog while the task is running
            progressDialog = new ProgressDialog(Config_work_vs_Profil.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // 20 matches the number of acknowledged messages, so a full send fills the bar
            // exactly.
            progressDialog.setMax(20); // Maximum number of values in the progress bar
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            //Checkbox
            profileCheckBox = (CheckBox) findViewById(R.id.checkBox);

            // Sending the profile to the device
            {
                // 04 dddd!
                BluetoothChatService.receivedText = "";
                // Both are cleared before the write, so an old acknowledgement is not taken as the
                // reply to this message.
                transferStatus = "";
                int pass = 0;// Счетчик
                // For example, profileCode "12" gives "0412!".
                String sendMessage = "04" + MainWindowActivity.deviceId + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();
                //Отправляем
                MainWindowActivity.chatService.write(send);
                //Проверка на принятие устройством
                for (int i = 0; i <= 200; i++) {
                    pass++;
                    // "net" is returned as is, and showResult then shows no toast.
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            // Reset so the wait for the next message starts from "".
                            transferStatus = "";
                            break;
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 200) {
                            // A timeout ends the send. The steps already acknowledged are not
                            // undone.
                            return ""+getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            // Путь до корневой директории картинок.
            if (MainWindowActivity.apn.length() == 0) {
                // An empty path is sent as "/", so an empty field still produces a message and
                // keeps the sequence aligned.
                rootDirectory = "/";
            } else {
                rootDirectory = MainWindowActivity.apn;
            }
            {
                int pass = 0;
                String sendMessage = rootDirectory + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    // A 500 ms gap between the previous acknowledgement and this write. Every
                    // later step repeats it.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                // Cleared after the pause, so anything that arrived during it is dropped and only
                // a reply to this write counts.
                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем ответа устройства
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }

            // Путь до рабочей директории картинок.
            if (MainWindowActivity.mobileOsn.length() == 0) {
                // Same "/" placeholder for an empty work path.
                secondDirectory = "/";
            } else {
                secondDirectory = MainWindowActivity.mobileOsn;
            }
            {
                int pass = 0;
                String sendMessage = secondDirectory + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем ответа устройства
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }

            // "/abc/","code"
            {
                int pass = 0;
                String sendMessage;

                // An empty path sends "/!" and leaves out the name. A path of "*" sends "*!".
                // Anything else sends the quoted pair; for example, path abc and name 12 give
                // "abc","12"! with the quotes included.
                if (MainWindowActivity.serverAddress.length() == 0) {
                    firstDirectory = "/";
                } else {
                    firstDirectory = MainWindowActivity.serverAddress;
                }
                if (MainWindowActivity.portServeraDiv.length() == 0) {
                    // An empty name inside a quoted pair is sent as "/", for example "abc","/"!.
                    firstDirectoryName = "/";
                } else {
                    firstDirectoryName = String.valueOf(MainWindowActivity.portServeraDiv);
                }
                if (firstDirectory=="/") {
                    sendMessage =  "/!";
                } else {
                    if (firstDirectory.equals("*")){
                        sendMessage =  "*!";
                    } else {
                        sendMessage = "\"" + firstDirectory + "\",\"" + firstDirectoryName + "\"" + "!";
                    }
                }
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);

                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            // "/abc/","code"
            {
                int pass = 0;
                String sendMessage;

                // Same three cases as the first pair: "/!", "*!" or a quoted path and name.
                if (MainWindowActivity.ipZp.length() == 0) {
                    thirdDirectory = "/";
                } else {
                    thirdDirectory = MainWindowActivity.ipZp;
                }
                if (MainWindowActivity.portZpServer.length() == 0) {
                    thirdDirectoryName = "/";
                } else {
                    thirdDirectoryName = String.valueOf(MainWindowActivity.portZpServer);
                }
                if (thirdDirectory=="/") {
                    sendMessage =  "/!";
                } else {
                    if (thirdDirectory.equals("*")){
                        sendMessage =  "*!";
                    } else {
                        sendMessage = "\"" + thirdDirectory + "\",\"" + thirdDirectoryName + "\"" + "!";
                    }
                }
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);

                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            // Путь до ищущейся директории картинок.
            if (MainWindowActivity.mobileZ1.length() == 0) {
                // Same "/" placeholder for an empty search path.
                fourthDirectory = "/";
            } else {
                fourthDirectory = MainWindowActivity.mobileZ1;
            }
            {
                int pass = 0;
                String sendMessage = fourthDirectory + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем ответа устройства
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            //Checkbox COUNT
            {
                int pass = 0;
                // x x"!"
                if (profileCheckBox.isChecked()) {
                    checkFlags = "1";
                }else{
                    checkFlags = "/";
                }
                // The match ignores case, and any value other than "1" counts as 0.
                if (MainWindowActivity.send.equalsIgnoreCase("1")){
                    checkFlags += "1";
                }else{
                    checkFlags += "0";
                }
                if (MainWindowActivity.clock.equalsIgnoreCase("1")){
                    checkFlags += "1";
                }else{
                    checkFlags += "0";
                }
                String sendMessage = checkFlags + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем, пока счетчики пошлются
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            // PinCode
            pinCode = MainWindowActivity.idR;
            {
                int pass = 0;

                // The test is on key, not pin: with no key the pin step always sends "/!",
                // whatever the pin holds.
                if (MainWindowActivity.password.length() == 0) {
                    pinCode = "/";
                }
                String sendMessage = pinCode + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем, пока все пишеться
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            // Key
            {
                int pass = 0;
                // A non-empty key is padded on the right with "1" up to 16 characters. For
                // example, "abc" becomes "abc" followed by 13 ones. A key of 16 or more characters
                // is sent unchanged.
                paddedKey = MainWindowActivity.password;
                int mLength = MainWindowActivity.password.length();
                if (MainWindowActivity.password.length() == 0) {
                    // An empty key is sent as "/!", matching the pin step.
                    paddedKey = "/";
                } else {
                    while (mLength < 16) {
                        paddedKey = paddedKey + "1";
                        mLength++;
                    }
                }
                String sendMessage = paddedKey + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем, пока все пишеться
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int pass = 0;
                // An empty code is sent as "/!".
                if (MainWindowActivity.newCoorFix.length() == 0) {
                    valueCode1 = "/";
                } else {
                    // A non-empty code shorter than 4 characters is left-padded with zeros to 4 and
                    // written back into MainWindowActivity.newCoorFix, so the stored value stays
                    // padded after the send. For example, "37" becomes "0037" and is sent as "0037!";
                    // a longer code is sent as it is.
                    while (MainWindowActivity.newCoorFix.length() < 4) {
                        MainWindowActivity.newCoorFix = "0" + MainWindowActivity.newCoorFix;
                    }
                    valueCode1 = MainWindowActivity.newCoorFix;
                }
                String sendMessage = valueCode1 + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем, пока все пишеться
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {

                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int pass = 0;
                // Codes 2 to 11 follow the same rules as code 1: "/" when empty, otherwise
                // zero-padded to at least 4 and stored back.
                if (MainWindowActivity.newCoorWrite.length() == 0) {
                    valueCode2 = "/";
                } else {
                    while (MainWindowActivity.newCoorWrite.length() < 4) {
                        MainWindowActivity.newCoorWrite = "0" + MainWindowActivity.newCoorWrite;
                    }
                    valueCode2 = MainWindowActivity.newCoorWrite;
                }
                String sendMessage = valueCode2 + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем, пока все пишеться
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int pass = 0;
                if (MainWindowActivity.setTimeStop.length() == 0) {
                    valueCode3 = "/";
                } else {
                    while (MainWindowActivity.setTimeStop.length() < 4) {
                        MainWindowActivity.setTimeStop = "0" + MainWindowActivity.setTimeStop;
                    }
                    valueCode3 = MainWindowActivity.setTimeStop;
                }
                String sendMessage = valueCode3 + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем, пока все пишеться
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int pass = 0;
                if (MainWindowActivity.setAks1.length() == 0) {
                    valueCode4 = "/";
                } else {
                    while (MainWindowActivity.setAks1.length() < 4) {
                        MainWindowActivity.setAks1 = "0" + MainWindowActivity.setAks1;
                    }
                    valueCode4 = MainWindowActivity.setAks1;
                }
                String sendMessage = valueCode4 + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем, пока все пишеться
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int pass = 0;
                if (MainWindowActivity.setAks2.length() == 0) {
                    valueCode5 = "/";
                } else {
                    while (MainWindowActivity.setAks2.length() < 4) {
                        MainWindowActivity.setAks2 = "0" + MainWindowActivity.setAks2;
                    }
                    valueCode5 = MainWindowActivity.setAks2;
                }
                String sendMessage = valueCode5 + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем, пока все пишеться
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int pass = 0;
                if (MainWindowActivity.setMaxTimeGpsOn.length() == 0) {
                    valueCode6 = "/";
                } else {
                    while (MainWindowActivity.setMaxTimeGpsOn.length() < 4) {
                        MainWindowActivity.setMaxTimeGpsOn = "0" + MainWindowActivity.setMaxTimeGpsOn;
                    }
                    valueCode6 = MainWindowActivity.setMaxTimeGpsOn;
                }
                String sendMessage = valueCode6 + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем, пока все пишеться
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int pass = 0;
                if (MainWindowActivity.setLevelDvig.length() == 0) {
                    valueCode7 = "/";
                } else {
                    while (MainWindowActivity.setLevelDvig.length() < 4) {
                        MainWindowActivity.setLevelDvig = "0" + MainWindowActivity.setLevelDvig;
                    }
                    valueCode7 = MainWindowActivity.setLevelDvig;
                }
                String sendMessage = valueCode7 + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем, пока все пишеться
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int pass = 0;
                if (MainWindowActivity.setTimeToServer.length() == 0) {
                    valueCode8 = "/";
                } else {
                    while (MainWindowActivity.setTimeToServer.length() < 4) {
                        MainWindowActivity.setTimeToServer = "0" + MainWindowActivity.setTimeToServer;
                    }
                    valueCode8 = MainWindowActivity.setTimeToServer;
                }
                String sendMessage = valueCode8 + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем, пока все пишеться
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int pass = 0;
                if (MainWindowActivity.pageToSand.length() == 0) {
                    valueCode9 = "/";
                } else {
                    while (MainWindowActivity.pageToSand.length() < 4) {
                        MainWindowActivity.pageToSand = "0" + MainWindowActivity.pageToSand;
                    }
                    valueCode9 = MainWindowActivity.pageToSand;
                }
                String sendMessage = valueCode9 + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем, пока все пишеться
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int pass = 0;
                if (MainWindowActivity.trackTimeTheft.length() == 0) {
                    valueCode10 = "/";
                } else {
                    while (MainWindowActivity.trackTimeTheft.length() < 4) {
                        MainWindowActivity.trackTimeTheft = "0" + MainWindowActivity.trackTimeTheft;
                    }
                    valueCode10 = MainWindowActivity.trackTimeTheft;
                }
                String sendMessage = valueCode10 + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем, пока все пишеться
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int pass = 0;
                if (MainWindowActivity.diodOffOn.length() == 0) {
                    valueCode11 = "/";
                } else {
                    while (MainWindowActivity.diodOffOn.length() < 4) {
                        MainWindowActivity.diodOffOn = "0" + MainWindowActivity.diodOffOn;
                    }
                    valueCode11 = MainWindowActivity.diodOffOn;
                }
                String sendMessage = valueCode11 + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем, пока все пишеться
                for (int i = 0; i <= 100; i++) {
                    pass++;
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break; // Выходим из цикла и продолжаем выполнение
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        if (pass == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            // Cleared so no reply text from this send is left over for later readers.
            BluetoothChatService.receivedText = "";

            // This is reached only after all 20 messages were acknowledged.
            return ""+getResources().getString(R.string.config_sand);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, which is where the dialog, checkbox and toast are touched.
            showResult(result);
        }

        protected void showResult(String result) {
            // Update the UI with the result (e.g., dismiss the progress dialog)
            Log.d(TAG, "Результат = " + result);
            // Dismisses the task's own dialog. The static one from find_dev is not touched.
            progressDialog.dismiss();
            // The checkbox is cleared after every send, including timeouts and "net", so the next
            // send starts unticked.
            profileCheckBox.setChecked(false);
            // "net" ends the send without a toast. Every other result, success or timeout, is
            // shown.
            if (result != "net") {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
