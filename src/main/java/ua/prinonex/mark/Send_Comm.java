/*
 * Activity screen that sends a timed command to a server over UDP: it prefills the device id from
 * MainWindowActivity, accepts a time from 1 to 9, and on the button press starts a SendRunnable
 * thread. The thread packs id, command byte 0x01 and time into one 16-byte block, encrypts it with
 * AES, and puts a header built from the id text and a four-byte tag in front of it. It then
 * appends CRC-16 bytes mixed with header bytes, sends the 44-byte datagram and waits up to ten
 * seconds for any reply. The volatile sendRequested flag links the button handler to the thread,
 * and the thread reads the inputs through the static EditText fields. Results reach the user as
 * toasts posted back through runOnUiThread.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import smd.ua.markV2.R;

public class Send_Comm extends Activity {
	public static EditText idInput;
	public static EditText timeInput;
	/**
	 * These are read once, when this class is initialized, so later changes to
	 * MainWindowActivity.serverAddress or serverPort are not seen here.
	 */
	public static String serverAddress = MainWindowActivity.serverAddress;
	public static String serverPort = MainWindowActivity.serverPort;	
	public static String passKey;
	/**
	 * Set by Send_to_server right after it starts the thread; SendRunnable waits until it is true
	 * and clears it when the send ends.
	 */
	public volatile boolean sendRequested;	
	protected static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_comm);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (isNetworkAvailable() == false)  Toast.makeText(Send_Comm.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
		
		idInput = (EditText) findViewById(R.id.editText2); 
		idInput.setText(MainWindowActivity.deviceId);
		timeInput = (EditText) findViewById(R.id.editPass);
		timeInput.requestFocus();
		
		passKey = MainWindowActivity.password;
		// Right-pads the password with '1' to at least 16 characters; for example, "abc" becomes
		// "abc1111111111111".
		while (passKey.length()<16){passKey += "1";}
		}
	//проверяем интернет соединение	
	public Boolean isNetworkAvailable() {	    
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    // A device without a mobile radio has no mobile network info.
	    NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    // Online means either the mobile or the Wi-Fi network reports CONNECTED.
	    if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
	        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED){return true;}
	    return false;
	}

	// кнопка отправки команды на сервер, время должно быть от 1 до 9
	public void Send_to_server(View view) {
		if (isNetworkAvailable() == false) {
			Toast.makeText(Send_Comm.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
		}
		else {
			int time;
			try {
				time = Integer.parseInt(timeInput.getText().toString());
			} catch (NumberFormatException e) {
				// Text that is not a number becomes 0, which the range check below rejects.
				time = 0;
			}
			if (time >= 1 && time <= 9) {
				(new Thread(new SendRunnable())).start();
				// The flag is raised only after the thread is started, and the thread loops until
				// it sees true, so both orders of scheduling lead to a send.
				sendRequested = true;
			}
			else {
				Toast.makeText(Send_Comm.this, getResources().getString(R.string.no_time_data), Toast.LENGTH_LONG).show();
			}
		}
	}
		
	public class SendRunnable implements Runnable{
		/**
		 * Spins on the volatile flag, then does the whole network exchange on this worker thread,
		 * because UI toasts must go through runOnUiThread.
		 */
		@Override
		public void run(){
			while (!sendRequested); //ждем сигнал на отправку
				DatagramSocket clientSocket = null;
				try {					
					InetAddress serverAddr = InetAddress.getByName(serverAddress);					
					clientSocket = new DatagramSocket();
					String deviceIdText =Send_Comm.idInput.getText().toString(); 
					String hexText = Integer.toHexString(Integer.parseInt(deviceIdText));					
					// The id is sent as two bytes: "12" gives hex "c", padded to "000c", which
					// becomes {0x00, 0x0C}.
					while (hexText.length()<4){hexText = "0" + hexText;} //выравниваем длину					
					byte[] idBytes = hexStringToBytes(hexText);					
				//WRITE TIME
					hexText = Send_Comm.timeInput.getText().toString();	
					hexText = Integer.toHexString(Integer.parseInt(hexText));
					// The time is one byte: "5" gives "05", which becomes {0x05}; Send_to_server
					// already limited it to 1..9.
					while (hexText.length()!=2) {hexText = "0" + hexText;}
					Log.e("Send_Comm", "time_hex = "+hexText);
					byte[] time = hexStringToBytes(hexText);
					String command = "01";					
					byte[] commandBytes = hexStringToBytes(command);					
					String key = MainWindowActivity.password;	
					byte[] privateKey;					
					
					// With no password, the tag comes from a fixed hex constant; otherwise the key
					// is padded to 16 characters and MainWindowActivity.encryptAes produces the
					// value that the tag is cut from.
					if (key.equalsIgnoreCase("")) 
					{
						Log.e("Send_Comm","Без pass"); 
						privateKey = hexToBytes("bcbf217c");}
					else
						{
						Log.e("Send_Comm","Есть pass");
						while (key.length()<16){key = key + "1";}
						privateKey = MainWindowActivity.encryptAes(key.getBytes(), key);
						}
					
					byte[] passTag = Arrays.copyOfRange(privateKey, 0, 4);
					// The header is the ASCII text "07" followed by the id as typed, so "0012"
					// gives the six bytes of "070012".
					command = "07"+deviceIdText; 
					byte[] header = command.getBytes();
					byte[] plainBlock = new byte[16];	

					Log.e("Send_Comm", " idd.len= "+idBytes.length +" time.len="+time.length+" com01.len="+commandBytes.length);
					Log.e("Send_Comm", "id хекс = "+bytesToHex(idBytes));
					System.arraycopy(idBytes, 0, plainBlock, 0, idBytes.length);
					System.arraycopy(commandBytes, 0, plainBlock, idBytes.length, commandBytes.length);
					// Layout of the block: id at offsets 0–1, 0x01 at 2, time at 3, zeros after.
					// Example: [00 0C 01 05 00 …].
					System.arraycopy(time, 0, plainBlock, idBytes.length + commandBytes.length, time.length);
					Log.e("Send_Comm", "текст хекс = "+bytesToHex(plainBlock));

					byte[] encrypted = encryptAes(plainBlock,key);
					// Frame layout is header, then the four-byte tag, then the 16 encrypted bytes;
					// any bytes left over stay zero, and the CRC below covers all 42.
					byte[] frame = new byte[42];

					System.arraycopy(header, 0, frame, 0, header.length);
					System.arraycopy(passTag, 0, frame, header.length, passTag.length);
					System.arraycopy(encrypted, 0, frame, header.length + passTag.length,	encrypted.length);
					String encryptedHex = bytesToHex(encrypted);
					Log.e("Send_Comm", "send = "+bytesToHex(frame));
					Log.e("Send_Comm", "sen.len = "+header.length +" idd.len= "+idBytes.length+" ec = "+encrypted.length + " ес_text="+encryptedHex);
//CRC16
					String crcHex = crc16Hex(frame, frame.length);

					byte[] crc = hexToBytes(crcHex);

					byte[] datagram = new byte[44];
					System.arraycopy(frame, 0, datagram, 0, frame.length);
					// The two CRC bytes are XORed with header bytes 1 and 5. header[5] exists only
					// when the id text has at least four characters; with a shorter id the
					// exception goes to the general catch and its error toast.
					datagram[42] = (byte) (header[1] ^ crc[0]);
					datagram[43] = (byte) (crc[1] ^ header[5]);

					DatagramPacket sendPacket = new DatagramPacket(datagram,
							datagram.length, serverAddr,
							Integer.valueOf(serverPort).intValue());

					// The reply content is never inspected: any datagram that arrives within the
					// timeout counts as confirmation, and longer replies are cut to 13 bytes.
					byte[] receiveData = new byte[13];
					DatagramPacket receivePacket = new DatagramPacket(
							receiveData, receiveData.length);
					Log.e("Send_Comm", "send");
					clientSocket.send(sendPacket); // Отсылаем посылку
					clientSocket.setSoTimeout(10000);
					try {
						clientSocket.receive(receivePacket); // ждем подтверждение
					} catch (final SocketTimeoutException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(Send_Comm.this,getResources().getString(R.string.no_server_resp), Toast.LENGTH_SHORT).show();
							};
						});
						// Clears the flag before returning; the finally block still closes the
						// socket.
						sendRequested = false;
						return;
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Send_Comm.this,getResources().getString(R.string.sand_conf), Toast.LENGTH_SHORT).show();
						};
					});
				} catch (final Exception e) {
					// Any failure ends here, including a number-parsing error, a header or frame
					// length that does not fit, a cipher problem or a socket error, and the user
					// sees the connection-error toast.
					Log.e("Send_Comm", "Client: Error " + e.toString());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Send_Comm.this,getResources().getString(R.string.error_conn_server), Toast.LENGTH_SHORT).show();
						};
					});
				} finally {
					if (clientSocket != null) clientSocket.close();
				}
			sendRequested = false;
				}
	}

	/**
	 * With no stored password, the key is a fixed 16-byte hex constant; otherwise it is the first
	 * 16 characters of key as UTF-8, so callers must pass a key of at least 16 characters.
	 */
	public static byte[] encryptAes(byte[] cleartext, String key)throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] keyData = null;
	
		if (MainWindowActivity.password.equalsIgnoreCase("")) keyData = hexToBytes("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
		else keyData = key.substring(0, 16).getBytes("UTF-8");
	
		SecretKeySpec keySpec = new SecretKeySpec(keyData, "AES");
		// ECB with NoPadding accepts only inputs whose length is a multiple of 16, and the 16-byte
		// plainBlock meets that.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		return cipher.doFinal(cleartext);
	}

	/**
	 * Reads two hex digits per byte; a trailing odd digit is ignored and a non-hex pair throws
	 * NumberFormatException. For example, "003a" becomes {0x00, 0x3A}.
	 */
	public static final byte[] hexToBytes(String str) {
		byte[] bytes = new byte[str.length() >> 1];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(
					str.substring(i << 1, (i << 1) + 2), 16);
		}
		return bytes;
	}

	public static String bytesToHex(byte[] bytes) {
		char[] buf = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xF0 before the unsigned shift keeps a negative byte from indexing out
			// of range; 0xFF gives "FF".
			buf[i * 2 + 0] = HEX_DIGITS[(bytes[i] & 0xF0) >>> 4];
			buf[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(buf);
	}

	public static final byte[] hexStringToBytes(String hexString) {
	  byte[] bytes = new byte[hexString.length() >> 1];
	  for (int i = 0; i < bytes.length; i++) {
	    bytes[i] = (byte) Integer.parseInt(
	      hexString.substring(i << 1, (i << 1) + 2), 16);
	  }
	  return bytes;
	}
	/**
	 * Reflected CRC-16 with polynomial 0x8408, initial value 0xFFFF and no final XOR, processed
	 * bit by bit with the low bit first over the first len bytes.
	 */
	public String crc16Hex(byte[] bytes, int len) { // принимает массив и длину,
		// по которой нужно взять
		// контрольную сумму
		int crc = 0xFFFF;
		for (int j = 0; j < len; j++) {
			crc = (bytes[j] & 0xFF) ^ crc;

			for (int i = 8; i != 0; i--) {
				if ((crc & 0x0001) != 0) {
					crc >>= 1;
					crc ^= 0x8408;
				} else
					crc >>= 1;
			}
		}
		String ret = Integer.toHexString(crc);
		// Left-pads to four hex digits, so the result always splits into two bytes: 0x3a becomes
		// "003a", and hexToBytes then gives crc[0] = 0x00 as the high byte.
		while (ret.length() != 4) {
			ret = "0" + ret;
		}
		return ret;
	}
}
