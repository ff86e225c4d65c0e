/*
 * Sends a "03" password command over the Bluetooth link, using the password typed into a field
 * that is held in a static EditText.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import smd.ua.markV2.R;

public class Reset_Pass_Brl extends Activity {

	public static EditText passInput;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pass_brl);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		passInput = (EditText) findViewById(R.id.editPass);
		
	}

	public void send03(View view) {
		
		// A null service and one not connected both show the same "not connected" message.
		if(MainWindowActivity.chatService != null)  {
			
			if(MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED) {
		     
	        String pass = passInput.getText().toString();
		        
		        // An empty field is not sent and asks for a password instead.
		        if (!pass.equals("")) {
				      // the password is padded with '1' up to 16 characters; a longer one goes as it is
				      while(pass.length() < 16) pass= pass + "1";
				        
				       
						     			// For "abc" this builds "03abc1111111111111!", the three
						     			// letters plus thirteen '1's. After writing, the field is
						     			// cleared.
						     			String cmd = "03"+pass+"!";
						     			byte[] out = cmd.getBytes();
						     			
						     			MainWindowActivity.chatService.write(out); passInput.setText(""); Toast.makeText(this, getResources().getString(R.string.req_sand), Toast.LENGTH_LONG).show();
				           
				         
				        } else Toast.makeText(this, getResources().getString(R.string.put_pass), Toast.LENGTH_LONG).show();
				 } else Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show();
			}else Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show();
		
		
	}
	

}
