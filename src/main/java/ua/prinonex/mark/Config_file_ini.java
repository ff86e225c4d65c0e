/*
 * Shows an Android screen for editing the current device profile and writes it back as an ini text
 * file on external storage. onCreate has MainWindowActivity load the saved settings, then fills
 * each field from its static values and turns the stored codes into spinner positions. Set_Config
 * reads the inputs and range-checks them in a fixed order, stopping at the first bad one with a
 * numbered toast. It then turns spinner positions back into stored codes, encrypts the sensitive
 * values with encryptAes and calls saveConfig. saveConfig renames the profile file when the name
 * changed, writes every value as a "key =value" line and closes the screen.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import smd.ua.markV2.R;

/**
 * Activity whose view fields are looked up once in onCreate and then read by the handlers
 * dop_data, Set_Config and saveConfig, so those handlers depend on onCreate having run.
 */
public class Config_file_ini extends Activity {

    public EditText profileNameField;
    private EditText deviceIdField;
    public Spinner timeZoneSpinner;
    private TextView coordFixLabel;
    private EditText coordFixField;
    private TextView coordWriteLabel;
    private EditText coordWriteField;
    private TextView stopTimeLabel;
    private EditText stopTimeField;
    private TextView aks1Label;
    private EditText aks1Field;
    private TextView aks2Label;
    private EditText aks2Field;
    private TextView maxGpsTimeLabel;
    private EditText maxGpsTimeField;
    private TextView levelDvigLabel;
    private EditText levelDvigField;
    private TextView timeToServerLabel;
    private EditText timeToServerField;
    private TextView pageToSandLabel;
    private EditText pageToSandField;
    private TextView trackTheftLabel;
    private EditText trackTheftField;
    public Spinner diodSpinner;
    private ImageButton mapButton;
    private TextView mapFileLabel;
    public TextView sendLabel;
    public Spinner sendSpinner;
    public TextView clockLabel;
    public Spinner clockSpinner;
    private ScrollView configScroll;
    public EditText ipField;
    public EditText portField;
    public EditText portServerField;
    public EditText ipZpField;
    public EditText portZpField;
    public EditText portZpServerField;
    public EditText passwordField;
    public EditText mobileField;
    public EditText mobileZ1Field;
    public EditText mobileZ2Field;
    public EditText apnField;
    public TextView idRLabel;
    public EditText idRField;
    public TextView mapSelectionLabel;

    /**
     * Read once in onCreate. When it equals "end" in any case, the form scrolls down to the send
     * button and the value is reset to "", so the scroll happens on that one opening only.
     */
    static public String scrollAction = "";
    /**
     * Filled by scanFiles and read by saveConfig. Being static and only ever appended to in this
     * class, it keeps the files found by earlier scans alongside the new ones.
     */
    private static ArrayList<File> profileFiles = new ArrayList<File>();

    /**
     * Values of one save. Set_Config fills them and saveConfig formats them, so calling saveConfig
     * without Set_Config writes these empty defaults, except profileName, which saveConfig reads
     * itself.
     */
    String profileName = "";
    String deviceId = "";
    String timeShift = "";
    String newCoorFix = "";
    String newCoorWrite = "";
    String stopTime = "";
    String aks1 = "";
    String aks2 = "";
    String maxTimeGpsOn = "";
    String levelDvig = "";
    String timeToServer = "";
    String pageToSand = "";
    String trackTimeTheft = "";
    String diodOnOff = "";
    String ipServera = "";
    String portServera = "";
    String portServeraDiv = "";
    String ipZp = "";
    String portZp = "";
    String portZpServer = "";
    String pass = "";
    String mobileOsn = "";
    String mobileZ1 = "";
    String mobileZ2 = "";
    String apn = "";
    String idR = "";
    /**
     * Empty means no map is chosen. It is seeded from the saved setting in onCreate or set by
     * FileSelectedListener, and Set_Config accepts it only when it is empty or has the extension
     * "map".
     */
    String mapPath = "";
    /**
     * send and clock hold "1" or "0", decided by the position of the matching spinner and not by
     * its text.
     */
    String send = "";
    String clock = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById below, which find nothing until the layout is set.
        setContentView(R.layout.config_file);

        // Must run before the fields are filled, because every setText below reads the static
        // values this call loads.
        MainWindowActivity.loadSettings();

