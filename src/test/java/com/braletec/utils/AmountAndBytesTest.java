package com.braletec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The amount rules that message packing and receipts rest on.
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
}
