/*
 * Stand-in for the RS232-to-Bluetooth adapter on the cash register's serial port (COMPOS_MODE 3:
 * service/SerialToBlueToothServer connects to it as a client, at the paired address COMPOS_BTMAC).
 * It listens on RFCOMM (console/Rfcomm) and carries the bytes between its serial side (the
 * register, servers.compos.BluetoothRegister) and the Bluetooth channel as they come, both ways.
 */
package servers.compos;

import com.braletec.console.Rfcomm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SerialAdapter {
    public static final String ADDRESS = "00:1B:10:23:20:01", NAME = "RS232-BT";
    private static SerialAdapter current;

    private final ServerSocket server;
    private volatile Socket channel;

    private SerialAdapter(ServerSocket server) {
        this.server = server;
    }

    public static SerialAdapter start() throws IOException {
        SerialAdapter adapter = new SerialAdapter(Rfcomm.listen(ADDRESS));
        Thread t = new Thread(adapter::serve, "rs232-bt");
        t.setDaemon(true);
        t.start();
        current = adapter;
        return adapter;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                channel = server.accept();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** The register writes onto the serial line: the bytes go out on the Bluetooth channel. */
    static OutputStream serialOut() throws IOException {
        return link().getOutputStream();
    }

    /** What comes in on the Bluetooth channel the register reads from the serial line. */
    static InputStream serialIn() throws IOException {
        return link().getInputStream();
    }

    private static Socket link() throws IOException {
        Socket s = current == null ? null : current.channel;
        if (s == null || s.isClosed()) {
            throw new IOException("the adapter has no Bluetooth link");
        }
        return s;
    }
}
