/*
 * Builds a new device profile from a form, checks it and writes it as a key-value text file on
 * external storage. onCreate fills the form with defaults, dop_data shows or hides the advanced
 * fields, and Set_Config is the save entry point. Set_Config copies each widget into a String
 * field, checks ranges, encrypts the sensitive values, then calls saveProfile, which reads those
 * same fields to build the file text. saveProfile refills the static profileFiles list through
 * collectFiles so it can refuse a name that is already in use. On success the activity closes
 * itself with finish.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import smd.ua.markV2.R;

/**
 * One screen that owns every form widget and the String fields the saved profile is built from;
 * Set_Config fills the fields and saveProfile consumes them, so both must run on the same
 * instance.
 */
public class Create_New_Profil extends Activity {
	/**
	 * Static list filled by collectFiles and read by saveProfile, shared by every instance of this
	 * activity; saveProfile clears it before each scan so old entries do not pile up.
	 */
	private static ArrayList<File> profileFiles = new ArrayList<File>();
	public Spinner  timeShiftSpinner, diodSpinner, sendSpinner, clockSpinner;
    private EditText nameEdit, deviceIdEdit, coorFixEdit, coorWriteEdit, stopTimeEdit, aks1Edit, aks2Edit, maxGpsTimeEdit, levelDvigEdit, serverTimeEdit, sandPageEdit, theftTimeEdit;
	public EditText ipEdit1, ipEdit2, portEdit, portServerEdit, zpPortEdit, zpPortServerEdit, passEdit, mobile1Edit, mobileZ1Edit, mobileZ2Edit, apnEdit, idREdit;
	private ImageButton mapButton;
	private TextView mapPathLabel, coorFixLabel, coorWriteLabel, stopTimeLabel, aks1Label, aks2Label, maxGpsTimeLabel, levelDvigLabel, serverTimeLabel, sandPageLabel, theftTimeLabel;
	public TextView mapLabel, mobileLabel, sendLabel, clockLabel;
	/**
	 * Values for the profile file, all empty until Set_Config runs; after Set_Config the encrypted
	 * ones hold Base64 text, not what the user typed, so saveProfile must not re-read the widgets.
	 */
	String configName="";
	String deviceId= ""; 
	String timeShift= ""; 
	String coorFix= "";
	String coorWrite= "";
	String stopTime= "";
	String aks1= "";
	String aks2= "";
	String maxGpsTime= "";
	String levelDvig= "";
	String serverTime= "";
	String sandPage= "";
	String theftTime= "";
	String diodOnOff= "";
	String ipServer= ""; 
	String portServer= "";
	String portServerDiv= "";
	String ipZp= ""; 
	String portZp= "";
	String portZpServer= "";
	String pass= ""; 
	String mobileOsn= ""; 
	String mobileZ1= ""; 
	String mobileZ2= ""; 
	String apn= ""; 
	String mapPath= "";
	String idR= "";
	String sendValue= "";
	String clock= "";
	
