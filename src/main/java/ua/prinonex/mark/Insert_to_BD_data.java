/*
 * When the link is connected, onCreate binds the date picker and the device-id field, prefills the
 * id from MainWindowActivity.deviceId and resets MainWindowActivity.dataCounter to 0. onClick_but
 * checks the link again, formats the picked date as ddmmyy and writes 01 + id + date + ! to
 * chatService.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import smd.ua.markV2.R;

/**
 * Builds and sends the 01 request for one device on one date. It opens only while chatService
 * is connected.
 */
public class Insert_to_BD_data extends Activity
{
	public DatePicker datePicker;
	private String dayText;
	private String monthText;
	 private String yearText;
	public EditText idInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insert_data_bd);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if(MainWindowActivity.chatService.getState() != BluetoothChatService.STATE_CONNECTED)
		{
			Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show();	
			Insert_to_BD_data.this.finish();
		}
		else
		{

			datePicker = (DatePicker) findViewById(R.id.datePicker);
			idInput=(EditText) findViewById(R.id.id_dev);
			idInput.setText(MainWindowActivity.deviceId);
			// The counter is reset each time this screen opens on a connected link.
			MainWindowActivity.dataCounter=0;

		}
	}
	
	public void onClick_but(View view) 
	 {
	    if(MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED) 
	    {
	    	// finish is requested first, but the rest of the handler still runs, and the screen
	    	// closes whether or not the request is valid.
	    	Insert_to_BD_data.this.finish();
		    String deviceIdText=idInput.getText().toString();	  	
		    dayText =  Integer.toString(datePicker.getDayOfMonth());
            // DatePicker months are zero-based, hence the +1.
            monthText =  Integer.toString(datePicker.getMonth()+1);
            yearText = Integer.toString(datePicker.getYear());
	      
		
 	        if (dayText.length()==1)
 	        {
 	        	dayText="0"+dayText;
 	        }
 	        if (monthText.length()==1) 
 	        {
 	        	monthText="0"+monthText;
 	        }
            // Keeps the last two digits of a four-digit year, e.g. 2024 becomes 24.
            if (yearText.length()==4) 
 	        {
            	char [] yearChars= yearText.toCharArray();
            	yearText=""+yearChars[2]+yearChars[3];
 	        } 
            
            
            // Only a four-character id is sent; any other length shows data_inc and sends nothing.
            // For id 0042 on 5 March 2024, the command is 010042050324!.
            if(deviceIdText.length()==4)
            {  
		    	String command ="01"+deviceIdText+dayText+monthText+yearText+"!";
			    byte[] send = command.getBytes();
	            MainWindowActivity.chatService.write(send);
	            Toast.makeText(Insert_to_BD_data.this, getResources().getString(R.string.req_sand), Toast.LENGTH_SHORT).show();
            }
            else
            {
            	Toast.makeText(Insert_to_BD_data.this, getResources().getString(R.string.data_inc), Toast.LENGTH_SHORT).show();
            }
	}
	  	else
	  	{	
	  		
	  		Toast.makeText(Insert_to_BD_data.this,  getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show();
	  	}
	 }
	
 
}
