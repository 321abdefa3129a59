package com.evretec.smartposapi.icc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.braletec.console.FreshProcessRunner;
import com.zacloud.deviceservice.DeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The bundled Icc finds a chip card in the slot of the terminal (the device service stand-in),
 * powers it up (its answer to reset) and down.
 */
@RunWith(FreshProcessRunner.class)
public class IccTest {

    @Test
    public void readsTheChipCardInTheSlot() throws Exception {
        Icc icc = Icc.getInstance();
        assertEquals(Icc.IC_CARD_OFF, icc.checkCardOn(Icc.IC_CARD));

        DeviceService.presentChipCard("6222021234567890123", "6222021234567890123=25122201234567890");
        assertEquals(Icc.IC_CARD_ON, icc.checkCardOn(Icc.IC_CARD));
        assertArrayEquals(new byte[] {0x3B, 0x02, 0x14, 0x50}, icc.init(Icc.ICC_CARD_0));
        assertEquals(true, icc.close(Icc.ICC_CARD_0));
    }
}
