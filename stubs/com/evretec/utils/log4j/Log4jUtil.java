/*
 * Stand-in for the terminal vendor's Log4jUtil (com.evretec.utils.log4j; no registry serves it): sets up logging; the Logger here writes to android.util.Log, so
 * there is nothing to set up.
 */
package com.evretec.utils.log4j;

public class Log4jUtil {

    public void configure() {
    }
}
