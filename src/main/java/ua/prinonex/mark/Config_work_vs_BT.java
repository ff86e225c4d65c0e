/*
 * Offers Bluetooth actions for the linked device: opening the Data_read and Reset_Pass_Brl screens
 * and writing short ASCII commands ending in '!' through MainWindowActivity.chatService. Each
 * handler first checks that the shared service exists and reports STATE_CONNECTED. When it does
 * not, find_dev either opens DeviceListActivity with request code 1 or asks the system to enable
 * Bluetooth with request code 2. onActivityResult continues from there: code 2 leads on to the
 * device list, and code 1 stops any old connection and connects to the chosen device. The two
 * confirmation-guarded commands check the connection again when yes is pressed.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import smd.ua.markV2.R;

/**
 * Sends commands over the shared MainWindowActivity.chatService. Every action needs a
 * connected service; otherwise it asks the user to pick or enable a device.
 */
public class Config_work_vs_BT extends Activity {

    /**
     * Static, so it outlives this instance. It is set only in find_dev's Bluetooth-off branch and
     * dismissed in onActivityResult case 2, which relies on find_dev having set it.
     */
    public static ProgressDialog waitDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config_work_vs_bt);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // loadSettings runs both here and in onResume, so it runs again after returning from the
        // device list or a sub-screen.
        MainWindowActivity.loadSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainWindowActivity.loadSettings();
    }

    public void find_dev() {
        // Если BT включен, запускаем DeviceListActivity для выбора устройства
        if (MainWindowActivity.bluetoothAdapter.isEnabled()) {
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            // Request code 1 marks the device-list result, which onActivityResult turns into a
            // connection.
            startActivityForResult(serverIntent, 1);
        }
        // Если BT отключен, запрашиваем пользователя чтобы он изменил этот параметр
        else {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 2 marks the enable-Bluetooth result. The wait dialog is shown right
            // after the request starts and stays up until onActivityResult handles it.
            startActivityForResult(enableIntent, 2);
            waitDialog = new ProgressDialog(this);
            String waitText = getResources().getString(R.string.wait);
            waitDialog.setMessage("" + waitText);
            waitDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only codes 1 and 2 are handled. Any other code leaves the switch without effect.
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
                        // stop leaves the reference set, so the same service object is reused to
                        // connect. setupChat below runs only when there was no service at all.
                        MainWindowActivity.chatService.stop();
                    }

                    if (MainWindowActivity.chatService == null) {
                        MainWindowActivity.setupChat();
                    }

                    // Relies on setupChat having set chatService when it was null.
                    MainWindowActivity.chatService.connect(device);
                }
                break;
            case 2:
                // Когда запрос включить BT возвращается
                if (resultCode == Activity.RESULT_OK) {
                    // The device list opens 5 s later, posted so that this thread is not held.
                    new Handler().postDelayed(new Runnable() {
                        // Runs on the main thread, where this Handler was created. It dismisses
                        // the wait dialog first, then opens the list with code 1 so that the pick
                        // flows back into case 1.
                        public void run() {
                            waitDialog.dismiss();
                            Intent serverIntent = new Intent(Config_work_vs_BT.this, DeviceListActivity.class);
                            startActivityForResult(serverIntent, 1);
                        }
                    }, 5000);
                } else {
                    // Пользователь не включил Bluetooth
                    waitDialog.dismiss();
                    // With Bluetooth left off, the screen stays open; only the wait dialog closes
                    // and a short toast explains why.
                    String bt_enabled = getResources().getString(R.string.bt_not_enabled_leaving);
                    Toast.makeText(this, bt_enabled, Toast.LENGTH_SHORT).show();

                }
        }
    }

    //-----Кнопки для отправки запросов на блок----------
    public void data_read(View view) {
        // Same check as the handlers below. With no service, or one not connected, this shows a
        // toast and starts device selection instead.
        if (MainWindowActivity.chatService != null) {
            if (MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED) {
                Intent i = new Intent(this, Data_read.class);
                startActivity(i);
            } else {
                String not_connected = getResources().getString(R.string.not_connected);
                Toast.makeText(this, not_connected, Toast.LENGTH_LONG).show();
                find_dev();
            }
        } else {
            String not_connected = getResources().getString(R.string.not_connected);
            Toast.makeText(this, not_connected, Toast.LENGTH_LONG).show();
            find_dev();
        }
    }

    /**
     * Uses the same connection check as data_read and opens Reset_Pass_Brl when connected.
     */
    public void reset_pass(View view) {
        if (MainWindowActivity.chatService != null) {
            if (MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED) {
                Intent i = new Intent(this, Reset_Pass_Brl.class);
                startActivity(i);
            } else {
                String not_connected = getResources().getString(R.string.not_connected);
                Toast.makeText(this, not_connected, Toast.LENGTH_LONG).show();
                find_dev();
            }
        } else {
            String not_connected = getResources().getString(R.string.not_connected);
            Toast.makeText(this, not_connected, Toast.LENGTH_LONG).show();
            find_dev();
        }
    }

    /**
     * Follows the same pattern and also opens Reset_Pass_Brl when connected.
     */
    public void sound_off(View view) {
        if (MainWindowActivity.chatService != null) {
            if (MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED) {
                Intent i = new Intent(this, Reset_Pass_Brl.class);
                startActivity(i);
            } else {
                String not_connected = getResources().getString(R.string.not_connected);
                Toast.makeText(this, not_connected, Toast.LENGTH_LONG).show();
                find_dev();
            }
        } else {
            String not_connected = getResources().getString(R.string.not_connected);
            Toast.makeText(this, not_connected, Toast.LENGTH_LONG).show();
            find_dev();
        }
    }

    public void sound_on(View view) {
        if (MainWindowActivity.chatService != null) {
            if (MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED) {
                // Writes the bytes of "17!" in the platform charset. The toast confirms only that
                // the bytes were handed to write.
                byte[] send = "17!".getBytes();
                MainWindowActivity.chatService.write(send);
                String on_comand = getResources().getString(R.string.on_comm);
                Toast.makeText(this, on_comand, Toast.LENGTH_LONG).show();
            } else {
                String not_connected = getResources().getString(R.string.not_connected);
                Toast.makeText(this, not_connected, Toast.LENGTH_LONG).show();
                find_dev();
            }
        } else {
            // This branch passes the string resource id straight to makeText, which resolves the
            // same not_connected text.
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_LONG).show();
            find_dev();
        }
    }

    public void send_reb_to_bt(View view) {
        if (MainWindowActivity.chatService != null) {
            if (MainWindowActivity.chatService.getState() != BluetoothChatService.STATE_CONNECTED) {
                String not_connected = getResources().getString(R.string.not_connected);
                Toast.makeText(this, not_connected, Toast.LENGTH_SHORT).show();
            } else {
                // The bytes are "14", then deviceId, then '!', so deviceId 5 gives "145!". In this
                // handler a service in another state only gets a toast, without device selection.
                byte[] send = ("14" + MainWindowActivity.deviceId + "!").getBytes();
                MainWindowActivity.chatService.write(send);
                String req_sand = getResources().getString(R.string.req_sand);
                Toast.makeText(this, req_sand, Toast.LENGTH_LONG).show();
            }

        } else {
            String not_connected = getResources().getString(R.string.not_connected);
            Toast.makeText(this, not_connected, Toast.LENGTH_LONG).show();
            find_dev();
        }
    }

    /**
     * A confirmation dialog precedes sending "11!". The connection is checked once here and again
     * in the yes callback.
     */
    public void send_com11(View view) {
        if (MainWindowActivity.chatService != null) {
            if (MainWindowActivity.chatService.getState() != BluetoothChatService.STATE_CONNECTED) {
                String not_connected = getResources().getString(R.string.not_connected);
                Toast.makeText(this, not_connected, Toast.LENGTH_SHORT).show();
                find_dev();
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(getResources().getString(R.string.confirm));
                adb.setMessage(getResources().getString(R.string.res_pass));
                adb.setPositiveButton(getResources().getString(R.string.confirm_yes), new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        // The state is read again at click time because the dialog can stay open
                        // while the link drops. A lost link then gets only a toast, with no device
                        // selection.
                        if (MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED) {
                            // "11!" carries no deviceId, unlike the 14 and 09 commands.
                            byte[] send = "11!".getBytes();
                            MainWindowActivity.chatService.write(send);

                            String req_sand = getResources().getString(R.string.req_sand);
                            Toast.makeText(Config_work_vs_BT.this, req_sand, Toast.LENGTH_LONG).show();
                        } else {
                            String not_connected = getResources().getString(R.string.not_connected);
                            Toast.makeText(Config_work_vs_BT.this, not_connected, Toast.LENGTH_LONG).show();
                        }
                    }

                });
                adb.setNegativeButton(getResources().getString(R.string.confirm_no), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {

                    }
                });
                adb.show();
            }
        } else {
            String not_connected = getResources().getString(R.string.not_connected);
            Toast.makeText(this, not_connected, Toast.LENGTH_LONG).show();
            find_dev();
        }
    }

    /**
     * Uses the same confirm-then-recheck flow as send_com11, with the del_all_data_div message.
     */
    public void clear_div_flash(View view) {
        if (MainWindowActivity.chatService != null) {
            if (MainWindowActivity.chatService.getState() != BluetoothChatService.STATE_CONNECTED) {
                String not_connected = getResources().getString(R.string.not_connected);
                Toast.makeText(this, not_connected, Toast.LENGTH_LONG).show();
                find_dev();
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(getResources().getString(R.string.confirm));
                adb.setMessage(getResources().getString(R.string.del_all_data_div));
                adb.setPositiveButton(getResources().getString(R.string.confirm_yes), new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Rechecked when yes is pressed, for the same reason as in send_com11.
                        if (MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED) {
                            // The leading zero survives because this is string concatenation:
                            // deviceId 5 gives "095!".
                            byte[] send = ("09" + MainWindowActivity.deviceId + "!").getBytes();
                            MainWindowActivity.chatService.write(send);


                            String req_sand = getResources().getString(R.string.req_sand);
                            Toast.makeText(Config_work_vs_BT.this, req_sand, Toast.LENGTH_LONG).show();
                        } else {
                            String not_connected = getResources().getString(R.string.not_connected);
                            Toast.makeText(Config_work_vs_BT.this, not_connected, Toast.LENGTH_LONG).show();
                        }
                    }

                });
                adb.setNegativeButton(getResources().getString(R.string.confirm_no), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {

                    }

                });
                adb.show();
            }
        } else {
            String not_connected = getResources().getString(R.string.not_connected);
            Toast.makeText(this, not_connected, Toast.LENGTH_LONG).show();
            find_dev();
        }

    }
}
