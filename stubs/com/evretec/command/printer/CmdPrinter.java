/*
 * Stand-in for the terminal vendor's CmdPrinter (com.evretec.command.printer; no registry serves
 * it): the thermal printer, carried by the printer of the device service stand-in
 * (com.zacloud.deviceservice), which puts each raster block on its paper as an image (printed to
 * System.out as "[printer] [IMAGE 384xROWS, BYTES bytes]"), feeds lines and prints QR codes.
 */
package com.evretec.command.printer;

import android.os.Bundle;
import android.os.RemoteException;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.smartposapi.printer.PrinterParameter;
import com.evretec.utils.StringUtil;
import com.zacloud.deviceservice.DeviceService;
import com.zacloud.deviceservice.aidl.IPrinter;
import com.zacloud.deviceservice.aidl.PrinterListener;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class CmdPrinter {
    private static final CmdPrinter INSTANCE = new CmdPrinter();
    private static final byte FEED_FORWARD = 0x4c;
    private final Map<Integer, Integer> parameters = new HashMap<Integer, Integer>();

    public static CmdPrinter getInstance() {
        return INSTANCE;
    }

    private static IPrinter printer() throws RemoteException {
        return IPrinter.Stub.asInterface(DeviceService.getInstance().getPrinter());
    }

    private static SDKException failed() {
        return new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER[0]);
    }

    public boolean initPrinter() throws SDKException {
        return true;
    }

    public PrintRespCode getPrinterStatus() throws SDKException {
        try {
            return printer().getStatus() == 0 ? PrintRespCode.Print_Success : PrintRespCode.Printer_Fail;
        } catch (RemoteException e) {
            throw failed();
        }
    }

    /** Prints one raster block; prnMsg holds its width and rows as 4-digit BCD each. */
    public PrintRespCode printData(byte cmd, byte flag, byte mode, byte[] prnMsg, byte[] cPage, byte[] prn)
            throws SDKException {
        Bundle format = new Bundle();
        format.putInt("width", Integer.parseInt(StringUtil.byte2HexStr(new byte[] {prnMsg[0], prnMsg[1]})));
        format.putInt("height", Integer.parseInt(StringUtil.byte2HexStr(new byte[] {prnMsg[2], prnMsg[3]})));
        try {
            IPrinter p = printer();
            p.addImage(format, prn);
            return print(p);
        } catch (RemoteException e) {
            throw failed();
        }
    }

    public PrintRespCode printDimensionalBarCode(int version, int ecLevel, byte[] pixels, int length, byte[] code)
            throws SDKException {
        try {
            IPrinter p = printer();
            p.addQrCode(new Bundle(), new String(code, Charset.forName("GBK")));
            return print(p);
        } catch (RemoteException e) {
            throw failed();
        }
    }

    /** 0x4c feeds the paper forward by lines; backward (0x42) does not move this paper. */
    public boolean movePaper(byte direction, byte lines) throws SDKException {
        if (direction != FEED_FORWARD) {
            return false;
        }
        try {
            IPrinter p = printer();
            p.feedLine(lines & 0xFF);
            return print(p) == PrintRespCode.Print_Success;
        } catch (RemoteException e) {
            throw failed();
        }
    }

    private static PrintRespCode print(IPrinter p) throws RemoteException {
        final PrintRespCode[] result = {PrintRespCode.print_Unknow};
        p.startPrint(new PrinterListener.Stub() {
            @Override
            public void onFinish() {
                result[0] = PrintRespCode.Print_Success;
            }

            @Override
            public void onError(int error) {
                result[0] = PrintRespCode.Printer_Fail;
            }
        });
        return result[0];
    }

    public void getPrinterParameter(PrinterParameter parameter) throws SDKException {
        Integer v = parameters.get(parameter.parameterType);
        parameter.parameterNumber = v == null ? 0 : v;
    }

    public boolean setPrinterParameter(PrinterParameter parameter) throws SDKException {
        parameters.put(parameter.parameterType, parameter.parameterNumber);
        return true;
    }

    public boolean setFont(byte fontId) throws SDKException {
        return true;
    }

    /** 0: no black mark under the head */
    public byte getBlackMarkStatus() throws SDKException {
        return 0;
    }

    /** 0: paper present */
    public byte getPaperStatus() throws SDKException {
        return 0;
    }
}
