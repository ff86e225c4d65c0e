/*
 * Shows the settings menu. Two image buttons share one listener that saves "ru" or "en" under the
 * key "lang" in the "langfile" preferences and then offers to end the process. Five handler
 * methods each open one sub-screen. The language is committed before the dialog appears, so it
 * stays saved whether the user answers yes or no.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import smd.ua.markV2.R;

public class Config_Menu extends Activity {

    /**
     * These are assigned on each language click, not in onCreate, so they stay null until the
     * first click.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_menu);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        MainWindowActivity.loadSettings();

        ImageButton ruBtn = (ImageButton) findViewById(R.id.imageButton2);
        ImageButton enBtn = (ImageButton) findViewById(R.id.imageButton3);

        OnClickListener btnListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                prefs = getSharedPreferences("langfile", 0);
                prefsEditor = prefs.edit();
                // The branch is chosen by the clicked view's id, so a new language needs its own
                // button, case and setOnClickListener call.
                switch (v.getId()) {
                    case R.id.imageButton2: {
                        prefsEditor.putString("lang", "ru");
                        // Mode 0 above is MODE_PRIVATE. commit writes synchronously, so the value
                        // is stored before the dialog below is built.
                        prefsEditor.commit();
                    }
                    break;
                    case R.id.imageButton3: {
                        prefsEditor.putString("lang", "en");
                        prefsEditor.commit();
                    }
                    break;

                }
                // The dialog follows either button. Yes calls System.exit(0), which ends the whole
                // process with every open screen, while no only closes the dialog.
                AlertDialog.Builder adb = new AlertDialog.Builder(Config_Menu.this);
                adb.setTitle(getResources().getString(R.string.confirm));
                adb.setMessage(getResources().getString(R.string.reboot_now));
                adb.setPositiveButton(getResources().getString(R.string.confirm_yes), new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        System.exit(0);
                    }

                });
                adb.setNegativeButton(getResources().getString(R.string.confirm_no), new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {

                    }

                });
                adb.show();
            }
        };

        ruBtn.setOnClickListener(btnListener);
        enBtn.setOnClickListener(btnListener);
    }

    /**
     * Each work_vs_ method takes the clicked View as a click handler does, ignores it, and opens
     * one config screen on top of this one.
     */
    public void work_vs_profil(View view) {
        Intent i = new Intent(this, Config_work_vs_Profil.class);
        startActivity(i);
    }

    public void work_vs_bd(View view) {
        Intent i = new Intent(this, Config_work_vs_BD.class);
        startActivity(i);
    }

    public void work_vs_insert(View view) {
        Intent i = new Intent(this, Config_work_vs_Insert.class);
        startActivity(i);
    }

    public void work_vs_server(View view) {
        Intent i = new Intent(this, Config_work_vs_Server.class);
        startActivity(i);
    }

    public void work_vs_bt(View view) {
        Intent i = new Intent(this, Config_work_vs_BT.class);
        startActivity(i);
    }
}
