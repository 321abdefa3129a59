/*
 * Runs the console inside Robolectric's Android sandbox (sdk 35, from robolectric.properties):
 * Start hands this class to JUnit, so that Robolectric creates the app and the console drives it.
 */
package com.braletec.console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        try {
            servers.bmp.BmpPlatform.start();
        } catch (Exception e) {
            System.out.println("[bmp] the BMP platform stand-in did not start: " + e);
        }
        new Console(Host.boot(System.out), System.out).run(in);
    }
}
