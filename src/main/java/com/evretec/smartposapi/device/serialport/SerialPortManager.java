/*
 * Keeps one process-wide serial port and tracks whether it is connected, writing or reading in
 * volatile flags. connect opens the device at a rate filtered through getBaudrate. send and recv
 * raise their flag for the length of a transfer, and disConnect refuses to close while either flag
 * is set. stopRead sets the port's stopRead field from any thread to stop a blocked recv. reset
 * closes the port and clears all state without checking for transfers in progress.
 */
package com.evretec.smartposapi.device.serialport;

import java.io.File;
import java.io.IOException;

import evretec.serialport.SerialPort;

public class SerialPortManager {

    /**
     * Created on the first getIntance call, which is synchronized so that concurrent first calls
     * still build one instance.
     */
    private static SerialPortManager self ;
    //定义串口对象
    private SerialPort mSerialPort;
    /**
     * These flags are volatile because send and recv clear them outside the monitor, and the
     * synchronized connect and disConnect must see those writes.
     */
    private volatile boolean isWriting=false;
    private volatile boolean isReading=false;
    private volatile boolean isConnected=false;
    /**
     * Records the arguments of the last connect call; nothing in the class reads path back.
     */
    private String path=null;
    private int baudrate=0;
    //外部仅获取实例化对象即可
    public static synchronized SerialPortManager getIntance(){
        if (self == null) {
            self = new SerialPortManager();
        }
        return self;
    }


    /**
     * The port object is built once and reused, so disConnect followed by connect reopens the same
     * object.
     */
    private SerialPortManager(){
        mSerialPort=new SerialPort();
    }

    /**
     *
     * @param devicePath
     * @return true or false
     */
    public synchronized boolean connect(String devicePath,int baud) throws SecurityException, IOException {

        // Returns false without opening anything while already connected or while a transfer is
        // flagged.
        if (isConnected||isWriting||isReading)
            return false;

        path=devicePath;
        baudrate=baud;
        // An unsupported rate such as 14400 is opened at 9600 by getBaudrate; isConnected becomes
        // true only if the open succeeds.
        boolean openflag=mSerialPort.openSerialPort(new File(devicePath),getBaudrate(baudrate));
        if(openflag){
            isConnected=true;
        }
        return openflag;
    }

    /**
     *发送数据
     * @param buf 数据
     * @throws IOException
     */
    public void send(byte[] buf) throws IOException{
        // Only the flag update holds the monitor, so the write itself can overlap another thread's
        // send or recv.
        synchronized (this) {
            isWriting=true;
        }

        try {
            mSerialPort.write(buf);
        } catch (IOException e) {
            e.printStackTrace();
            // The original exception is printed, then replaced by a new IOException that carries
            // no message or cause.
            throw new IOException();
        }finally {
            // The flag is cleared even when the write fails, so a later disConnect is not blocked.
            isWriting=false;
        }

    }
    /**
     * 接收数据
     * @param buffer 缓存
     * @param length 长度
     * @param timeOut 超时，默认无穷大
     * @return len
     * @throws IOException
     */
    public int recv(byte[] buffer, int length, long timeOut) throws IOException{

        // A timeout of 0 is turned into Long.MAX_VALUE so the read waits without a limit; negative
        // values pass through unchanged.
        if (timeOut==0)
            timeOut=Long.MAX_VALUE;
        synchronized (this) {
            isReading=true;
        }
        try
        {
            // The stop flag is reset before every read, so a stopRead call made before recv starts
            // has no effect on it.
            mSerialPort.stopRead=false;
            return  mSerialPort.read2(buffer, length, timeOut);
        }catch (IOException e)
        {
            e.printStackTrace();
            throw new IOException();
        }finally
        {
            isReading=false;
        }


    }

    public void stopRead(){
        try {

            if(mSerialPort!=null){
                mSerialPort.stopRead=true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //清空串口数据
    public synchronized void reset() {
        // Closes the port if it is connected, then clears all flags and drops both stream references.
        if (isConnected && mSerialPort!=null) {
            mSerialPort.closeSerialPort();
        }
        isConnected=false;
        isReading=false;
        isWriting=false;
        // Both streams are set to null, so afterwards clrBuffer and isBufferEmpty see no streams.
        if (mSerialPort!=null) {
            mSerialPort.setmFileInputStream(null);
            mSerialPort.setmFileOutputStream(null);
        }
    }

    /**
     *
     * @return true or false
     */
    public synchronized boolean disConnect() {
        // Returns true when the port is already closed as well; it returns false only while a read
        // or write is flagged.
        if( !isReading&&!isWriting){
            if (isConnected) {
                mSerialPort.closeSerialPort();
                isConnected=false;
                isWriting=false;
                isReading=false;
            }
            return  true;
        }else{
            return false;
        }

    }
    //清空接口数据
    public void clrBuffer() throws IOException {
        // Drains the input one byte at a time until available reports 0; bytes that arrive after
        // the loop ends stay buffered.
        if (mSerialPort.getInputStream() != null) {
            while (mSerialPort.getInputStream().available() > 0) {
                mSerialPort.getInputStream().read();
            }
        }
        if(mSerialPort.getOutputStream() != null)
        {
            mSerialPort.getOutputStream().flush();
        }
    }
    /**
     * With needLock false this returns true without looking at the port; otherwise it returns true
     * when there is no input stream or nothing is available.
     */
    public boolean isBufferEmpty(boolean needLock) throws IOException {

        if (! needLock) {
            return true;
        }

        if(mSerialPort.getInputStream()==null)
            return true;
        if ((mSerialPort.getInputStream().available() <= 0)) {
            return true;
        }

        return false;
    }

    /**
     * Each listed standard rate maps to itself and any other value maps to 9600, so 0 gives 0 and
     * 14400 gives 9600.
     */
    public  int getBaudrate(int baudrateCode){

        switch (baudrateCode){
            case 0:
                return 0;
            case 50 :
                return 50;
            case 75 :
                return 75;
            case 110 :
                return 110;
            case 134 :
                return 134;
            case 150 :
                return 150;
            case 200 :
                return 200;
            case 300 :
                return 300;
            case 600 :
                return 600;
            case 1200 :
                return 1200;
            case 1800 :
                return 1800;
            case 2400 :
                return 2400;
            case 4800 :
                return 4800;
            case 9600 :
                return 9600;
            case 19200 :
                return 19200;
            case 38400 :
                return 38400;
            case 57600 :
                return 57600;
            case 115200 :
                return 115200;
            case 230400 :
                return 230400;
            case 460800 :
                return 460800;
            case 500000 :
                return 500000;
            case 576000 :
                return 576000;
            case 921600 :
                return 921600;
            case 1000000 :
                return 1000000;
            case 1152000 :
                return 1152000;
            case 1500000 :
                return 1500000;
            case 2000000 :
                return 2000000;
            case 2500000 :
                return 2500000;
            case 3000000 :
                return 3000000;
            case 3500000 :
                return 3500000;
            case 4000000 :
                return 4000000;
            default:
                return 9600;

        }
    }
}
