/*
 * Sends two UDP commands to the configured server for the device held by MainWindowActivity: a
 * restart command and a delete-all-data command. Each button handler checks connectivity, starts a
 * worker thread and then sets a volatile flag. The worker spins on that flag before building its
 * packet and clears it when done. Each packet is a 42-byte frame of ASCII header, a 4-byte tag
 * taken from the AES-encrypted password and an optional encrypted payload. Two trailing bytes mix
 * the frame's CRC16 with header characters, and the result is shown as a toast posted back to the
 * UI thread.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import smd.ua.markV2.R;

public class Config_work_vs_Server extends Activity {
	public static String passKey;
	/**
	 * Copied from MainWindowActivity once, when this class is initialized; the workers resolve the
	 * address and parse the port only at send time, so a non-numeric port ends in the worker's
	 * catch.
	 */
	public static String serverAddress = MainWindowActivity.serverAddress;
	public static String serverPort = MainWindowActivity.serverPort;
	/**
	 * Set by the click handler after the worker starts; the worker busy-waits until it is true and
	 * resets it to false after the send attempt.
	 */
	public volatile boolean rebSendPending;
	public volatile boolean deleteRequested;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_work_vs_server);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		MainWindowActivity.loadSettings();
		passKey = MainWindowActivity.password;
		// Pads the password to at least 16 characters with '1', e.g. "abc" becomes "abc" followed
		// by thirteen '1' characters; a longer password is kept as is.
		while (passKey.length() < 16) {passKey += "1";}
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainWindowActivity.loadSettings();
	}

	public  Boolean isOnline() {//проверка интернет соединения
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without a mobile radio has no mobile network info.
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)||
				cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
				) {// доступно соединение Wi-Fi или мобильным интернетом
			return true;
		} else {
			return false;
		}
	}
	public void to_send_comm_term(View v){
		startActivity(new Intent(this,  Send_Comm_Term.class));	
	}

	public void send_reb_to_server(View v){//послать комманду на рестарт
		if (!isOnline()) {
			Toast.makeText(this, getResources().getString(R.string.no_internet),
					Toast.LENGTH_LONG).show();
		} else {
		  new Thread(new SendRebTask()).start();
		  // The worker thread spins on this flag, so it builds and sends the packet only after
		  // this assignment.
		  rebSendPending = true;
		}
	}

	public class SendRebTask implements Runnable{//класс для отправки комманды Reboot

		@Override
		public void run() {

			while (!rebSendPending) {// ожидание отправлки комманды рестарт

			}
			DatagramSocket socket = null;
			try {
				InetAddress serverAddr = InetAddress
						.getByName(serverAddress);

				socket = new DatagramSocket();	

				String deviceId = MainWindowActivity.deviceId;


				// The device id is parsed as decimal and padded to four hex digits, e.g. "300"
				// gives "12c", then "012c", i.e. bytes 0x01 0x2C; an id above 65535 yields more
				// than two bytes, and a non-numeric id throws into the catch below.
				String idHex = Integer.toHexString(Integer.parseInt(deviceId));
				while (idHex.length() < 4) {
					idHex = "0" + idHex;
				}
				byte[] idBytes = Send_Comm.hexStringToBytes(idHex);
				// Command byte 0x04 follows the id bytes in the plaintext block.
				byte[] commandBytes = Send_Comm.hexStringToBytes("04");

				String key = MainWindowActivity.password;
				byte[] privateKey; //приватный ключ
				if (key.equalsIgnoreCase("")) {//если приватный ключ не задан

					Log.e("Config_work_vs_Server", "Без pass");

					privateKey = hexToBytes("bcbf217c");
				} else {

					Log.e("Config_work_vs_Server", "Есть pass");

					// Same '1' padding as onCreate; the padded string is both the data encrypted
					// and the AES key used for the tag.
					while (key.length() < 16) {
						key += "1";
					}
					privateKey = MainWindowActivity.encryptAes(key.getBytes(),key);

				}

				// Only the first four bytes of the encrypted key go into the frame, as a tag.
				byte[] passTag = Arrays.copyOfRange(privateKey, 0, 4);

				String header = "07" +deviceId ;

				// Plain block layout: id bytes, then the command byte, with the remaining bytes
				// zero, e.g. 01 2C 04 00 … 00.
				byte[] plainBlock = new byte[16];


				Log.e("Config_work_vs_Server", "id хекс = " + Send_Comm.bytesToHex(idBytes));
				System.arraycopy(idBytes, 0, plainBlock, 0, idBytes.length);
				System.arraycopy(commandBytes, 0, plainBlock, idBytes.length, commandBytes.length);
				Log.e("Config_work_vs_Server", "текст хекс = " + Send_Comm.bytesToHex(plainBlock));
				byte[] encrypted = Send_Comm.encryptAes(plainBlock, key);

				// Fixed 42-byte frame: ASCII header at offset 0, tag right after it, ciphertext
				// after the tag; unused tail bytes stay zero and are still covered by the CRC.
				byte[] frame = new byte[42];

				System.arraycopy(header.getBytes(), 0, frame,0, header.getBytes().length);

				System.arraycopy(passTag, 0, frame, header.getBytes().length, passTag.length);
				System.arraycopy(encrypted, 0, frame, header.getBytes().length + passTag.length,encrypted.length);



				String encryptedHex = Send_Comm.bytesToHex(encrypted);
				Log.e("Config_work_vs_Server", "send = " + Send_Comm.bytesToHex(frame));
				Log.e("Config_work_vs_Server", "sen.len = " + header.getBytes().length + " idd.len= "
						+ idBytes.length+ " ec = " +encrypted.length+ " ес_text="+encryptedHex );

				// The CRC runs over all 42 frame bytes, zero padding included.
				String crcHex = crc16(frame, frame.length);//считаем ЦРС
				byte[] crcBytes = hexToBytes(crcHex);

				byte datagram[] = new byte[frame.length + 2];
				System.arraycopy(frame, 0, datagram, 0, frame.length);
				// The trailer XORs the CRC's high and low bytes with the header's second character
				// ('7') and sixth character (the fourth character of deviceId); a deviceId shorter
				// than four characters makes this index throw, which ends in the error toast.
				datagram[frame.length] = (byte)(header.getBytes()[1] ^ crcBytes[0]);
				datagram[frame.length+1] = (byte)(header.getBytes()[5] ^ crcBytes[1]);

				final DatagramPacket packet = new DatagramPacket(datagram,
						datagram.length, serverAddr,
						Integer.valueOf(serverPort));







				Log.e("Config_work_vs_Server", "send_prep"); //пред отправка
				socket.send(packet);
				Log.e("Config_work_vs_Server", "send_go"); //отправлено

				runOnUiThread(new Runnable() {//вывод сообщения на экран
					@Override
					public void run() {
						Toast.makeText(
								Config_work_vs_Server.this,
								getResources().getString(
										R.string.sand_conf), Toast.LENGTH_SHORT).show();

					}

				});
			} catch (Exception e) {
				Log.e("Config_work_vs_Server", "Client: Error "+ e.toString()); // ошибка отправки
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								Config_work_vs_Server.this,
								getResources().getString(
										R.string.server_conn_error), Toast.LENGTH_SHORT).show();


					}

				});
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
			// Cleared after both success and failure, so the next button press can trigger a new
			// send.
			rebSendPending = false;

		}

	}

	public void del_all_data_server(View v) {//удаление данных на сервере
		if (!isOnline()) {
			Toast.makeText(this, getResources().getString(R.string.no_internet),
					Toast.LENGTH_LONG).show();
		} else {
			try {
				(new Thread(new DeleteDataTask())).start();
				// Releases the DeleteDataTask spin loop.
				deleteRequested = true;
			} catch (Exception e) {
				Log.e("Config_work_vs_Server", "e = " + e.toString()); //ошибка отправки

			}



		}


	}
	public class DeleteDataTask implements Runnable{ //клас удаления данніх на сервере


		@Override
		public void run() {
			while (!deleteRequested) {// ожидание отправки комманды
			}
			DatagramSocket socket = null;
			try{
				InetAddress serverAddr = InetAddress
						.getByName(serverAddress);

				socket = new DatagramSocket();	
				String deviceId = MainWindowActivity.deviceId;

				String idHex = Integer.toHexString(Integer.parseInt(deviceId));
				while (idHex.length() < 4) {
					idHex = "0" + idHex;

				}

				String key = MainWindowActivity.password;
				while (key.length() < 16) {
					key += "1";

				}




				// Unlike the restart path, there is no branch for an empty password here; the
				// padded password is always encrypted.
				byte[] privateKey = MainWindowActivity.encryptAes(key.getBytes(),key); //приватный ключ

				byte[] passTag = Arrays.copyOfRange(privateKey, 0, 4);

				// Command "09" header; this frame carries only the header and the tag, with no
				// encrypted payload, and the rest is zero.
				String header = "09" + deviceId;

				byte[] headerBytes =  header.getBytes();

				byte[] frame = new byte[42];
				System.arraycopy(headerBytes, 0, frame, 0, headerBytes.length);
				System.arraycopy(passTag, 0, frame, headerBytes.length, passTag.length);

				byte[] crcBytes = hexToBytes(crc16(frame, frame.length));//Считаем CHRC

				byte datagram[] = new byte[frame.length + 2];
				System.arraycopy(frame, 0, datagram, 0, frame.length);

				// Same trailer scheme as the restart frame, so the same four-character minimum on
				// deviceId applies.
				datagram[frame.length] = (byte)(headerBytes[1] ^ crcBytes[0]);
				datagram[frame.length+1] = (byte)(headerBytes[5] ^ crcBytes[1]);

				Log.e("Config_work_vs_Server", "pass_4b.len = " + passTag.length+" хекс = " + toHex(passTag)+" буфф = " + toHex(frame));
				final DatagramPacket packet = new DatagramPacket(datagram,
						datagram.length, serverAddr,
						Integer.valueOf(serverPort));

				Log.e("Config_work_vs_Server", "send_prep"); //пред отправка
				socket.send(packet);
				Log.e("Config_work_vs_Server", "send_go"); //отправлено

				runOnUiThread(new Runnable() {//вывод сообщения на экран
					@Override
					public void run() {
						Toast.makeText(
								Config_work_vs_Server.this,
								getResources().getString(
										R.string.sand_conf), Toast.LENGTH_SHORT).show();

					}

				});
			}catch (Exception e) {
				Log.e("Config_work_vs_Server", "Client: Error "+ e.toString()); // ошибка отправки
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								Config_work_vs_Server.this,
								getResources().getString(
										R.string.server_conn_error), Toast.LENGTH_SHORT).show();


					}

				});
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
			deleteRequested = false;




		}





	}
	/**
	 * Masks each byte to 0..255 and writes two lowercase hex digits per byte, e.g. {0x0A,
	 * (byte)0xFF} gives "0aff".
	 */
	public final String toHex (byte[] bytes) {// байты в hex-строку с ведущими нулями

		StringBuffer buffer = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			if ((bytes[i] & 0xff) < 16) {
				buffer.append("0");
			}
			buffer.append(Long.toString(bytes[i] & 0xff, 16));
		}
		return buffer.toString();

	}
	/**
	 * Bitwise reflected CRC-16 with polynomial 0x8408, start value 0xFFFF and no final XOR, taken
	 * over the first len bytes. The result is four lowercase hex digits, e.g. len 0 returns
	 * "ffff". Because crc never exceeds 16 bits, the padding loop always ends.
	 */
	public String crc16 (byte[] chain, int len) {//расчет контрольной суммы CHRC
		int i;
		int carry;
		int crc = 0xFFFF;
		for(int j = 0; j < len; j++) {
			crc ^= (chain[j] & 0xFF);
			for (i = 8; i != 0; i--) {
				carry = (crc & 0x0001);
				crc = (crc >> 1);
				if (carry != 0){
					crc = crc ^ 0x8408;
				}
			}
		}
		String ss = Integer.toHexString(crc);
		while(ss.length()!= 4) { //дописываем в лидирующую позицию 0
			ss = "0" + ss;
		}
		return  ss;}
	/**
	 * Reads two characters per byte from the start, e.g. "012c" gives {0x01, 0x2C}; an odd
	 * trailing character is ignored, and non-hex input throws NumberFormatException.
	 */
	public static final byte[] hexToBytes(String hex ) { // преобразование строки в байты
		int i, byteCount = hex.length() >> 1;
		byte[] bytes = new byte[byteCount];
		for( i=0; i<byteCount; i++ )
			bytes[i] = (byte) Integer.parseInt( hex.substring( i<<1, (i<<1)+2 ), 16);
		return bytes;
	}
	}
