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

/**
 * Settings are stored as strings in SharedPreferences "myAppParam"; a value that cannot be read
 * as the type asked for gives the default.
 */
@RunWith(FreshProcessRunner.class)
public class ParamsUtilTest {

    @Before
    public void boot() {
        Host.boot();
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
}
