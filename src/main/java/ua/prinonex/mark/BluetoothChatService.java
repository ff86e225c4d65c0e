/*
 * Keeps one Bluetooth RFCOMM link on the Serial Port Profile UUID, either by waiting for an
 * incoming connection or by dialing a chosen device, and then hands the open socket to a reader
 * thread that also writes. Every state change goes through the synchronized setState, which posts
 * MESSAGE_STATE_CHANGE to the Handler given at construction; device name, toasts, received frames
 * and reply words reach that Handler as further messages. The reader splits incoming bytes into
 * 34-byte frames opened by 0x7e 0x7e, four-byte frames opened by 0x6d 0x6d, three-byte groups
 * after 0x3f, and short ASCII replies such as "ok" or "off". Results are also stored in public
 * static fields of other classes, and the static fields declared here are shared between the
 * reader thread and other classes.
 */
package ua.prinonex.mark;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import smd.ua.markV2.R;

public class BluetoothChatService
{
    /**
     * The well-known Serial Port Profile UUID, used both for the outgoing socket and for the
     * listening service record, so the remote end must use SPP as well.
     */
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final String TAG = "BluetoothChatService";

    /**
     * Link states, ordered from idle to connected; AcceptThread keeps accepting until the state
     * reaches STATE_CONNECTED.
     */
    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    /**
     * These are the what codes sent to the handler, and the receiving side switches on them.
     */
    static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * MESSAGE_READ carries the completed 34-byte frame array in obj, MESSAGE_WRITE the buffer just
     * sent, and MESSAGE_TOAST_LOG one byte's hex text; UPDATE_STATUS carries a reply word in obj.
     */
    static final int MESSAGE_READ = 2;
    static final int MESSAGE_WRITE = 3;
    static final int MESSAGE_DEVICE_NAME = 4;
    static final int MESSAGE_TOAST = 5;
    static final int UPDATE_STATUS = 6;
    static final int UPDATE_DIV_STATUS = 7;
    static final int MESSAGE_TOAST_LOG = 9;

    /**
     * Bundle keys under which MESSAGE_DEVICE_NAME and MESSAGE_TOAST pass their strings.
     */
    static final String DEVICE_NAME = "device_name";
    static final String TOAST = "toast";

    /**
     * When this equals "Main" (ignoring case), each byte that reaches reply matching is also
     * posted as MESSAGE_TOAST_LOG.
     */
    public static String currentScreen = "";
    /**
     * Reply letters collected so far; the reader clears it once a reply is handled or once the
     * text is no longer one of the accepted prefixes.
     */
    public static String receivedText = "";
    /**
     * If this equals "ok" when the link drops, connectionLost skips its toast once and resets the
     * field to "".
     */
    public static String lastReply = "";
    /**
     * Set to false while the current byte belongs to a frame, so that byte is kept out of reply
     * matching; it is set back to true after each byte.
     */
    public static boolean processingEnabled = true;

    private final BluetoothAdapter bluetoothAdapter;
    private final Handler handler;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private int state;

    /**
     * Starts in STATE_NONE with no thread running; start() or connect() must be called before any
     * data flows.
     */
    public BluetoothChatService(Context context, Handler handler)
    {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        state = STATE_NONE;
        this.handler = handler;
    }

