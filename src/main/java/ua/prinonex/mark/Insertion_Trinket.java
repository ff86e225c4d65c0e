/*
 * Lets the user pick a file and sends it to the device connected through
 * MainWindowActivity.chatService. The file browser callback stores the path in the static
 * selectedFilePath, and onProgressButton starts an InsertionTask. The task reads the whole file,
 * announces a packet count, waits for the device to accept, then streams 128-byte packets, each
 * followed by a CRC. Device replies arrive as the strings "ok", "no" and "net" in the static
 * insertStatus, which this class only ever clears. Between checks the task sleeps for 100 ms.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import smd.ua.markV2.R;

public class Insertion_Trinket extends Activity {
	
	/**
	 * Static, so it outlives this activity instance; it stays null until a file is chosen.
	 */
	public static String selectedFilePath;
	public static int packetCount=0;
	/**
	 * Polled by InsertionTask and reset to "" before each exchange, so a reply left from an
	 * earlier step is not taken as the answer to the next one.
	 */
	public static String insertStatus="";
	private ProgressBar progressBar;
	private TextView progressLabel;
	private TextView hintLabel;
	private Button actionButton;
	private ImageButton exploreButton;
	private TextView selectedFileView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insertion_trinket);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		progressBar.setScaleY(4f);
		progressLabel = (TextView) findViewById(R.id.textView23);
		hintLabel = (TextView) findViewById(R.id.textView22);
		actionButton = (Button)findViewById(R.id.button7);
		
		exploreButton = (ImageButton) findViewById(R.id.btExplore);
		exploreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new FileBrowserDialog(Insertion_Trinket.this, new FileChosenListener(), null);
			}
		});
		
		selectedFileView = (TextView) findViewById(R.id.tvSelectedFile);
		// Without a connection the activity shows a toast and finishes, but onCreate still returns
		// normally.
		if(MainWindowActivity.chatService.getState() != BluetoothChatService.STATE_CONNECTED)
		{
			Toast toast=Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_LONG);
			toast.show();
			finish();
		}
	}
	
	class FileChosenListener implements FileBrowserDialog.FileChooserListener {
		@Override
		public void onFileSelected(File chosenFile) {
			selectedFilePath = chosenFile.getAbsolutePath();
			selectedFileView.setText(getResources().getString(R.string.selected_file_message) + chosenFile.getAbsolutePath());
		}
	}

	/**
	 * Sizes the array from f.length() and loops because read may return fewer bytes than asked. If
	 * the stream ends early it throws an IOException with an empty message. The stream is closed
	 * in finally on every path.
	 */
	public static byte[] readFileBytes(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			long len_file = f.length();
			byte[] bytes = new byte[(int) len_file];
			int offset = 0, count=0;

			while(offset < bytes.length) {
				count = in.read(bytes, offset, bytes.length - offset);
				if (count < 0) {
					break;
				}
				offset += count;
			}

			if (offset < bytes.length) {
				throw new IOException("");
			}

			return bytes;
		} finally {
			in.close();
		}
	}

	/**
	 * Returns true without adding any items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


	/**
	 * Checks the connection again, since it may have dropped after onCreate. Each press that
	 * passes the check starts a new task.
	 */
	public void onProgressButton(View view){
		
		if(MainWindowActivity.chatService.getState() != BluetoothChatService.STATE_CONNECTED)
		{
			Toast toast=Toast.makeText(this, getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
			new InsertionTask().execute();
		}
	}


	/**
	 * The String result is shown by showResult, and progress is reported as a count of bytes.
	 */
	class InsertionTask extends AsyncTask<Void, Integer, String> {

		protected final char[] hexDigits = "0123456789ABCDEF".toCharArray();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			progressLabel.setVisibility(View.VISIBLE);
			actionButton.setVisibility(View.GONE);
			selectedFileView.setVisibility(View.GONE);
			exploreButton.setVisibility(View.GONE);
			hintLabel.setVisibility(View.GONE);
			if(selectedFilePath==null)
				Toast.makeText(Insertion_Trinket.this, getResources().getString(R.string.file_no_chs), Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(Insertion_Trinket.this, getResources().getString(R.string.insert_start), Toast.LENGTH_SHORT).show();
		}


		@Override
		protected String doInBackground(Void... path) {

			String answer = insertFile(path);
			return answer;
		}


		@Override
		protected void onPostExecute(String res) {

			showResult(res);
		}

		@Override
		protected void onProgressUpdate(Integer... item) {
			updateProgress(item);
		}

		/**
		 * Returns a message string, "net", or null when no file is set. The count_all field counts
		 * bytes placed into packets, and count counts resends of the current packet.
		 */
		protected String insertFile(Void... path){

			int count_all=0;
			int count, packetFill=0;
			if(selectedFilePath!=null)
			{
				File f = new File(selectedFilePath);

				try {
					BluetoothChatService.receivedText = "";
					insertStatus="";
					byte[] buffer= readFileBytes(f);

					// The file length divided by 128, rounded up. For example, 2500 bytes gives
					// 20. Only files from 2305 to 15360 bytes pass the 19..120 check below.
					packetCount=(int)(Math.ceil(buffer.length/128.0));



					if(19 <= packetCount && packetCount <= 120 ){
						Log.d("Insertion_Trinket", "Количество пакетов:"+ Integer.toString(packetCount));


						// Because packetCount is 19..120, the hex always has two digits. For
						// example, 20 gives "14", which hexToBytes pads to "0014" and turns into
						// the two bytes 0x00, 0x14.
						String countHex =Integer.toHexString(packetCount);
						// The start frame is the characters "070000", then the two count bytes,
						// then "!".
						byte[] startBytes = "070000".getBytes();
						byte[] endBytes = "!".getBytes();
						byte[] send_count=hexToBytes(countHex);
						String logHex = MainWindowActivity.bytesToHex(send_count);
						Log.d("Insertion_Trinket", "Количество байт:"+ send_count.length);
						Log.d("Insertion_Trinket", "В массиве байт:"+logHex);
						
						MainWindowActivity.chatService.write(startBytes);						//Отправка данных старта получения файла
						MainWindowActivity.chatService.write(send_count);

						logHex=toHex(send_count);
						MainWindowActivity.exchangeLog.add("W_t: "+"Время = " + MainWindowActivity.currentTime() +"\n"+"Количество пакетов = "+logHex);
						MainWindowActivity.chatService.write(endBytes);
						count=0;
						packetFill=0;
						BluetoothChatService.receivedText = "";

						String result="";
						// The effective limit is the return on the 100th poll, about 10 seconds,
						// so the 200 bound is never reached.
						int waitCount = 0;
						// Wait for the device to accept the transfer
						while(waitCount<=200)
						{
							waitCount++;
							Log.e("Insertion_Trinket", "insertion1= " + insertStatus);
							// A "net" result makes showResult skip its toast.
							if (insertStatus=="net")
							{
								result="net";
								break;
							}
							if (insertStatus=="ok")
							{
								insertStatus="";
								break;
							}
							else
							{
								try {Thread.sleep(100);} catch (InterruptedException e) {}
							}
							if(waitCount==100)
							{
								result=""+getResources().getString(R.string.s10_error);
								return result;
							}
						}
						if(result=="net")
						{
							return result;
						}
						else
						{
							insertStatus="";
							// The bar's range is in bytes because publishProgress passes
							// count_all.
							progressBar.setMax(buffer.length);
							// One buffer is reused for every packet and refilled from index 0
							// after each send.
							byte[] packetBuffer=new byte[128];
							Log.d("Insertion_Trinket", "Длина массива байт ="+buffer.length);
							// Send the file in 128-byte packets, each followed by its CRC; resend a packet on a "no" reply
							for(byte b:buffer) {
								// A full packet is sent only when a further byte arrives. The last
								// packet, full or not, goes out in the count_all == buffer.length
								// branch. For example, 2560 bytes send 19 packets here and the
								// 20th at the end.
								if(packetFill==128){

									Log.d("Insertion_Trinket", "Отправка=:"+packetBuffer);
									insertStatus="";
									MainWindowActivity.chatService.write(packetBuffer);
									
									logHex=toHex(packetBuffer);
									MainWindowActivity.exchangeLog.add("W_t: "+"Время = " + MainWindowActivity.currentTime() +"\n"+logHex);
									String crcHex=crc16(packetBuffer, 128);
									Log.e("Insertion_Trinket", "crc16= " + crcHex);
									byte[] crcBytes=hexToBytes(crcHex);
									MainWindowActivity.chatService.write(crcBytes);
									
									logHex=toHex(crcBytes);
									MainWindowActivity.exchangeLog.add("W_t: "+"Время = " + MainWindowActivity.currentTime() +"\n"+logHex);
									
									BluetoothChatService.receivedText = "";
									packetFill=0;
									// replyWaits is not reset on a resend, so the 100-poll limit of about
									// 10 seconds covers the packet together with all its resends.
									int replyWaits=0;
									while(replyWaits<=100)
									{
										replyWaits++;
										Log.e("Insertion_Trinket", "insertion= " + insertStatus);
										if (insertStatus=="ok")
										{
											publishProgress(count_all);
											BluetoothChatService.receivedText = "";
											insertStatus="";
											break;
										}
										else if(insertStatus=="net")
										{
											result="net";
											return result;
										}
										else if(insertStatus=="no" )
										{
											// Up to three resends are allowed; the fourth "no"
											// returns the communication error.
											if (count >= 3) {
												result = ""+getResources().getString(R.string.error_communication);
												return result;
											}
											count++;
											MainWindowActivity.chatService.write(packetBuffer);
											
											logHex=toHex(packetBuffer);
											MainWindowActivity.exchangeLog.add("W_t: "+"Время = " + MainWindowActivity.currentTime() +"\n"+logHex);
											MainWindowActivity.chatService.write(crcBytes);
											
											logHex=toHex(crcBytes);
											MainWindowActivity.exchangeLog.add("W_t: "+"Время = " + MainWindowActivity.currentTime() +"\n"+logHex);
											insertStatus="";
											BluetoothChatService.receivedText = "";
										}
										else
										{
											try {Thread.sleep(100);} catch (InterruptedException e) {}
											if(replyWaits==100)
											{
												result=""+getResources().getString(R.string.s10_error);
												return result;
											}
										}
									}
								}
								packetBuffer[packetFill]=b;
								packetFill++;
								count_all++;
								Log.d("Insertion_Trinket", "count_all = " + count_all);
								// For the last packet, the task sends it and its CRC, then returns
								// insert_comp without polling insertStatus for a reply.
								if(count_all==buffer.length)
								{
									while(packetFill<128)
									{
										// The tail is padded with 0x30 so the CRC always covers
										// 128 bytes. For example, 2500 bytes leave 68 in the last
										// packet and 60 padding bytes.
										packetBuffer[packetFill]= 0x30;
										packetFill++;
									}
									insertStatus="";
									MainWindowActivity.chatService.write(packetBuffer);//Если остался хвост
									
									logHex=toHex(packetBuffer);
									MainWindowActivity.exchangeLog.add("W_t: "+"Время = " + MainWindowActivity.currentTime() +"\n"+logHex);
									String crcHex=crc16(packetBuffer, 128);
									Log.e("Insertion_Trinket", "crc16= " + crcHex);
									byte[] crcBytes=hexToBytes(crcHex);
									MainWindowActivity.chatService.write(crcBytes);
									logHex=toHex(crcBytes);
									MainWindowActivity.exchangeLog.add("W_t: "+"Время = " + MainWindowActivity.currentTime() +"\n"+logHex);
									BluetoothChatService.receivedText = "";
									publishProgress(count_all);
									insertStatus="";
									result=""+getResources().getString(R.string.insert_comp);
									return result;
								}
								// This runs after every byte, so the resend counter starts at 0
								// for each packet.
								count=0;
							}
						}
					}
					else
					{
						String result=""+getResources().getString(R.string.insert_file_inc);
						return result;
					}

				} catch (IOException e) {
					e.printStackTrace();
					return ""+getResources().getString(R.string.error_lc);
				}
			}
			// Reached when no file was chosen.
			return null;
		}

		protected void updateProgress(Integer ... item){

			super.onProgressUpdate(item);

			// item[0] is the number of bytes sent so far, matching the max set in insertFile.
			progressBar.setProgress(item[0]);
		}

		protected void showResult(String s){

			// Restores the controls hidden in onPreExecute.
			progressBar.setVisibility(View.GONE);
			progressLabel.setVisibility(View.GONE);
			actionButton.setVisibility(View.VISIBLE);
			selectedFileView.setVisibility(View.VISIBLE);
			exploreButton.setVisibility(View.VISIBLE);
			hintLabel.setVisibility(View.VISIBLE);
			// No toast is shown for "net", or when no file was chosen, in which case s is null.
			if(s!="net"){
				if(selectedFilePath!=null)
					Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
			}
		}


		/**
		 * Pads two- or three-digit strings to four digits, then parses each pair of digits into
		 * one byte, high-order pair first. For example, "a3f" becomes "0a3f", then 0x0A, 0x3F. A
		 * one-digit string gives an empty array.
		 */
		public final byte[] hexToBytes(String str) {
			if(str.length()==3)
			{
				str="0"+str;
			}
			if(str.length()==2)
			{
				str="00"+str;
			}
			int len = str.length() >> 1;
			byte[] buffer = new byte[len];
			for (int i = 0; i < len; i++) {
				buffer[i] = (byte) Integer.parseInt(str.substring(i << 1, (i << 1) + 2), 16);
			}
			return buffer;
		}

		// CRC-16 with reflected polynomial 0x8408 and initial value 0xFFFF, as four hex digits
		public String crc16(byte[] buffer, int length) {
			int crc16_poly = 0x8408;
			int crc     = 0xFFFF;
			// Each byte is XORed into the low end and then shifted out bit by bit, eight times.
			// The value never exceeds 16 bits because every step shifts right before XORing the
			// 16-bit polynomial.
			for (int i=0; i<length; i++){
				crc = crc ^ (buffer[i] & 0xFF);
				for (int j = 8; j != 0; j--) {
					if ((crc & 1) != 0) {
						crc = (crc >> 1) ^ crc16_poly;
					} else {
						crc >>= 1;
					}
				}
			}
			// toHexString gives lowercase digits without leading zeros, so the loop pads to
			// exactly four. hexToBytes then sends the high byte first.
			String hex_crc= Integer.toHexString(crc);
			while(hex_crc.length()!=4)
				hex_crc="0"+hex_crc;
			return hex_crc;
		}		
		
		/**
		 * Builds the uppercase text used in exchangeLog, two digits per byte. For example, {0x00,
		 * 0x14} gives "0014".
		 */
		public String toHex(byte[] bytes) {
		    char[] hexChars = new char[bytes.length * 2];
		    for ( int j = 0; j < bytes.length; j++ ) {
		    	int v = bytes[j] & 0xFF;
		        hexChars[j * 2] = hexDigits[v >>> 4];
		        hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
		    }
		    return new String(hexChars);
		}

	}
}
