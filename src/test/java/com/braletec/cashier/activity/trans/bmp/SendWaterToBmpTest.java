package com.braletec.cashier.activity.trans.bmp;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;
import com.braletec.utils.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A card sale the MIS pinpad made and BMP has not had yet goes up when its details are opened
 * from the list (isSendWaterToBmp); the platform takes a record once.
 */
@RunWith(FreshProcessRunner.class)
public class SendWaterToBmpTest {
    private BmpTerminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void unsentRecordGoesUpOnceFromItsDetails() throws Exception {
        t = new BmpTerminal(1);
        ParamsUtil.setBoolean(AppParam.System.isSendWaterToBmp, true);
        Water sale = new Water();
        sale.setTransType(AppConstant.TransType.SALE.ordinal());
        sale.setPayType(0);
        sale.setAmount(1000L);
        sale.setPan("6222021234567890123");
        sale.setInvoice("000001");
        sale.setTrace("000001");
        sale.setBatchNum("000001");
        sale.setReferNum("123456789012");
        sale.setDate(TimeUtils.getTimeNow("yyyyMMdd"));
        sale.setTime(TimeUtils.getTimeNow("HHmmss"));
        sale.setStatus(1);
        sale.setSendFlag(0);
        WaterDb.addWater(sale);

        t.host.tap("账单");
        ListView list = t.host.current().findViewById(R.id.lv_flow_listview);
        list.performItemClick(null, 0, 0);
        t.host.until(() -> WaterDb.findByInvoice("000001").getSendFlag() == 1, 20_000);
        assertEquals(1, (int) WaterDb.findByInvoice("000001").getSendFlag());

        sale = WaterDb.findByInvoice("000001");
        sale.setSendFlag(0);
        WaterDb.update(sale);
        t.host.back();
        list.performItemClick(null, 0, 0);
        t.await("94-重复上送");
    }
}
