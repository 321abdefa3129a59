package com.braletec.cashier.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.braletec.cashier.Constants.AppConstant.TransType;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;
import com.zacloud.deviceservice.DeviceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;

/**
 * The dialog's countdown: "text(Ns)" on the chosen button, the listener called at 0, a button
 * press stopping it. Through the receipt screen, which asks between the copies of a sale slip.
 */
@RunWith(FreshProcessRunner.class)
public class CustomDialogTest {

    private Host host;

    @Before
    public void boot() {
        host = Host.boot();
        DeviceService.clearPrintedLines();
    }

    /** A card sale to print in two copies on the terminal's own printer. */
    private Activity printTwoCopies() {
        ParamsUtil.setInt(AppParam.System.firmPosType, 0);
        PubBean sale = new PubBean();
        sale.setTransType(TransType.SALE);
        sale.setPayType(0);
        sale.setAmount(1234L);
        sale.setBatchNo("000001");
        sale.setInvoice("000001");
        sale.setDate("0101");
        sale.setTime("120000");
        PrinterBean bean = new PrinterBean();
        bean.setPubBean(sale);
        bean.setPrintType(8);
        bean.setPrintNum(2);
        return host.start(new Intent(host.app(), PrinterActivity.class).putExtra("PRINTERBEAN", bean));
    }

    private static int copies(String stub) {
        return Collections.frequency(DeviceService.getPrintedLines(), stub);
    }

    @Test
    public void theCountdownTicksOnItsButtonAndPrintsTheNextCopyAtZero() {
        Activity screen = printTwoCopies();
        assertEquals(1, copies("持卡人存根"));
        assertTrue(host.shows("打印下一联(3s)"));
        host.back();
        host.waitFor(1000);
        assertTrue(host.shows("打印下一联(2s)"));
        host.waitFor(1900);
        assertEquals(0, copies("商户存根"));
        host.waitFor(100);
        assertEquals(1, copies("商户存根"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aButtonPressStopsTheCountdown() {
        Activity screen = printTwoCopies();
        host.tap("退出打印");
        host.waitFor(5000);
        assertEquals(0, copies("商户存根"));
        assertTrue(screen.isFinishing());
    }
}