        mapButton = (ImageButton) findViewById(R.id.imageButton7);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener stores the chosen file in mapPath and shows it in mapFileLabel.
                FileBrowserDialog.FileChooserListener listener = new FileSelectedListener();
                new FileBrowserDialog(Config_file_ini.this, listener, null);

            }
        });


        mapFileLabel = (TextView) findViewById(R.id.textView48);
        configScroll = (ScrollView) findViewById(R.id.scrollV_config_f);

        profileNameField = (EditText) findViewById(R.id.editText6);

        profileNameField.setText(MainWindowActivity.profileName);

        deviceIdField = (EditText) findViewById(R.id.id_dev);

        deviceIdField.setText(MainWindowActivity.deviceId);

        Log.e("Config_file", "1");

        timeZoneSpinner = (Spinner) findViewById(R.id.spinner);
        // Set_Config maps the labels "+1" to "+12" by text, so this array is expected to list them
        // in that order at positions 0 to 11 for the switch below to pick the matching item.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.times, R.layout.spinner_black);

        adapter.setDropDownViewResource(R.layout.spinner_black);

        timeZoneSpinner.setAdapter(adapter);

        // Turns a stored zone ID into a position. For example "Asia/Almaty" selects 5, which shows
        // "+6", and Set_Config turns that back into "Asia/Almaty". An ID not listed leaves the
        // adapter's default position 0.
        switch(MainWindowActivity.timeShift){
            case("CET"):
                timeZoneSpinner.setSelection(0);
                break;
            case("EET"):
                timeZoneSpinner.setSelection(1);
                break;
            case("Africa/Asmara"):
                timeZoneSpinner.setSelection(2);
                break;
            case("Asia/Tbilisi"):
                timeZoneSpinner.setSelection(3);
                break;
            case("Asia/Aqtau"):
                timeZoneSpinner.setSelection(4);
                break;
            case("Asia/Almaty"):
                timeZoneSpinner.setSelection(5);
                break;
            case("Asia/Bangkok"):
                timeZoneSpinner.setSelection(6);
                break;
            case("Asia/Brunei"):
                timeZoneSpinner.setSelection(7);
                break;
            case("Asia/Dili"):
                timeZoneSpinner.setSelection(8);
                break;
            case("Pacific/Guam"):
                timeZoneSpinner.setSelection(9);
                break;
            case("Pacific/Ponape"):
                timeZoneSpinner.setSelection(10);
                break;
            case("Pacific/Wake"):
                timeZoneSpinner.setSelection(11);
                break;
        }

        coordFixLabel = (TextView) findViewById(R.id.textView2);
        coordFixField = (EditText) findViewById(R.id.new_coor_fix);
        coordFixField.setText(MainWindowActivity.newCoorFix);

        coordWriteLabel = (TextView) findViewById(R.id.text_new_coor_write);
        coordWriteField = (EditText) findViewById(R.id.new_coor_write);
        coordWriteField.setText(MainWindowActivity.newCoorWrite);

        stopTimeLabel = (TextView) findViewById(R.id.textView10);
        stopTimeField = (EditText) findViewById(R.id.set_time_stop);
        stopTimeField.setText(MainWindowActivity.setTimeStop);

        aks1Label = (TextView) findViewById(R.id.textView3);
        aks1Field = (EditText) findViewById(R.id.set_aks1);
        aks1Field.setText(MainWindowActivity.setAks1);

        aks2Label = (TextView) findViewById(R.id.textView4);
        aks2Field = (EditText) findViewById(R.id.set_aks2);
        aks2Field.setText(MainWindowActivity.setAks2);

        maxGpsTimeLabel = (TextView) findViewById(R.id.textView5);
        maxGpsTimeField = (EditText) findViewById(R.id.set_max_time_gps_on);
        maxGpsTimeField.setText(MainWindowActivity.setMaxTimeGpsOn);

        levelDvigLabel = (TextView) findViewById(R.id.textView6);
        levelDvigField = (EditText) findViewById(R.id.set_level_dvig);
        levelDvigField.setText(MainWindowActivity.setLevelDvig);

        timeToServerLabel = (TextView) findViewById(R.id.textView8);
        timeToServerField = (EditText) findViewById(R.id.set_time_to_server);
        timeToServerField.setText(MainWindowActivity.setTimeToServer);

        pageToSandLabel = (TextView) findViewById(R.id.textView9);
        pageToSandField = (EditText) findViewById(R.id.page_to_sand);
        pageToSandField.setText(MainWindowActivity.pageToSand);

        trackTheftLabel = (TextView) findViewById(R.id.text_track_time_theft);
        trackTheftField = (EditText) findViewById(R.id.track_time_theft);
        trackTheftField.setText(MainWindowActivity.trackTimeTheft);

        diodSpinner = (Spinner) findViewById(R.id.spinner2);
        ArrayAdapter<CharSequence> diodAdapter = ArrayAdapter.createFromResource(this, R.array.off, R.layout.spinner_black);

        diodAdapter.setDropDownViewResource(R.layout.spinner_black);

        diodSpinner.setAdapter(diodAdapter);

        // The stored code and the position run in opposite directions: "1" selects item 0 and "0"
        // selects item 1, matching the reverse mapping in Set_Config. Any other value leaves
        // position 0.
        switch(MainWindowActivity.diodOffOn){
            case("0"):
                diodSpinner.setSelection(1);
                break;
            case("1"):
                diodSpinner.setSelection(0);
                break;
        }

        ipField = (EditText) findViewById(R.id.ip_1);
        ipField.setText(MainWindowActivity.serverAddress);

        Log.e("Config_file", "11");

        portField = (EditText) findViewById(R.id.port_osn);
        portField.setText(MainWindowActivity.serverPort);

        portServerField = (EditText) findViewById(R.id.port_osn_server);
        portServerField.setText(MainWindowActivity.portServeraDiv);

        Log.e("Config_file", "12");

        ipZpField = (EditText) findViewById(R.id.ip_2);
        ipZpField.setText(MainWindowActivity.ipZp);

        Log.e("Config_file", "13");

        portZpField = (EditText) findViewById(R.id.port_zp);
        portZpField.setText(MainWindowActivity.portZp);

        portZpServerField = (EditText) findViewById(R.id.port_zp_server);
        portZpServerField.setText(MainWindowActivity.portZpServer);

        Log.e("Config_file", "14");

        sendLabel = (TextView) findViewById(R.id.textView77);
        sendSpinner = (Spinner) findViewById(R.id.spinner5);
        ArrayAdapter<CharSequence> sendAdapter = ArrayAdapter.createFromResource(this, R.array.smsSend, R.layout.spinner_black);

        sendAdapter.setDropDownViewResource(R.layout.spinner_black);

        sendSpinner.setAdapter(sendAdapter);

        // Same inverse mapping as the diode spinner: "1" gives position 0 and "0" gives position
        // 1.
        switch(MainWindowActivity.send){
            case("1"):
                sendSpinner.setSelection(0);
                break;
            case("0"):
                sendSpinner.setSelection(1);
                break;
        }

        clockLabel = (TextView) findViewById(R.id.textView78);
        clockSpinner = (Spinner) findViewById(R.id.spinner6);
        // Uses the same smsSend array as sendSpinner, so both spinners share one item order and
        // the same 1/0 mapping.
        ArrayAdapter<CharSequence> clockAdapter = ArrayAdapter.createFromResource(this, R.array.smsSend, R.layout.spinner_black);

        clockAdapter.setDropDownViewResource(R.layout.spinner_black);

        clockSpinner.setAdapter(clockAdapter);

        switch(MainWindowActivity.clock){
            case("1"):
                clockSpinner.setSelection(0);
                break;
            case("0"):
                clockSpinner.setSelection(1);
                break;
        }

        passwordField = (EditText) findViewById(R.id.pass);
        passwordField.setText(MainWindowActivity.password);

        Log.e("Config_file", "15");

        mobileField = (EditText) findViewById(R.id.mobile_1);
        mobileField.setText(MainWindowActivity.mobileOsn);

        Log.e("Config_file", "16");

        mobileZ1Field = (EditText) findViewById(R.id.mobile_z1);
        mobileZ1Field.setText(MainWindowActivity.mobileZ1);

        Log.e("Config_file", "17");

        mobileZ2Field = (EditText) findViewById(R.id.mobile_z2);
        mobileZ2Field.setText(MainWindowActivity.mobileZ2);

        Log.e("Config_file", "18");

        apnField = (EditText) findViewById(R.id.apn);
        apnField.setText(MainWindowActivity.apn);

        idRLabel = (TextView) findViewById(R.id.textView74);
        idRField = (EditText) findViewById(R.id.editText7);
        idRField.setText(MainWindowActivity.idR);

        // When a map is already saved, it is shown and copied into mapPath, so saving without
        // picking a new file keeps it. Otherwise mapPath stays "".
        if(!MainWindowActivity.mapFilePath.equalsIgnoreCase("")) {
            // Same view id as mapFileLabel, so both references point to one label.
            mapSelectionLabel = (TextView) findViewById(R.id.textView48);
            mapSelectionLabel.setText("Вы выбрали:" + MainWindowActivity.mapFilePath);
            mapPath = MainWindowActivity.mapFilePath;
        }

        // Final so the Runnable below can capture it.
        final Button sendButton = (Button) findViewById(R.id.button_send);

        if ( scrollAction.equalsIgnoreCase("end") ) {
            // Posting defers the scroll until after layout; before layout getBottom returns 0 and
            // the scroll would not move.
            configScroll.post(new Runnable() {

                public void run() {
                    configScroll.scrollTo(0, sendButton.getBottom());
                }
            });

            // Cleared here so that reopening the screen does not scroll again unless scrollAction
            // is set anew.
            scrollAction = "";
        }

    }

    /**
     * Toggles twelve pairs of advanced label and control. A pair is hidden only when both halves
     * are not GONE, where INVISIBLE counts as not GONE; otherwise both are made VISIBLE, so a pair
     * with one half hidden becomes fully shown.
     */
    public void dop_data(View v){

        if(coordFixLabel.getVisibility() != View.GONE && coordFixField.getVisibility() != View.GONE){
            coordFixLabel.setVisibility(View.GONE);
            coordFixField.setVisibility(View.GONE);
        }
        else {
            coordFixLabel.setVisibility(View.VISIBLE);
            coordFixField.setVisibility(View.VISIBLE);
        }

        if(coordWriteLabel.getVisibility() != View.GONE && coordWriteField.getVisibility() != View.GONE){
            coordWriteLabel.setVisibility(View.GONE);
            coordWriteField.setVisibility(View.GONE);
        }
        else {
            coordWriteLabel.setVisibility(View.VISIBLE);
            coordWriteField.setVisibility(View.VISIBLE);
        }

        if(stopTimeLabel.getVisibility() != View.GONE && stopTimeField.getVisibility() != View.GONE){
            stopTimeLabel.setVisibility(View.GONE);
            stopTimeField.setVisibility(View.GONE);
        }
        else {
            stopTimeLabel.setVisibility(View.VISIBLE);
            stopTimeField.setVisibility(View.VISIBLE);
        }

        if(aks1Label.getVisibility() != View.GONE && aks1Field.getVisibility() != View.GONE){
            aks1Label.setVisibility(View.GONE);
            aks1Field.setVisibility(View.GONE);
        }
        else {
            aks1Label.setVisibility(View.VISIBLE);
            aks1Field.setVisibility(View.VISIBLE);
        }

        if(aks2Label.getVisibility() != View.GONE && aks2Field.getVisibility() != View.GONE){
            aks2Label.setVisibility(View.GONE);
            aks2Field.setVisibility(View.GONE);
        }
        else {
            aks2Label.setVisibility(View.VISIBLE);
            aks2Field.setVisibility(View.VISIBLE);
        }

        if(maxGpsTimeLabel.getVisibility() != View.GONE && maxGpsTimeField.getVisibility() != View.GONE){
            maxGpsTimeLabel.setVisibility(View.GONE);
            maxGpsTimeField.setVisibility(View.GONE);
        }
        else
        {
            maxGpsTimeLabel.setVisibility(View.VISIBLE);
            maxGpsTimeField.setVisibility(View.VISIBLE);
        }

        if(levelDvigLabel.getVisibility() != View.GONE && levelDvigField.getVisibility() != View.GONE){
            levelDvigLabel.setVisibility(View.GONE);
            levelDvigField.setVisibility(View.GONE);
        }
        else {
            levelDvigLabel.setVisibility(View.VISIBLE);
            levelDvigField.setVisibility(View.VISIBLE);
        }

        if(timeToServerLabel.getVisibility() != View.GONE && timeToServerField.getVisibility() != View.GONE){
            timeToServerLabel.setVisibility(View.GONE);
            timeToServerField.setVisibility(View.GONE);
        }
        else {
            timeToServerLabel.setVisibility(View.VISIBLE);
            timeToServerField.setVisibility(View.VISIBLE);
        }

        if(pageToSandLabel.getVisibility() != View.GONE && pageToSandField.getVisibility() != View.GONE){
            pageToSandLabel.setVisibility(View.GONE);
            pageToSandField.setVisibility(View.GONE);
        }
        else {
            pageToSandLabel.setVisibility(View.VISIBLE);
            pageToSandField.setVisibility(View.VISIBLE);
        }

        if(trackTheftLabel.getVisibility() != View.GONE && trackTheftField.getVisibility() != View.GONE){
            trackTheftLabel.setVisibility(View.GONE);
            trackTheftField.setVisibility(View.GONE);
        }
        else {
            trackTheftLabel.setVisibility(View.VISIBLE);
            trackTheftField.setVisibility(View.VISIBLE);
        }

        if(idRLabel.getVisibility() != View.GONE && idRField.getVisibility() != View.GONE){
            idRLabel.setVisibility(View.GONE);
            idRField.setVisibility(View.GONE);
        }
        else {
            idRLabel.setVisibility(View.VISIBLE);
            idRField.setVisibility(View.VISIBLE);
        }

        if(sendLabel.getVisibility() != View.GONE && sendSpinner.getVisibility() != View.GONE){
            sendLabel.setVisibility(View.GONE);
            sendSpinner.setVisibility(View.GONE);
        }
        else {
            sendLabel.setVisibility(View.VISIBLE);
            sendSpinner.setVisibility(View.VISIBLE);
        }

        if(clockLabel.getVisibility() != View.GONE && clockSpinner.getVisibility() != View.GONE){
            clockLabel.setVisibility(View.GONE);
            clockSpinner.setVisibility(View.GONE);
        }
        else {
            clockLabel.setVisibility(View.VISIBLE);
            clockSpinner.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Each check sits in the else branch of the one before, so only the first failing input is
     * reported, as wrong_data plus its number, and nothing is saved. All checks must pass for
     * saveConfig to run.
     */
    public void Set_Config(View v){

        deviceId = deviceIdField.getText().toString();

        // Counts characters only, so "12a4" passes while "" or "12345" fails check 1.
        if(deviceId.length() != 4){
            Toast.makeText(this, getResources().getString(R.string.wrong_data)+" №1", Toast.LENGTH_LONG).show();
        }
        else {
            // Turns the shown label into a zone ID, for example "+2" into "EET". A label outside
            // "+1" to "+12" is kept as its own text in timeShift.
            timeShift = timeZoneSpinner.getSelectedItem().toString();
            switch (timeShift) {
                case ("+1"):
                    timeShift = "CET";
                    break;
                case ("+2"):
                    timeShift = "EET";
                    break;
                case ("+3"):
                    timeShift = "Africa/Asmara";
                    break;
                case ("+4"):
                    timeShift = "Asia/Tbilisi";
                    break;
                case ("+5"):
                    timeShift = "Asia/Aqtau";
                    break;
                case ("+6"):
                    timeShift = "Asia/Almaty";
                    break;
                case ("+7"):
                    timeShift = "Asia/Bangkok";
                    break;
                case ("+8"):
                    timeShift = "Asia/Brunei";
                    break;
                case ("+9"):
                    timeShift = "Asia/Dili";
                    break;
                case ("+10"):
                    timeShift = "Pacific/Guam";
                    break;
                case ("+11"):
                    timeShift = "Pacific/Ponape";
                    break;
                case ("+12"):
                    timeShift = "Pacific/Wake";
                    break;
            }

            // The items are told apart by position, so any language gives 1 or 0.
            switch (sendSpinner.getSelectedItemPosition()) {
                case (0):
                    send = "1";
                    break;
                case (1):
                    send = "0";
                    break;
            }

            // Same position mapping as sendSpinner: position 0 stores "1" and position 1 stores
            // "0".
            switch (clockSpinner.getSelectedItemPosition()) {
                case(0) :
                    clock = "1";
                    break;
                case(1) :
                    clock = "0";
                    break;
            }

            newCoorFix = coordFixField.getText().toString();

            // Bounds are inclusive here and in every check below: 5 and 300 pass, 4 and 301 fail
            // check 16. Each check calls parseNumber twice on the same text.
            if (Create_New_Profil.parseNumber(newCoorFix) < 5 || Create_New_Profil.parseNumber(newCoorFix) > 300) {
                Toast.makeText(this, getResources().getString(R.string.wrong_data)+" №16", Toast.LENGTH_LONG).show();
            } else {

                newCoorWrite = coordWriteField.getText().toString();

                if (Create_New_Profil.parseNumber(newCoorWrite) < 10 || Create_New_Profil.parseNumber(newCoorWrite) > 300) {
                    Toast.makeText(this, getResources().getString(R.string.wrong_data)+" №17", Toast.LENGTH_LONG).show();
                } else {

                    stopTime = stopTimeField.getText().toString();

                    // Range 300 to 9999. The later checks use 1 to 8 for aks1, 20 to 110 for aks2,
                    // 120 to 600 for GPS time, 0 to 100 for levelDvig and pageToSand, 40 to 9999
                    // for timeToServer and 1 to 9999 for trackTimeTheft.
                    if (Create_New_Profil.parseNumber(stopTime) < 300 || Create_New_Profil.parseNumber(stopTime) > 9999) {
                        Toast.makeText(this, getResources().getString(R.string.wrong_data)+" №18", Toast.LENGTH_LONG).show();
                    } else {

                        aks1 = aks1Field.getText().toString();

                        if (Create_New_Profil.parseNumber(aks1) < 1 || Create_New_Profil.parseNumber(aks1) > 8) {
                            Toast.makeText(this, getResources().getString(R.string.wrong_data)+" №19", Toast.LENGTH_LONG).show();
                        } else {

                            aks2 = aks2Field.getText().toString();

                            if (Create_New_Profil.parseNumber(aks2) < 20 || Create_New_Profil.parseNumber(aks2) > 110) {
                                Toast.makeText(this, getResources().getString(R.string.wrong_data)+" №20", Toast.LENGTH_LONG).show();
                            } else {

                                maxTimeGpsOn = maxGpsTimeField.getText().toString();

                                if (Create_New_Profil.parseNumber(maxTimeGpsOn) < 120 || Create_New_Profil.parseNumber(maxTimeGpsOn) > 600) {
                                    Toast.makeText(this, getResources().getString(R.string.wrong_data)+" №21", Toast.LENGTH_LONG).show();
                                } else {

                                    levelDvig = levelDvigField.getText().toString();

                                    if (Create_New_Profil.parseNumber(levelDvig) < 0 || Create_New_Profil.parseNumber(levelDvig) > 100) {
                                        Toast.makeText(this, getResources().getString(R.string.wrong_data)+" №22", Toast.LENGTH_LONG).show();
                                    } else {

                                        timeToServer = timeToServerField.getText().toString();

                                        if (Create_New_Profil.parseNumber(timeToServer) < 40 || Create_New_Profil.parseNumber(timeToServer) > 9999) {
                                            Toast.makeText(this, getResources().getString(R.string.wrong_data)+" №23", Toast.LENGTH_LONG).show();
                                        } else {

                                            pageToSand = pageToSandField.getText().toString();

                                            if (Create_New_Profil.parseNumber(pageToSand) < 0 || Create_New_Profil.parseNumber(pageToSand) > 100) {
                                                Toast.makeText(this, getResources().getString(R.string.wrong_data)+" №24", Toast.LENGTH_LONG).show();
                                            } else {

                                                trackTimeTheft = trackTheftField.getText().toString();

                                                if (Create_New_Profil.parseNumber(trackTimeTheft) < 1 || Create_New_Profil.parseNumber(trackTimeTheft) > 9999) {
                                                    Toast.makeText(this, getResources().getString(R.string.wrong_data)+" №25", Toast.LENGTH_LONG).show();
                                                } else {

                                                    idR = idRField.getText().toString();

                                                    // Empty is allowed, otherwise exactly seven
                                                    // characters: "1234567" passes and "123" fails check
                                                    // 26.
                                                    if (idR.length() != 7 && idR.length() != 0) {
                                                        Toast.makeText(this, getResources().getString(R.string.wrong_data)+" №26", Toast.LENGTH_LONG).show();
                                                    } else {

                                                        // Only checked when a map is chosen. "/x/roads.MAP"
                                                        // passes because the comparison ignores case, while
                                                        // "/x/roads.img" shows wrong_map_type.
                                                        if (!mapPath.equalsIgnoreCase("") && !getFileExtension(mapPath).equalsIgnoreCase("map")) {
                                                            Toast.makeText(this, getResources().getString(R.string.wrong_map_type), Toast.LENGTH_LONG).show();
                                                        } else {

                                                            // Position 0 stores "1" and position 1 stores "0",
                                                            // the inverse of the mapping in onCreate.
                                                            int i = diodSpinner.getSelectedItemPosition();

                                                            switch (i) {
                                                                case (0):
                                                                    diodOnOff = "1";
                                                                    break;
                                                                case (1):
                                                                    diodOnOff = "0";
                                                                    break;
                                                            }

                                                            // The addresses, ports, phone numbers and APN are
                                                            // copied as typed, with no format or range check.
                                                            ipServera = ipField.getText().toString();

                                                            portServera = portField.getText().toString();

                                                            portServeraDiv = portServerField.getText().toString();

                                                            ipZp = ipZpField.getText().toString();

                                                            portZp = portZpField.getText().toString();

                                                            portZpServer = portZpServerField.getText().toString();

                                                            pass = passwordField.getText().toString();

                                                            // The password is only required to be non-empty; it
                                                            // gets its own message, wrong_data_pass, rather than
                                                            // a numbered one.
                                                            if (pass.equalsIgnoreCase("")){
                                                                Toast.makeText(this, getResources().getString(R.string.wrong_data_pass), Toast.LENGTH_LONG).show();
                                                            } else {

                                                            mobileOsn = mobileField.getText().toString();

                                                            mobileZ1 = mobileZ1Field.getText().toString();

                                                            mobileZ2 = mobileZ2Field.getText().toString();

                                                            apn = apnField.getText().toString();

                                                            // Sensitive values are stored AES-encrypted and Base64-encoded
                                                            try {
                                                                // Only these eight values are encrypted; ports, APN,
                                                                // zone and the numeric settings are written as plain
                                                                // text. The device id always has 4 characters, so it
                                                                // pads to one 16-byte block and becomes 24 Base64
                                                                // characters.
                                                                deviceId = encryptAes(deviceId);
                                                                ipServera = encryptAes(ipServera);
                                                                ipZp = encryptAes(ipZp);
                                                                mobileOsn = encryptAes(mobileOsn);
                                                                mobileZ1 = encryptAes(mobileZ1);
                                                                mobileZ2 = encryptAes(mobileZ2);
                                                                pass = encryptAes(pass);
                                                                // An empty idR still encrypts to a full 16-byte
                                                                // block, so it is stored as a non-empty value.
                                                                idR = encryptAes(idR);
                                                            } catch (Exception e) {
                                                                // A thrown exception is only printed, and the method
                                                                // goes on to saveConfig with the values as they
                                                                // stand at that moment.
                                                                e.printStackTrace();
                                                            }

                                                            saveConfig();
                                                        }

                                                        }
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Writes the profile only when external storage is mounted. It first renames the file if the
     * entered profile name changed, then overwrites the file with every value and closes the
     * activity on success.
     */
    public void saveConfig(){

        // When storage is not mounted, only the flash_not_av toast is shown; nothing is written
        // and the screen stays open.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            profileName = profileNameField.getText().toString();

            // Folder of profile .ini files. The same path is rebuilt below for counting, renaming
            // and writing.
            String path = Environment.getExternalStorageDirectory().getPath()+"/Mark Connect/profil";

            // Adds every file under the folder, including files in subfolders, to profileFiles.
            scanFiles(path);

            Iterator<File> i = profileFiles.iterator();

            // Rename the current profile file when the entered profile name differs
            while (i.hasNext()) {
                File file = i.next();
                String fileName = file.getName();
                // Strips the last extension: "car.ini" gives "car" and "a.b.ini" gives "a.b",
                // while a name with no dot is kept whole.
                String name = fileName.lastIndexOf('.') >= 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
                Log.e("Config_file", name+" = "+profileName);
                // Case is ignored, so "Car.ini" against the entered "car" leaves the file
                // unrenamed.
                if(!name.equalsIgnoreCase(profileName)){
                    File newProfileFile = new File(Environment.getExternalStorageDirectory().getPath()+"/Mark Connect/profil/"+profileName+".ini");
                    File oldProfileFile;
                    // With exactly one file in the folder, the source name comes from
                    // getFirstProfileName; otherwise it comes from the current
                    // MainWindowActivity.profileName.
                    if(MainWindowActivity.countFiles(new File(Environment.getExternalStorageDirectory().getPath()+"/Mark Connect/profil")) != 1) {
                        oldProfileFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Mark Connect/profil/" + MainWindowActivity.profileName + ".ini");
                    }
                    else {
                        oldProfileFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Mark Connect/profil/" + MainWindowActivity.getFirstProfileName() + ".ini");
                    }
                    oldProfileFile.renameTo(newProfileFile);
                    // Updated at once so the later passes of this loop and the target-file choice
                    // below use the new name.
                    MainWindowActivity.profileName = profileName;
                }
            }

            // One "key =value" line per setting, with a space before '=' and a trailing newline,
            // for example "set_aks1 =4". Because Base64.DEFAULT ends its output with a line break,
            // each encrypted value brings an extra newline after itself.
            String text = "id_device ="+deviceId+"\ntime_shift ="+timeShift+"\nip_servera ="+ipServera+"\nport_servera ="+portServera+
                    "\nport_servera_div ="+portServeraDiv+"\nnew_coor_fix ="+newCoorFix+"\nnew_coor_write ="+newCoorWrite+"\nset_time_stop ="+stopTime+
                    "\nset_aks1 ="+aks1+"\nset_aks2 ="+aks2+"\nset_max_time_gps_on ="+maxTimeGpsOn+"\nset_level_dvig ="+levelDvig+
                    "\nset_time_to_server ="+timeToServer+"\npage_to_sand ="+pageToSand+"\ntrack_time_theft ="+trackTimeTheft+"\ndiod_off_on ="+diodOnOff+
                    "\nip_zp ="+ipZp+"\nport_zp ="+portZp+"\nport_zp_server ="+portZpServer+"\npass ="+pass+"\nmobile_osn ="+mobileOsn+
                    "\nmobile_z1 ="+mobileZ1+"\nmobile_z2 ="+mobileZ2+"\napn ="+apn+"\nmap_path ="+mapPath+"\nid_r ="+idR+
                    "\nsend ="+send+"\nclock ="+clock+"\n";

            File profileFile;

            // Uses the same rule as the rename: a single profile file is located through
            // getFirstProfileName, and otherwise by MainWindowActivity.profileName.
            if(MainWindowActivity.countFiles(new File(Environment.getExternalStorageDirectory().getPath()+"/Mark Connect/profil")) == 1) {
                 profileFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Mark Connect/profil/" + MainWindowActivity.getFirstProfileName() + ".ini");
            }
            else {
                profileFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Mark Connect/profil/" + MainWindowActivity.profileName + ".ini");
            }

            try {
                // PrintWriter on a File creates the file or truncates an existing one. It throws
                // FileNotFoundException, an IOException, when the file cannot be opened, for
                // example when the folder does not exist.
                PrintWriter out = new PrintWriter(profileFile.getAbsoluteFile());
                try {
                    out.print(text);
                } finally {
                    // Closing in finally flushes the text and releases the file even if print
                    // throws.
                    out.close();
                }
                Toast.makeText(this, getResources().getString(R.string.config_save), Toast.LENGTH_LONG).show();
                // Reached only after a successful write, so the screen stays open on failure.
                finish();
            } catch (IOException e) {
                Log.e("Config_file","RuntimeException = "+e.toString());
                // Wrapped as unchecked because saveConfig declares no exceptions; the error is not
                // handled inside this class.
                throw new RuntimeException(e);
            }
        }
        else {
            Toast.makeText(this, getResources().getString(R.string.flash_not_av), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Encrypts the UTF-8 bytes of text with AES in CBC mode with PKCS5 padding and returns them as
     * Base64. The key bytes must be 16, 24 or 32 long, otherwise init throws InvalidKeyException.
     * Padding rounds n bytes up to 16 × (n/16 + 1), so 4 bytes become 16 (24 Base64 characters)
     * and 16 bytes become 32 (44 characters).
     */
    public static String encryptAes(String text) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String keyStr = "YOUR_AES_KEY_16B";

        SecretKeySpec key = new SecretKeySpec(keyStr.getBytes("UTF-8"), "AES");

        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // CBC needs an IV as long as the AES block, 16 bytes; any other length makes init throw
        // InvalidAlgorithmParameterException.
        c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        byte[] encodedBytes = c.doFinal(text.getBytes("UTF-8"));

        // DEFAULT breaks lines every 76 characters and adds a line break at the end, so the
        // returned string ends with a newline.
        return Base64.encodeToString(encodedBytes, Base64.DEFAULT);
    }

    /**
     * Returns everything after the last dot: "/sd/roads.map" gives "map". With no dot, lastIndexOf
     * gives -1 and substring(0) returns the whole path, and a dot in a folder name alone yields
     * "b/c" for "/a.b/c".
     */
    static public String getFileExtension(String path) {
        int i = path.lastIndexOf(".");
        String extension = path.substring(i + 1);
        return extension;
    }

    /**
     * Walks the tree depth-first, adding plain files and recursing into folders. listFiles returns
     * null when the path is not a readable directory, and then nothing is added.
     */
    public static void scanFiles(String path) {
        File directory = new File(path);
        File[] fList = directory.listFiles();
        if (fList == null) {
            return;
        }

        for (File file : fList) {
            if (file.isFile()) {
                profileFiles.add(file);
            } else if (file.isDirectory()) {
                scanFiles(file.getAbsolutePath());
            }
        }
    }

    /**
     * Inner class, so it writes to this activity's mapPath and label. The extension is not checked
     * here; Set_Config checks it on save.
     */
    class FileSelectedListener implements FileBrowserDialog.FileChooserListener {
        @Override
        public void onFileSelected(File file) {
            // Stored as an absolute path, which saveConfig later writes as map_path.
            mapPath = file.getAbsolutePath();

            mapFileLabel.setText(getResources().getString(R.string.selected_file_message)+ file.getAbsolutePath());

        }
    }
}
