package com.braletec.cashier.adapter;

import static com.braletec.cashier.Constants.MainMenus.MENU_MISZ_REPRINT_ANY;
import static com.braletec.cashier.Constants.MainMenus.MENU_MISZ_REPRINT_LAST;
import static com.braletec.cashier.Constants.MainMenus.MENU_MIS_ALLPARM_DOWNLOAD;
import static com.braletec.cashier.Constants.MainMenus.MENU_MIS_CASHIER;
import static com.braletec.cashier.Constants.MainMenus.MENU_MIS_KEK_DOWNLOAD;
import static com.braletec.cashier.Constants.MainMenus.MENU_MIS_LOGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.manager.SettingMainMenusActivity;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home-menu settings screen: the chosen menus (移除 takes one out), the groups to add from
 * ("+ name"; a menu already chosen is refused), and 保存 storing the chosen list for the home screen.
 */
@RunWith(FreshProcessRunner.class)
public class RecyclerAdapterTest {

    @Test
    public void menusAreRemovedAddedOnceAndSavedForTheHomeScreen() throws Exception {
        Host host = Host.boot();
        ParamsUtil.setInt(AppParam.System.bankAppType, 3);
        Intent settings = new Intent(host.app(), SettingMainMenusActivity.class);
        host.start(settings);

        host.tap("移除");
        assertFalse(host.shows("银行卡查余"));
        host.tap("+ 签到");
        assertTrue(host.toasts().contains("该菜单已添加"));
        host.tap("+ 聚合收银");
        assertTrue(host.shows("聚合收银"));
        host.tap("保存");

        JSONArray saved = new JSONArray(ParamsUtil.getString("menu_mis"));
        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) {
            codes.add(new JSONObject(saved.getString(i)).getInt("code"));
        }
        assertEquals(Arrays.asList(MENU_MIS_LOGIN, MENU_MIS_KEK_DOWNLOAD, MENU_MIS_ALLPARM_DOWNLOAD,
                MENU_MISZ_REPRINT_ANY, MENU_MISZ_REPRINT_LAST, MENU_MIS_CASHIER), codes);

        host.back();
        host.start(settings);
        assertTrue(host.shows("聚合收银"));
        assertFalse(host.shows("银行卡查余"));
    }
}
