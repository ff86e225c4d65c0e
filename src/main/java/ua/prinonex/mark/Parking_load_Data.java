/*
 * Asks the connected device for parking data by sending a "02" command built from a four-character
 * device id. The id field is prefilled from MainWindowActivity.deviceId.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import smd.ua.markV2.R;

public class Parking_load_Data extends Activity {

	
	private EditText idInput;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parking_load_data);
       
        // The screen stays open only while the link is connected; otherwise it shows "not
        // connected" and closes.
        if(MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED){ 
	        idInput = (EditText) findViewById(R.id.id_dev);
	      
	    	idInput.setText(MainWindowActivity.deviceId);
	        
	    	
	        // requestMode is reset to 0 whenever this screen opens with a live connection.
	        MainWindowActivity.requestMode=0;}
        
        else { 
		        	Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show(); 
				    this.finish(); 
		}    
       
            
	}
	
	
	/**
	 * The screen closes before the id is checked, so even a rejected id leaves only the toast.
	 */
	public void paking_but(View view) {
				if(MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED) {
					this.finish(); 
					
					String id = idInput.getText().toString();	 
												
					// Only an id of exactly four characters is sent; for example "1234" goes out
					// as the bytes of "021234!".
					if (id.length()  == 4) {
						String cmd = "02"+id+"!";
						byte[] out = cmd.getBytes();
						MainWindowActivity.chatService.write(out); Toast.makeText(this, R.string.req_sand, Toast.LENGTH_SHORT).show();							 
					} 					
					 else Toast.makeText(this, R.string.data_inc, Toast.LENGTH_SHORT).show();
		        } 
				
				else Toast.makeText(this, R.string.not_connected, Toast.LENGTH_LONG).show(); 
			
	}
	
	
	
	
	}
