/*
 * Stand-in for the terminal vendor's CardReader (com.evretec.smartposapi.card; no registry serves
 * it), with the members the bundled vendor sources call: nothing here opens the magnetic reader
 * for the app.
 */
package com.evretec.smartposapi.card;

public class CardReader {
    private static final CardReader INSTANCE = new CardReader();

    public static CardReader getInstance() {
        return INSTANCE;
    }

    public boolean isMagOpen() {
        return false;
    }
}
