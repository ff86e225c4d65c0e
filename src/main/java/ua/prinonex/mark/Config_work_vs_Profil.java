/*
 * Runs the profile screen for a Bluetooth-linked device. Its buttons open the profile list,
 * creation, ini and deletion screens, and send_to_div pushes the current settings to the device.
 * Settings come from static fields of MainWindowActivity, which onResume refreshes through
 * loadSettings, and the link is the shared MainWindowActivity.chatService. With no connected
 * service, find_dev asks to enable Bluetooth or opens DeviceListActivity, and onActivityResult
 * connects to the chosen device. SendProfileTask then writes twenty messages ending in "!" on a
 * background thread, waits after each for transferStatus to read ok or net, and reports the
 * outcome in a toast.
 */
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
 * Its state lives in static fields. The values last formatted for sending and the Bluetooth-enable
 * wait dialog therefore outlive any one instance of this screen, and every instance shares them.
 */
public class Config_work_vs_Profil extends Activity {
    final static String TAG = "Work_vs_Profil";
    /**
     * Assigned inside doInBackground through findViewById on R.id.checkBox rather than in
     * onCreate, and read again in showResult to untick it. It stays null until the first
     * SendProfileTask has run.
     */
    public CheckBox profileCheckBox;
    /**
     * Handshake flag polled by every wait loop in SendProfileTask. It is cleared before each write
     * and after each ok, and a value of net aborts the whole send. This class only ever stores the
     * empty string here, so any ok or net that ends a wait was written from outside this class.
     */
    public static String transferStatus = "";
    /**
     * The key as last sent: the password right-padded with 1 to sixteen characters, or / when the
     * password is empty.
     */
    public static String paddedKey = "";
    /**
     * This field and the others down to pinValue hold the text last built for one step of
     * SendProfileTask, before the ! terminator is added. Apart from checkFlags and pinValue, each
     * gets / when its own source field in MainWindowActivity is empty, and they are assigned only
     * inside doInBackground.
     */
    public static String apnValue;
    public static String serverAddressValue;
    public static String mobileOsnValue;
    public static String zpAddressValue;
    public static String mobileZ1Value;
    public static String serverPortValue;
    public static String zpPortValue;
    /**
     * Three characters: the checkbox state as 1 or /, then MainWindowActivity.send and
     * MainWindowActivity.clock each reduced to 1 or 0.
     */
    public static String checkFlags;
    public static String newCoorFixValue;
    public static String newCoorWriteValue;
    public static String timeStopValue;
    public static String aks1Value;
    public static String aks2Value;
    public static String maxTimeGpsOnValue;
    public static String levelDvigValue;
    public static String timeToServerValue;
    public static String pageToSandValue;
    public static String trackTimeTheftValue;
    public static String diodOffOnValue;
    public static String pinValue;
    /**
     * Shown by find_dev while the system Bluetooth-enable prompt is open, and dismissed in
     * onActivityResult for request 2 whichever answer comes back. SendProfileTask declares its own
     * field with the same name, so inside the task progressDialog means the task's horizontal bar,
     * not this one.
     */
    public static ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_work_vs_profil);
        // With the orientation fixed to portrait, turning the device causes no configuration
        // change, so rotation does not tear down and recreate the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // loadSettings runs on every return to the foreground, including after FileDirList,
        // Create_New_Profil, Config_file_ini or Delete_Profil close. The static fields that
        // SendProfileTask reads are therefore refreshed before the next send button press.
        MainWindowActivity.loadSettings();
    }

    /**
     * Sets up a connection along one of two paths. With the adapter on, DeviceListActivity opens
     * under request 1 and onActivityResult connects to the chosen address. With it off, the system
     * enable prompt opens under request 2 and a wait dialog is shown; onActivityResult then
     * dismisses the dialog and, if enabling succeeded, opens the device list as request 1. Both
     * paths end in onActivityResult, and neither starts a send.
     */
    public void find_dev() {//поиск устройств
        // isEnabled is called on MainWindowActivity.bluetoothAdapter with no null check, so the
        // adapter must be set before any search is started from this screen.
        if (MainWindowActivity.bluetoothAdapter.isEnabled()) {
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, 1);
        } else {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
            // The dialog goes into the static field so that onActivityResult, which runs after the
            // prompt closes, can reach it and dismiss it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("" + getResources().getString(R.string.wait));
            progressDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + resultCode);
        // Request codes match find_dev: 1 is the device pick and 2 is the enable prompt. Any other
        // code passes through the switch with no effect.
        switch (requestCode) {
            case 1://после того, как выбрали устройство
                if (resultCode == Activity.RESULT_OK) {
                    // The extras are read only under RESULT_OK. The returned address string is
                    // turned into a BluetoothDevice through the same shared adapter.
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    BluetoothDevice device = MainWindowActivity.bluetoothAdapter.getRemoteDevice(address);
                    // An existing service is stopped and is then still not null, so setupChat is
                    // skipped and that same object connects to the new device. setupChat runs only
                    // when no service has been created yet.
                    if (MainWindowActivity.chatService != null) {
                        Log.d(TAG, "mChatService stop");
                        MainWindowActivity.chatService.stop();
                    }
                    if (MainWindowActivity.chatService == null) {
                        Log.d(TAG, "setupChat");
                        MainWindowActivity.setupChat();
                    }
                    // Nothing on this path starts SendProfileTask. send_to_div needs getState to
                    // report STATE_CONNECTED, so a send takes another send_to_div call once the
                    // link is up.
                    MainWindowActivity.chatService.connect(device);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "con = " + getApplicationContext());
                    // The 5 s pause separates enabling the adapter from opening the device
                    // list. It is posted, so the thread that delivers this callback is not held.
                    new Handler().postDelayed(new Runnable() {
                        // The dialog from find_dev is closed before the pick screen opens, so it
                        // does not stay over the device list.
                        public void run() {
                            progressDialog.dismiss();
                            Intent serverIntent = new Intent(Config_work_vs_Profil.this, DeviceListActivity.class);//выбираем устройство
                            // The pick screen reopens under request 1, so its result comes back
                            // through case 1 just like a pick started directly from find_dev.
                            startActivityForResult(serverIntent, 1);
                        }
                    }, 5000);
                } else {
                    // The wait dialog is dismissed on refusal too; otherwise it would stay on
                    // screen with nothing left to close it.
                    progressDialog.dismiss();
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, getResources().getString(R.string.bt_not_enabled_leaving), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Looks at the profil folder under Mark Connect on external storage. When isDirectoryEmpty
     * reports it empty, a no_profil toast is shown instead, so FileDirList opens only when that
     * check finds profiles.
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
    /**
     * Opens Create_New_Profil with no folder check, unlike ch_prof and del_prof, so a profile can
     * be created while the folder is still empty.
     */
    public void create_conf(View view){
        Intent intent = new Intent(this, Create_New_Profil.class);
        startActivity(intent);
    }
    public void config_file(View view){
        Intent intent = new Intent(this, Config_file_ini.class);
        startActivity(intent);
    }
    /**
     * Same empty-folder check as ch_prof, here guarding Delete_Profil, so the delete screen is
     * never opened for an empty folder.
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
     * Starts the profile send only when chatService exists and is connected. In every other case
     * it starts a device search instead.
     */
    public void send_to_div(View view) {
        if (MainWindowActivity.chatService != null) {
            if (MainWindowActivity.chatService.getState() != BluetoothChatService.STATE_CONNECTED){
                Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                // find_dev runs after the short toast. With the adapter already on, the device
                // list opens at once, and the send that was asked for is not retried once a device
                // is chosen.
                find_dev();
            }else{
                // Perform the defined AsyncTask
                new Config_work_vs_Profil.SendProfileTask().execute();
            }
        } else {
            // With no service at all the search also starts, here ahead of a long toast. Either
            // way the user ends up in find_dev and has to send again later.
            find_dev();
            Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the profile as 20 sequential messages. The order is: device id, APN, main phone, server
     * address and port, backup server address and port, phone Z1, flags, pin, key, and values 1 to 11. The device's
     * acknowledgements are tied to this order, so reordering or dropping a step shifts every later
     * value.
     */
    class SendProfileTask extends AsyncTask<Void, Void, String> {
        /**
         * Shadows the outer static progressDialog. It is created in onPreExecute and advanced by
         * one from doInBackground after each acknowledged message, so a complete send brings it to
         * the maximum of 20 set below.
         */
        public ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Display a progress dialog while the task is running
            progressDialog = new ProgressDialog(Config_work_vs_Profil.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Twenty is the message count in doInBackground. Adding or removing a step without
            // changing this leaves the bar short of, or past, its end.
            progressDialog.setMax(20); // Maximum number of values in the progress bar
            progressDialog.show();
        }

        /**
         * Runs the whole exchange on the task's worker thread and blocks it with Thread.sleep
         * between steps. Every step after the first follows the same pattern: build the text,
         * pause 500 ms, clear transferStatus and BluetoothChatService.receivedText, write the
         * bytes, then poll every 100 ms. The first step has no leading pause and allows up to 200
         * polls (about 20 s); the others allow up to 100 (about 10 s). net returns net at once, a
         * timeout returns the s10_error text, and any early return skips every remaining step.
         */
        @Override
        protected String doInBackground(Void... params) {
            //Checkbox
            profileCheckBox = (CheckBox) findViewById(R.id.checkBox);

            // Sending the profile to the device
            {
                // 04 dddd!
                BluetoothChatService.receivedText = "";
                // Both shared buffers are cleared before the write, so only a status set after
                // this point can end this step's wait.
                transferStatus = "";
                int waitCount = 0;// Счетчик
                // For example, deviceId "12" gives "0412!".
                String sendMessage = "04" + MainWindowActivity.deviceId + "!";
                Log.e(TAG, sendMessage);
                // getBytes with no argument encodes with the platform default charset, and every
                // later step does the same.
                byte[] send = sendMessage.getBytes();
                //Отправляем
                MainWindowActivity.chatService.write(send);
                //Проверка на принятие устройством
                for (int i = 0; i <= 200; i++) {
                    waitCount++;
                    // A net status ends the whole task and returns the status itself; showResult
                    // recognises that value and shows no toast for it.
                    if (transferStatus == "net") {
                        return transferStatus;
                    } else {
                        // On ok the bar advances, the flag is cleared for the next step, and break
                        // leaves the loop before any further sleep.
                        if (transferStatus == "ok") {
                            Log.e(TAG,"ok");
                            progressDialog.incrementProgressBy(1);
                            transferStatus = "";
                            break;
                        } else
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        // This check comes after the sleep, so the 200th pass without ok returns
                        // the s10_error text. For example, an ok set during the 37th sleep is seen
                        // on pass 38, long before this fires.
                        if (waitCount == 200) {
                            return ""+getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            // APN
            if (MainWindowActivity.apn.length() == 0) {
                // An empty APN is sent as "/", so an empty field still produces a message and
                // keeps the sequence aligned.
                apnValue = "/";
            } else {
                apnValue = MainWindowActivity.apn;
            }
            {
                int waitCount = 0;
                String sendMessage = apnValue + "!";
                Log.e(TAG, sendMessage);
                byte[] send = sendMessage.getBytes();

                try {
                    // Every step after the first waits 500 ms after the previous ok before
                    // clearing and writing, so consecutive messages go out at least half a second
                    // apart.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                // Clearing comes after the pause, so a status that arrives during the pause is
                // overwritten and cannot count as this step's answer.
                transferStatus = "";
                BluetoothChatService.receivedText = "";

                MainWindowActivity.chatService.write(send);
                //ожидаем ответа устройства
                for (int i = 0; i <= 100; i++) {
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }

            // Main phone number
            if (MainWindowActivity.mobileOsn.length() == 0) {
                // Same "/" placeholder for an empty number.
                mobileOsnValue = "/";
            } else {
                mobileOsnValue = MainWindowActivity.mobileOsn;
            }
            {
                int waitCount = 0;
                // Message 3 of 20. For example, a stored number 123 is sent as 123!, and an empty
                // field as /!.
                String sendMessage = mobileOsnValue + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }

            // "address","port"
            {
                int waitCount = 0;
                String sendMessage;

                // An empty address sends "/!" and leaves out the port. An address of "*" sends "*!".
                // Anything else sends the quoted pair; for example, address abc and port 12 give
                // "abc","12"! with the quotes included.
                if (MainWindowActivity.serverAddress.length() == 0) {
                    serverAddressValue = "/";
                } else {
                    serverAddressValue = MainWindowActivity.serverAddress;
                }
                if (MainWindowActivity.portServeraDiv.length() == 0) {
                    // An empty port inside a quoted pair is sent as "/", for example "abc","/"!.
                    serverPortValue = "/";
                } else {
                    serverPortValue = String.valueOf(MainWindowActivity.portServeraDiv);
                }
                // This identity test matches the / assigned just above for an empty address. An
                // empty address therefore sends /! even when a port is set, and the port is then
                // ignored.
                if (serverAddressValue=="/") {
                    sendMessage =  "/!";
                } else {
                    if (serverAddressValue.equals("*")){
                        sendMessage =  "*!";
                    } else {
                        // Message 4 of 20: only this branch uses the port, so the port's /
                        // placeholder appears only inside a quoted pair.
                        sendMessage = "\"" + serverAddressValue + "\",\"" + serverPortValue + "\"" + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            // "backup address","port"
            {
                int waitCount = 0;
                String sendMessage;

                // Same three cases as the server pair: "/!", "*!" or a quoted address and port.
                if (MainWindowActivity.ipZp.length() == 0) {
                    zpAddressValue = "/";
                } else {
                    zpAddressValue = MainWindowActivity.ipZp;
                }
                if (MainWindowActivity.portZpServer.length() == 0) {
                    zpPortValue = "/";
                } else {
                    zpPortValue = String.valueOf(MainWindowActivity.portZpServer);
                }
                // Message 5 of 20. For example, an empty ipZp with portZpServer 80 still sends /!,
                // because the port is used only when an address other than * is present.
                if (zpAddressValue=="/") {
                    sendMessage =  "/!";
                } else {
                    if (zpAddressValue.equals("*")){
                        sendMessage =  "*!";
                    } else {
                        sendMessage = "\"" + zpAddressValue + "\",\"" + zpPortValue + "\"" + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            // Phone number Z1
            if (MainWindowActivity.mobileZ1.length() == 0) {
                // Same "/" placeholder for an empty number.
                mobileZ1Value = "/";
            } else {
                mobileZ1Value = MainWindowActivity.mobileZ1;
            }
            {
                int waitCount = 0;
                // Message 6 of 20, built the same way as the main phone number: the stored text or
                // /, followed by !.
                String sendMessage = mobileZ1Value + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            //Checkbox COUNT
            {
                int waitCount = 0;
                // x x"!"
                if (profileCheckBox.isChecked()) {
                    checkFlags = "1";
                }else{
                    checkFlags = "/";
                }
                // Message 7 of 20. Example: checkbox ticked, send 1 and clock 0 give 110!;
                // checkbox clear, send 0 and clock 1 give /01!. Any value of send or clock other
                // than 1 counts as 0.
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
                // This step never falls back to a bare /; the message is always three characters
                // before the !.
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            // Pin
            pinValue = MainWindowActivity.idR;
            {
                int waitCount = 0;

                // Message 8 of 20. pinValue starts as MainWindowActivity.idR and becomes / only
                // when password is empty, so this step depends on the password field as well as on
                // idR.
                if (MainWindowActivity.password.length() == 0) {
                    pinValue = "/";
                }
                String sendMessage = pinValue + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            // Key
            {
                int waitCount = 0;
                // Message 9 of 20. mLength starts at the password length and counts each character
                // added.
                paddedKey = MainWindowActivity.password;
                int mLength = MainWindowActivity.password.length();
                if (MainWindowActivity.password.length() == 0) {
                    paddedKey = "/";
                } else {
                    // Right-pads with 1 up to sixteen characters. Example: abc (length 3) gets
                    // thirteen 1s and is sent as abc1111111111111!; a password of sixteen or more
                    // characters is sent unchanged.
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int waitCount = 0;
                // An empty value is sent as "/!".
                if (MainWindowActivity.newCoorFix.length() == 0) {
                    newCoorFixValue = "/";
                } else {
                    // A non-empty value shorter than 4 characters is left-padded with zeros to 4 and
                    // written back into MainWindowActivity.newCoorFix, so the stored value stays
                    // padded after the send. For example, "37" becomes "0037" and is sent as "0037!";
                    // a longer value is sent as it is.
                    while (MainWindowActivity.newCoorFix.length() < 4) {
                        MainWindowActivity.newCoorFix = "0" + MainWindowActivity.newCoorFix;
                    }
                    newCoorFixValue = MainWindowActivity.newCoorFix;
                }
                // Message 10 of 20. The padded value is stored back before the write, so it stays
                // padded even if this step then times out or returns net.
                String sendMessage = newCoorFixValue + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int waitCount = 0;
                // Values 2 to 11 follow the same rules as value 1: "/" when empty, otherwise
                // zero-padded to at least 4 and stored back.
                if (MainWindowActivity.newCoorWrite.length() == 0) {
                    newCoorWriteValue = "/";
                } else {
                    while (MainWindowActivity.newCoorWrite.length() < 4) {
                        MainWindowActivity.newCoorWrite = "0" + MainWindowActivity.newCoorWrite;
                    }
                    newCoorWriteValue = MainWindowActivity.newCoorWrite;
                }
                // Message 11 of 20. For example, 5 becomes 0005! and 12345 is sent as 12345!,
                // since padding only lengthens.
                String sendMessage = newCoorWriteValue + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int waitCount = 0;
                // Message 12 of 20. Padding counts characters, not digits: ab would become 00ab
                // and be sent as 00ab!.
                if (MainWindowActivity.setTimeStop.length() == 0) {
                    timeStopValue = "/";
                } else {
                    while (MainWindowActivity.setTimeStop.length() < 4) {
                        MainWindowActivity.setTimeStop = "0" + MainWindowActivity.setTimeStop;
                    }
                    timeStopValue = MainWindowActivity.setTimeStop;
                }
                String sendMessage = timeStopValue + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int waitCount = 0;
                // Message 13 of 20. An ok here moves the bar to 13, which shows how far a failed
                // send got.
                if (MainWindowActivity.setAks1.length() == 0) {
                    aks1Value = "/";
                } else {
                    while (MainWindowActivity.setAks1.length() < 4) {
                        MainWindowActivity.setAks1 = "0" + MainWindowActivity.setAks1;
                    }
                    aks1Value = MainWindowActivity.setAks1;
                }
                String sendMessage = aks1Value + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int waitCount = 0;
                // Message 14 of 20, same rules: / when empty, otherwise at least four characters,
                // zero-filled on the left and stored back.
                if (MainWindowActivity.setAks2.length() == 0) {
                    aks2Value = "/";
                } else {
                    while (MainWindowActivity.setAks2.length() < 4) {
                        MainWindowActivity.setAks2 = "0" + MainWindowActivity.setAks2;
                    }
                    aks2Value = MainWindowActivity.setAks2;
                }
                String sendMessage = aks2Value + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int waitCount = 0;
                // Message 15 of 20. For example, 300 becomes 0300 in
                // MainWindowActivity.setMaxTimeGpsOn and is sent as 0300!.
                if (MainWindowActivity.setMaxTimeGpsOn.length() == 0) {
                    maxTimeGpsOnValue = "/";
                } else {
                    while (MainWindowActivity.setMaxTimeGpsOn.length() < 4) {
                        MainWindowActivity.setMaxTimeGpsOn = "0" + MainWindowActivity.setMaxTimeGpsOn;
                    }
                    maxTimeGpsOnValue = MainWindowActivity.setMaxTimeGpsOn;
                }
                String sendMessage = maxTimeGpsOnValue + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int waitCount = 0;
                // Message 16 of 20. A value that is already four characters, such as 1000, goes
                // through unchanged.
                if (MainWindowActivity.setLevelDvig.length() == 0) {
                    levelDvigValue = "/";
                } else {
                    while (MainWindowActivity.setLevelDvig.length() < 4) {
                        MainWindowActivity.setLevelDvig = "0" + MainWindowActivity.setLevelDvig;
                    }
                    levelDvigValue = MainWindowActivity.setLevelDvig;
                }
                String sendMessage = levelDvigValue + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int waitCount = 0;
                // Message 17 of 20. The loop adds one zero per pass, so 7 takes three passes to
                // become 0007.
                if (MainWindowActivity.setTimeToServer.length() == 0) {
                    timeToServerValue = "/";
                } else {
                    while (MainWindowActivity.setTimeToServer.length() < 4) {
                        MainWindowActivity.setTimeToServer = "0" + MainWindowActivity.setTimeToServer;
                    }
                    timeToServerValue = MainWindowActivity.setTimeToServer;
                }
                String sendMessage = timeToServerValue + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int waitCount = 0;
                // Message 18 of 20, padded and stored back like the others.
                if (MainWindowActivity.pageToSand.length() == 0) {
                    pageToSandValue = "/";
                } else {
                    while (MainWindowActivity.pageToSand.length() < 4) {
                        MainWindowActivity.pageToSand = "0" + MainWindowActivity.pageToSand;
                    }
                    pageToSandValue = MainWindowActivity.pageToSand;
                }
                String sendMessage = pageToSandValue + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int waitCount = 0;
                // Message 19 of 20. An empty value still sends /! and waits for its ok, so the
                // device always receives twenty messages in a complete send.
                if (MainWindowActivity.trackTimeTheft.length() == 0) {
                    trackTimeTheftValue = "/";
                } else {
                    while (MainWindowActivity.trackTimeTheft.length() < 4) {
                        MainWindowActivity.trackTimeTheft = "0" + MainWindowActivity.trackTimeTheft;
                    }
                    trackTimeTheftValue = MainWindowActivity.trackTimeTheft;
                }
                String sendMessage = trackTimeTheftValue + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            {
                int waitCount = 0;
                // Message 20 of 20 and the last one; its ok brings the bar to 20.
                if (MainWindowActivity.diodOffOn.length() == 0) {
                    diodOffOnValue = "/";
                } else {
                    while (MainWindowActivity.diodOffOn.length() < 4) {
                        MainWindowActivity.diodOffOn = "0" + MainWindowActivity.diodOffOn;
                    }
                    diodOffOnValue = MainWindowActivity.diodOffOn;
                }
                String sendMessage = diodOffOnValue + "!";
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
                    waitCount++;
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

                        if (waitCount == 100) {
                            return "" + getResources().getString(R.string.s10_error);
                        }
                    }
                }
            }
            // After the last ok, the receive buffer is left empty. transferStatus has already been
            // cleared by that ok.
            BluetoothChatService.receivedText = "";

            // Reached only after all twenty steps got ok, so the bar stands at 20 when the
            // config_sand text is returned.
            return ""+getResources().getString(R.string.config_sand);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread with the value doInBackground returned, for every outcome: the
            // success text, the s10_error text or net.
            showResult(result);
        }

        /**
         * Dismisses the task's own bar and unticks the checkbox after every outcome. A tick
         * therefore applies to one send only, and the next send puts / in the flags message unless
         * the box is ticked again.
         */
        protected void showResult(String result) {
            // Update the UI with the result (e.g., dismiss the progress dialog)
            Log.d(TAG, "Результат = " + result);
            progressDialog.dismiss();
            profileCheckBox.setChecked(false);
            // No toast for net. Every other result, success or s10_error, is shown as a long toast
            // with the application context, so it still shows if this screen is closing.
            if (result != "net") {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
