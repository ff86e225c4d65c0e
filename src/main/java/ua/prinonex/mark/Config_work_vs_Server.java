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
	public static String serverHost = MainWindowActivity.serverAddress;
	public static String serverPort = MainWindowActivity.serverPort;
	public volatile boolean rebSendPending;
	public volatile boolean deleteRequested;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_work_vs_server);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		MainWindowActivity.loadSettings();
		passKey = MainWindowActivity.password;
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
		NetworkInfo mobile = cm.getNetworkInfo(0);
		if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)||
				cm.getNetworkInfo(1).getState() == NetworkInfo.State.CONNECTED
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
						.getByName(serverHost);

				socket = new DatagramSocket();	
				DatagramSocket finalSocket = socket;

				String idd = MainWindowActivity.deviceId;


				String re = Integer.toHexString(Integer.parseInt(idd));
				while (re.length() < 4) {
					re = "0" + re;
				}
				byte[] idd_hex = Send_Comm.hexStringToBytes(re);
				byte[] re_hex = Send_Comm.hexStringToBytes("04");

				String ser = MainWindowActivity.password;
				byte[] pri; //приватный ключ
				if (ser.equalsIgnoreCase("")) {//если приватный ключ не задан

					Log.e("Config_work_vs_Server", "Без pass");

					pri = hexToBytes("bcbf217c");
				} else {

					Log.e("Config_work_vs_Server", "Есть pass");

					while (ser.length() < 16) {
						ser += "1";
					}
					pri = MainWindowActivity.encryptAes(ser.getBytes(),ser);

				}

				byte[] pass_4b = Arrays.copyOfRange(pri, 0, 4);

				String sen = "07" +idd ;

				String privKeyStr = ser;
				byte[] text_hex = new byte[16];


				Log.e("Config_work_vs_Server", "id хекс = " + Send_Comm.bytesToHex(idd_hex));
				System.arraycopy(idd_hex, 0, text_hex, 0, idd_hex.length);
				System.arraycopy(re_hex, 0, text_hex, idd_hex.length, re_hex.length);
				Log.e("Config_work_vs_Server", "текст хекс = " + Send_Comm.bytesToHex(text_hex));
				byte[] sendAES = Send_Comm.encryptAes(text_hex, privKeyStr);

				byte[] sendAES2 = new byte[42];

				System.arraycopy(sen.getBytes(), 0, sendAES2,0, sen.getBytes().length);

				System.arraycopy(pass_4b, 0, sendAES2, sen.getBytes().length, pass_4b.length);
				System.arraycopy(sendAES, 0, sendAES2, sen.getBytes().length + pass_4b.length,sendAES.length);



				String es = Send_Comm.bytesToHex(sendAES);
				Log.e("Config_work_vs_Server", "send = " + Send_Comm.bytesToHex(sendAES2));
				Log.e("Config_work_vs_Server", "sen.len = " + sen.getBytes().length + " idd.len= "
						+ idd_hex.length+ " ec = " +sendAES.length+ " ес_text="+es );

				String s = crc16(sendAES2, sendAES2.length);//считаем ЦРС
				byte[] s_hex = hexToBytes(s);

				byte helloBytes[] = new byte[sendAES2.length + 2];
				System.arraycopy(sendAES2, 0, helloBytes, 0, sendAES2.length);
				helloBytes[sendAES2.length] = (byte)(sen.getBytes()[1] ^ s_hex[0]);
				helloBytes[sendAES2.length+1] = (byte)(sen.getBytes()[5] ^ s_hex[1]);

				final DatagramPacket packet = new DatagramPacket(helloBytes,
						helloBytes.length, serverAddr,
						Integer.valueOf(serverPort));







				Log.e("Config_work_vs_Server", "send_prep"); //пред отправка
				finalSocket.send(packet);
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
						.getByName(serverHost);

				socket = new DatagramSocket();	
				DatagramSocket finalSocket = socket;
				String ser = MainWindowActivity.deviceId;

				String re = Integer.toHexString(Integer.parseInt(ser));
				while (re.length() < 4) {
					re = "0" + re;

				}

				String pass = MainWindowActivity.password;
				while (pass.length() < 16) {
					pass += "1";

				}




				byte[] pri = MainWindowActivity.encryptAes(pass.getBytes(),pass); //приватный ключ

				byte[] pass_4b = Arrays.copyOfRange(pri, 0, 4);

				String sen = "09" + ser;

				byte[] message =  sen.getBytes();

				byte[] sendAES2 = new byte[42];
				System.arraycopy(message, 0, sendAES2, 0, message.length);
				System.arraycopy(pass_4b, 0, sendAES2, message.length, pass_4b.length);

				byte[] sendAES3 = hexToBytes(crc16(sendAES2, sendAES2.length));//Считаем CHRC

				byte helloBytes[] = new byte[sendAES2.length + 2];
				System.arraycopy(sendAES2, 0, helloBytes, 0, sendAES2.length);

				helloBytes[sendAES2.length] = (byte)(message[1] ^ sendAES3[0]);
				helloBytes[sendAES2.length+1] = (byte)(message[5] ^ sendAES3[1]);

				Log.e("Config_work_vs_Server", "pass_4b.len = " + pass_4b.length+" хекс = " + toHex(pass_4b)+" буфф = " + toHex(sendAES2));
				final DatagramPacket packet = new DatagramPacket(helloBytes,
						helloBytes.length, serverAddr,
						Integer.valueOf(serverPort));

				Log.e("Config_work_vs_Server", "send_prep"); //пред отправка
				finalSocket.send(packet);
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
	public static final byte[] hexToBytes(String hex ) { // преобразование строки в байты
		int i, byteCount = hex.length() >> 1;
		byte[] bytes = new byte[byteCount];
		for( i=0; i<byteCount; i++ )
			bytes[i] = (byte) Integer.parseInt( hex.substring( i<<1, (i<<1)+2 ), 16);
		return bytes;
	}
	}
