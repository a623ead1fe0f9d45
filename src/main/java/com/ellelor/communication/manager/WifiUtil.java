/*
 * Finds devices on the local Wi-Fi network over UDP and then watches whether a chosen one keeps
 * answering. A single timer task sends a fixed probe to port 10000 from a socket bound to port
 * 8000, and a WifiCommThread given that socket passes each reply to searchCallback. Discovery
 * probes every second and forwards replies to listeners. Slow broadcast probes every 5 seconds and
 * counts down a lifetime per tracked MAC, reporting a disconnect when one runs out. init2 must
 * come first, since sending and starting the thread use what it stores.
 */
package com.ellelor.communication.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.wifi.UdpSearchCallback;
import com.ellelor.communication.base.wifi.WifiCommThread;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

class WifiUtil {

    private static final byte[] DISCOVERY_PACKET = {(byte) 0xb0, 0x04, 0x00, 0x00, (byte) 0xff, (byte) 0xd0, (byte) 0xcf};

    private Context context;

    private ConnectivityManager connectivityManager;

    private BaseCommCallback callback;

    /**
     * Bound to local port 8000 by startCommThread and shared by the probe sender and the comm
     * thread; null until the first startCommThread.
     */
    private DatagramSocket socket;

    private WifiCommThread commThread;

    private static class InstanceHolder {
        static final WifiUtil INSTANCE = new WifiUtil();
    }

    private WifiUtil() {
    }

    public static WifiUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public interface WifiSearchListener {
        void onDeviceFound(String mac, byte[] data);
    }

    private Set<WifiSearchListener> listeners = new HashSet<>();

    private UdpSearchCallback searchCallback = new UdpSearchCallback() {
        @Override
        public void searchUdpNotify(byte[] response) {

            // The MAC is the span between offsets length-7 and length-2, for a 20-byte reply
            // offsets 13 to 18, rendered as hex; it keys both deviceTimeouts and the listener
            // calls.
            String mac = ByteBufferUtil.Bytes2HexString(ByteBufferUtil.bytesCutt(response.length - 7, response.length - 2, response));
            Log.d("WifiUtil", "searchUdpNotify() mac = " + mac);

            // reset the countdown used to detect disconnected devices
            if (slowBroadcast && deviceTimeouts.containsKey(mac)) {
                deviceTimeouts.put(mac, 6);
            }

            // During slow broadcast, replies only refresh countdowns and listeners hear nothing; a
            // reply from a MAC not already tracked adds no entry.
            if (!slowBroadcast) {
                for (WifiSearchListener listener : listeners) {
                    // Listeners get the bytes bytesCutt takes from offset 6 to length-8, leaving
                    // out the reply's head and tail.
                    listener.onDeviceFound(mac, ByteBufferUtil.bytesCutt(6, response.length - 8, response));
                }
            }
        }
    };

