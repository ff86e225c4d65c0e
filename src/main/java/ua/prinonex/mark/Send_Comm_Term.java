/*
 * Activity screen that sends a user-typed hex payload for a device to a server over UDP, using the
 * same framing as the timed command screen. On the button press a SendTermRunnable thread checks
 * the payload with isValidHex and packs the id and data into a 32-byte block. It encrypts that
 * block with AES, puts the "07"+id header and a four-byte tag in front of it, and appends two
 * CRC-derived bytes to make a 44-byte datagram. It then waits up to ten seconds for a reply. The
 * volatile sendRequested flag hands the request from the UI thread to the worker, and all feedback
 * is shown as toasts through runOnUiThread.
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

public class Send_Comm_Term extends Activity {

	public static EditText idInput;
	public static EditText dataInput;
	/**
	 * These are read once, when this class is initialized, so later changes to
	 * MainWindowActivity's values are not seen here.
	 */
	public static String serverAddress = MainWindowActivity.serverAddress;
	public static String serverPort = MainWindowActivity.serverPort;
	public static String passKey;	
	/**
	 * Raised by Send_to_server after it starts the worker, which waits for it and clears it when a
	 * send finishes or times out.
	 */
	public volatile boolean sendRequested;
	protected static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_comm_term);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		if (isNetworkAvailable() == false) {
			Toast.makeText(Send_Comm_Term.this,getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
			this.finish();
		}
		idInput = (EditText) findViewById(R.id.editText4);
		idInput.setText(MainWindowActivity.deviceId);
		dataInput = (EditText) findViewById(R.id.editText5);
		passKey = MainWindowActivity.password;
		// Pads the password with '1' up to 16 characters; for example, "pw" becomes
		// "pw11111111111111".
		while (passKey.length() < 16) {
			passKey = passKey + "1";
		}

	}
	//проверяем интернет соединение
	public Boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    // A device without a mobile radio has no mobile network info.
	    NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    // Online means the mobile or the Wi-Fi network reports CONNECTED.
	    if ((mobile != null && mobile.getState() ==
	        NetworkInfo.State.CONNECTED) ||
	        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() ==
	        NetworkInfo.State.CONNECTED)return true;
	    return false;
	}
	
	// кнопка действия Отправка данных Контакта на сервер
	public void Send_to_server(View view) {
		if (isNetworkAvailable() == false) {
			Toast.makeText(Send_Comm_Term.this,	getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
			// Without a network, this screen closes instead of only showing the toast.
			this.finish();
		}
		else {
			(new Thread(new SendTermRunnable())).start();// взводим, что отправвляем данные.
			// Set after the thread starts; the worker spins until it reads true, so either
			// scheduling order still sends.
			sendRequested = true;
		}
	}

	public class SendTermRunnable implements Runnable {
		@Override
		public void run() {
			while (!sendRequested) ;// ждем сигнал на отправку
			DatagramSocket clientSocket = null;
			try {
				
				InetAddress serverAddr = InetAddress.getByName(serverAddress);
				clientSocket = new DatagramSocket();

				// WRITE ID
				String deviceIdText = Send_Comm_Term.idInput.getText().toString();
				// The id is sent as two bytes: "300" gives hex "12c", padded to "012c", which
				// becomes {0x01, 0x2C}.
				String hexText = Integer.toHexString(Integer.parseInt(deviceIdText));
				
				// выравнивание
				while (hexText.length() < 4) {hexText = "0" + hexText;}
				Log.e("Send_Comm_Term", "id = " + hexText);
				byte[] idBytes = hexStringToBytes(hexText);
				
				// WRITE DATA
				String dataText = Send_Comm_Term.dataInput.getText().toString();
				// The text is upper-cased first, because isValidHex accepts only the digits 0–9
				// and the letters A–F.
				dataText = dataText.toUpperCase(); // СДЕЛАЕМ ЗАГЛАВНЫЕ!
				boolean isHex = isValidHex(dataText);				
				if (isHex == false) {
					Log.e("Send_Comm_Term", "check = " + isHex);
					// Invalid text ends the worker before any socket traffic; isValidHex has
					// already shown the toast.
					return;
				}
				// Each pair of hex characters becomes one byte, so "0A1B" gives {0x0A, 0x1B}.
				// Empty text passes the check and yields no data bytes.
				byte[] dataBytes = hexStringToBytes(dataText);
				String key = MainWindowActivity.password;				

				byte[] privateKey;
				// With no password, the tag comes from a fixed hex constant; otherwise the padded
				// key goes through MainWindowActivity.encryptAes and the tag is cut from that
				// result.
				if (key.equalsIgnoreCase("")){
					Log.e("Send_Comm_Term","Без pass"); 
					privateKey = hexToBytes("bcbf217c");
					}
				else{//если есть пароль
					Log.e("Send_Comm_Term","Есть pass");
					while (key.length() < 16) {key = key + "1";}
					//сделать 16 байтный пароль
					privateKey = MainWindowActivity.encryptAes(key.getBytes(), key);
				}
				byte[] passTag = Arrays.copyOfRange(privateKey, 0, 4);
				String command = "07" + deviceIdText;
				byte[] header = command.getBytes();
				// 32 bytes fit two AES blocks: the id takes offsets 0–1, leaving room for at most
				// 30 data bytes (60 hex characters); longer data makes arraycopy throw into the
				// general catch.
				byte[] plainBlock = new byte[32];

				Log.e("Send_Comm_Term", " idd.len= " + idBytes.length + " com01.len=" + dataBytes.length);
				Log.e("Send_Comm_Term", "id хекс = " + bytesToHex(idBytes));
				
				// сборка: идентификатор + данные
				System.arraycopy(idBytes, 0, plainBlock, 0, idBytes.length);
				System.arraycopy(dataBytes, 0, plainBlock, idBytes.length,
						dataBytes.length);
				Log.e("Send_Comm_Term", "текст хекс = " + bytesToHex(plainBlock));

				byte[] encrypted = encryptAes(plainBlock, key);
				// The header, the four-byte tag and 32 encrypted bytes must fit in 42 bytes, so
				// the header can be at most six bytes, which means an id text of at most four
				// characters.
				byte[] frame = new byte[42];

				System.arraycopy(header, 0, frame, 0, header.length);
				System.arraycopy(passTag, 0, frame, header.length, passTag.length);
				System.arraycopy(encrypted, 0, frame, header.length + passTag.length,	encrypted.length);
				String encryptedHex = bytesToHex(encrypted);
				Log.e("Send_Comm_Term", "send = "+bytesToHex(frame));
				Log.e("Send_Comm_Term", "sen.len = " + header.length + " idd.len= " + idBytes.length + " ec = "	+ encrypted.length + " ес_text=" + encryptedHex);
// CRC
				String crcHex = crc16Hex(frame, frame.length);
				byte[] crc = hexToBytes(crcHex);
				byte[] datagram = new byte[44];
				System.arraycopy(frame, 0, datagram, 0, frame.length);
				// The CRC bytes are XORed with header bytes 1 and 5, so header[5] must exist.
				// Together with the 42-byte limit, this means the id text must be exactly four
				// characters, for example "0300".
				datagram[42] = (byte) (header[1] ^ crc[0]);
				datagram[43] = (byte) (crc[1] ^ header[5]);

				DatagramPacket sendPacket = new DatagramPacket(datagram,
						datagram.length, serverAddr,
						Integer.valueOf(serverPort).intValue());// Создаем
				// datagram
				// пакет
				byte[] receiveData = new byte[13];
				DatagramPacket receivePacket = new DatagramPacket(
						receiveData, receiveData.length);// получение пакета

				Log.e("Send_Comm_Term", "send");
				clientSocket.send(sendPacket); // Отсылаем посылку
				clientSocket.setSoTimeout(10000);
				try {
					clientSocket.receive(receivePacket); // ждем подтверждение
				} catch (final SocketTimeoutException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Send_Comm_Term.this,	getResources().getString(R.string.no_server_resp), Toast.LENGTH_SHORT).show();
						};
					});
					// Clears the flag before the early return; the finally block still closes the
					// socket.
					sendRequested = false;
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(Send_Comm_Term.this,	getResources().getString(R.string.sand_conf), Toast.LENGTH_SHORT).show();
					};
				});
			} catch (final Exception e) {
				// Parse failures, length overflows from arraycopy or header[5], cipher errors and
				// socket errors all end up here with the connection-error toast.
				Log.e("Send_Comm_Term", "Client: Error " + e.toString());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(Send_Comm_Term.this,
								getResources().getString(R.string.error_conn_server), Toast.LENGTH_SHORT).show();
					};
				});
			} finally {
				if (clientSocket != null) clientSocket.close();
			}
			sendRequested = false;
		}
	}

	/**
	 * With no stored password, a fixed 16-byte hex constant is the key; otherwise it is the first
	 * 16 characters of key as UTF-8, so the caller's padding to 16 characters is required.
	 */
	public byte[] encryptAes(byte[] cleartext, String key)throws UnsupportedEncodingException, InvalidKeyException,NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,NoSuchPaddingException {
		byte[] keyData = null;
		if (MainWindowActivity.password.equalsIgnoreCase(""))
			keyData = hexToBytes("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
		else
			keyData = key.substring(0, 16).getBytes("UTF-8");

		SecretKeySpec keySpec = new SecretKeySpec(keyData, "AES");
		// NoPadding requires a multiple of 16 bytes, and the 32-byte plainBlock produces 32 bytes
		// of ciphertext.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		return cipher.doFinal(cleartext);
	}

	/**
	 * Parses two hex digits per byte and ignores an odd trailing digit; "003a" becomes {0x00,
	 * 0x3A}.
	 */
	public static final byte[] hexToBytes(String str) {
		byte[] bytes = new byte[str.length() >> 1];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(str.substring(i << 1, (i << 1) + 2), 16);
		}
		return bytes;
	}

	public static String bytesToHex(byte[] bytes) {
		char[] buf = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask and unsigned shift keep negative bytes in 0..15 for the table lookup, so
			// 0xFF gives "FF".
			buf[i * 2 + 0] = HEX_DIGITS[(bytes[i] & 0xF0) >>> 4];
			buf[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(buf);
	}

	/**
	 * Same conversion as hexToBytes; with odd-length payload text the last digit is dropped, so
	 * "ABC" gives {0xAB}.
	 */
	public final byte[] hexStringToBytes(String hexString) {
	  byte[] bytes = new byte[hexString.length() >> 1];
	  for (int i = 0; i < bytes.length; i++) {
	    bytes[i] = (byte) Integer.parseInt(
	      hexString.substring(i << 1, (i << 1) + 2), 16);
	  }
	  return bytes;
	}

	/**
	 * Reflected CRC-16 with polynomial 0x8408, initial value 0xFFFF and no final XOR, shifting
	 * each byte in with the low bit first.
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
		// Left-pads to four hex digits so that the two bytes after the frame can always be taken:
		// 0x3a becomes "003a".
		while (ret.length() != 4) {
			ret = "0" + ret;
		}
		return ret;
	}

	/**
	 * Runs on the worker thread, so its toast is posted through runOnUiThread. It stops at the
	 * first character outside 0–9 or A–F, and an empty string returns true.
	 */
	public boolean isValidHex(String password) {
		for (char c : password.toCharArray()) {// ПРОВЕРЯЕМ СИМВОЛ
			if (c != '0' && c != '1' && c != '2' && c != '3' && c != '4' && c != '5'
					&& c != '6' && c != '7' && c != '8' && c != '9' && c != 'A'
					&& c != 'B' && c != 'C' && c != 'D' && c != 'E' && c != 'F') 
				{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(Send_Comm_Term.this,
							getResources().getString(R.string.not_corr_char), Toast.LENGTH_SHORT)
							.show();
				};
			});
			return false;
		}
		}
		return true;
	}
}
