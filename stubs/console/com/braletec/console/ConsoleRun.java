/*
 * Runs the console inside Robolectric's Android sandbox (sdk 35, from robolectric.properties):
 * Start hands this class to JUnit, so that Robolectric creates the app and the console drives it.
 */
package com.braletec.console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.bank.BankHost;
import servers.invoke.InvokeProvider;
import servers.mis.MisTerminal;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class ConsoleRun {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("console.script");
        BufferedReader in = script == null || script.isEmpty()
                ? new BufferedReader(new InputStreamReader(System.in, "UTF-8"))
                : new BufferedReader(new FileReader(script));
        // the vendor's FTP server and the TMS, each holding a newer version of the app
        byte[] update = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/app-res.ap_"));
        servers.ftp.Ftp.start(new java.io.File("target/ftp")).publish("1.0.28", 28, "cashier-1.0.28.apk", update);
        servers.tms.Tms.start().publish("收银", "com.braletec.cashier", "1.0.28", "cashier-1.0.28.apk", update, "2028");
        // the bank host (server.example:5005, HTTPS on 5443), the MIS terminal on target/ttyMIS
        BankHost.start(5005, 5443);
        MisTerminal.start("target/ttyMIS");
        try {
            servers.bmp.BmpPlatform.start();
            // the UPTP gateway of the pos/ screens (url https://uptp.abchina.com/upay/UPTP.ebf)
            servers.uptp.UptpGateway.start();
        } catch (Exception e) {
            System.out.println("[bmp] the BMP platform stand-in did not start: " + e);
        }
        // the prepaid-card platform (precardUrl http://127.0.0.1:9000/bmps-cwgc)
        servers.precard.PrecardHost.start(9000);
        // the e-invoice platform (elecInvoiceUrl http://127.0.0.1:8181/pos-A-INV/api/submitPosInfo)
        servers.invoice.InvoicePlatform.start(8181);
        // the MQTT broker (mqttUrl tcp://127.0.0.1:1883), Debian's mosquitto, unless one runs there
        try {
            servers.compos.CashRegister.broker();
        } catch (java.io.IOException e) {
            System.out.println("[mqtt] mosquitto did not start: " + e);
        }
        Host host = Host.boot(System.out);
        // the standard PIN pad, on the serial line target/ttyPinPad and plugged into the USB port
        servers.misb.PinPad.start("target/ttyPinPad").usb(host.app());
        // the smart POS, and the cash register's RS232-to-Bluetooth adapter (paired with the terminal)
        servers.compos.SmartPos.start();
        servers.compos.SerialAdapter.start();
        Rfcomm.pair(servers.compos.SerialAdapter.ADDRESS, servers.compos.SerialAdapter.NAME);
        InvokeProvider.install();
        host.install(servers.face.FaceDetect.COMPONENT, servers.face.FaceDetect.class);
        new Console(host, System.out).run(in);
    }
}
