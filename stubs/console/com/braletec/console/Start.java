/*
 * The start: boots the app under Robolectric as a phone would and hands the screen to the
 * console. Usage (README): mvn -B -q test-compile exec:exec@start [-Dconsole.script=FILE]
 */
package com.braletec.console;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        System.setProperty("robolectric.lazyApplication", "ON");
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("console.script", args[0]);
        }
        Result result = new JUnitCore().run(ConsoleRun.class);
        for (Failure f : result.getFailures()) {
            System.out.println("[start] " + f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
