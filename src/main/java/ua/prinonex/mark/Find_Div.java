/*
 * Shows live readings while searching for a device. When the Bluetooth link is connected, onCreate
 * sends 19!, binds the views and starts ReceiveTask on a background thread. ReceiveTask polls the
 * static data_from_bt string and decodes each frame into a device number and a signal level. It
 * posts them to the UI with a vibration and a tone, and between frames it counts an mm:ss timer.
 * The static running flag couples the two: onCreate sets it and onStop clears it, which ends the
 * loop. Without a connection, find_dev and onActivityResult run the enable and device-picker flow
 * and then close the screen.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import smd.ua.markV2.R;

public class Find_Div extends Activity

{
	public ToneGenerator toneGenerator;
	/**
	 * Static and bound only in the connected branch of onCreate, so they are not bound by this
	 * instance when that branch is skipped.
	 */
	public static TextView timeText, levelText, percentText,divText;
	public ProgressBar progressBar;
	/**
	 * Created by find_dev only when Bluetooth is off, and dismissed in both outcomes of request 2.
	 */
	public static ProgressDialog progressDialog; 
	public Vibrator vibrator;
	/**
	 * Percentage written by the receive thread and read by the UI runnable it posts.
	 */
	int progressValue=0;
	/**
	 * Loop condition of ReceiveTask: set true just before the thread starts and cleared in onStop.
	 */
	public static boolean running=false;
	/**
	 * Holds one pending frame; ReceiveTask treats a non-empty value as a frame and resets it to
	 * empty once it is handled or fails.
	 */
	public static String data_from_bt="";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_div);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Only STATE_CONNECTED counts as connected. Any other state, or no service, opens the
		// device picker or Bluetooth enable flow; this screen closes when that flow's result has
		// been handled in onActivityResult.
		if (MainWindowActivity.chatService== null)
		{
			Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show();
			find_dev();
		}
		else
		{
			if(MainWindowActivity.chatService.getState() != BluetoothChatService.STATE_CONNECTED)
			{
				Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_LONG).show();
				find_dev();
				
			}
			else
			{
				Log.e("Find_div", "Отправка команды 19!");
				// This is sent only after the link is confirmed connected; the back key and
				// findOff send 00! instead.
				byte[] command="19!".getBytes();
				MainWindowActivity.chatService.write(command);
				timeText= (TextView) findViewById(R.id.textView51);
				timeText.setText(getResources().getString(R.string.time_no_date));	
					
				levelText= (TextView) findViewById(R.id.textView52);
				percentText= (TextView) findViewById(R.id.textView20);
				levelText.setText(getResources().getString(R.string.lvl_no_date));	
				divText= (TextView) findViewById(R.id.textView64);
					
						
				progressBar = (ProgressBar) findViewById(R.id.progressBar);
				// Max 80 matches barRange, the range used for the percentage.
				progressBar.setMax(80);
				progressBar.setScaleY(4f);

					
				// Set before the thread starts so that its first loop check passes.
				running=true;
				vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				// Volume 100 on the music stream; the generator is released in onStop.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
				new Thread(new ReceiveTask()).start();	
				
			}
		}
	}

	
	/**
	 * The fields keep the last decoded frame and the timer between passes; the posted UI runnables
	 * read level, barValue and the time texts when they run, not at posting time.
	 */
	public class ReceiveTask implements Runnable

	{
			   	public String divHex="";
			   	public String levelHex="";
			    int seconds=1;
			    int minutes=0;
			    int levelByte=0;
			    /**
			     * barRange, barOffset and levelOffset map the level onto the 0..80 bar, while
			     * signLimit and byteRange turn the level byte into a signed value.
			     */
			    final int barRange=80;
			    final int barOffset=110;
			    final int signLimit=128;
			    final int byteRange=256;
			    int level=0;
			    final int levelOffset=74;
			    String minuteText="";
			    String secondText="";
			    int barValue=0;
			    	
			@Override
			public void run()
			{
					while(running)
					{
						
		    				try 
		    				{
		    					
		    					// Each pass handles one frame if one is present; otherwise it
		    					// sleeps about a second and advances the idle timer.
		    					if(data_from_bt!="")
		    					{
		    						
		    						Log.e("Find_div","data_from_bt = "+data_from_bt);
		    			    		// A frame needs at least 8 chars: 2 to 5 are the hex device
		    			    		// number, 6 and 7 the hex level byte. Shorter frames throw and
		    			    		// are logged and dropped by the outer catch.
		    			    		char[] frameChars=data_from_bt.toCharArray();
		    			    		divHex=""+frameChars[2]+frameChars[3]+frameChars[4]+frameChars[5];
		    			    		levelHex=""+frameChars[6]+frameChars[7];
		    		    		
		    			    		levelByte= Integer.parseInt(levelHex,16);
		    			    		// Bytes above 128 count as negative before halving: C8 = 200
		    			    		// gives (200-256)/2-74 = -102, and 30 = 48 gives 48/2-74 =
		    			    		// -50. A byte of exactly 128 matches neither branch, so level
		    			    		// keeps the previous frame's value.
		    			    		if(levelByte>signLimit)
		    			    		{
		    			    			level=(levelByte-byteRange)/2-levelOffset;
		    			    		}
		    			    		else if(levelByte<signLimit)
		    			    		{
		    			    			level=levelByte/2-levelOffset;	
		    			    		}
		    		    		
		    			    		// Shifts the level onto the bar, e.g. level -102 gives barValue = 8
		    			    		// and 8*100/80 = 10 %.
		    			    		barValue=level+barOffset;
		    			    		progressValue =(barValue*100)/ barRange; //вычисляет, сколько процентов от barRange составляет barValue
		    		    		
		    			    		// The device number is shown in decimal and padded to four
		    			    		// digits, e.g. 00FF gives 255 and then 0255.
		    			    		String divNumber=String.valueOf(parseHex(divHex));
		    			    		while (divNumber.length()<4) 
		    			    		{
		    			    			divNumber="0"+divNumber;
		    			    		}			    

		    			    		final String divValue= divNumber;
		    					   
		    				
		    			    		// Views may only be changed on the UI thread, so the results
		    			    		// are posted there.
		    			    		runOnUiThread(new Runnable()
		    		       			{ 
		    		     	   			public void run()
		    		       	   			{
		    		     	   				divText.setText(getResources().getString(R.string.div)+divValue);
		    		     	   				levelText.setText(getResources().getString(R.string.s_lvl)+level);
		    		    		   			progressBar.setProgress(barValue);
		    		    		   			percentText.setText(progressValue +" %");	   		   
		    		       	   			}
		    				   			});
		    			
		    						
		    			    		
			    		    		// Each frame gives feedback and restarts the timer, so the
			    		    		// clock shows the time since the last frame, starting at 00:01
			    		    		// after the next idle tick.
			    		    		vibrator.vibrate(300);
			    		    		toneGenerator.startTone(93, 200);
			    		    		minutes=0;
			    		    		seconds=0;
			    		    		// Marks the frame consumed so that the next pass sleeps
			    		    		// instead of handling it again.
			    		    		data_from_bt="";
		    					}
	    					
		    					else
		    					{
		    						try 
		    						{
		    							Thread.sleep(990); 
		    							seconds++;
		    							// Seconds wrap at 60 into minutes, e.g. 00:59 becomes
		    							// 01:00 on the next tick.
		    							if(seconds>59)
							    		{
							    			seconds=0;
							    			minutes++;
							    		} 
		    							
		    							minuteText=String.valueOf(minutes);
							    		// Single-digit values get a leading zero, e.g. minutes 3
							    		// and seconds 7 show 03:07.
							    		if (minuteText.length()!=2) 
							    		{
							    			minuteText="0"+minuteText;
							    		}
							    		secondText=String.valueOf(seconds);
							    		if (secondText.length()!=2) 
							    		{
							    			secondText="0"+secondText;
							    		}
								    		runOnUiThread(new Runnable()
								       			{ 
								     	   			public void run()
								       	   			{
								     	   				timeText.setText(minuteText +":"+ secondText);
								       	   			}
								   			});
		    		            } 

		    		 			catch (InterruptedException e)
		    					{
		    		 				e.printStackTrace();
		    					}
		    					}

		    				}
		    				
		    				catch (Exception e) 
		    				{
		    					Log.e("Find_div","Error = "+e.toString());
		    					// The frame that failed is dropped, so the next pass waits for a new one.
		    					data_from_bt="";
		    				} 				
					}
		    			
					Thread.currentThread().interrupt();	
			}
					
	}
	
	
	
	/**
	 * Sends 00! after the default back handling, and expects chatService to be set.
	 */
	public void onBackPressed()
	{
		super.onBackPressed();
		Log.e("Find_div", "Отправка команды 00!");
		byte[] command="00!".getBytes();
		MainWindowActivity.chatService.write(command);		
	}
	
	
	/**
	 * Request code 1 opens the device picker when Bluetooth is on. Code 2 asks to enable Bluetooth
	 * and shows a wait dialog that onActivityResult dismisses.
	 */
	public void find_dev ()
	{
		if (MainWindowActivity.bluetoothAdapter.isEnabled())
		{
  		
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, 1);		
		
		}
		else
		{
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 2);
		
			 progressDialog = new ProgressDialog(this);
			 progressDialog.setMessage(""+getResources().getString(R.string.wait));
			 progressDialog.show();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{//обработка на которую прийдет/вернет код 
			Log.d("Find_div", "onActivityResult " + resultCode);
			// Code 1 comes from find_dev or from the delayed picker below; code 2 comes from the
			// enable request.
			switch (requestCode) 
			{
				case 1:
			        // When DeviceListActivity returns with a device to connect
			        if (resultCode == Activity.RESULT_OK) 
			        {
						// Get the device MAC address
						String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
			           // Get the BluetoothDevice object
			           BluetoothDevice device = MainWindowActivity.bluetoothAdapter.getRemoteDevice(address);
			        // Attempt to connect to the device
							
			            if (MainWindowActivity.chatService != null)
			            {
			            	Log.d("Find_div", "mChatService stop");
			            	// Any existing service is stopped before connecting, and setupChat
			            	// runs only when there is none, so connect is called on a stopped or a
			            	// newly set up service.
			            	MainWindowActivity.chatService.stop();
			            }
			            if (MainWindowActivity.chatService == null)
			            {
			    			Log.d("Find_div", "setupChat");
			            	MainWindowActivity.setupChat();
			        	}
			            MainWindowActivity.chatService.connect(device);

		            }
		            // Runs for any result of request 1, so the screen closes whether or not a
		            // device was picked.
		            Find_Div.this.finish();
		            break;
		            
				case 2:
		            // When the request to enable Bluetooth returns
		            if (resultCode == Activity.RESULT_OK) 
		            {
						Log.d("Find_div", "con = " + getApplicationContext());
						
						// Waits 5 s after Bluetooth is enabled before opening the device picker,
						// posted so that this thread is not held.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								progressDialog.dismiss();
					    	 Intent serverIntent = new Intent(Find_Div.this, DeviceListActivity.class);
					   		 startActivityForResult(serverIntent, 1);	
							}
						}, 5000);
		            }
		        
		            else
		            {
		            	// User did not enable Bluetooth or an error occurred
		            	progressDialog.dismiss();
		            	Log.d("Find_div", "BT not enabled");
		            	Toast.makeText(this, getResources().getString(R.string.bt_not_enabled_leaving), Toast.LENGTH_SHORT).show();
		            	Find_Div.this.finish();
		            }
		}
	}
	
	/**
	 * Button handler: it sends 00! and closes the screen, and onStop then stops the receive loop.
	 */
	public void findOff(View view)
	{
		Log.e("Find_div", "Отправка команды 00!");
		byte[] command="00!".getBytes();
		MainWindowActivity.chatService.write(command);
		Find_Div.this.finish();
	}
	
	
	/**
	 * Reads hex case-insensitively by accumulating out*16+digit, e.g. 1A gives 1*16+10 = 26. A
	 * character outside 0-9 and A-F has index -1 and is added as -1 rather than throwing, and an
	 * empty string gives 0.
	 */
	public static int parseHex(String hex)
  {
          int out = 0;
          String digits = "0123456789ABCDEF";
          hex = hex.toUpperCase();
          for (int i = 0; i < hex.length(); i++)
          {
                  int digit = digits.indexOf(hex.charAt(i));
                  out = out * 16 + digit;
          }
          return out;
  }
		
		/**
		 * Clearing running ends ReceiveTask at its next loop check, and finish closes the screen
		 * whenever it stops being visible.
		 */
		@Override
	    protected void onStop()
	    {
	        super.onStop();
	        Log.e("Find_div", "finish");
	        running=false;
	        if (toneGenerator != null) {
	        	toneGenerator.release();
	        }
	        Find_Div.this.finish();
	        
	    }	
}
