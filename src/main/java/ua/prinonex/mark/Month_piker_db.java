/*
 * Sends a month request for one device over the Bluetooth link, reusing the screen and fields of
 * Insert_to_BD_data. onCreate hides the date picker's day column, and onClick_but builds the
 * request from the id, month and year and writes it. The request is sent only when the link is
 * connected and the id is 4 characters long.
 */
package ua.prinonex.mark;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.lang.reflect.Field;

import smd.ua.markV2.R;

/**
 * Insert_to_BD_data for a whole month: the 01 request goes out with the day as 00.
 */
public class Month_piker_db extends Insert_to_BD_data
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The day column is hidden as in Data_From_Server.
		try {
			// Looks up the picker's day view by its field name through reflection. If none is
			// found or access fails, the error is ignored and the day column stays visible.
			for (Field f : datePicker.getClass().getDeclaredFields()) {
				if (f.getName().equals("mDayPicker") || f.getName().equals("mDaySpinner")) {
					f.setAccessible(true);
					((View) f.get(datePicker)).setVisibility(View.GONE);
				}
			}
		}
		catch(Exception e){
		}
	}

	@Override
	public void onClick_but(View view)
	{
		if(MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED)
		{
			// The screen closes as soon as the link is up, whether or not the id turns out to be
			// valid. The toasts below still show through the activity context.
			Month_piker_db.this.finish();
			String deviceIdText=idInput.getText().toString();
			// DatePicker months start at 0, hence the + 1.
			String monthText = Integer.toString(datePicker.getMonth()+1);
			String yearText = Integer.toString(datePicker.getYear());
			if (monthText.length()==1)
			{
				monthText="0"+monthText;
			}
			// Only a 4-digit year is shortened, to its last two digits.
			if (yearText.length()==4)
			{
				yearText=yearText.substring(2);
			}
			if(deviceIdText.length()==4)
			{
				// Example: id 0123 for March 2024 sends 010123000324!.
				String command ="01"+deviceIdText+"00"+monthText+yearText+"!";
				MainWindowActivity.chatService.write(command.getBytes());
				Toast.makeText(Month_piker_db.this, getResources().getString(R.string.req_sand), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(Month_piker_db.this, getResources().getString(R.string.data_inc), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(Month_piker_db.this,  getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show();
		}
	}
}
