/*
 * Sends command 18 over the chat service after a 2-second delay. With no password it writes a
 * fixed 19-byte frame and returns. Otherwise it sends "18" + password padded with '1', then polls
 * the static `response` every 100 ms until it reads "no", "ok" or times out. Results go to
 * MainWindowActivity.handler.
 */
package ua.prinonex.mark;

import android.util.Log;

// Задача отправки команды 18 и ожидания ответа
public class Send18Task implements Runnable {
	/**
	 * Reset by run before each send; the wait loop only reads it, so it changes only when other
	 * code writes it.
	 */
	public static String response = ""; // переменная для информации о состоянии
	@Override
	public void run() {
		// Таймер задержки 2 сек
		try {
			Thread.sleep(2000);		
		} catch (InterruptedException e) {

		}
		response = "";
		if (MainWindowActivity.password.equalsIgnoreCase("")){
			// 2 command bytes + 16 code bytes + 1 end byte fill exactly 19, with "!" placed at
			// index 18.
			byte[] dataCommand = new byte[19];
			byte[] codeBytes = hexToBytes("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
			byte[] commandBytes = "18".getBytes();
			byte[] endBytes = "!".getBytes();
			System.arraycopy(commandBytes, 0, dataCommand, 0, commandBytes.length);
			System.arraycopy(codeBytes, 0, dataCommand, commandBytes.length, codeBytes.length);
			System.arraycopy(endBytes, 0, dataCommand, codeBytes.length+2, endBytes.length);
			
			MainWindowActivity.chatService.write(dataCommand);
			MainWindowActivity.dataBuffer.clear();
		} else {
			String str = "18"+MainWindowActivity.password;		
			// Pads to 18 characters: password "1234" gives "181234" plus twelve '1's, and "!"
			// makes 19. Longer passwords are not truncated.
			while(str.length()<18){
				str = str + "1";
			} 
			 str = str + "!";
			 
			 byte[] dataCommand = str.getBytes();  // преобразуем строку в байты
			MainWindowActivity.chatService.write(dataCommand); // отправляем команду
				
				int count_t18 = 0;
	
					// Отсчитываем до 10 секунд пока не получим ответ от BT, или что-то еще
					for (int i = 0; i <= 100; i++) {
						count_t18 = count_t18 + 1;
						 // Reference comparison, so it matches only when the stored string is the
						 // same object as the literal.
						 if (response == "no") { // если пришел no
							 MainWindowActivity.dataBuffer.clear();
							MainWindowActivity.handler.obtainMessage(8, 0, 0, "").sendToTarget();
							Log.e("Send_18","Выход получено no");
							break;
						 } else if (response == "") { // если не пришло ничего
							 Log.e("Send_18","no_ok");
								try {
									Thread.sleep(100);		// ждем 0.1 сек
								} catch (InterruptedException e) {
								}
								// Reached after 100 empty polls of 0.1 s each, about 10 s; it
								// sends message 8, the same as a "no" reply.
								if (count_t18 == 100) { // таймаут счетчика 10 сек
									 MainWindowActivity.dataBuffer.clear();
									 Log.e("Send_18","Выход с1 =100");
									MainWindowActivity.handler.obtainMessage(8, 0, 0, "").sendToTarget();
									break;
								}
							
						 }
						if (response == "ok") { // если пришел ok
							Log.e("Send_18","ok = ok");
							Log.e("Send_18","Выход else");
							MainWindowActivity.dataBuffer.clear();
							// Sends UPDATE_STATUS with arg1 2 and the text "ok".
							MainWindowActivity.handler.obtainMessage(BluetoothChatService.UPDATE_STATUS, 2, -1, "ok")
									.sendToTarget(); // отправляем ок
							break;

						}

					}
					
					// Sets the interrupt flag on the thread running this task once waiting ends.
					Thread.currentThread().interrupt(); 
		}	
			
	}	
	public final byte[] hexToBytes(String hexString) { 
		// Each pair of hex digits yields one byte: "0AFF" gives {10, -1}. A trailing odd digit is
		// dropped.
		int len = hexString.length() >> 1;      
		byte[] bytes = new byte[len];        
		for (int i = 0; i < len; i++) {      
			int index = (i << 1);
			bytes[i] = (byte) Integer.parseInt(hexString.substring(index, index + 2), 16);      
		}      
		return bytes;    
	}
}
