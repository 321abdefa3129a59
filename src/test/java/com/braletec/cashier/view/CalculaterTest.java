package com.braletec.cashier.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The amount keypad as a person uses it on the amount screens: the amount shown after each key,
 * and the amount in cents the screen hands back on 确定.
 */
@RunWith(FreshProcessRunner.class)
public class CalculaterTest {

    private Host host;

    @Before
    public void boot() {
        host = Host.boot();
    }

    private Activity open(Class<? extends Activity> screen, AmountBean bean) {
        return host.start(new Intent(host.app(), screen).putExtra("AMOUNTBEAN", bean));
    }

    private void keys(String keys) {
        for (char c : keys.toCharArray()) {
            host.tap(String.valueOf(c));
        }
    }

    private static long cents(Activity screen) {
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return ((AmountBean) shadowOf(screen).getResultIntent().getSerializableExtra("AMOUNTBEAN")).getAmount();
    }

    @Test
    public void leadingZerosGoAndOnlyOnePointAndTwoDecimalsAreTaken() {
        Activity screen = open(InputAmountActivity.class, new AmountBean());
        keys("005..123");
        assertTrue(host.shows("￥5.12"));
        host.tap("确定");
        assertEquals(512, cents(screen));
    }

    @Test
    public void aPointFirstStartsWithZeroAndMissingDecimalsCountAsZero() {
        Activity screen = open(InputAmountActivity.class, new AmountBean());
        keys(".5");
        assertTrue(host.shows("￥0.5"));
        host.tap("确定");
        assertEquals(50, cents(screen));
    }

    @Test
    public void theIntegerPartStopsAtEightDigitsAndTheLargestAmountsGoThrough() {
        Activity screen = open(InputAmountActivity.class, new AmountBean());
        keys("300000000.5");
        assertTrue(host.shows("￥30000000.5"));
        host.tap("确定");
        assertEquals(3000000050L, cents(screen));
        screen = open(InputAmountActivity.class, new AmountBean());
        keys("99999999.99");
        host.tap("确定");
        assertEquals(9999999999L, cents(screen));
    }

    @Test
    public void backTakesTheLastKeyAndClearLeavesNoAmount() {
        Activity screen = open(InputAmountActivity.class, new AmountBean());
        keys("12.");
        host.tap("删除");
        host.tap("删除");
        assertTrue(host.shows("￥1"));
        host.tap("清除");
        assertTrue(host.shows("￥0.00"));
        host.tap("删除");
        host.tap("确定");
        assertTrue(host.toasts().contains("请输入金额！"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aLockedPresetAmountIgnoresTheKeys() {
        AmountBean bean = new AmountBean();
        bean.setAmount(1234L);
        bean.setModifiable(false);
        Activity screen = open(InputAmountActivity.class, bean);
        keys("9.");
        host.tap("清除");
        assertTrue(host.shows("￥12.34"));
        host.tap("确定");
        assertEquals(1234, cents(screen));
    }
}
