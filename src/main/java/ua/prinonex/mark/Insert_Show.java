/*
 * When the link is connected, onCreate binds the static dateText and sets the shared
 * MainWindowActivity.requestType to Rdate. Each button handler then starts its own screen on top
 * of this one.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import smd.ua.markV2.R;

/**
 * Menu screen offering month, day and last-parking views. It opens only while chatService is
 * connected.
 */
public class Insert_Show extends Activity

{
	public static TextView dateText;


	@Override
protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insert_show);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Expects chatService to be non-null; only STATE_CONNECTED keeps the screen open, and any
		// other state shows a toast and finishes.
		if(MainWindowActivity.chatService.getState() != BluetoothChatService.STATE_CONNECTED)
		{
			Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show();	
			Insert_Show.this.finish();
		}
		else
		{
		   	dateText= (TextView) findViewById(R.id.textView40);


			// This is a shared static, so the value stays set after this screen closes.
			MainWindowActivity.requestType="Rdate";

		}
		
		
		
	}
	
 /**
  * Starts the next screen with a plain intent and no extras.
  */
 public void za_month (View view) //за месяц
 {

 		Intent intent = new Intent(this, Month_piker_db.class);
 		startActivity(intent);
 }
 public void za_day (View view) 
 {

     	Intent intent = new Intent(this, Insert_to_BD_data.class);
     	startActivity(intent);


 
 }
 public void last_parking (View view) 
 {

 		Intent intent = new Intent(this, Parking_load_Data.class);
 		startActivity(intent);


 
 }

	@Override
	protected void onResume() {
		super.onResume();

}
}
