/*
 * Stand-in for the terminal vendor's com.evretec.command.serial.SerialPortManager (no registry
 * serves it): the secure processor's serial line, opened through the bundled
 * SerialCommandTransfer at baudrate once it is changed, else at the model's rate.
 */
package com.evretec.command.serial;

import com.evretec.command.SerialCommandTransfer;

public class SerialPortManager {
    private static SerialPortManager instance;
    public boolean baudrateChanged;
    public int baudrate;

    public static synchronized SerialPortManager getInstance() {
        if (instance == null) {
            instance = new SerialPortManager();
        }
        return instance;
    }

    public boolean openSerialPort() {
        SerialCommandTransfer t = SerialCommandTransfer.getInstance();
        return t.openPort(baudrateChanged ? baudrate : t.baudRateForModel());
    }

    public void closeSerialPort() {
        SerialCommandTransfer.getInstance().closeSerialPort();
    }
}
