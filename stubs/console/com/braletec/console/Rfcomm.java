/*
 * The host's part of Bluetooth RFCOMM (the serial port profile), as Robolectric shadows
 * (robolectric.properties): the channel the app listens on (BluetoothServerSocket from
 * BluetoothAdapter.listenUsingRfcommWithServiceRecord) and the ones it opens to a device
 * (BluetoothSocket from BluetoothDevice.create[Insecure]RfcommSocketToServiceRecord) carry their
 * bytes over loopback sockets. The devices of stubs/servers (the cash register, the RS232 adapter,
 * the smart POS) listen and connect here under their Bluetooth addresses; the terminal is
 * Host.Bluetooth.ADDRESS.
 */
package com.braletec.console;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Rfcomm {
    private static final Map<String, ServerSocket> LISTENING = new ConcurrentHashMap<>();
    private static final Map<Integer, String> CALLERS = new ConcurrentHashMap<>();

    /** A device at this address listens; its callers come in on the returned socket. */
    public static ServerSocket listen(String address) throws IOException {
        ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        LISTENING.put(address.toUpperCase(), server);
        return server;
    }

    /** The device at from opens a channel to the one at to (an IOException when none listens there). */
    public static Socket connect(String from, String to) throws IOException {
        ServerSocket server = to == null ? null : LISTENING.get(to.toUpperCase());
        if (server == null || server.isClosed()) {
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        Socket socket = new Socket();
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        CALLERS.put(socket.getLocalPort(), from);
        socket.connect(server.getLocalSocketAddress());
        return socket;
    }

    /** The address of the device that opened this accepted channel. */
    public static String caller(Socket accepted) {
        return CALLERS.getOrDefault(accepted.getPort(), "00:00:00:00:00:00");
    }

    /** The person pairs the terminal with this device (Android's Bluetooth settings). */
    public static void pair(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadow.setBondedDevices(bonded);
    }

    private static BluetoothSocket socket(String remote, Socket channel) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowSocket shadow = Shadow.extract(socket);
        shadow.remote = remote;
        shadow.channel = channel;
        return socket;
    }

    /** The app's listening channel, at the terminal's own address (opened at its first accept). */
    @Implements(BluetoothServerSocket.class)
    public static class ShadowServerSocket {
        private ServerSocket server;
        private boolean closed;

        @Implementation
        protected BluetoothSocket accept(int timeout) throws IOException {
            ServerSocket s;
            synchronized (this) {
                if (closed) {
                    throw new IOException("bt socket closed");
                }
                if (server == null) {
                    server = listen(Host.Bluetooth.ADDRESS);
                }
                s = server;
            }
            s.setSoTimeout(Math.max(timeout, 0));
            Socket channel = s.accept();
            return socket(caller(channel), channel);
        }

        @Implementation
        protected synchronized void close() throws IOException {
            closed = true;
            if (server != null) {
                server.close();
            }
        }
    }

    /** A channel of the app's: to the device it names, or one a device opened to the app. */
    @Implements(BluetoothSocket.class)
    public static class ShadowSocket {
        private String remote;
        private Socket channel;

        @Implementation
        protected void connect() throws IOException {
            if (channel == null) {
                channel = Rfcomm.connect(Host.Bluetooth.ADDRESS, remote);
            }
        }

        @Implementation
        protected InputStream getInputStream() throws IOException {
            return connected().getInputStream();
        }

        @Implementation
        protected OutputStream getOutputStream() throws IOException {
            return connected().getOutputStream();
        }

        @Implementation
        protected boolean isConnected() {
            return channel != null && !channel.isClosed();
        }

        @Implementation
        protected BluetoothDevice getRemoteDevice() {
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(remote);
        }

        @Implementation
        protected void close() throws IOException {
            if (channel != null) {
                channel.close();
            }
        }

        private Socket connected() throws IOException {
            if (channel == null) {
                throw new IOException("socket not connected");
            }
            return channel;
        }
    }

    /** Devices the app opens channels to, by their address. */
    @Implements(BluetoothDevice.class)
    public static class ShadowDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return socket(device.getAddress(), null);
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return socket(device.getAddress(), null);
        }
    }
}
