/*
 * Lets the user pick a file and sends it to a connected device over the Bluetooth chat service
 * held by MainWindowActivity. The picker's listener stores the chosen path in a static field. The
 * insert action checks the connection and starts SendFileTask. In the background that task reads
 * the file, sends a header with the packet count, and waits for an "ok" in the static
 * responseStatus. It then sends 27-byte packets, each followed by a two-byte CRC, and waits for
 * the device's CRC to appear in the static receivedCrc; showResult restores the controls and
 * reports the outcome.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import smd.ua.markV2.R;

public class Insertion extends Activity {
	/**
	 * Static, so the chosen path outlives this activity instance; null means nothing was picked,
	 * and both the task and showResult test for that.
	 */
	public static String selectedFilePath;
	private ImageButton exploreButton;
	private TextView selectedFileLabel;
	private TextView progressLabel;
	private TextView hintLabel;
	private ProgressBar progressBar;
	private Button insertButton;
	/**
	 * Total 27-byte packets the file needs, computed in insertFile before the header is sent and
	 * carried in it as two bytes.
	 */
	public static int packetCount = 0;
	/**
	 * This class only resets it to empty, so the "ok" or "net" answer that the header wait loop
	 * polls for must be stored from elsewhere while the task runs.
	 */
	public static String responseStatus = "";
	/**
	 * The task sets this to null before every send and then polls it, so a non-null value means an
	 * answer arrived for the packet just sent.
	 */
	public static byte[] receivedCrc = null;
	/**
	 * sentCount numbers the data packets in the exchange log and ackCount counts confirmations;
	 * showResult resets both to zero after each run.
	 */
	public int sentCount = 0;
	public int ackCount = 0;
	public EditText deviceIdField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insertion);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		progressBar.setScaleY(4f);
		progressLabel = (TextView) findViewById(R.id.textView23);
		hintLabel = (TextView) findViewById(R.id.textView22);
		insertButton = (Button) findViewById(R.id.button7);
		deviceIdField = (EditText) findViewById(R.id.id_dev);
		// Prefilled from MainWindowActivity.deviceId; insertFile sends nothing unless the field
		// holds exactly 4 characters.
		deviceIdField.setText(MainWindowActivity.deviceId);
		exploreButton = (ImageButton) findViewById(R.id.btExplore);
		exploreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener only records the choice; nothing is sent until the insert action
				// runs.
				new FileBrowserDialog(Insertion.this, new FileSelectListener(),
						null);
			}
		});
		selectedFileLabel = (TextView) findViewById(R.id.tvSelectedFile);
		// the device must be connected
		if (MainWindowActivity.chatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			Toast.makeText(this,
					Insertion.this.getResources().getString(R.string.not_connected),
					Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	 /**
	  * Reads the whole file into one array sized from file.length() at the start, looping because
	  * a single read may return fewer bytes than asked for.
	  */
	 public static byte[] readFileBytes(File file) throws IOException  {
		 InputStream inputStream = new FileInputStream(file);
		 try {
	        byte[] bytes = new byte[(int) file.length()];
	        int offset = 0;
	        while (offset < bytes.length) {
	            int read = inputStream.read(bytes, offset, bytes.length - offset);
	            if (read < 0)
	                break;
	            offset += read;
	        }
	        // Reached only when the stream ended before the array was full; insertFile's catch
	        // turns this exception into the error_lc message.
	        if (offset < bytes.length)
	            throw new IOException("");
	        return bytes;
		 } finally {
	        inputStream.close();
		 }
	    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The check in onCreate ran only once, so the connection is checked again here before starting
	 * a transfer; each call starts a new task.
	 */
	public void onProgressButton(View v) {
		if (MainWindowActivity.chatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			Toast.makeText(Insertion.this,
					Insertion.this.getResources().getString(R.string.not_connected),
					Toast.LENGTH_SHORT).show();
		} else {
			new SendFileTask().execute();
		}
	}

	class FileSelectListener implements FileBrowserDialog.FileChooserListener {
		@Override
		public void onFileSelected(File file) {

			// Stored in the static field, not the listener, so SendFileTask and showResult can
			// read it.
			selectedFilePath = file.getAbsolutePath();

			selectedFileLabel.setText(Insertion.this.getResources().getString(R.string.selected_file_message) + file.getAbsolutePath());
		}
	}

	/**
	 * doInBackground delegates to insertFile, onProgressUpdate to updateProgress and onPostExecute
	 * to showResult. Only insertFile runs off the UI thread.
	 */
	class SendFileTask extends AsyncTask<Void, Integer, String> {
		/**
		 * Uppercase digits indexed by a 4-bit value in bytesToHex.
		 */
		protected final char[] hexArray = "0123456789ABCDEF".toCharArray();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressBar.setVisibility(View.VISIBLE);
			progressLabel.setVisibility(View.VISIBLE);
			insertButton.setVisibility(View.GONE);
			selectedFileLabel.setVisibility(View.GONE);
			exploreButton.setVisibility(View.GONE);
			hintLabel.setVisibility(View.GONE);

			// The task still runs when no file is chosen; insertFile then returns null, and
			// showResult restores the views without a toast.
			if (selectedFilePath == null) {
				Toast.makeText(Insertion.this,
						Insertion.this.getResources().getString(R.string.file_no_chs),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(Insertion.this, Insertion.this.getResources().getString(R.string.insert_start),
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		@Override
		protected String doInBackground(Void... params) {
			return insertFile(params);
		}

		protected String insertFile(Void... params) {
			String result = null;
			// Without a file or a 4-character device id the whole transfer is skipped and null is
			// returned.
			if (selectedFilePath != null && deviceIdField.length() == 4) {
				File sourceFile = new File(selectedFilePath);

				try {
					int timeoutCounter;
					int apkByteCount;
					responseStatus = "";
					byte[] apk = readFileBytes(sourceFile);
					int apkSize = apk.length;
					// every 512-byte block is sent as 19 packets of 27 bytes
					if (apkSize % 512 != 0) {
						// Example: a 20000-byte file has 39 full blocks (39 × 19 = 741 packets)
						// and 32 bytes left over. Those become one full 27-byte packet and one
						// padded packet, so the count is 743. A size that is an exact multiple of
						// 512 needs no extra padded packet.
						// The rest rounds up to whole packets: 54 bytes left make just two.
						packetCount = (apkSize / 512) * (16 + 3)
								+ (int) Math.ceil((apkSize - (apkSize / 512) * 512) / (16.0 + 11));

					} else {
						packetCount = (apkSize / 512) * (16 + 3)
								+ (apkSize - (apkSize / 512) * 512) / (16 + 11);
					}

					// Bounds the accepted file size: 1140 is 60 whole blocks, so 30720 bytes
					// passes and 30721 gives 1141 and is refused. At the low end, 29 blocks give
					// 551 packets and need 19 more, so a leftover of at least 487 bytes is needed,
					// and 15335 bytes is the smallest file accepted.
					if (570 <= packetCount && packetCount <= 1140) {
						Log.d("Insertion", "Количество пакетов:"
								+ Integer.toString(packetCount));
						// In the accepted range the count has three hex digits. For example, 743
						// gives "2e7", which hexToBytes pads to "02e7" and sends as 0x02 0xE7.
						String number = Integer.toHexString(packetCount);
						// The header is the ASCII text "06" followed by the 4-character device id.
						String header = "06"
								+ deviceIdField.getText().toString();
						byte[] headerBytes = header.getBytes();
						byte[] endBytes = "!".getBytes();
						byte[] bytes = hexToBytes(number);
						String countHex = MainWindowActivity.bytesToHex(bytes);
						Log.d("Insertion", "Количество байт:" + bytes.length);
						Log.d("Insertion", "В массиве байт:" + countHex);
						responseStatus = "";
						// The device receives, in order, the header, the two count bytes and a "!"
						// terminator.
						MainWindowActivity.chatService.write(headerBytes);
						MainWindowActivity.chatService.write(bytes);
						String answer_packet = bytesToHex(bytes);
						MainWindowActivity.exchangeLog.add("W_t: Время = "
								+ MainWindowActivity.currentTime() + "" + "\n"
								+ "Количество пакетов = " + answer_packet);
						MainWindowActivity.chatService.write(endBytes);

					} else {
						result = "" + Insertion.this.getResources().getString(R.string.insert_file_inc);
						return result;
					}

					// wait for the device to confirm the header
					timeoutCounter = 0;
					// Polls up to about 200 steps of 100 ms each, so the device has roughly 20
					// seconds to answer the header.
					for (int attempt = 0; attempt <= 200; attempt++) {
						timeoutCounter++;
						// The comparison is by reference, so it matches only when the writer
						// stores the string literal "net" or "ok" itself, not an equal string
						// built at run time.
						if (responseStatus == "net") {
							// "net" is passed through unchanged so that showResult shows no toast
							// for it.
							return "net";
						} else if (responseStatus != "ok") {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
							if (timeoutCounter == 200) {
								result = "" + Insertion.this.getResources().getString(R.string.s10_error);
								return result;
							}
							continue;
						} else {
							Log.e("Insertion", "получен ОК");
						}

						int bufferIndex;
						int j;
						int fileIndex;
						byte[] dataBuffer = null;
						ackCount++;
						receivedCrc = null;
						// The bar's maximum is the file length because progress is reported in
						// file bytes confirmed, not in packets.
						int progressMax = apk.length;
						progressBar.setMax(progressMax);

						// Counts resends of the current packet and is reset to zero after each
						// packet is confirmed.
						int retry = 0;
						int packetNumber = 0;
						// packets already sent in the current 512-byte block
						int sendPacketCount = 0;
						// bufferIndex is the next free slot in the 27-byte dataBuffer, which is
						// reused for every packet.
						bufferIndex = 0;
						// number of file bytes taken so far
						int counterMin = 0;
						dataBuffer = new byte[(16 + 11)];
						apkByteCount = apk.length;
						fileIndex = 0;

						while (fileIndex < apkByteCount) {

							// The byte is only stored after the send branches below, so a full
							// buffer is flushed before this byte takes slot 0.
							int v = apk[fileIndex];
							byte data = 0x00;
							// When bufferIndex is 27, the previous 27 bytes fill the buffer, so that
							// packet goes out before the current byte is stored at index 0. The
							// 19th packet of a block never reaches 27 here, because the next
							// branch sends it at 26.
							if (((bufferIndex == (16 + 11)) && (sendPacketCount != 18))) {
								packetNumber++;
								receivedCrc = null;

								MainWindowActivity.chatService.write(dataBuffer);

								String answer_packet = bytesToHex(dataBuffer);
								sentCount++;
								MainWindowActivity.exchangeLog.add("W_t: Время = "
										+ MainWindowActivity.currentTime() + "---№"
										+ sentCount + "\n" + answer_packet);

								// The CRC is taken over all 27 bytes, markers and padding
								// included. It is sent as two bytes, high byte first.
								String hexString = crc16(dataBuffer, dataBuffer.length);
								Log.e("Insertion", "crc_apk= " + hexString);

								byte[] crc_packet = hexToBytes(hexString);
								MainWindowActivity.chatService.write(crc_packet);
								String answer_crc_packet = bytesToHex(crc_packet);
								MainWindowActivity.exchangeLog
										.add("W_t: Время = "
												+ MainWindowActivity.currentTime() + ""
												+ "\n" + answer_crc_packet);
								bufferIndex = 0;

								int waitCounter = 0;
								// Allows about 100 steps of 100 ms. A resend does not reset
								// waitCounter, so all tries of one packet share roughly 10
								// seconds.
								for (int waitStep = 0; waitStep <= 100; waitStep++) {
									waitCounter++;
									if (receivedCrc != null) {
										Log.e("Insertion", "crc_bril = "
												+ bytesToHex(receivedCrc));
										if (Arrays.equals(receivedCrc, crc_packet)) {
											Log.e("Insertion", "crc совпало!");
											// counterMin does not yet include the current byte, so
											// it equals the file bytes in the packets sent so far.
											publishProgress(counterMin);
											ackCount++;
											receivedCrc = null;
											break;
										} else if (!Arrays.equals(receivedCrc,
												crc_packet)) {
											Log.e("Insertion",
													"crc не совпало!");

											// Allows three resends, so a packet goes out at most
											// four times before the transfer stops with
											// error_communication.
											if (retry >= 3) {
												result = ""
														+ Insertion.this
																.getResources()
																.getString(
																		R.string.error_communication);
												return result;
											} else {

												retry++;

												// resend the packet and its checksum
												receivedCrc = null;
												MainWindowActivity.chatService
														.write(dataBuffer);
												String answer_packet2 = bytesToHex(dataBuffer);
												MainWindowActivity.exchangeLog
														.add("W_t: Время = "
																+ MainWindowActivity
																		.currentTime()
																+ "" + "\n"
																+ answer_packet2);
												MainWindowActivity.chatService
														.write(crc_packet);
												String answer_crc_packet2 = bytesToHex(crc_packet);
												MainWindowActivity.exchangeLog
														.add("W_t: Время = "
																+ MainWindowActivity
																		.currentTime()
																+ "" + "\n"
																+ answer_crc_packet2);

											}
										}
									}
									if (receivedCrc == null) {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
										}
										if (waitCounter == 100) {
											result = ""
													+ Insertion.this
															.getResources()
															.getString(
																	R.string.s10_error);
											return result;
										}
									}
								}
								retry = 0;
								// After the 18th full packet this reaches 18, so the block's next
								// packet takes the '5' branch instead.
								sendPacketCount++;

							} else if ((bufferIndex == (16 + 11 - 1))
									&& (sendPacketCount == 18)) {
								// last packet of a 512-byte block ends with '5'
								data = 0x35;
								// This packet holds 26 file bytes plus the marker. 18 × 27 = 486
								// and 486 + 26 = 512, so each block ends exactly here.
								dataBuffer[bufferIndex] = data;
								receivedCrc = null;

								MainWindowActivity.chatService.write(dataBuffer);

								String answer_packet = bytesToHex(dataBuffer);
								sentCount++;
								MainWindowActivity.exchangeLog.add("W_t: Время = "
										+ MainWindowActivity.currentTime() + "---№"
										+ sentCount + "\n" + answer_packet);

								String hexString = crc16(dataBuffer, dataBuffer.length);
								Log.e("Insertion", "crc_apt_5= " + hexString);
								byte[] crc_packet = hexToBytes(hexString);
								MainWindowActivity.chatService.write(crc_packet);
								String answer_crc_packet = bytesToHex(crc_packet);
								MainWindowActivity.exchangeLog
										.add("W_t: Время = "
												+ MainWindowActivity.currentTime() + ""
												+ "\n" + answer_crc_packet);
								bufferIndex = 0;
								// Resetting here starts the count for the next block; the current
								// byte then goes into slot 0 below.
								sendPacketCount = 0;
								int waitCounter = 0;
								for (int waitStep = 0; waitStep <= 100; waitStep++) {
									waitCounter++;
									if (receivedCrc != null) {
										Log.e("Insertion", "crc_bril = "
												+ bytesToHex(receivedCrc));
										// After a resend receivedCrc is null again, so the match
										// test below is skipped until a new answer arrives.
										if (!Arrays.equals(receivedCrc,
												crc_packet)) {
											Log.e("Insertion",
													"crc не совпало!");

											if (retry >= 3) {
												result = ""
														+ Insertion.this
																.getResources()
																.getString(
																		R.string.error_communication);
												return result;
											} else {

												retry++;

												receivedCrc = null;
												MainWindowActivity.chatService
														.write(dataBuffer);
												String answer_packet2 = bytesToHex(dataBuffer);
												MainWindowActivity.exchangeLog
														.add("W_t: Время = "
																+ MainWindowActivity
																		.currentTime()
																+ "" + "\n"
																+ answer_packet2);
												MainWindowActivity.chatService
														.write(crc_packet);
												String answer_crc_packet2 = bytesToHex(crc_packet);
												MainWindowActivity.exchangeLog
														.add("W_t: Время = "
																+ MainWindowActivity
																		.currentTime()
																+ "" + "\n"
																+ answer_crc_packet2);

											}
										}
										if (Arrays.equals(receivedCrc,
												crc_packet)) {
											Log.e("Insertion", "crc совпало!");
											publishProgress(counterMin);
											ackCount++;
											receivedCrc = null;
											break;
										}

									}
									if (receivedCrc == null) {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
										}
										if (waitCounter == 100) {
											return "" + Insertion.this.getResources().getString(R.string.s10_error);
										}
									}

								}
								retry = 0;
							}

							// bufferIndex never exceeds 26 here, because both send branches above
							// reset it to 0 when it reaches its limit.
							dataBuffer[bufferIndex] = (byte) v;
							bufferIndex++;
							// Counts file bytes placed in the buffer, so comparing it with
							// apk.length detects the last byte.
							counterMin++;

							// This is checked after the byte is stored. Inside a block's 19th
							// packet bufferIndex is at most 26, so the '7' marker still fits. A file whose
							// size is an exact multiple of 512 ends here, with '7' in the place of
							// the '5'.
							if ((counterMin == apk.length) && (sendPacketCount == 18)) {
							    // file ends on the last packet of a block, marked with '7'
							    packetNumber++;
							    // The marker goes right after the last stored byte. For a file
							    // size that is a multiple of 512, that is slot 26, where a '5'
							    // would otherwise go.
							    dataBuffer[bufferIndex] = 0x37;
							    receivedCrc = null;
							    MainWindowActivity.chatService.write(dataBuffer);
							    String answer_packet = bytesToHex(dataBuffer);
							    sentCount++;
							    MainWindowActivity.exchangeLog.add("W_t: Время = "
							        + MainWindowActivity.currentTime() + "---№"
							        + sentCount + "\n" + answer_packet);
							    String hexString = crc16(dataBuffer, dataBuffer.length);
							    Log.e("Insertion", "crc16= " + hexString);
							    byte[] crc_packet = hexToBytes(hexString);
							    MainWindowActivity.chatService.write(crc_packet);
							    String answer_crc_packet = bytesToHex(crc_packet);
							    MainWindowActivity.exchangeLog
							    .add("W_t: Время = "
							        + MainWindowActivity.currentTime() + ""
							        + "\n" + answer_crc_packet);
							    bufferIndex = 0;
							    sendPacketCount = 0;
							    int waitCounter = 0;
							    for (int waitStep = 0; waitStep <= 100; waitStep++) {
							        waitCounter++;
							        if (receivedCrc != null) {
							            Log.e("Insertion", "crc_bril = "
							                + bytesToHex(receivedCrc));
							            if (!Arrays.equals(receivedCrc, crc_packet)) {
							                Log.e("Insertion", "crc не совпало!");

							                if (retry >= 3) {
							                    result = ""
							                        + Insertion.this
							                        .getResources()
							                        .getString(
							                            R.string.error_communication);
							                    return result;
							                } else {

							                    retry++;

							                    receivedCrc = null;
							                    MainWindowActivity.chatService
							                    .write(dataBuffer);
							                    String answer_packet2 = bytesToHex(dataBuffer);
							                    MainWindowActivity.exchangeLog
							                    .add("W_t: Время = "
							                        + MainWindowActivity
							                        .currentTime()
							                        + "" + "\n"
							                        + answer_packet2);
							                    MainWindowActivity.chatService
							                    .write(crc_packet);
							                    String answer_crc_packet2 = bytesToHex(crc_packet);
							                    MainWindowActivity.exchangeLog
							                    .add("W_t: Время = "
							                        + MainWindowActivity
							                        .currentTime()
							                        + "" + "\n"
							                        + answer_crc_packet2);

							                }
							            }
							            if (Arrays.equals(receivedCrc, crc_packet)) {
							                Log.e("Insertion", "crc совпало!");
							                publishProgress(counterMin);
							                receivedCrc = null;
							                ackCount++;
							                // BluetoothChatService.receivedText is cleared before
							                // success is reported.
							                BluetoothChatService.receivedText = "";
							                result = ""
							                    + Insertion.this
							                    .getResources().getString(
							                        R.string.insert_comp);
							                // A confirmed final packet is the normal way the
							                // transfer ends.
							                return result;
							            }

							        }
							        if (receivedCrc == null) {
							            try {
							                Thread.sleep(100);
							            } catch (InterruptedException e) {
							            }
							            if (waitCounter == 100) {
							                result = ""
							                    + Insertion.this
							                    .getResources()
							                    .getString(
							                        R.string.s10_error);
							                return result;
							            }
							        }
							    }
							    retry = 0;
							}

							else if ((counterMin == apk.length)
									&& (sendPacketCount != 18)) {
							    // pad the last packet with '0'
							    Log.d("Insertion", "Дописывание 00000000");
							    Log.d("Insertion", "Длина отправки = " + bufferIndex);
							    // Example: for a 20000-byte file, the 32 leftover bytes fill one
							    // 27-byte packet that goes out when the 28th arrives, leaving 5
							    // bytes in slots 0–4. Slots 5–26 then get '0'. With exactly 27
							    // leftover bytes bufferIndex is already 27, and the packet goes
							    // out with no padding.
							    for (j = bufferIndex; j < 16 + 11; j++) {
							        dataBuffer[j] = 0x30;
							    }

							    receivedCrc = null;
							    MainWindowActivity.chatService.write(dataBuffer);
							    String answer_packet = bytesToHex(dataBuffer);
							    sentCount++;
							    MainWindowActivity.exchangeLog.add("W_t: Время = "
							        + MainWindowActivity.currentTime() + "---№"
							        + sentCount + "\n" + answer_packet);

							    String hexString = crc16(dataBuffer, dataBuffer.length);
							    Log.e("Insertion", "crc16= " + hexString);
							    byte[] crc_packet = hexToBytes(hexString);
							    MainWindowActivity.chatService.write(crc_packet);
							    String answer_crc_packet = bytesToHex(crc_packet);
							    MainWindowActivity.exchangeLog
							    .add("W_t: Время = "
							        + MainWindowActivity.currentTime() + ""
							        + "\n" + answer_crc_packet);
							    // Only bufferIndex is reset here; sendPacketCount no longer
							    // matters because this branch ends the transfer.
							    bufferIndex = 0;
							    int waitCounter = 0;
							    for (int waitStep = 0; waitStep <= 100; waitStep++) {
							        waitCounter++;
							        if (receivedCrc != null) {
							            Log.e("Insertion", "crc_bril = "
							                + bytesToHex(receivedCrc));
							            if (!Arrays.equals(receivedCrc, crc_packet)) {
							                Log.e("Insertion", "crc не совпало!");

							                if (retry >= 3) {
							                    result = ""
							                        + Insertion.this
							                        .getResources()
							                        .getString(
							                            R.string.error_communication);
							                    return result;
							                } else {

							                    retry++;

							                    receivedCrc = null;
							                    MainWindowActivity.chatService
							                    .write(dataBuffer);
							                    String answer_packet2 = bytesToHex(dataBuffer);
							                    MainWindowActivity.exchangeLog
							                    .add("W_t: Время = "
							                        + MainWindowActivity
							                        .currentTime()
							                        + "" + "\n"
							                        + answer_packet2);
							                    MainWindowActivity.chatService
							                    .write(crc_packet);
							                    String answer_crc_packet2 = bytesToHex(crc_packet);
							                    MainWindowActivity.exchangeLog
							                    .add("W_t: Время = "
							                        + MainWindowActivity
							                        .currentTime()
							                        + "" + "\n"
							                        + answer_crc_packet2);

							                }
							            }
							            if (Arrays.equals(receivedCrc, crc_packet)) {
							                Log.e("Insertion", "crc совпало!");
							                publishProgress(counterMin);
							                receivedCrc = null;
							                ackCount++;
							                BluetoothChatService.receivedText = "";
							                result = ""
							                    + Insertion.this
							                    .getResources().getString(
							                        R.string.insert_comp);
							                return result;
							            }

							        }
							        if (receivedCrc == null) {
							            try {
							                Thread.sleep(100);
							            } catch (InterruptedException e) {
							            }
							            if (waitCounter == 100) {
							                result = ""
							                    + Insertion.this
							                    .getResources()
							                    .getString(
							                        R.string.s10_error);
							                return result;
							            }
							        }
							    }
							    retry = 0;
							}

							// Advanced only after the current byte is stored. A send branch that
							// returns early leaves the loop without reaching this line.
							fileIndex++;
						}

					}

				} catch (IOException e) {
					e.printStackTrace();
					// Any read failure, including a file shorter than its reported length, ends
					// with the error_lc message.
					return "" + Insertion.this.getResources().getString(R.string.error_lc);
				}
			}
			// Reached only when the precondition at the top fails.
			return null;
		}

		protected void showResult(String result) {
			progressBar.setVisibility(View.GONE);
			progressLabel.setVisibility(View.GONE);
			insertButton.setVisibility(View.VISIBLE);
			selectedFileLabel.setVisibility(View.VISIBLE);
			exploreButton.setVisibility(View.VISIBLE);
			hintLabel.setVisibility(View.VISIBLE);
			sentCount = 0;
			ackCount = 0;
			// Reference comparison again: the "net" literal returned by insertFile matches, and no
			// toast is shown when no file was selected.
			if (result != "net" && selectedFilePath != null) {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG)
						.show();
			}
		}

		protected void updateProgress(Integer... values) {
			super.onProgressUpdate(values);
			// values[0] is the count of confirmed file bytes, measured against the maximum of
			// apk.length set in insertFile.
			progressBar.setProgress(values[0]);
		}

		/**
		 * Converts pairs of hex digits to bytes, padding only a 3-digit string with a leading
		 * zero. The callers here pass the 3-digit packet count and the 4-digit CRC, giving 2 bytes
		 * each.
		 */
		public final byte[] hexToBytes(String hex) {
			if (hex.length() == 3) {
				hex = "0" + hex;
			}
			int len = hex.length() >> 1;
			byte[] bytes = new byte[len];
			for (int i = 0; i < len; i++) {
				final int j = i << 1;
				bytes[i] = (byte) Integer.parseInt(hex.substring(j, j + 2), 16);
			}
			return bytes;
		}

		/**
		 * Computes the reflected CRC-CCITT: polynomial 0x8408 (0x1021 bit-reversed), start value
		 * 0xFFFF, low bit first, no final XOR. The value stays within 16 bits because it starts at
		 * 16 bits and only shifts right or XORs with 16-bit values.
		 */
		public String crc16(byte[] packet, int len) {
			int crc;

			crc = 0xffff;
			int i;
			for (i = 0; i < len; ++i) {
				crc ^= packet[i] & 0xff;
				for (int j = 8; j != 0; --j) {
					if ((crc & 1) != 0) {
						crc = (crc >> 1) ^ 0x8408;
					} else {
						crc >>= 1;
					}
				}
			}

			String packetHex = Integer.toHexString(crc);
			// Zero-pads to 4 digits so hexToBytes always yields two bytes; for example, a CRC of
			// 0x3A gives "003a".
			while (packetHex.length() != 4) {
				packetHex = "0" + packetHex;
			}
			return packetHex;
		}

		/**
		 * Produces two uppercase hex digits per byte, masking with 0xFF so negative bytes map to
		 * 80–FF. It is used for the exchange log and the debug log.
		 */
		public String bytesToHex(byte[] bytes) {
			char[] hexChars = new char[bytes.length * 2];
			for (int i = 0; i < bytes.length; i++) {
				int v = bytes[i] & 0xFF;
				hexChars[i * 2] = hexArray[v >>> 4];
				hexChars[i * 2 + 1] = hexArray[v & 0x0F];
			}
			return new String(hexChars);
		}
	}

}
