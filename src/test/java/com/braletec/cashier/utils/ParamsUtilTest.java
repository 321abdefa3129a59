package com.braletec.cashier.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings are stored as strings in SharedPreferences "myAppParam" under the AppParam keys.
 */
@RunWith(FreshProcessRunner.class)
public class ParamsUtilTest {

    @Before
    public void boot() {
        Host.boot();
    }

    @Test
    public void valuesAreStoredAsStringsAndReadBackByType() {
        assertTrue(ParamsUtil.setBoolean(AppParam.System.isElecInvoce, true));
        assertEquals("1", ParamsUtil.getString(AppParam.System.isElecInvoce));
        assertTrue(ParamsUtil.getBoolean(AppParam.System.isElecInvoce));
        ParamsUtil.setBoolean(AppParam.System.isElecInvoce, false);
        assertFalse(ParamsUtil.getBoolean(AppParam.System.isElecInvoce, true));

        ParamsUtil.setInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 4);
        assertEquals(4, ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE));
        ParamsUtil.setLong(AppParam.Settle.totalAmt, 123456789012L);
        assertEquals(123456789012L, ParamsUtil.getLong(AppParam.Settle.totalAmt));
    }

    @Test
    public void unreadableValuesFallBackToTheDefault() {
        ParamsUtil.setString(AppParam.System.firmPosType, "abc");
        assertEquals(99, ParamsUtil.getInt(AppParam.System.firmPosType, 99));
        assertEquals(-1, ParamsUtil.getInt(AppParam.System.print_num));
        ParamsUtil.setString(AppParam.System.isLogin, "yes");
        assertTrue(ParamsUtil.getBoolean(AppParam.System.isLogin, true));
        assertFalse(ParamsUtil.getBoolean("", false));
        assertTrue(ParamsUtil.remove(AppParam.System.isLogin));
        assertEquals("", ParamsUtil.getString(AppParam.System.isLogin));
    }

    @Test
    public void everySettingHasItsOwnKey() throws Exception {
        Set<String> keys = new HashSet<>();
        int count = 0;
        for (Class<?> group : AppParam.class.getDeclaredClasses()) {
            for (Field f : group.getDeclaredFields()) {
                keys.add((String) f.get(null));
                count++;
            }
        }
        assertEquals(count, keys.size());
        for (String raw : new String[]{"url", "brurl", "hostIp", "hostPort", "isSsl", "reversalData",
                "menu_mis", "menu_autopos", "login_status", "mqttUrl"}) {
            assertFalse(raw, keys.contains(raw));
        }
    }
}
