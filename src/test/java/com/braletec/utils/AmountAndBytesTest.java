package com.braletec.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The amount, hex and padding rules that message packing and receipts rest on.
 */
public class AmountAndBytesTest {

    @Test
    public void amountsConvertBetweenFenFieldsAndYuan() {
        assertEquals("12.34", FormatUtils.formatAmount("000000001234"));
        assertEquals("0.05", FormatUtils.formatAmount("5"));
        assertNull(FormatUtils.formatAmount("12a"));
        assertEquals("000000001234", FormatUtils.getAmount("12.34"));
        assertNull(FormatUtils.getAmount("abc"));
    }

    @Test
    public void hexAndBytesRoundTrip() {
        byte[] data = BytesUtils.hexStringToBytes("00FF7a");
        assertArrayEquals(new byte[]{0x00, (byte) 0xFF, 0x7A}, data);
        assertEquals("00FF7A", BytesUtils.bytesToHex(data));
        assertEquals("00FF", BytesUtils.bytesToHex(data, 2));
        assertEquals(0x012C, BytesUtils.getShort(new byte[]{0x01, 0x2C}));
        assertEquals((byte) (0x02 ^ 0x30 ^ 0x03), BytesUtils.xorSum(new byte[]{0x02, 0x30, 0x03}));
        assertArrayEquals("62".getBytes(), BytesUtils.replaceZero(new byte[]{'6', 0, '2', 0}));
    }

    @Test
    public void lengthsCountGbkBytesAndPaddingFillsLeft() {
        assertEquals(4, StringUtils.length("收银"));
        assertEquals("收银", BytesUtils.getString(BytesUtils.getBytes("收银")));
        assertEquals(0, StringUtils.length(null));
        assertEquals("000012", StringUtils.paddingString("12", 6, "0", 0));
        assertEquals("20" + "251215093000000001", StringUtils.paddingString("251215093000000001", 20, "20", 0));
    }
}
