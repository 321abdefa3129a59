package com.braletec.cashier.activity.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.MainActivity;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The system manager's screens: each setting changed there is the one its job reads next.
 */
@RunWith(FreshProcessRunner.class)
public class ManagerSettingsTest {
    private Host host;

    @Before
    public void start() {
        host = Host.boot();
        host.launch();
        host.waitFor(1000);
    }

    private void signIn(String user, String password) {
        host.type("et_login_user", user);
        host.type("et_login_password", password);
        host.tap("but_login");
    }

    private String lastToast() {
        List<String> toasts = host.toasts();
        return toasts.get(toasts.size() - 1);
    }

    @Test
    public void aChangedManagerPasswordIsTheOneThatSignsInAndWrongOnesAreRefused() {
        signIn("99", "99999999");
        host.tap("ll_setting_password");
        host.tap("ll_setting_syspwd");
        host.tap("but_save_pwd");
        assertEquals("请正确输入原密码", lastToast());
        host.type("et_old_pwd", "11111111");
        host.tap("but_save_pwd");
        assertEquals("原密码错误", lastToast());
        host.type("et_old_pwd", "99999999");
        host.type("et_new_pwd1", "12345678");
        host.type("et_new_pwd2", "12345670");
        host.tap("but_save_pwd");
        assertEquals("两次密码输入不一致", lastToast());
        host.type("et_new_pwd2", "12345678");
        host.tap("but_save_pwd");
        assertEquals("修改成功", lastToast());
        host.back();
        host.back();

        signIn("99", "99999999");
        assertEquals(host.app().getString(R.string.inputerr), lastToast());
        signIn("01", "0000");
        host.tap("我的");
        host.tap("im_right");
        host.type("", "99999999");
        host.tap("确定");
        assertEquals("管理员密码错误", lastToast());
        host.tap("im_right");
        host.type("", "12345678");
        host.tap("确定");
        assertTrue(host.current() instanceof SystemManagerActivity);
    }

    @Test
    public void theHomeScreenShowsTheSavedMenuOfTheChosenTerminalType() {
        signIn("99", "99999999");
        host.tap("ll_setting_mainmenus");
        host.tap("移除");
        host.tap("+ 聚合收银");
        host.tap("保存");
        host.back();
        host.back();
        signIn("01", "0000");
        assertTrue(host.shows("聚合收银"));
        assertFalse(host.shows("银行卡查余"));
        host.tap("我的");
        host.tap("签退");
        assertFalse(host.current() instanceof MainActivity);

        signIn("99", "99999999");
        host.tap("ll_setting_device");
        host.tap("ll_setting_apptype");
        host.tap("自助设备应用");
        assertFalse(host.shows("ll_setting_pinpad_interface"));
        host.back();
        host.back();
        signIn("01", "0000");
        assertTrue(host.shows("银行卡消费"));
        assertFalse(host.shows("聚合收银"));
    }

    @Test
    public void aMainKeyTypedByHandGoesIntoThePinPadUnderItsIndex() throws Exception {
        signIn("99", "99999999");
        host.tap("ll_setting_key");
        host.tap("ll_setting_mkey");
        host.tap("bu_load_key");
        assertEquals("请设置主密钥索引", lastToast());
        host.type("et_load_key_index", "3");
        host.type("et_load_key_value", "0123456789ABCDEF0123");
        host.tap("bu_load_key");
        assertEquals("请设置主密钥", lastToast());
        host.type("et_load_key_value", "0123456789ABCDEFFEDCBA9876543210");
        host.tap("bu_load_key");
        assertEquals("安装主密钥成功", lastToast());
        assertTrue(host.current() instanceof SettingKeyActivity);

        // a work key sent encrypted under that main key now loads into the PIN pad
        byte[] mainKey = hex("0123456789ABCDEFFEDCBA9876543210");
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        byte[] k24 = new byte[24];
        System.arraycopy(mainKey, 0, k24, 0, 16);
        System.arraycopy(mainKey, 0, k24, 16, 8);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        byte[] workKey = des.doFinal(hex("1111111111111111"));
        assertTrue(DeviceHelper.getPinpad().loadWorkKey(2, 3, 1, workKey, null));
        assertFalse(DeviceHelper.getPinpad().loadWorkKey(2, 4, 1, workKey, null));
    }

    @Test
    public void theBluetoothScreenShowsTheTerminalAddressAsAQrCode() throws Exception {
        signIn("99", "99999999");
        host.tap("ll_setting_compos");
        host.tap("sw_setting_iscompos");
        host.tap("ll_setting_composmode");
        host.tap("蓝牙模式");
        assertTrue(host.shows(Host.Bluetooth.ADDRESS));
        host.tap("ll_setting_composbtmac");
        assertEquals("蓝牙MAC:" + Host.Bluetooth.ADDRESS, host.textOf("tv_btmac"));

        ImageView qr = host.current().findViewById(R.id.iv_btmac_qrcode);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap code = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals(Host.Bluetooth.ADDRESS, new QRCodeReader().decode(code).getText());
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
