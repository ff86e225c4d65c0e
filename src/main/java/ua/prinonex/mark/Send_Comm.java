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
	public static String serverAddress = MainWindowActivity.serverAddress;
	public static String serverPort = MainWindowActivity.serverPort;	
	public static String passKey;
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
		while (passKey.length()<16){passKey += "1";}
		}
	//проверяем интернет соединение	
	public Boolean isNetworkAvailable() {	    
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    // A device without a mobile radio has no mobile network info.
	    NetworkInfo mobile = connectivityManager.getNetworkInfo(0);
	    if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
	        connectivityManager.getNetworkInfo(1).getState() == NetworkInfo.State.CONNECTED){return true;}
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
				time = 0;
			}
			if (time >= 1 && time <= 9) {
				(new Thread(new SendRunnable())).start();
				sendRequested = true;
			}
			else {
				Toast.makeText(Send_Comm.this, getResources().getString(R.string.no_time_data), Toast.LENGTH_LONG).show();
			}
		}
	}
		
	public class SendRunnable implements Runnable{
		@Override
		public void run(){
			while (!sendRequested); //ждем сигнал на отправку
				DatagramSocket clientSocket = null;
				try {					
					InetAddress serverAdr = InetAddress.getByName(serverAddress);					
					clientSocket = new DatagramSocket();
					String jj =Send_Comm.idInput.getText().toString(); 
					String id_hex = Integer.toHexString(Integer.parseInt(jj));					
					while (id_hex.length()<4){id_hex = "0" + id_hex;} //выравниваем длину					
					byte[] idd = hexStringToBytes(id_hex);					
				//WRITE TIME
					id_hex = Send_Comm.timeInput.getText().toString();	
					id_hex = Integer.toHexString(Integer.parseInt(id_hex));
					while (id_hex.length()!=2) {id_hex = "0" + id_hex;}
					Log.e("Send_Comm", "time_hex = "+id_hex);
					byte[] time = hexStringToBytes(id_hex);
					String com = "01";					
					byte[] com01 = hexStringToBytes(com);					
					String pass = MainWindowActivity.password;	
					byte[] pas;					
					
					if (pass.equalsIgnoreCase("")) 
					{
						Log.e("Send_Comm","Без pass"); 
						pas = hexToBytes("bcbf217c");}
					else
						{
						Log.e("Send_Comm","Есть pass");
						while (pass.length()<16){pass = pass + "1";}
						pas = MainWindowActivity.encryptAes(pass.getBytes(), pass);
						}
					
					byte[] pass_tag = Arrays.copyOfRange(pas, 0, 4);
					com = "07"+jj; 
					byte[] sen = com.getBytes();
					byte[] sen_itog = new byte[16];	

					Log.e("Send_Comm", " idd.len= "+idd.length +" time.len="+time.length+" com01.len="+com01.length);
					Log.e("Send_Comm", "id хекс = "+bytesToHex(idd));
					System.arraycopy(idd, 0, sen_itog, 0, idd.length);
					System.arraycopy(com01, 0, sen_itog, idd.length, com01.length);
					System.arraycopy(time, 0, sen_itog, idd.length + com01.length, time.length);
					Log.e("Send_Comm", "текст хекс = "+bytesToHex(sen_itog));

					byte[] ec = encryptAes(sen_itog,pass);
					byte[] send = new byte[42];

					System.arraycopy(sen, 0, send, 0, sen.length);
					System.arraycopy(pass_tag, 0, send, sen.length, pass_tag.length);
					System.arraycopy(ec, 0, send, sen.length + pass_tag.length,	ec.length);
					String ec_text = bytesToHex(ec);
					Log.e("Send_Comm", "send = "+bytesToHex(send));
					Log.e("Send_Comm", "sen.len = "+sen.length +" idd.len= "+idd.length+" ec = "+ec.length + " ес_text="+ec_text);
//CRC16
					byte[] tex = send; //текст
					int leng = send.length; //длина
					String big16CS = crc16Hex(tex, leng);

					byte fo = sen[1];
					byte foo = sen[5];

					byte[] crc = hexToBytes(big16CS);

					byte[] send2 = new byte[44];
					System.arraycopy(tex, 0, send2, 0, tex.length);
					send2[42] = (byte) (fo ^ crc[0]);
					send2[43] = (byte) (crc[1] ^ foo);

					DatagramPacket sendPacket = new DatagramPacket(send2,
							send2.length, serverAdr,
							Integer.valueOf(serverPort).intValue());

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

	public static byte[] encryptAes(byte[] cleartext, String pas)throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] keyData = null;
	
		if (MainWindowActivity.password.equalsIgnoreCase("")) keyData = hexToBytes("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
		else keyData = pas.substring(0, 16).getBytes("UTF-8");
	
		SecretKeySpec ks = new SecretKeySpec(keyData, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, ks);
		return cipher.doFinal(cleartext);
	}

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
		while (ret.length() != 4) {
			ret = "0" + ret;
		}
		return ret;
	}
}
