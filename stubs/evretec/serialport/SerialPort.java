/*
 * Stand-in for the terminal vendor's evretec.serialport.SerialPort (a JNI serial port no registry
 * serves): opens the device file read-write and reads with a timeout, with the members the
 * bundled vendor sources call. The line speed is that of a tty set up by whoever provides the
 * device; a missing device does not open.
 */
package evretec.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
    /** set to end a read2 that waits */
    public boolean stopRead;
    private RandomAccessFile file;
    private InputStream mFileInputStream;
    private OutputStream mFileOutputStream;

    public boolean openSerialPort(File device, int baudrate) throws SecurityException, IOException {
        if (!device.exists() || !device.canRead() || !device.canWrite()) {
            return false;
        }
        file = new RandomAccessFile(device, "rw");
        mFileInputStream = new FileInputStream(file.getFD());
        mFileOutputStream = new FileOutputStream(file.getFD());
        return true;
    }

    public void closeSerialPort() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        file = null;
        mFileInputStream = null;
        mFileOutputStream = null;
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void setmFileInputStream(InputStream in) {
        mFileInputStream = in;
    }

    public void setmFileOutputStream(OutputStream out) {
        mFileOutputStream = out;
    }

    public void write(byte[] data) throws IOException {
        if (mFileOutputStream == null) {
            throw new IOException("serial port not open");
        }
        mFileOutputStream.write(data);
        mFileOutputStream.flush();
    }

    public int read2(byte[] buffer, int length, int timeoutMs) throws IOException {
        return read2(buffer, length, (long) timeoutMs);
    }

    /** Reads up to length bytes within timeoutMs; returns the count read, -1 when not open. */
    public int read2(byte[] buffer, int length, long timeoutMs) throws IOException {
        if (mFileInputStream == null) {
            return -1;
        }
        long end = System.currentTimeMillis() + timeoutMs;
        int n = 0;
        while (n < length && !stopRead && System.currentTimeMillis() < end) {
            if (mFileInputStream.available() > 0) {
                int r = mFileInputStream.read(buffer, n, length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return n;
    }
}
