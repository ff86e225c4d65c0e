/*
 * Opens one of two insertion screens, Insertion_Trinket through trink and Insertion through div,
 * only while MainWindowActivity.chatService reports STATE_CONNECTED. Otherwise it shows a toast
 * and runs the same device-selection flow as Config_work_vs_BT. Request code 1 opens
 * DeviceListActivity and connects to the chosen device. Request code 2 asks to enable Bluetooth
 * and opens the list 5 s after approval.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import smd.ua.markV2.R;

/**
 * Entry to the two insertion screens. Both need a connected chatService; otherwise
 * they start device selection.
 */
public class Config_work_vs_Insert extends Activity {

    /**
     * Static and separate from the same-named field in Config_work_vs_BT. It is set only in
     * find_dev's Bluetooth-off branch and dismissed in onActivityResult case 2.
     */
    public static ProgressDialog waitDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_work_vs_insert);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // loadSettings runs on every resume, including the return from DeviceListActivity or an
        // insertion screen.
        MainWindowActivity.loadSettings();
    }

    /**
     * A null service and a service that is not connected both lead to the same toast and find_dev
     * call.
     */
    public void trink(View view) {
        if (MainWindowActivity.chatService != null) {
            if (MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED) {
                Intent i = new Intent(this, Insertion_Trinket.class);
                startActivity(i);
            } else {
                Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show();
                find_dev();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show();
            find_dev();
        }
    }

    public void div(View view) {
        if (MainWindowActivity.chatService != null) {
            if (MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED) {
                Intent i = new Intent(this, Insertion.class);
                startActivity(i);
            } else {
                Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show();
                find_dev();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show();
            find_dev();
        }
    }

    //Select device from the list
    public void find_dev() {
        // Если BT включен, запускаем DeviceListActivity для выбора устройства
        if (MainWindowActivity.bluetoothAdapter.isEnabled()) {
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            // Code 1 means the result carries a chosen device address for onActivityResult.
            startActivityForResult(serverIntent, 1);
        }
        // Если BT отключен, запрашиваем пользователя чтобы он изменил этот параметр
        else {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Code 2 is the system enable request. waitDialog stays up until its result arrives.
            startActivityForResult(enableIntent, 2);
            waitDialog = new ProgressDialog(this);
            String waitText = getResources().getString(R.string.wait);
            waitDialog.setMessage("" + waitText);
            waitDialog.show();
        }
    }

    //Select device from the list and connect
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Когда DeviceListActivity возвращает подключенное устройство
                if (resultCode == Activity.RESULT_OK) {
                    // Получаем аппаратный адрес устройства
                    String address = data.getExtras()
                            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Получаем блютуз объект
                    BluetoothDevice device = MainWindowActivity.bluetoothAdapter.getRemoteDevice(address);
                    // Пытаемся подключиться к удаленному устройству
                    if (MainWindowActivity.chatService != null) {
                        // stop keeps the reference, so setupChat below runs only when no service
                        // existed. Otherwise connect reuses the stopped object.
                        MainWindowActivity.chatService.stop();
                    }

                    if (MainWindowActivity.chatService == null) {
                        MainWindowActivity.setupChat();
                    }

                    MainWindowActivity.chatService.connect(device);
                }
                break;
            case 2:
                // Когда запрос включить BT возвращается
                if (resultCode == Activity.RESULT_OK) {
                    // The device list opens 5 s later, posted so that this thread is not held.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // The wait dialog is dismissed before the list opens, so it does not
                            // stay behind the device list.
                            waitDialog.dismiss();
                            Intent serverIntent = new Intent(Config_work_vs_Insert.this, DeviceListActivity.class);
                            startActivityForResult(serverIntent, 1);
                        }
                    }, 5000);
                } else {
                    // Пользователь не включил Bluetooth
                    waitDialog.dismiss();
                    // The user declined, so this screen stays open with no device selected.
                    String bt_enabled = getResources().getString(R.string.bt_not_enabled_leaving);
                    Toast.makeText(this, bt_enabled, Toast.LENGTH_SHORT).show();

                }
        }
    }


}
