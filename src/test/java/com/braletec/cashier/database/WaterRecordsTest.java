package com.braletec.cashier.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.braletec.cashier.MyApplication;
import com.braletec.cashier.mvc.DuplicatedTraceException;
import com.braletec.cashier.mvc.model.ReverseWater;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.mvc.service.impl.WaterServiceImpl;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/**
 * The water (transaction) and reversal records the app saves in payment.db, opened by
 * MyApplication through DBHelper.
 */
@RunWith(FreshProcessRunner.class)
public class WaterRecordsTest {

    @Before
    public void boot() {
        Host.boot();
    }

    private static Water water(String invoice, String refNum, int payType, int status, String date) {
        Water w = new Water();
        w.setInvoice(invoice);
        w.setTrace(invoice);
        w.setReferNum(refNum);
        w.setPayType(payType);
        w.setStatus(status);
        w.setDate(date);
        w.setAmount(1234L);
        return w;
    }

    @Test
    public void watersAreSavedFoundFilteredAndUpdated() {
        assertTrue(WaterDb.addWater(water("000001", "100000000001", 0, 1, "20261201")));
        assertTrue(WaterDb.addWater(water("000002", "100000000002", 1, 1, "20261210")));
        assertTrue(WaterDb.addWater(water("000003", "100000000003", 0, 0, "20261215")));

        assertEquals(Long.valueOf(1234L), WaterDb.findByInvoice("000002").getAmount());
        assertEquals("000003", WaterDb.findByRefNum("100000000003").getInvoice());
        assertEquals("000003", WaterDb.findLastWater().getInvoice());
        assertNull(WaterDb.findByInvoice("999999"));

        List<Water> cardOk = WaterDb.findWaters(0, 1, null, null, "ID");
        assertEquals(1, cardOk.size());
        assertEquals("000001", cardOk.get(0).getInvoice());
        assertEquals(2, WaterDb.findWaters(null, null, "20261205", "20261231", "ID").size());

        Water w = WaterDb.findByInvoice("000003");
        w.setStatus(2);
        assertTrue(WaterDb.update(w));
        assertEquals(Integer.valueOf(2), WaterDb.findByInvoice("000003").getStatus());
        assertEquals(3, WaterDb.getWaterCount());
    }

    @Test
    public void onlyOneReversalIsKept() {
        ReverseWater first = new ReverseWater();
        first.setTrace("000007");
        first.setAmount(500L);
        assertTrue(ReverseWaterDb.addWater(first));
        ReverseWater second = new ReverseWater();
        second.setTrace("000008");
        second.setField55("9F2608AABBCCDDEEFF0011");
        assertTrue(ReverseWaterDb.addWater(second));

        assertEquals(1, ReverseWaterDb.getWaterCount());
        ReverseWater kept = ReverseWaterDb.getWater();
        assertEquals("000008", kept.getTrace());
        assertEquals("9F2608AABBCCDDEEFF0011", kept.getField55());
        kept.setField55("");
        assertTrue(ReverseWaterDb.update(kept));
        assertEquals("", ReverseWaterDb.getWater().getField55());
        assertTrue(ReverseWaterDb.clearWater());
        assertNull(ReverseWaterDb.getWater());
    }

    @Test
    public void operatorsAreSeededWhenTheDatabaseIsCreated() {
        assertEquals(8, UserDb.getWaterCount());
    }

    @Test
    public void waterServiceRefusesADuplicateInvoiceAndUpdatesByInvoice() throws Exception {
        WaterServiceImpl service = new WaterServiceImpl(MyApplication.getInstance());
        long id = service.addWater(water("000010", "100000000010", 0, 0, "20261215"));
        assertTrue(id > 0);
        try {
            service.addWater(water("000010", "100000000011", 0, 0, "20261215"));
            fail("a second water with the same invoice was added");
        } catch (DuplicatedTraceException expected) {
            // refused
        }
        Water update = water("000010", "100000000010", 0, 1, "20261215");
        assertEquals(1, service.updateWater(update));
        assertEquals(Integer.valueOf(1), service.findByInvoice("000010").getStatus());
        assertNotNull(service.findLastWater());
        service.clearWater();
        assertEquals(0, service.getWaterCount());
    }
}
