package com.braletec.cashier.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;
import com.braletec.console.Rfcomm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.net.Socket;

import servers.bank.BankHost;
import servers.compos.BluetoothRegister;
import servers.compos.SerialAdapter;
import servers.mis.MisTerminal;

/**
 * A cash register's sale through CommPosService over each Bluetooth link: the terminal's own
 * Bluetooth server (COMPOS_MODE 1) and the register's RS232-to-Bluetooth adapter (mode 3). The
 * card is taken on the MIS terminal, which the bank host answers.
 */
@RunWith(FreshProcessRunner.class)
public class CommPosBluetoothTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Host host;
    private BankHost bank;
    private MisTerminal terminal;
    private SerialAdapter adapter;

    @Before
    public void start() throws Exception {
        host = Host.boot();
        bank = BankHost.start(0, 0);
        String port = new File(dir.getRoot(), "ttyMIS").getPath();
        terminal = MisTerminal.start(port);
        adapter = SerialAdapter.start();
        host.launch();
        host.waitFor(1000);
        ParamsUtil.setInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 1);
        ParamsUtil.setString(AppParam.Comm.MIS_PINPAD_PORT, port);
        ParamsUtil.setBoolean("isHttps", false);
        ParamsUtil.setInt("hostPort", bank.port());
    }

    @After
    public void stop() throws Exception {
        adapter.stop();
        terminal.stop();
        bank.stop();
    }

    /** COM-POS on in this mode: SettingComPosActivity's start broadcast to the service. */
    private void comPos(int mode) {
        ParamsUtil.setBoolean(AppParam.Comm.COMPOS_ISCOMPOS, true);
        ParamsUtil.setInt(AppParam.Comm.COMPOS_MODE, mode);
        host.app().sendBroadcast(new Intent("com.braletec.cashier.service.myReciver")
                .putExtra("MSGTYPE", "1").putExtra("TRANSCODE", "0"));
        host.settle();
    }

    private JSONObject sale(String link) throws Exception {
        MisTerminal.present(BankHost.CARD + "=30121010000000000", BankHost.PIN);
        BluetoothRegister.send(link, "{\"transId\":\"02\",\"sessionId\":\"REG0001\",\"amt\":\"000000001234\"}");
        assertTrue(host.until(() -> !BluetoothRegister.answers.isEmpty(), 120_000));
        JSONObject answer = new JSONObject(BluetoothRegister.answers.get(0));
        assertEquals("00", answer.getString("resCode"));
        assertEquals("02", answer.getString("transId"));
        Water water = WaterDb.findLastWater();
        assertEquals("REG0001", water.getSessionId());
        assertEquals(1, (int) water.getStatus());
        assertEquals(water.getReferNum(), answer.getString("refNo"));
        return answer;
    }

    @Test
    public void aSaleOverTheTerminalsBluetoothServer() throws Exception {
        comPos(1);
        sale("bt");
        // a link whose message is too short gets no answer and is closed
        try (Socket link = Rfcomm.connect(BluetoothRegister.ADDRESS, Host.Bluetooth.ADDRESS)) {
            link.setSoTimeout(20_000);
            link.getOutputStream().write("12".getBytes());
            assertEquals(-1, link.getInputStream().read());
        }
        // a request that arrives in two pieces is read whole, by its length
        try (Socket link = Rfcomm.connect(BluetoothRegister.ADDRESS, Host.Bluetooth.ADDRESS)) {
            link.setSoTimeout(20_000);
            link.getOutputStream().write("0016{\"transId\"".getBytes());
            Thread.sleep(500);
            link.getOutputStream().write(":\"RT\"}".getBytes());
            String answer = new String(link.getInputStream().readAllBytes(), "UTF-8");
            assertEquals("00", new JSONObject(answer.substring(4)).getString("resCode"));
        }
    }

    @Test
    public void aSaleThroughTheRegistersSerialAdapter() throws Exception {
        ParamsUtil.setString(AppParam.Comm.COMPOS_BTMAC, SerialAdapter.ADDRESS);
        comPos(3);
        sale("rs232");
        assertEquals(100000 - 1234, bank.balance(BankHost.CARD));
    }
}