    /**
     * Where the probe goes: the broadcast address, or the address a "wifi-search.properties"
     * resource on the class path names under "search.address".
     */
    private static String searchAddress() {
        Properties settings = new Properties();
        try (InputStream in = WifiUtil.class.getClassLoader().getResourceAsStream("wifi-search.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The default applies when the resource is missing, fails to load or lacks the key; the
        // resource is read again on every send.
        return settings.getProperty("search.address", "255.255.255.255");
    }

    private void sendUdpPacket() {
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // No probe leaves unless Wi-Fi is connected; that tick is skipped and the timer keeps
        // running.
        if (networkInfo.getState() != NetworkInfo.State.CONNECTED) {
            Log.d("WifiUtil", "Wifi is disabled, so not send UDP package.");
            return;
        }

        if (socket == null) {
            Log.e("WifiUtil", "sendUDPPackage() udp package is null.");
            return;
        }

        try {
            InetAddress broadcast = InetAddress.getByName(searchAddress());
            DatagramPacket sendPacket = new DatagramPacket(DISCOVERY_PACKET, DISCOVERY_PACKET.length, broadcast, 10000);
            socket.send(sendPacket);

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One timer serves both modes, and timerTask holds the task scheduled on it, which each start
     * method cancels before scheduling its own so the modes do not probe side by side.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask = null;
    /**
     * Maps a MAC to the ticks left before it is reported disconnected; it is a concurrent map
     * because the timer thread iterates and removes entries while startSlowBroadcast2 and
     * searchUdpNotify write them.
     */
    private Map<String, Integer> deviceTimeouts = new ConcurrentHashMap<>();
    private boolean slowBroadcast = false;

    public void init2(Context context, BaseCommCallback callback) {
        if (context == null) {
            throw new NullPointerException("WifiUtil init(), context is null.");
        }

        this.context = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.callback = callback;
    }

    public void addListener(WifiSearchListener listener) {
        this.listeners.add(listener);
    }

    public void startSlowBroadcast2(String mac) {
        Log.d("WifiUtil", "startSlowBroadcast()");

        slowBroadcast = true;
        // With a 5000 ms period, 6 means six silent ticks: the immediate first tick takes it to 5,
        // and the tick about 25 seconds later reaches 0 and reports the device.
        deviceTimeouts.put(mac, 6);

        if (timerTask != null) {
            timerTask.cancel();
        }

        startCommThread();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                sendUdpPacket();

                for (Iterator<Map.Entry<String, Integer>> iterator = deviceTimeouts.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, Integer> entry = iterator.next();
                    int timeout = entry.getValue() - 1;
                    if (timeout > 0) {
                        entry.setValue(timeout);
                    }
                    else {
                        if (callback != null) {
                            callback.onConnectionStateChange(entry.getKey(), "HS5", 2, 0, null);
                        }
                        // Removing the entry makes each expired device get reported once.
                        iterator.remove();
                    }
                }
            }
        };

        timer.schedule(timerTask, 0, 5000);
    }

    public void stopByDisconnect2() {
        Log.d("WifiUtil", "stopByDisconnect()");

        slowBroadcast = false;
        deviceTimeouts.clear();
        stopCommThread();

        if (timerTask != null) {
            timerTask.cancel();
        }

        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Any earlier thread is stopped and the old socket closed before port 8000 is bound again,
     * because the port can be bound only once at a time.
     */
    public void startCommThread() {
        if (commThread != null) {
            commThread.stopThread();
        }

        try {
            if (socket != null) {
                socket.close();
            }
            socket = new DatagramSocket(8000);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        commThread = new WifiCommThread(searchCallback, context, socket, wifiManager);
        commThread.start();
    }

    public void stopCommThread() {
        if (commThread != null) {
            commThread.stopThread();
            commThread = null;
        }
    }

    public WifiCommThread getCommThread() {
        return commThread;
    }

    public void startDiscovery2() {
        Log.d("WifiUtil", "startDiscovery()");

        // Slow broadcast owns the timer, and starting discovery would cancel its countdown task,
        // so discovery waits until stopByDisconnect2 ends that mode.
        if (slowBroadcast) {
            Log.d("WifiUtil", "startDiscovery() is in slow broadcast, so not start discovery.");
            return;
        }

        if (timerTask != null) {
            timerTask.cancel();
        }

        startCommThread();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                sendUdpPacket();
            }
        };

        timer.schedule(timerTask, 0, 1000);
    }

    public void stopDiscovery2() {
        Log.d("WifiUtil", "stopDiscovery()");

        // Likewise the thread and socket that slow broadcast still needs are left running.
        if (slowBroadcast) {
            Log.d("WifiUtil", "stopDiscovery() is in slow broadcast, so not stop thread.");
            return;
        }

        stopCommThread();

        if (timerTask != null) {
            timerTask.cancel();
        }

        if (socket != null) {
            socket.close();
        }
    }
}