    /**
     * arg1 of the posted message is the new state, so the handler sees each transition, including
     * a repeat of the same state.
     */
    private synchronized void setState(int state)
    {
        Log.d(TAG,"BluetoothService - setState() " + this.state + " -> " + state);
        this.state = state;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState()
    {
        return this.state;
    }

    /**
     * Drops any outgoing attempt and any live connection but keeps an AcceptThread that is already
     * running, then reports LISTEN. ConnectThread also calls this after a failed attempt to go
     * back to listening.
     */
    public synchronized void start()
    {
        Log.d(TAG,"start - BluetoothService ");
        if (this.connectThread != null)
        {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectedThread != null)
        {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        if (this.acceptThread == null)
        {
            this.acceptThread = new AcceptThread();
            this.acceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * A pending attempt is cancelled only while CONNECTING. The AcceptThread is left running, so
     * an incoming connection can still arrive; connected() then cancels whichever threads remain.
     */
    public synchronized void connect(BluetoothDevice device)
    {
        Log.d(TAG,"- BluetoothService connect to: " + device);
        if ((this.state == STATE_CONNECTING) && (this.connectThread != null))
        {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectedThread != null)
        {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        this.connectThread = new ConnectThread(device);
        this.connectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Reached from either ConnectThread or AcceptThread with a live socket. Every other thread is
     * cancelled before ConnectedThread takes the socket; cancelling AcceptThread closes its server
     * socket but not the socket it accepted.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
    {
        Log.d(TAG,"- BluetoothService connected");
        if (this.connectThread != null)
        {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectedThread != null)
        {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        if (this.acceptThread != null)
        {
            this.acceptThread.cancel();
            this.acceptThread = null;
        }
        this.connectedThread = new ConnectedThread(socket);
        this.connectedThread.start();
        // The device name is sent before the CONNECTED state change, so the handler receives the
        // name first.
        Message msg = this.handler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(DEVICE_NAME, device.getName());
        msg.setData(bundle);
        this.handler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    /**
     * Cancels all three threads and reports NONE; start() or connect() is needed to use the link
     * again.
     */
    public synchronized void stop()
    {
        Log.d(TAG,"- BluetoothService stop");
        if (this.connectThread != null)
        {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectedThread != null)
        {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        if (this.acceptThread != null)
        {
            this.acceptThread.cancel();
            this.acceptThread = null;
        }
        setState(STATE_NONE);
    }

    /**
     * The thread reference is read under the lock and the write happens outside it, so a slow
     * stream write does not block the synchronized methods. When not CONNECTED the bytes are
     * dropped, not queued.
     */
    public void write(byte[] out)
    {
        Log.d(TAG,"write - BluetoothService - ");
        ConnectedThread r;
        synchronized (this)
        {
            Log.d(TAG,"write_synchronized ");
            if (this.state != STATE_CONNECTED) {
                return;
            }
            r = this.connectedThread;
        }
        r.write(out);
    }

    /**
     * The outgoing connect failed: reports LISTEN and posts the lost_conn string as a toast; the
     * caller then runs start().
     */
    private void connectionFailed()
    {
        Log.d(TAG,"connection_faild");
        setState(STATE_LISTEN);
        Message msg = this.handler.obtainMessage(MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(TOAST,
                MainWindowActivity.context.getResources().getString(R.string.lost_conn));
        msg.setData(bundle);
        this.handler.sendMessage(msg);
    }

    /**
     * Posts the same toast as connectionFailed unless lastReply is "ok", in which case only
     * lastReply is cleared, so just one drop is silenced.
     */
    private void connectionLost()
    {
        Log.d(TAG,"Lost_connection");
        setState(STATE_LISTEN);

        if(lastReply.equalsIgnoreCase("ok")){
            lastReply = "";
        }
        else{
            Message msg = this.handler.obtainMessage(MESSAGE_TOAST);
            Bundle bundle = new Bundle();
            bundle.putString(TOAST,
                    MainWindowActivity.context.getResources().getString(R.string.lost_conn));
            msg.setData(bundle);
            this.handler.sendMessage(msg);
        }

    }

    /**
     * One outgoing attempt to a single device; the socket is created in the constructor and
     * connected in run().
     */
    private class ConnectThread extends Thread
    {
        private final BluetoothDevice device;
        private BluetoothSocket socket;

        public ConnectThread(BluetoothDevice device)
        {
            BluetoothSocket tmp = null;
            this.device = device;
            Log.i(TAG,"tmp = null");
            try
            {
                tmp = device.createRfcommSocketToServiceRecord(BluetoothChatService.SPP_UUID);
            }
            catch (IOException e)
            {
                Log.e(TAG,"- BluetoothService create() failed", e);
            }
            this.socket = tmp;
        }

        public void run()
        {
            Log.i(TAG,"- BluetoothService BEGIN mConnectThread");
            setName("ConnectThread");
            // Discovery is stopped first because an ongoing device scan slows down RFCOMM
            // connection attempts.
            bluetoothAdapter.cancelDiscovery();
            try
            {
                // Blocks until the link is up or fails; closing the socket through cancel() from
                // another thread makes it throw and takes the failure path.
                this.socket.connect();
                Log.d(TAG,"сокет подключение ");
            }
            catch (IOException e)
            {
                connectionFailed();
                try
                {
                    this.socket.close();
                }
                catch (IOException e2)
                {
                    Log.e(TAG,"- BluetoothService unable to close() socket during connection failure", e2);
                }
                // Returns to listening, which also starts an AcceptThread if none is running.
                BluetoothChatService.this.start();
                return;
            }
            // The reference is cleared first so that connected() does not cancel this thread and
            // close the very socket it is about to hand over.
            synchronized (BluetoothChatService.this)
            {
                BluetoothChatService.this.connectThread = null;
            }
            BluetoothChatService.this.connected(this.socket, this.device);
        }

        public void cancel()
        {
            try
            {
                Log.d(TAG,"Закрытие сокета");
                this.socket.close();
            }
            catch (IOException e)
            {
                Log.e(TAG,"- BluetoothService close() of connect socket failed", e);
            }
        }
    }

    /**
     * Server side: offers an SPP service record named "BluetoothChat" and accepts incoming
     * connections until the state becomes CONNECTED or accept() throws.
     */
    private class AcceptThread extends Thread
    {
        private final BluetoothServerSocket serverSocket;

        public AcceptThread()
        {
            BluetoothServerSocket tmp = null;
            try
            {
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord("BluetoothChat", SPP_UUID);
            }
            catch (IOException e)
            {
                Log.e(TAG,"listen() failed", e);
            }
            this.serverSocket = tmp;
        }

        public void run()
        {
            Log.d(TAG,"- BluetoothService BEGIN mAcceptThread" + this);
            setName("AcceptThread");
            while (BluetoothChatService.this.state != STATE_CONNECTED)
            {
                BluetoothSocket socket;
                try
                {
                    // Blocks until a peer connects; cancel() closes the server socket, which makes
                    // this throw and ends the loop through the break.
                    socket = this.serverSocket.accept();
                    Log.d(TAG,"сокет accept");
                }
                catch (IOException e)
                {
                    Log.e(TAG,"- BluetoothService accept() failed", e);
                    break;
                }
                if (socket != null)
                {
                    synchronized (BluetoothChatService.this)
                    {
                        // In LISTEN or CONNECTING the incoming socket is taken, and that also
                        // cancels any outgoing attempt; in CONNECTED or NONE the extra socket is
                        // closed.
                        switch (BluetoothChatService.this.state)
                        {
                            case STATE_CONNECTING:
                            case STATE_LISTEN:
                                BluetoothChatService.this.connected(socket, socket.getRemoteDevice());
                                break;
                            case STATE_CONNECTED:
                            case STATE_NONE:
                                try
                                {
                                    socket.close();
                                }
                                catch (IOException e1)
                                {
                                    Log.e(TAG,"- BluetoothService Could not close unwanted socket", e1);
                                }
                        }
                    }
                }
            }
            Log.i(TAG,"- BluetoothService END mAcceptThread");
        }

        public void cancel()
        {
            Log.d(TAG,"- BluetoothService cancel " + this);
            try
            {
                this.serverSocket.close();
            }
            catch (IOException e)
            {
                Log.e(TAG,"- BluetoothService close() of server failed", e);
            }
        }
    }

    /**
     * Owns the connected socket: run() parses incoming bytes and write() sends, with cancel()
     * closing the socket from outside.
     */
    private class ConnectedThread extends Thread
    {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket)
        {
            Log.d(TAG,"create ConnectedThread");
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try
            {   Log.i(TAG,"tmpsocet");
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch (IOException e)
            {
                Log.e(TAG,"temp sockets not created", e);
            }
            this.inputStream = tmpIn;
            this.outputStream = tmpOut;
            Log.i(TAG,"tmpIN");
        }

        public void run()
        {
            Log.i(TAG, "ConnectedThread run");
            byte[] buffer = null;

            // 0/1 flags for an open 0x7e frame and an open 0x6d frame. count is a single position
            // shared by both frame kinds and is also reset by each handled reply.
            int dataFrameOpen = 0;
            int crcFrameOpen = 0;

            byte[] dataFrame = new byte[34];
            int count = 0;

            byte[] crcFrame = new byte[4];

            boolean isDataValid = true;
            // Position inside a 0x3f group: 0 waits for 0x3f, and 1 to 3 are the bytes that follow
            // it.
            int signalCount = 0;
            byte[] signalFrame = new byte[4];
            boolean inSignalFrame = false;
            //счётчик принятых пакетов
            int packetCount = 0;
            // Ends after an "off" reply or after any exception.
            while (isDataValid)
            {
                try
                {
                    //Сбрасываем накопленный текст, если он не начало известного ответа
                    if (receivedText.length() == 1) {
                        if ((!receivedText.equalsIgnoreCase("o")) &&
                                (!receivedText.equalsIgnoreCase("n")) &&
                                (!receivedText.equalsIgnoreCase("e"))) {
                            Log.d(TAG,"Не равин = " + receivedText);
                            receivedText = "";
                        }
                        else{
                            Log.d(TAG,"Равин = " + receivedText);
                        }
                    }

                    // Two or more letters survive only as one of these words or prefixes: "of" is
                    // kept to wait for "f", while "ko" is cleared.
                    if (receivedText.length() >= 2) {
                        if ((!receivedText.equalsIgnoreCase("ok")) &&
                                (!receivedText.equalsIgnoreCase("no")) &&
                                (!receivedText.equalsIgnoreCase("ne")) &&
                                (!receivedText.equalsIgnoreCase("net")) &&
                                (!receivedText.equalsIgnoreCase("of")) &&
                                (!receivedText.equalsIgnoreCase("off")) &&
                                (!receivedText.equalsIgnoreCase("en")) &&
                                (!receivedText.equalsIgnoreCase("end"))) {
                            Log.d(TAG,"Не равин = " + receivedText);
                            receivedText = "";
                        }
                        else{
                            Log.d(TAG,"Равин = " + receivedText);
                        }
                    }

                    // The buffer is sized by available(), so each pass reads only bytes that have
                    // already arrived; with none, the array is empty and the loop goes round
                    // again.
                    buffer = new byte[this.inputStream.available()];
                    this.inputStream.read(buffer);

                    // One byte can pass through several blocks in turn: the 0x7e frame, the 0x3f
                    // group, the 0x6d frame and then reply matching.
                    for (byte b : buffer)
                    {
                        // A 34-byte frame opens with two 0x7e bytes. Until dataFrameOpen is set, only
                        // 0x7e bytes enter here: the first goes to dataFrame[0] through the check
                        // below, and the second sets dataFrameOpen. From then on, every byte is stored
                        // up to index 33. Inside a frame, processingEnabled is false, so the byte
                        // skips the reply-letter matching. It still passes the 0x3f and 0x6d
                        // checks.
                        if ((b == 0x7e) || (dataFrameOpen == 1)) {
                            processingEnabled = false;
                            Log.d(TAG,"flag = " + processingEnabled);
                            //Проверяем на стартовое и конечное слово
                            if ((dataFrame[0] == 0x7e) || ((dataFrameOpen == 1) && (count != 0))) {
                                dataFrameOpen = 1;//флаг при котором запись пакета идет пока не дойдет до конца пакета (кадра)
                                //записываем пакет
                                if (count == 33) {
                                    dataFrame[count] = b;
                                    String frameHex = bytesToHex(dataFrame);

                                    packetCount++;
                                    Log.d(TAG,"Считало №" + packetCount + " = " + frameHex);
                                    char[] frameChars = frameHex.toCharArray();
                                    if ((dataFrame[0] == 0x7e) && (dataFrame[1] == 0x7e)) {
                                        receivedText = "";
                                        // The handler gets the frame array itself as obj, with
                                        // arg1 = 34.
                                        handler.obtainMessage(MESSAGE_READ,dataFrame.length, -1, dataFrame).sendToTarget();
                                        // Hex positions 4 and 5 are the two digits of byte 2, so
                                        // this requires byte 2 to be 0x15. Positions 34 and 35 are
                                        // the digits of byte 17, and neither may be '0'. For
                                        // example, byte 17 = 0x12 passes but 0x10 fails.
                                        if ((frameChars[4] == '1') && (frameChars[5] == '5') &&
                                                (frameChars[34] != '0') &&(frameChars[35] != '0')) {
                                            Last_Coord.receivedData=frameHex;
                                            Last_Coord_google_map.receivedData=frameHex;
                                            Log.d(TAG,"Last_Coord.data = " + frameHex);
                                        }
                                        // A fresh array is used instead of clearing the old one,
                                        // because the old one was just handed to the handler in
                                        // MESSAGE_READ. This also clears dataFrame[0], so the
                                        // next frame again needs its opening 0x7e.
                                        dataFrame = new byte[34];
                                        dataFrameOpen = 0;
                                    }
                                    else {
                                        // The frame stays open with count back at 0. dataFrame[0]
                                        // keeps its old value, so the following bytes are stored
                                        // again from index 0.
                                        dataFrameOpen = 1;
                                    }
                                    // continue skips every later block for this final byte, so
                                    // processingEnabled is set back here because the reset at the
                                    // end of the loop body is skipped.
                                    count = 0;
                                    Log.d(TAG,"------------------------------------------------------------------");
                                    processingEnabled = true;
                                    Log.d(TAG,"flag = " + processingEnabled);
                                    continue;
                                }
                                dataFrame[count] = b;
                                count++;
                            }

                            // Stores the first 0x7e of a frame at index 0 when no frame is in
                            // progress; this is what makes the second 0x7e enter the branch above.
                            if ((b == 0x7e) && (count == 0)) {
                                dataFrame[count] = b;
                                count++;
                            }
                        }

                        //приём слова разделителя блока данных
                        if (((b == 0x3f) && (signalCount == 0)) || (inSignalFrame)) {
                            processingEnabled = false;
                            Log.d(TAG,"блок3");
                            inSignalFrame = true;
                            // A 0x3f byte arms this block, and the next three bytes go to
                            // signalFrame[1..3]. signalFrame[0] is never written, so it stays 0. Worked: 3F
                            // 12 34 56 gives "00123456" in Find_Div.data_from_bt.
                            if (signalCount != 0) {

                                signalFrame[signalCount] = b;
                                if (signalCount == 3) {
                                    String signalHex = bytesToHex(signalFrame);
                                    Log.d(TAG,"сброс блок3 = " + signalHex);
                                    // -1 so that the increment below leaves signalCount at 0, ready for
                                    // the next 0x3f.
                                    signalCount = -1;
                                    inSignalFrame = false;
                                    Find_Div.data_from_bt = signalHex;
                                }
                            }
                            signalCount++;
                        }
                        // A 0x6d frame is four bytes: 6D 6D followed by two CRC bytes. It starts
                        // like the 0x7e frame: until crcFrameOpen is set, only 0x6d bytes enter, the
                        // first is stored at index 0 by the check below, and the second sets
                        // crcFrameOpen.
                        if (((b == 0x6d) && (crcFrameOpen != 1)) || (crcFrameOpen == 1)) {
                            processingEnabled = false;
                            Log.d(TAG,"flag = " + processingEnabled);
                            //Проверяем на стартовое и конечное слово
                            if ((crcFrame[0] == 0x6d) || ((crcFrameOpen == 1) && (count != 0))) {
                                crcFrameOpen = 1;//флаг при котором запись пакета идет пока не дойдет до конца пакета (кадра)
                                //записываем пакет
                                if (count == 3) {
                                    crcFrame[count] = b;
                                    String crcHex = bytesToHex(crcFrame);

                                    packetCount++;
                                    Log.d(TAG,"Считало hex 4b " + packetCount + " = " + crcHex);

                                    char[] frameChars = crcHex.toCharArray();

                                    if ((crcFrame[0] == 0x6d) && (crcFrame[1] == 0x6d)) {
                                        crcFrameOpen = 0;
                                        // Indices 2 and 3 become Insertion.receivedCrc; for
                                        // example, 6D 6D A1 B2 gives the two bytes A1 B2.
                                        byte[] crc = Arrays.copyOfRange(crcFrame, 2, 4);
                                        Log.d(TAG,"получен crc от брелка");

                                        Insertion.receivedCrc = crc;
                                        receivedText = "";
                                        // The new array clears crcFrame[0], so the next frame must
                                        // again start with 0x6d.
                                        crcFrame = new byte[4];
                                    }
                                    else {
                                        crcFrameOpen = 1;
                                    }
                                    Log.d(TAG,"------------------------------------------------------------------");
                                    // Reply text is cleared whether or not the frame started with
                                    // 6D 6D.
                                    receivedText = "";
                                    processingEnabled = true;
                                    Log.d(TAG,"flag = " + processingEnabled);
                                    count = 0;
                                    // As with the 0x7e frame, continue keeps this byte out of
                                    // reply matching and skips the reset at the end of the loop
                                    // body.
                                    continue;
                                }
                                crcFrame[count] = b;
                                count++;
                            }

                            if ((b == 0x6d) && (count == 0)) {
                                crcFrame[count] = b;
                                count++;
                            }
                        }
                        //проверяем на наличие слов разделителей в кадре блока данных
                        if (processingEnabled) {
                            char letter = (char) b;
                            Log.d(TAG,"b = " + letter);
                            // b is a signed byte, so bytes above 0x7F show as eight hex digits
                            // here, for example 0x80 as ffffff80.
                            if (currentScreen.equalsIgnoreCase("Main"))
                                handler.obtainMessage(MESSAGE_TOAST_LOG,
                                        2, -1, Integer.toHexString(b)).sendToTarget();

                            Log.d(TAG,"байт_Hex = " + Integer.toHexString(b) + " байт = " + b);
                            //проверка на совпадение ответов от брелка
                            if (
                                    ((letter == 0x6f)) | //o
                                            ((letter == 0x6b)) | //k
                                            ((letter == 0x6e)) | //n
                                            ((letter == 0x65)) | //e
                                            ((letter == 0x74)) | //t
                                            ((letter == 0x64)) | //d
                                            ((letter == 0x66))   //f
                                    ) {
                                // Only these seven letters are appended; any other byte leaves
                                // receivedText unchanged, and the length checks then prune it.
                                receivedText += Character.toString((char) letter);
                            }
                            Log.d(TAG,"byte = " + b + " : = " + count);

                            // Each completed word sets status fields in other classes and posts
                            // UPDATE_STATUS with the word in obj; arg1 is 2 for "ok" and "no" and
                            // 3 for "net", "end" and "off". Resetting count also restarts the
                            // shared frame position at 0.
                            if (receivedText.equalsIgnoreCase("ok")) {
                                Log.d(TAG,"OK = " + receivedText);

                                Insertion.responseStatus = "ok";
                                Insertion_Trinket.insertStatus = "ok";
                                Config_work_vs_Profil.transferStatus = "ok";
                                Send18Task.response = "ok";
                                handler.obtainMessage(UPDATE_STATUS, 2, -1, "ok").sendToTarget();
                                receivedText = "";
                                count = 0;
                            }
                            if (receivedText.equalsIgnoreCase("no")) {
                                Log.d(TAG,"OK = " + receivedText);
                                Insertion_Trinket.insertStatus = "no";
                                Send18Task.response = "no";
                                Config_work_vs_Profil.transferStatus = "no";

                                handler.obtainMessage(UPDATE_STATUS, 2, -1, "no").sendToTarget();
                                receivedText = "";
                                count = 0;
                            }
                            // Three-letter words build up through kept prefixes: n, e, t gives
                            // "n", then "ne", then "net".
                            if (receivedText.equalsIgnoreCase("net")) {
                                Log.d(TAG,"OK = " + receivedText);

                                Insertion.responseStatus = "net";
                                Insertion_Trinket.insertStatus = "net";
                                Config_work_vs_Profil.transferStatus = "net";

                                handler.obtainMessage(UPDATE_DIV_STATUS,0,0,"").sendToTarget();
                                handler.obtainMessage(UPDATE_STATUS, 3, -1, "net").sendToTarget();
                                receivedText = "";
                                count = 0;
                            }
                            if (receivedText.equalsIgnoreCase("end")) {
                                Log.d(TAG,"OK = " + receivedText);
                                handler.obtainMessage(UPDATE_STATUS, 3, -1, "end").sendToTarget();
                                receivedText = "";
                                count = 0;
                            }
                            // The link is shut from this side: LISTEN is reported and the socket
                            // closed, and the loop stops after the rest of this batch.
                            // connectionLost is not called, so no toast appears.
                            if (receivedText.equalsIgnoreCase("off")) {
                                Log.d(TAG,"OK = " + receivedText);
                                handler.obtainMessage(UPDATE_STATUS, 3, -1, "off").sendToTarget();
                                BluetoothChatService.this.setState(STATE_LISTEN);
                                this.socket.close();
                                receivedText = "";
                                count = 0;
                                isDataValid = false;
                            }
                        }
                        processingEnabled = true;
                        Log.d(TAG,"flag = " + processingEnabled);
                        // Unlike the check at the top of the loop, this runs after every byte, so
                        // a two-letter text that is not a kept word or prefix is dropped at once.
                        if (receivedText.length() == 2) {
                            if ((receivedText.equalsIgnoreCase("ok")) ||
                                    (receivedText.equalsIgnoreCase("no")) ||
                                    (receivedText.equalsIgnoreCase("ne")) ||
                                    (receivedText.equalsIgnoreCase("of")) ||
                                    (receivedText.equalsIgnoreCase("en"))) {
                                Log.d(TAG,"Равин = " + receivedText);
                            }
                            else{
                                Log.d(TAG,"Не равин = " + receivedText);
                                receivedText = "";
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG,"disconnected", e);
                    connectionLost();
                    try {
                        this.socket.close();
                    }
                    catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    isDataValid = false;
                }
            }
        }

        /**
         * MESSAGE_WRITE carries the same array that was written; if the write throws, it is only
         * logged and no message is sent.
         */
        public void write(byte[] buffer)
        {
            Log.d(TAG,"Write");
            try
            {
                this.outputStream.write(buffer);
                handler.obtainMessage(MESSAGE_WRITE,-1,-1, buffer).sendToTarget();
            }
            catch (IOException e)
            {
                Log.e(TAG,"Exception during write", e);
            }
        }

        /**
         * Closing the socket is the only way the service stops this thread from outside.
         */
        public void cancel()
        {
            try
            {
                this.socket.close();
            }
            catch (IOException e){
                Log.e(TAG,"close() of connect socket failed", e);
            }
        }
    }

    /**
     * Uppercase digits, so bytesToHex output uses A to F.
     */
    protected static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Two characters per byte, high nibble first. Masking with 0xFF removes sign extension, so
     * byte -1 gives v = 255 and "FF", and a 34-byte frame gives 68 characters.
     */
    public static String bytesToHex(byte[] bytes) {

        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }
}
