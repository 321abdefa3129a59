package com.braletec.cashier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braletec.cashier.activity.manager.MaintainManagerActivity;
import com.braletec.cashier.activity.manager.SystemManagerActivity;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The ways in from the start, followed by a finger on a phone of 360 by 740 dp: each control
 * touched must have a size, lie on the screen and take the touch itself.
 */
@RunWith(FreshProcessRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreensByTouchTest {

    @Test
    public void signInTabsDialogsAndSettingsTakeTouches() {
        Host host = Host.boot();
        host.launch();
        host.waitFor(1000);
        host.type("et_login_user", "01");
        host.type("et_login_password", "0000");
        host.touch("ll_login_eye");
        host.touch("登录");
        assertTrue(host.current() instanceof MainActivity);
        host.touch("账单");
        host.touch("ll_flow_time");
        host.touch("今天");
        host.touch("完成");
        host.touch("ll_flow_type");
        host.touch("银行卡");
        host.touch("完成");
        host.touch("我的");
        host.touch("im_right");
        host.type("", "99999999");
        host.touch("确定");
        assertTrue(host.current() instanceof SystemManagerActivity);
        String[] settings = {"商户参数设置", "系统参数设置", "通讯参数设置", "终端密钥管理", "密码管理设置", "打印参数设置",
                "设备服务设置", "COM-POS设置", "首页菜单设置", "电子发票设置", "其他功能设置"};
        for (String setting : settings) {
            host.touch(setting);
            assertTrue(setting, host.current().getClass().getSimpleName().startsWith("Setting"));
            host.touch("im_left");
        }
        host.back();
        host.touch("签退");
        assertTrue(host.current() instanceof SignInActivity);
        host.type("et_login_user", "99");
        host.type("et_login_password", "<MAINTENANCE_PASSWORD>");
        host.touch("登录");
        assertTrue(host.current() instanceof MaintainManagerActivity);
        host.touch("FTP下载");
        host.touch("FTP参数设置");
        assertEquals("SettingFtpActivity", host.current().getClass().getSimpleName());
    }
}
