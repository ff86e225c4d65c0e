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

/**
 * Screen for choosing a device id and a date range, then opening Parking_Map through the
 * configured server or Parking_Map_google.
 */
public class Data_Parking_Map extends Activity {
	
	private EditText   mHDEditText;
	private DatePicker datePicker4;
	private DatePicker datePicker5;
  	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_parking_map);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Ориентация экрана - портретная
        mHDEditText = (EditText)findViewById(R.id.editText);  // Вьюха ввода ИД ТС
    	// Pre-filled from MainWindowActivity.deviceId, so the user only edits it to query another
    	// device.
    	mHDEditText.setText(MainWindowActivity.deviceId);
    }
    
   
  //========================================================
    public void data_parking_map(View button)
    {
   	// An empty serverAddress means the server route cannot work, so the user is sent to
   	// Config_file_ini instead of Parking_Map.
   	if (MainWindowActivity.serverAddress.equalsIgnoreCase("")) // Если в настройках не указан адресс сервера (IP+port)
    {
    	// Set before startActivity so the value is already in place when Config_file_ini opens.
    	Config_file_ini.scrollAction ="end";
    	Toast.makeText(this, getResources().getString(R.string.conn_or_int), Toast.LENGTH_LONG).show();
    	Intent Config_file_ini = new Intent(this,Config_file_ini.class);
        startActivity(Config_file_ini);
       
    	
    }
    else
    {	
    	
        String mHDEditTextText = mHDEditText.getText().toString(); 
        // The pickers are looked up again on every tap rather than once in onCreate.
        datePicker4 = (DatePicker) findViewById(R.id.datePicker4);
        datePicker5 = (DatePicker) findViewById(R.id.datePicker5);
        
        Intent Parking_Map = new Intent(this, Parking_Map.class);
        Parking_Map.putExtra("id_dev",mHDEditTextText);
        // All date parts travel as strings, so the receiving activity has to read them with
        // getStringExtra and parse them itself.
        Parking_Map.putExtra("day_ot", Integer.toString(datePicker4.getDayOfMonth() ));
        // DatePicker months are zero-based, so +1 gives the calendar month: the third month is
        // reported as 2 and sent as "3".
        Parking_Map.putExtra("month_ot", Integer.toString( (datePicker4.getMonth() +1) ));
        Parking_Map.putExtra("year_ot", Integer.toString( datePicker4.getYear() ) );
        // datePicker4 fills the *_ot keys and datePicker5 fills the *_d_o keys. The key names must
        // match the ones the target activity reads.
        Parking_Map.putExtra("day_d_o", Integer.toString(datePicker5.getDayOfMonth() ));
        Parking_Map.putExtra("month_d_o", Integer.toString( (datePicker5.getMonth() +1) ));
        Parking_Map.putExtra("year_d_o", Integer.toString( datePicker5.getYear() ));
        startActivity(Parking_Map);
    }
   }
//===========================================================
    public void data_parking_google(View button)
    {
    	// This route depends only on network state and does not check serverAddress.
    	if (isNetworkAvailable()) // Если подключен Internet
            {
              String mHDEditTextText = mHDEditText.getText().toString(); 
              datePicker4 = (DatePicker) findViewById(R.id.datePicker4);
              datePicker5 = (DatePicker) findViewById(R.id.datePicker5);
            
              Intent Parking_Map_google = new Intent(this, Parking_Map_google.class);
              Parking_Map_google.putExtra("id_dev",mHDEditTextText);
              Parking_Map_google.putExtra("day_ot", Integer.toString(datePicker4.getDayOfMonth() ));
              Parking_Map_google.putExtra("month_ot", Integer.toString( (datePicker4.getMonth() +1) ));
              Parking_Map_google.putExtra("year_ot", Integer.toString( datePicker4.getYear() ) );
              Parking_Map_google.putExtra("day_d_o", Integer.toString(datePicker5.getDayOfMonth() ));
              Parking_Map_google.putExtra("month_d_o", Integer.toString( (datePicker5.getMonth() +1) ));
              Parking_Map_google.putExtra("year_d_o", Integer.toString( datePicker5.getYear() ));
              startActivity(Parking_Map_google);
            }
        else 
            {	  
        	    Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show(); // Сообщаем что нет сетевого подключения
            }
    	

    }
    
 //==============================================================
    public Boolean isNetworkAvailable() 
    {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // True when either the mobile or the Wi-Fi connection reports CONNECTED. Any other state,
        // such as CONNECTING, counts as no network.
        // A device without a mobile radio has no mobile network info.
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
    }
}
