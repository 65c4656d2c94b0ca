/*
 * Sends bulb commands over TCP on the IntentService worker thread. Each request carries the real
 * command as a nested intent under EXTRA_ORIGIN_INTENT. A write packs a 48-bit value into an
 * 8-byte frame and sends it to port 8080 at the static ip. A read sends a query frame, reads 8
 * bytes back into the same buffer, decodes them into a long and broadcasts the nested intent
 * locally. A single socket field links the send step (flag 1) to the read step (flag 2), and that
 * socket is closed by the read or in onDestroy.
 */
package com.cynero.inlit;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class BulbIntentService extends IntentService {
    private static final String CLASS_NAME = "BulbIntentService";

    public static final String EXTRA_ORIGIN_INTENT = "EXTRA_ORIGIN_INTENT";
    public static final String EXTRA_DATA_DEBUG = "EXTRA_DATA_DEBUG";
    public static final String EXTRA_DATA_TIMER = "EXTRA_DATA_TIMER";
    public static final String EXTRA_DATA_TYPEOF = "EXTRA_DATA_TYPEOF";
    public static final String EXTRA_DATA_CLR_B = "EXTRA_DATA_CLR_B";
    public static final String EXTRA_DATA_CLR_E = "EXTRA_DATA_CLR_E";
    public static final String EXTRA_DATA_CBWRGB = "EXTRA_DATA_CBWRGB";
    public static final String EXTRA_ROUTER_SSID = "EXTRA_ROUTER_SSID";
    public static final String EXTRA_ROUTER_PSWD = "EXTRA_ROUTER_PSWD";
    public static final String ACTION_WRITE_DATA = "ACTION_WRITE_DATA";
    public static final String ACTION_READ_DATA = "ACTION_READ_DATA";
    public static final String ACTION_ABORT_OPT = "ACTION_ABORT_OPT";
    public static final String ACTION_UPDATE_DEVS = "ACTION_UPDATE_DEVS";
    public static final String ACTION_CONFIG_DEV = "ACTION_CONFIG_DEV";
    public static final String EXTRA_DEVICE_HW_ADDR = "EXTRA_DEVICE_HW_ADDR";
    public static final String EXTRA_DEVICE_IP_ADDR = "EXTRA_DEVICE_IP_ADDR";
    /**
     * The host that every frame goes to; it is static, so all instances share it.
     */
    static String ip = "";
    /**
     * Used both as the connect limit and as the read limit, so a silent device fails after about 3
     * s, and onHandleIntent catches the exception.
     */
    private static final int SOCKET_TIMEOUT_MS = 3000;
    /**
     * Opened by a flag 1 call and closed by a flag 2 call, by the next flag 1 call, or in
     * onDestroy.
     */
    private Socket mSocket = null;

    private static final String TAG = "BulbIntentService";

    /**这个构造函数是必须要有的，用于所有意图请求的工作线程
    */
    public BulbIntentService() {
        super("BulbIntentService");
        Log.d(CLASS_NAME, "BolbIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(CLASS_NAME, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            closeSocket();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(CLASS_NAME, "onDestroy");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // super must run so that IntentService queues the intent for onHandleIntent;
        // START_NOT_STICKY stops the system from restarting the service after it kills it.
        super.onStartCommand(intent, flags, startId);
        Log.d(CLASS_NAME, "onStartCommand(intent="+intent+"flags="+flags+"startId="+startId);
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(final Intent i) {
        Log.d(CLASS_NAME, "onHandleIntent");
        try {
            // The outer intent only carries the command; the action and the extras are read from
            // this nested one.
            Intent intent = i.getParcelableExtra(EXTRA_ORIGIN_INTENT);
            // A missing nested intent or action is dropped silently.
            if (null == intent || null == intent.getAction()) return;

            if (intent.getAction().equals(BulbIntentService.ACTION_WRITE_DATA)) {
                Bundle bundle = intent.getExtras();
                // The value sits under the key EXTRA_DATA_TYPEOF names, else under EXTRA_DATA_CBWRGB.
                long data = bundle.getLong(bundle.getString(EXTRA_DATA_TYPEOF, EXTRA_DATA_CBWRGB));
                // Frame layout: header 115, then bits 0-47 low byte first, then trailer 101;
                // higher bits are dropped. Example: data 0x0000FF000000 puts 0xFF in byte 4 and
                // zero in bytes 1-3, 5 and 6.
                byte[] buffer = {
                    115,//消息头
                    (byte)((data >> 0)&0xFF),
                    (byte)((data >> 8)&0xFF),
                    (byte)((data >> 16)&0xFF),
                    (byte)((data >> 24)&0xFF),
                    (byte)((data >> 32)&0xFF),
                    (byte)((data >> 40)&0xFF),
                    101,
                };
                Log.d(TAG, String.format("data:%x",data));

                // The write waits for no reply; its socket stays open until the next flag 1 call
                // or onDestroy.
                wifiSocket(ip, 8080, buffer, buffer.length, 1);
            } else if (intent.getAction().equals(BulbIntentService.ACTION_READ_DATA)) {
                long data = 0x3FFFFFFFFFFFL;
                // Read frame: bytes 1-5 are 0xFF (bits 0-39 of 0x3FFFFFFFFFFF), then the fixed
                // byte 3 and trailer 101.
                byte[] buffer = {
                        115,
                        (byte)((data >> 0)&0xFF),
                        (byte)((data >> 8)&0xFF),
                        (byte)((data >> 16)&0xFF),
                        (byte)((data >> 24)&0xFF),
                        (byte)((data >> 32)&0xFF),
                        3,
                        101,
                };

                // Both calls must use the same buffer, because the second one overwrites all 8
                // bytes with the reply; readFully throws EOFException if the peer closes before 8
                // bytes arrive.
                wifiSocket(ip, 8080, buffer, buffer.length, 1);
                wifiSocket(ip, 8080, buffer, buffer.length, 2);

                // Rebuilds bytes 1-6 of the reply, low byte first. Each "&0xFF" stops a negative
                // byte from sign-extending: (byte)0xFF is -1, and unmasked it would set every high
                // bit of the result.
                data = (((long)buffer[1]&0xFF)<<0)|(((long)buffer[2]&0xFF)<<8)|
                       (((long)buffer[3]&0xFF)<<16)|(((long)buffer[4]&0xFF)<<24)|
                       (((long)buffer[5]&0xFF)<<32)|(((long)buffer[6]&0xFF)<<40);
                // The value is stored on the nested intent, which is then broadcast.
                intent.putExtra(BulbIntentService.EXTRA_DATA_DEBUG, data);
                // The request goes out as ACTION_UPDATE_DEVS with the decoded reply, delivered
                // only to receivers registered with LocalBroadcastManager in this process.
                LocalBroadcastManager.getInstance(BulbIntentService.this).sendBroadcast(intent.setAction(ACTION_UPDATE_DEVS));
            }
        } catch (Exception e) {
            // Any failure, such as a timeout or a refused connection, is only printed; for a
            // failed read no broadcast is sent.
            e.printStackTrace();
        }
    }

    /**
     * flag 1 opens a new connection to ip:port and sends size bytes of buffer; flag 2 reads size
     * bytes back into buffer from that connection and closes it. Returns the byte count.
     */
    private int wifiSocket(String ip,
                                            int port,
                                            byte[] buffer,
                                            int size,
                                            int flag) throws IOException {
        if (flag == 1) {
            // Drops any earlier connection so each send starts on a fresh socket.
            closeSocket();
            mSocket = new Socket();
            mSocket.connect(new InetSocketAddress(ip, port), SOCKET_TIMEOUT_MS);
            mSocket.setSoTimeout(SOCKET_TIMEOUT_MS);
            mSocket.getOutputStream().write(buffer, 0, size);
            mSocket.getOutputStream().flush();
        } else if (flag == 2) {
            // Needs the socket that a prior flag 1 call on this instance opened.
            new DataInputStream(mSocket.getInputStream()).readFully(buffer, 0, size);
            closeSocket();
        }
        // Returns size whatever happened; any flag other than 1 or 2 does nothing.
        return size;
    }

    private void closeSocket() throws IOException {
        if (mSocket != null) {
            mSocket.close();
            // Nulling the field makes a second close a no-op.
            mSocket = null;
        }
    }
}
