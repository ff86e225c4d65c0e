/*
 * Gathers a vehicle ID and a from/to date range, then opens a parking map screen with them. Each
 * button handler reads the ID field and both date pickers at click time and packs them as string
 * extras. data_parking_map first needs a server address and sends the user to settings without
 * one. data_parking_google first needs a live mobile or Wi-Fi connection.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import smd.ua.markV2.R;

public class Data_Parking_Map extends Activity {
	
	/**
	 * Filled in onCreate from MainWindowActivity.deviceId; the user may edit it before pressing a
	 * button.
	 */
	private EditText   idInput;
	/**
	 * Looked up again in each click handler rather than in onCreate; from the layout's
	 * datePicker4.
	 */
	private DatePicker fromPicker;
	/**
	 * From the layout's datePicker5; gives the end of the range.
	 */
	private DatePicker toPicker;
  	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_parking_map);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Ориентация экрана - портретная
        idInput = (EditText)findViewById(R.id.editText);  // Вьюха ввода ИД ТС
    	// Prefills the field, so the shared device ID is sent unless the user changes it.
    	idInput.setText(MainWindowActivity.deviceId);
    }
    
   
  //========================================================
    public void data_parking_map(View button)
    {
   	if (MainWindowActivity.serverAddress.equalsIgnoreCase("")) // Если в настройках не указан адресс сервера (IP+port)
    {
    	// The static field is set before the settings activity starts, so its value is in place
    	// for that screen.
    	Config_file_ini.scrollAction ="end";
    	Toast.makeText(this, getResources().getString(R.string.conn_or_int), Toast.LENGTH_LONG).show();
    	Intent intent = new Intent(this,Config_file_ini.class);
        startActivity(intent);
       
    	
    }
    else
    {	
    	
        // Read at click time, so later edits count; an empty field is sent as an empty string.
        String deviceIdText = idInput.getText().toString(); 
        fromPicker = (DatePicker) findViewById(R.id.datePicker4);
        toPicker = (DatePicker) findViewById(R.id.datePicker5);
        
        Intent intent = new Intent(this, Parking_Map.class);
        intent.putExtra("id_dev",deviceIdText);
        // Every value travels as a String, not an int.
        intent.putExtra("day_ot", Integer.toString(fromPicker.getDayOfMonth() ));
        // DatePicker months start at 0, so March (2) is sent as "3".
        intent.putExtra("month_ot", Integer.toString( (fromPicker.getMonth() +1) ));
        intent.putExtra("year_ot", Integer.toString( fromPicker.getYear() ) );
        // fromPicker fills the *_ot keys and toPicker fills the *_d_o keys. The key names must
        // match the ones the target activity reads.
        intent.putExtra("day_d_o", Integer.toString(toPicker.getDayOfMonth() ));
        intent.putExtra("month_d_o", Integer.toString( (toPicker.getMonth() +1) ));
        intent.putExtra("year_d_o", Integer.toString( toPicker.getYear() ));
        // The activity is not finished, so Back returns here with the same ID and dates.
        startActivity(intent);
    }
   }
//===========================================================
    public void data_parking_google(View button)
    {
    	// Only connectivity is checked here; an empty server address does not block this path.
    	if (isNetworkAvailable()) // Если подключен Internet
            {
              String deviceIdText = idInput.getText().toString(); 
              fromPicker = (DatePicker) findViewById(R.id.datePicker4);
              toPicker = (DatePicker) findViewById(R.id.datePicker5);
            
              Intent intent = new Intent(this, Parking_Map_google.class);
              intent.putExtra("id_dev",deviceIdText);
              intent.putExtra("day_ot", Integer.toString(fromPicker.getDayOfMonth() ));
              intent.putExtra("month_ot", Integer.toString( (fromPicker.getMonth() +1) ));
              intent.putExtra("year_ot", Integer.toString( fromPicker.getYear() ) );
              intent.putExtra("day_d_o", Integer.toString(toPicker.getDayOfMonth() ));
              intent.putExtra("month_d_o", Integer.toString( (toPicker.getMonth() +1) ));
              intent.putExtra("year_d_o", Integer.toString( toPicker.getYear() ));
              startActivity(intent);
            }
        else 
            {	  
        	    // Without a connection only the message is shown and no screen opens.
        	    Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show(); // Сообщаем что нет сетевого подключения
            }
    	

    }
    
 //==============================================================
    public Boolean isNetworkAvailable() 
    {
        // Called on each press of the Google button, so the state is current at that moment.
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // True when either the mobile or the Wi-Fi connection reports CONNECTED. Any other state,
        // such as CONNECTING, counts as no network.
        // A device without a mobile radio has no mobile network info.
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
    }
}
