package com.braletec.cashier.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import servers.bank.BankHost;
import servers.bmp.BmpPlatform;
import servers.compos.CashRegister;
import servers.mis.MisTerminal;

/**
 * A cash register drives the app over MQTT (COM-POS 云推送模式): the terminal registers at the BMP
 * platform (its MAC key and topics), the service connects to the broker (mosquitto, mqttUrl
 * tcp://127.0.0.1:1883) again on leaving the settings, and the register's MACed request runs on
 * the MIS terminal and the bank host.
 */
@RunWith(FreshProcessRunner.class)
public class CommPosMqttTest {
    private static final String TRACK2 = BankHost.CARD + "=30121010000000000";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Host host;
    private BankHost bank;
    private MisTerminal terminal;
    private String[] registration;

    @Before
    public void start() throws Exception {
        CashRegister.broker();
        BmpPlatform.start();
        host = Host.boot();
        bank = BankHost.start(0, 0);
        String port = new File(dir.getRoot(), "ttyMIS").getPath();
        terminal = MisTerminal.start(port);
        host.launch();
        host.waitFor(1000);
        ParamsUtil.setInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 1);
        ParamsUtil.setString(AppParam.Comm.MIS_PINPAD_PORT, port);
        ParamsUtil.setBoolean("isHttps", false);
        ParamsUtil.setInt("hostPort", bank.port());
        ParamsUtil.setInt(AppParam.System.firmPosType, 5);
        host.type("et_login_user", "99");
        host.type("et_login_password", "99999999");
        host.tap("but_login");
        host.tap("ll_setting_compos");
        // on (云推送模式 is the first run's mode), off and on again: the service stops and starts
        host.tap("sw_setting_iscompos");
        host.tap("sw_setting_iscompos");
        host.tap("sw_setting_iscompos");
        host.tap("终端注册");
        assertTrue(host.until(() -> host.shows("重启服务"), 30_000));
        host.back();
        assertTrue(host.until(() -> host.toasts().contains("订阅服务成功"), 30_000));
        registration = BmpPlatform.registration(ParamsUtil.getString(AppParam.System.posId)
                + ParamsUtil.getString(AppParam.System.shopId));
    }

    @After
    public void stop() throws Exception {
        host.app().sendBroadcast(new Intent("com.braletec.cashier.service.myReciver")
                .putExtra("MSGTYPE", "1").putExtra("TRANSCODE", "2"));
        host.settle();
        terminal.stop();
        bank.stop();
        BmpPlatform.stop();
    }

    /** The request with its MAC under macKey, and the answer. */
    private JSONObject request(String macKey, String json) throws Exception {
        byte[] sent = CashRegister.withMac(json.getBytes("UTF-8"), macKey);
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return CashRegister.mqtt(registration[1], registration[2], registration[0], sent, 120_000);
            } catch (Exception e) {
                return e.toString();
            }
        });
        assertTrue(host.until(answer::isDone, 120_000));
        return new JSONObject(answer.get());
    }

    @Test
    public void saleOverMqtt() throws Exception {
        MisTerminal.present(TRACK2, BankHost.PIN);
        JSONObject answer = request(registration[0], "{\"transId\":\"02\",\"sessionId\":\"M1\",\"amt\":\"888\"}");
        assertEquals("00", answer.getString("resCode"));
        assertEquals("M1", answer.getString("sessionId"));
        assertEquals(100000 - 888, bank.balance(BankHost.CARD));
        // the terminal told the broker it is online
        JSONObject status = new JSONObject(CashRegister.retained("chase/pay/status"));
        assertEquals("1", status.getString("status"));
        assertEquals(ParamsUtil.getString(AppParam.System.posId), status.getString("terminalID"));
        // the server publishes only what senders that hold the app's signature permission give it
        assertEquals(Arrays.asList(AppConstant.BROADCAST_PERMISSION), shadowOf(host.app()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("ACTION_MQTT_PUBLISH"))
                .map(r -> r.broadcastPermission).collect(Collectors.toList()));
    }

    @Test
    public void aRequestUnderAnotherKeyGetsTheMacError() throws Exception {
        JSONObject answer = request("00112233445566778899AABBCCDDEEFF",
                "{\"transId\":\"02\",\"sessionId\":\"M1\",\"amt\":\"888\",\"procpId\":\"P1\"}");
        assertEquals("81", answer.getString("resCode"));
        assertEquals("02", answer.getString("transId"));
        assertEquals("P1", answer.getString("procpId"));
        assertTrue(bank.answered.isEmpty());
    }
}