	/**
	 * Finds every widget, attaches spinner adapters and puts default values in the numeric fields;
	 * each default lies inside the range Set_Config later checks (coorFix 15 within 5 to 300,
	 * stopTime 1200 within 300 to 9999), so an untouched form passes validation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.create_new_profil);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		mapButton = (ImageButton) findViewById(R.id.imageButton7);
		// The dialog reports the chosen file to a FileSelectHandler, which stores its path in
		// mapPath; the extension is checked only later, in Set_Config.
		mapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new FileBrowserDialog(Create_New_Profil.this, new FileSelectHandler(), null);
			}
		});	
		mapPathLabel =(TextView)findViewById(R.id.textView48);
		
		nameEdit =(EditText)findViewById(R.id.name_conf);
		nameEdit.setText(getResources().getString(R.string.new_p_name));		
		
		deviceIdEdit =(EditText)findViewById(R.id.id_dev);
		
		Log.e("Create_new_Profil", "1");
		
		timeShiftSpinner =(Spinner)findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.times, R.layout.spinner_black);
		adapter.setDropDownViewResource(R.layout.spinner_black);
		timeShiftSpinner.setAdapter(adapter);
		// Index 1 of the times array is selected first; Set_Config turns the chosen text into a
		// zone ID.
		timeShiftSpinner.setSelection(1);
		
		coorFixLabel =(TextView)findViewById(R.id.textView2);
		coorFixEdit =(EditText)findViewById(R.id.new_coor_fix);
		coorFixEdit.setText("15");
		
		coorWriteLabel =(TextView)findViewById(R.id.text_new_coor_write);
		coorWriteEdit =(EditText)findViewById(R.id.new_coor_write);
		coorWriteEdit.setText("15");
		
		stopTimeLabel =(TextView)findViewById(R.id.textView10);
		stopTimeEdit =(EditText)findViewById(R.id.set_time_stop);
		stopTimeEdit.setText("1200");
		
		aks1Label =(TextView)findViewById(R.id.textView3);
		aks1Edit =(EditText)findViewById(R.id.set_aks1);
		aks1Edit.setText("2");
		
		aks2Label =(TextView)findViewById(R.id.textView4);
		aks2Edit =(EditText)findViewById(R.id.set_aks2);
		aks2Edit.setText("95");
		
		maxGpsTimeLabel =(TextView)findViewById(R.id.textView5);
		maxGpsTimeEdit =(EditText)findViewById(R.id.set_max_time_gps_on);
		maxGpsTimeEdit.setText("130");
		
		levelDvigLabel =(TextView)findViewById(R.id.textView6);
		levelDvigEdit =(EditText)findViewById(R.id.set_level_dvig);
		levelDvigEdit.setText("12");
		
		serverTimeLabel =(TextView)findViewById(R.id.textView8);
		serverTimeEdit =(EditText)findViewById(R.id.set_time_to_server);
		serverTimeEdit.setText("90");
		
		sandPageLabel =(TextView)findViewById(R.id.textView9);
		sandPageEdit =(EditText)findViewById(R.id.page_to_sand);
		sandPageEdit.setText("0");
		
		theftTimeLabel =(TextView)findViewById(R.id.text_track_time_theft);
		theftTimeEdit =(EditText)findViewById(R.id.track_time_theft);
		theftTimeEdit.setText("3600");
		
		diodSpinner =(Spinner)findViewById(R.id.spinner3);
		ArrayAdapter<CharSequence> diodAdapter = ArrayAdapter.createFromResource(this, R.array.off, R.layout.spinner_black);
		adapter.setDropDownViewResource(R.layout.spinner_black);
		diodSpinner.setAdapter(diodAdapter);
		diodSpinner.setSelection(0);
		
		ipEdit1 =(EditText)findViewById(R.id.ip_1);
		ipEdit1.setText("203.0.113.10");
		
		Log.e("Create_new_Profil", "11");
		
		portEdit =(EditText)findViewById(R.id.port_osn);
		portEdit.setText("8189");
		
		portServerEdit =(EditText)findViewById(R.id.port_osn_server);
		portServerEdit.setText("8389");
		
		Log.e("Create_new_Profil", "12");
		
		ipEdit2 =(EditText)findViewById(R.id.ip_2);
		ipEdit2.setText("");
		
		Log.e("Create_new_Profil", "13");
		
		zpPortEdit =(EditText)findViewById(R.id.port_zp);
		zpPortEdit.setText("8189");
		
		zpPortServerEdit =(EditText)findViewById(R.id.port_zp_server);
		zpPortServerEdit.setText("8389");
		Log.e("Create_new_Profil", "14");
		sendLabel =(TextView)findViewById(R.id.textView76);
		sendSpinner =(Spinner)findViewById(R.id.spinner4);
		ArrayAdapter<CharSequence> sendAdapter = ArrayAdapter.createFromResource(this, R.array.smsSend, R.layout.spinner_black);
		sendAdapter.setDropDownViewResource(R.layout.spinner_black);
		sendSpinner.setAdapter(sendAdapter);
		sendSpinner.setSelection(0);
		
		clockLabel =(TextView)findViewById(R.id.textView77);
		clockSpinner =(Spinner)findViewById(R.id.spinner5);
		// The clock spinner reuses the smsSend array, so Set_Config can decode both spinners with
		// the same two resource ids.
		ArrayAdapter<CharSequence> clockAdapter = ArrayAdapter.createFromResource(this, R.array.smsSend, R.layout.spinner_black);
		clockAdapter.setDropDownViewResource(R.layout.spinner_black);
		clockSpinner.setAdapter(clockAdapter);
		clockSpinner.setSelection(0);
		
		passEdit =(EditText)findViewById(R.id.pass);
		
		Log.e("Create_new_Profil", "15");
		
		mobile1Edit =(EditText)findViewById(R.id.mobile_1);
		
		Log.e("Create_new_Profil", "16");
		
		mobileZ1Edit =(EditText)findViewById(R.id.mobile_z1);
		
		Log.e("Create_new_Profil", "17");
		
		mobileZ2Edit =(EditText)findViewById(R.id.mobile_z2);
		
		Log.e("Create_new_Profil", "18");

		apnEdit =(EditText)findViewById(R.id.apn);	
		mobileLabel =(TextView)findViewById(R.id.textView75);
		idREdit =(EditText)findViewById(R.id.editText8);	
		
		if(MainWindowActivity.mapFilePath.equalsIgnoreCase(""));
		else
		{
			// When MainWindowActivity already holds a map path, this prefills mapPath and shows
			// it, so a profile gets that map without using the picker.
			mapLabel =(TextView)findViewById(R.id.textView48);
			mapLabel.setText(getResources().getString(R.string.map_chs)+MainWindowActivity.mapFilePath);
			mapPath = MainWindowActivity.mapFilePath;
		}
	}
	
	/**
	 * Toggles the advanced fields as label and widget pairs: if either member of a pair is GONE,
	 * both become VISIBLE, otherwise both become GONE. This keeps a pair in step even if only one
	 * member was hidden. The View argument is ignored. mobileLabel is paired with idREdit here.
	 */
	public void dop_data(View w)
	{
		if((coorFixLabel.getVisibility() == View.GONE)||(coorFixEdit.getVisibility() == View.GONE))
		{
			coorFixLabel.setVisibility(View.VISIBLE);
			coorFixEdit.setVisibility(View.VISIBLE);
		}
		else
		{
			coorFixLabel.setVisibility(View.GONE);
			coorFixEdit.setVisibility(View.GONE);
		}
		
		if((coorWriteLabel.getVisibility() == View.GONE)||(coorWriteEdit.getVisibility() == View.GONE))
		{
			coorWriteLabel.setVisibility(View.VISIBLE);
			coorWriteEdit.setVisibility(View.VISIBLE);
		}
		else
		{
			coorWriteLabel.setVisibility(View.GONE);
			coorWriteEdit.setVisibility(View.GONE);
		}
		if((stopTimeLabel.getVisibility() == View.GONE)||(stopTimeEdit.getVisibility() == View.GONE))
		{
			stopTimeLabel.setVisibility(View.VISIBLE);
			stopTimeEdit.setVisibility(View.VISIBLE);
		}
		else
		{
			stopTimeLabel.setVisibility(View.GONE);
			stopTimeEdit.setVisibility(View.GONE);
		}
		if((aks1Label.getVisibility() == View.GONE)||(aks1Edit.getVisibility() == View.GONE))
		{
			aks1Label.setVisibility(View.VISIBLE);
			aks1Edit.setVisibility(View.VISIBLE);
		}
		else
		{
			aks1Label.setVisibility(View.GONE);
			aks1Edit.setVisibility(View.GONE);
		}
		if((aks2Label.getVisibility() == View.GONE)||(aks2Edit.getVisibility() == View.GONE))
		{
			aks2Label.setVisibility(View.VISIBLE);
			aks2Edit.setVisibility(View.VISIBLE);
		}
		else
		{
			aks2Label.setVisibility(View.GONE);
			aks2Edit.setVisibility(View.GONE);
		}
		if((maxGpsTimeLabel.getVisibility() == View.GONE)||(maxGpsTimeEdit.getVisibility() == View.GONE))
		{
			maxGpsTimeLabel.setVisibility(View.VISIBLE);
			maxGpsTimeEdit.setVisibility(View.VISIBLE);
		}
		else
		{
			maxGpsTimeLabel.setVisibility(View.GONE);
			maxGpsTimeEdit.setVisibility(View.GONE);
		}
		if((levelDvigLabel.getVisibility() == View.GONE)||(levelDvigEdit.getVisibility() == View.GONE))
		{
			levelDvigLabel.setVisibility(View.VISIBLE);
			levelDvigEdit.setVisibility(View.VISIBLE);
		}
		else
		{
			levelDvigLabel.setVisibility(View.GONE);
			levelDvigEdit.setVisibility(View.GONE);
		}
		if((serverTimeLabel.getVisibility() == View.GONE)||(serverTimeEdit.getVisibility() == View.GONE))
		{
			serverTimeLabel.setVisibility(View.VISIBLE);
			serverTimeEdit.setVisibility(View.VISIBLE);
		}
		else
		{
			serverTimeLabel.setVisibility(View.GONE);
			serverTimeEdit.setVisibility(View.GONE);
		}
		if((sandPageLabel.getVisibility() == View.GONE)||(sandPageEdit.getVisibility() == View.GONE))
		{
			sandPageLabel.setVisibility(View.VISIBLE);
			sandPageEdit.setVisibility(View.VISIBLE);
		}
		else
		{
			sandPageLabel.setVisibility(View.GONE);
			sandPageEdit.setVisibility(View.GONE);
		}
		if((theftTimeLabel.getVisibility() == View.GONE)||(theftTimeEdit.getVisibility() == View.GONE))
		{
			theftTimeLabel.setVisibility(View.VISIBLE);
			theftTimeEdit.setVisibility(View.VISIBLE);
		}
		else
		{
			theftTimeLabel.setVisibility(View.GONE);
			theftTimeEdit.setVisibility(View.GONE);
		}
		if((mobileLabel.getVisibility() == View.GONE)||(idREdit.getVisibility() == View.GONE))
		{
			mobileLabel.setVisibility(View.VISIBLE);
			idREdit.setVisibility(View.VISIBLE);
		}
		else
		{
			mobileLabel.setVisibility(View.GONE);
			idREdit.setVisibility(View.GONE);
		}
		if((sendLabel.getVisibility() == View.GONE)||(sendSpinner.getVisibility() == View.GONE))
		{
			sendLabel.setVisibility(View.VISIBLE);
			sendSpinner.setVisibility(View.VISIBLE);
		}
		else
		{
			sendLabel.setVisibility(View.GONE);
			sendSpinner.setVisibility(View.GONE);
		}
		if((clockLabel.getVisibility() == View.GONE)||(clockSpinner.getVisibility() == View.GONE))
		{
			clockLabel.setVisibility(View.VISIBLE);
			clockSpinner.setVisibility(View.VISIBLE);
		}
		else
		{
			clockLabel.setVisibility(View.GONE);
			clockSpinner.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Validates the form in a fixed order and stops at the first failure with a toast, so nothing
	 * is saved until every check passes. Each numeric field goes through parseNumber and a closed
	 * range; the toast adds a number sign and the field number, for example 16 for coorFix.
	 * Encryption runs only after all checks, because the length checks need the plain text. The
	 * View argument is ignored.
	 */
	public void Set_Config(View w)
	{
		deviceId = deviceIdEdit.getText().toString();
		// Only the length is checked, so any four characters pass: "0123" is accepted, while "123"
		// or "12345" are refused.
		if(deviceId.length() != 4)
		{
			Toast.makeText(this, getResources().getString(R.string.wrong_data)+" \u21161", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Maps "+1" to "+12" to zone ID strings; any other spinner text falls through the switch
		// and is saved as the raw text.
		timeShift = timeShiftSpinner.getSelectedItem().toString();
	      switch (timeShift) 
	    {
	        case "+1":
	        {
	            timeShift = "CET";
	            break;
	        }
	        case "+2":
	        {
	            timeShift = "EET";
	            break;
	        }
	        case "+3":
	        {
	            timeShift = "Africa/Asmara";
	            break;
	        }
	        case "+4":
	        {
	            timeShift = "Asia/Tbilisi";
	            break;
	        }
	        case "+5":
	        {
	            timeShift = "Asia/Aqtau";
	            break;
	        }
	        case "+6":
	        {
	            timeShift = "Asia/Almaty";
	            break;
	        }
	        case "+7":
	        {
	            timeShift = "Asia/Bangkok";
	            break;
	        }
	        case "+8":
	        {
	            timeShift = "Asia/Brunei";
	            break;
	        }
	        case "+9":
	        {
	            timeShift = "Asia/Dili";
	            break;
	        }
	        case "+10":
	        {
	            timeShift = "Pacific/Guam";
	            break;
	        }
	        case "+11":
	        {
	            timeShift = "Pacific/Ponape";
	            break;
	        }
	        case "+12":
	        {
	            timeShift = "Pacific/Wake";
	            break;
	        }
	    }
	      // the chosen items are compared by the ids of their strings
	      sendValue = "" + getResources().obtainTypedArray(R.array.smsSend).getResourceId(sendSpinner.getSelectedItemPosition(), 0);
	      // If the resource id matches neither case, sendValue keeps the decimal id string and
	      // that goes into the profile; clock below follows the same rule.
	      switch (sendValue) 
		    {
		        case "2131165476":
		        {
		        	sendValue = "1";
		            break;
		        }
		        case "2131165384":
		        {
		        	sendValue = "0";
		            break;
		        }
		    }
	      clock = "" + getResources().obtainTypedArray(R.array.smsSend).getResourceId(clockSpinner.getSelectedItemPosition(), 0);
	      switch (clock) 
		    {
		        case "2131165476":
		        {
		        	clock = "1";
		            break;
		        }
		        case "2131165384":
		        {
		        	clock = "0";
		            break;
		        }
		    }
	      coorFix = coorFixEdit.getText().toString();
	      // A value of 4, or text such as "abc" that parseNumber turns into -1, is below 5 and
	      // triggers the error toast; 300 is still accepted because both bounds are inclusive.
	      if((parseNumber(coorFix) < 5) || (parseNumber(coorFix) > 300))
			{
				Toast.makeText(this, getResources().getString(R.string.wrong_data)+" \u211616", Toast.LENGTH_LONG).show();
				return;
			}
		  
	      coorWrite = coorWriteEdit.getText().toString();
	      if((parseNumber(coorWrite) < 10) || (parseNumber(coorWrite) > 300))
			{
				Toast.makeText(this, getResources().getString(R.string.wrong_data)+" \u211617", Toast.LENGTH_LONG).show();
				return;
			}
		  
	      stopTime = stopTimeEdit.getText().toString();
	      if((parseNumber(stopTime) < 300) || (parseNumber(stopTime) > 9999))
			{
				Toast.makeText(this, getResources().getString(R.string.wrong_data)+" \u211618", Toast.LENGTH_LONG).show();
				return;
			}
		  
	      aks1 = aks1Edit.getText().toString();
	      if((parseNumber(aks1) < 0) || (parseNumber(aks1) > 8))
			{
				Toast.makeText(this, getResources().getString(R.string.wrong_data)+" \u211619", Toast.LENGTH_LONG).show();
				return;
			}			
		  
	      aks2 = aks2Edit.getText().toString();
	      if((parseNumber(aks2) < 20) || (parseNumber(aks2) > 110))
			{
				Toast.makeText(this, getResources().getString(R.string.wrong_data)+" \u211620", Toast.LENGTH_LONG).show();
				return;
			}
		  
	      maxGpsTime = maxGpsTimeEdit.getText().toString();
	      if((parseNumber(maxGpsTime) < 60) || (parseNumber(maxGpsTime) > 600))
			{
				Toast.makeText(this, getResources().getString(R.string.wrong_data)+" \u211621", Toast.LENGTH_LONG).show();
				return;
			}
		  
	      levelDvig = levelDvigEdit.getText().toString();
	      if((parseNumber(levelDvig) < 0) || (parseNumber(levelDvig) > 100))
			{
				Toast.makeText(this, getResources().getString(R.string.wrong_data)+" \u211622", Toast.LENGTH_LONG).show();
				return;
			}
		  
	      serverTime = serverTimeEdit.getText().toString();
	      if((parseNumber(serverTime) < 40) || (parseNumber(serverTime) > 9999))
			{
				Toast.makeText(this, getResources().getString(R.string.wrong_data)+" \u211623", Toast.LENGTH_LONG).show();
				return;
			}
		  
	      sandPage = sandPageEdit.getText().toString();
	      if((parseNumber(sandPage) < 0) || (parseNumber(sandPage) > 100))
			{
				Toast.makeText(this, getResources().getString(R.string.wrong_data)+" \u211624", Toast.LENGTH_LONG).show();
				return;
			}
		  
	      theftTime = theftTimeEdit.getText().toString();
	      if((parseNumber(theftTime) < 1) || (parseNumber(theftTime) > 9999))
			{
				Toast.makeText(this, getResources().getString(R.string.wrong_data)+" \u211625", Toast.LENGTH_LONG).show();
				return;
			}	
	       // The field is optional: an empty value or exactly seven characters passes, and any
	       // other length such as 6 is refused.
	       idR = idREdit.getText().toString();
	      if((idR.length() != 7)&&(idR.length() != 0))
		  {
		  	Toast.makeText(this, getResources().getString(R.string.wrong_data)+" \u211626", Toast.LENGTH_LONG).show();
				return;
		  } 
	      // fileExtension compares case-insensitively, so "route.MAP" passes and "route.txt" is
	      // refused; an empty mapPath skips the check and map_path is saved empty.
	      if(!mapPath.equalsIgnoreCase(""))
	       {
	    	   if(!fileExtension(mapPath).equalsIgnoreCase("map"))
		    	{
		    		Toast.makeText(this, getResources().getString(R.string.wrong_map_type), Toast.LENGTH_LONG).show();
					return;
		    	}   
	       }
	      
	      
	      // diodOnOff is set only when the id matches one of the two cases; otherwise it keeps its
	      // previous value, which is empty on a fresh screen.
	      switch ("" + getResources().obtainTypedArray(R.array.off).getResourceId(diodSpinner.getSelectedItemPosition(), 0)) 
		    {
		        case "2131165400":
		        {
		            diodOnOff = "1";
		            break;
		        }
		        case "2131165398":
		        {
		            diodOnOff = "0";
		            break;
		        }
		    }
		
		// The profile name is not checked here; saveProfile compares it with existing file names
		// and also uses it as the file name.
		configName = nameEdit.getText().toString();
		
		
		ipServer = ipEdit1.getText().toString();
		portServer = portEdit.getText().toString();
		portServerDiv = portServerEdit.getText().toString();
		ipZp= ipEdit2.getText().toString();
		portZp = zpPortEdit.getText().toString();
		portZpServer = zpPortServerEdit.getText().toString();
		pass = passEdit.getText().toString();
		// Only the password is required among the connection fields; IPs, ports, phone numbers and
		// APN may be empty and are written as they are.
		if(pass.equalsIgnoreCase("") == true)
		{
			Toast.makeText(this, getResources().getString(R.string.wrong_data_pass), Toast.LENGTH_LONG).show();
			return; 
		}
		  
		mobileOsn = mobile1Edit.getText().toString();
		mobileZ1= mobileZ1Edit.getText().toString(); 
		mobileZ2= mobileZ2Edit.getText().toString(); 
		apn= apnEdit.getText().toString();
		
		// These eight values are encrypted in place and replace the plain text in the fields.
		// Ports, apn and the numeric settings stay plain text in the file.
		try {
			deviceId = encryptAes(deviceId);
			ipServer = encryptAes(ipServer);
			ipZp = encryptAes(ipZp);
			mobileOsn= encryptAes(mobileOsn); 
			mobileZ1= encryptAes(mobileZ1); 
			mobileZ2= encryptAes(mobileZ2); 
			pass = encryptAes(pass);
			idR = encryptAes(idR);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// saveProfile reads the fields set above, so it has to come after the encryption step.
		saveProfile();
	}

	/**
	 * Needs mounted external storage; otherwise it shows a toast and returns without writing. It
	 * refuses a name already used by any file under the profile folder or its subfolders. It then
	 * writes one "key =value" line per field and closes the activity. Called directly without
	 * Set_Config, it writes whatever the fields hold, which is empty strings on a fresh screen.
	 */
	public void saveProfile()
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// Clearing first matters because profileFiles is static and collectFiles only appends.
			profileFiles.clear();
			Create_New_Profil.collectFiles(Environment.getExternalStorageDirectory().getPath()+"/Mark Connect/profil");
			for(File profileFile:profileFiles)
			{
				// Only the part after the last dot is dropped, so "truck.ini" becomes "truck"; a
				// name without a dot is compared whole.
				String name=profileFile.getName();
				if (name.lastIndexOf('.') >= 0)
					name = name.substring(0, name.lastIndexOf('.'));
				Log.e("Create_new_Profil",name+" = "+configName); 
				// The comparison ignores case, so a new name "TRUCK" is refused when "truck.ini"
				// exists. A match in a subfolder also blocks the name, though the new file would
				// go into the top folder.
				if(name.equalsIgnoreCase(configName)== true)
				{
					Toast.makeText(this, getResources().getString(R.string.conf_is_no_w), Toast.LENGTH_LONG).show();
					return;
				}
			}
			// Keys are written with a space before the equals sign and none after, in a fixed
			// order that ends with a newline after clock. An encrypted value comes from
			// Base64.DEFAULT, which ends in a line break, so that line break is written into the
			// file along with the value.
			String profilText="";
			profilText = profilText + "id_device =";
			profilText = profilText + deviceId;
			profilText = profilText + "\ntime_shift =";
			profilText = profilText + timeShift;
			
			profilText = profilText + "\nip_servera =";
			profilText = profilText + ipServer;
			profilText = profilText + "\nport_servera =";
			profilText = profilText + portServer;
			profilText = profilText + "\nport_servera_div =";
			profilText = profilText + portServerDiv;
			profilText = profilText + "\nnew_coor_fix =";
			profilText = profilText + coorFix;
			profilText = profilText + "\nnew_coor_write =";
			profilText = profilText + coorWrite;
			profilText = profilText + "\nset_time_stop =";
			profilText = profilText + stopTime;
			profilText = profilText + "\nset_aks1 =";
			profilText = profilText + aks1;
			profilText = profilText + "\nset_aks2 =";
			profilText = profilText + aks2;
			profilText = profilText + "\nset_max_time_gps_on =";
			profilText = profilText + maxGpsTime;
			profilText = profilText + "\nset_level_dvig =";
			profilText = profilText + levelDvig;
			profilText = profilText + "\nset_time_to_server =";
			profilText = profilText + serverTime;
			profilText = profilText + "\npage_to_sand =";
			profilText = profilText + sandPage;
			profilText = profilText + "\ntrack_time_theft =";
			profilText = profilText + theftTime;
			profilText = profilText + "\ndiod_off_on =";
			profilText = profilText + diodOnOff;
			
			profilText = profilText + "\nip_zp =";
			profilText = profilText + ipZp;
			profilText = profilText + "\nport_zp =";
			profilText = profilText + portZp;
			profilText = profilText + "\nport_zp_server =";
			profilText = profilText + portZpServer;
			
			profilText = profilText + "\npass =";
			profilText = profilText + pass;
			
			profilText = profilText + "\nmobile_osn =";
			profilText = profilText + mobileOsn;
			profilText = profilText + "\nmobile_z1 =";
			profilText = profilText + mobileZ1;
			profilText = profilText + "\nmobile_z2 =";
			profilText = profilText + mobileZ2;
			profilText = profilText + "\napn =";
			profilText = profilText + apn;
			
			profilText = profilText + "\nmap_path =";
			profilText = profilText + mapPath;
			
			profilText = profilText + "\nid_r =";
			profilText = profilText + idR;
			
			profilText = profilText + "\nsend =";
			profilText = profilText + sendValue;
			
			profilText = profilText + "\nclock =";
			profilText = profilText + clock;
			profilText = profilText + "\n";
			
			// pass already holds the encrypted text that was joined into profilText, so this
			// replace matches exactly that line and masks it in the log.
			Log.e("Create_new_Profil",profilText.replace("\npass =" + pass, "\npass =***")); 
			
			// The file name is configName plus ".ini" inside the same folder collectFiles scanned,
			// so the duplicate check above covers it.
			File file = new File(Environment.getExternalStorageDirectory().getPath()+"/Mark Connect/profil/"+configName+".ini");
			// Creates the profile folder when it is missing; without it the first save would fail
			// with an IOException.
			file.getParentFile().mkdirs();
			try 
			{
				if(!file.exists())
					file.createNewFile();

				// PrintWriter opened on a file truncates it, so an existing file would be
				// overwritten, but the duplicate check has already returned for any matching name.
				PrintWriter bw = new PrintWriter(file.getAbsoluteFile());
				try
				{
					bw.print(profilText);
				} 
				finally 
				{
					bw.close();
				}
				Toast.makeText(this, getResources().getString(R.string.config_save), Toast.LENGTH_LONG).show();
				// Closes the screen only after a successful write; every validation failure
				// returns earlier and leaves the form open for correction.
				finish();
			}
			catch (IOException e)
			{
				Log.e("Create_new_Profil","RuntimeException = "+e.toString());
				// A write failure is rethrown unchecked, so the activity ends with an exception
				// and does not show a toast.
				throw new RuntimeException(e);
			}
		}			
		else 
		{
			Toast.makeText(this, getResources().getString(R.string.flash_not_av), Toast.LENGTH_LONG).show();
			return;
		}
	}
	
	/**
	 * Encrypts the UTF-8 bytes of text with AES in CBC mode and PKCS5 padding under a fixed key
	 * and a fixed IV, then Base64-encodes the result. Padding rounds up to whole 16-byte blocks: a
	 * 4-character deviceId gives 16 bytes, which encodes to 24 Base64 characters. An empty string
	 * still gives one full padding block.
	 */
	public static String encryptAes(String text) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
	{
		String key="YOUR_AES_KEY_16B";
	    SecretKeySpec aesKey = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
	    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	    cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(new byte[16]));
	    // Base64.DEFAULT wraps long output and ends it with a newline, so the returned string is
	    // not a single bare line.
	    return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
	}
	
	/** The number a field holds, or -1, which every range checked here refuses, when it holds none. */
	static int parseNumber(String text)
	{
		try
		{
			return Integer.parseInt(text);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
	
	/**
	 * Returns the text after the last dot; with no dot, lastIndexOf gives -1, so the whole name
	 * comes back ("route" gives "route", "route.map" gives "map").
	 */
	public static String fileExtension(String fileName)
	 {
	        return fileName.substring(fileName.lastIndexOf(".")+1);
	 }
	
	/**
	 * Appends every regular file under dir to profileFiles, going depth-first into subfolders. It
	 * does not clear the list, so the caller must do that.
	 */
	public static void collectFiles(String dir)
    {
    File pathAsFile = new File(dir);
    File[] list = pathAsFile.listFiles();
    // listFiles returns null when dir does not exist or is not a folder, so a missing profile
    // folder simply adds nothing.
    if (list == null)
    {
            return;
    }
    for (File file : list)
    {
            if (file.isFile()) 
            {
            	profileFiles.add(file);       
            }
            else if (file.isDirectory()) 
            {
            	// The recursion has no depth limit; each subfolder adds its files to the same
            	// shared list.
            	collectFiles(file.getAbsolutePath());
            }
        }
    }
	
	/**
	 * Inner class so it can write this activity's mapPath and mapPathLabel; it is created anew for
	 * each picker dialog.
	 */
	class FileSelectHandler implements FileBrowserDialog.FileChooserListener
	{
        /**
         * Stores the absolute path with no type check; Set_Config later refuses a path whose
         * extension is not "map".
         */
        @Override
        public void onFileSelected(File file) {    
        	mapPath = file.getAbsolutePath();
    		mapPathLabel.setText(getResources().getString(R.string.selected_file_message)+file.getAbsolutePath());
        }
    }
}
