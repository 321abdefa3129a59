package com.braletec.cashier.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braletec.cashier.mvc.model.ReverseWater;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The reversal record the app saves in payment.db, opened by MyApplication through DBHelper:
 * only the last one is kept.
 */
@RunWith(FreshProcessRunner.class)
public class WaterRecordsTest {

    @Before
    public void boot() {
        Host.boot();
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
}
