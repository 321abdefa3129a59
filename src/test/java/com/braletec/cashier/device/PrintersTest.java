package com.braletec.cashier.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.MyApplication;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.device.sunmi.SunmiInnerPrinter;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

/**
 * PrinterActivity on a printer out of paper (print type 9, JSON as other apps and the settle
 * screens hand it; the Sunmi printer, bound as MyApplication binds it at start): it asks for paper,
 * then prints the receipt. Each printer's receipt is fragment/ListAndTotalsTest's reprint, which
 * plugs USB printers in with attachUsb.
 */
@RunWith(FreshProcessRunner.class)
public class PrintersTest {
    private static final String SHOP = "商户名称: 测试商户";
    private static final String THANKS = "谢谢惠顾";
    private static final String RECEIPT = "[{\"type\":0,\"value\":\"" + SHOP + "\"},"
            + "{\"type\":0,\"align\":1,\"value\":\"" + THANKS + "\"},{\"type\":2,\"value\":\"ORDER123\"}]";

    private Host host;

    @Before
    public void boot() {
        host = Host.boot();
        // settings outlive a test through ParamsUtil's SharedPreferences
        ParamsUtil.setBoolean(AppParam.System.isExternPrinter, false);
    }

    @Test
    public void paperOutAsksForPaperThenPrintsTheReceipt() {
        SunmiInnerPrinter printer = SunmiInnerPrinter.getInstance();
        int before = printer.getPrinted().size();
        printer.setPaperOut(true);
        start(9);
        assertTrue(host.shows("打印机缺纸，请装纸后继续"));

        printer.setPaperOut(false);
        host.tap("重新打印");
        awaitFinish();
        List<String> lines = printer.getPrinted();
        assertEquals(Arrays.asList(SHOP, THANKS, "[QR size=10 level=0] ORDER123", "[FEED 2]", "[CUT]"),
                lines.subList(before, lines.size()));
    }

    /** A USB printer plugged into the terminal. */
    public static void attachUsb(Host host, int vendorId, int productId) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "maker", "printer", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager usbManager = (UsbManager) host.app().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    }

    /** The terminal starts with this firmPosType (MyApplication binds its services) and prints. */
    private void start(int firmPosType) {
        ParamsUtil.setInt(AppParam.System.firmPosType, firmPosType);
        MyApplication.getInstance().bindDeviceService();
        host.settle();
        PrinterBean bean = new PrinterBean();
        bean.setPrintType(9);
        bean.setPrintNum(1);
        bean.setJsonData(RECEIPT);
        host.start(new Intent(host.app(), PrinterActivity.class).putExtra("PRINTERBEAN", bean));
    }

    private void awaitFinish() {
        for (int i = 0; i < 40 && host.current() != null; i++) {
            host.settle();
        }
        assertNull(host.current());
    }
}
