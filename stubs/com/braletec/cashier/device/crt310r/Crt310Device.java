/*
 * Stand-in for the CRT-310 motorised card reader of the self-service kit, with its vendor native
 * library (libCrt310r), on the serial port named by MIS_CARDREADER_PORT. No reader is attached:
 * a person's card is presented with insertCard(...) (the console's "insert card"); the reader
 * takes it in once its gate is open, moves it, powers its chip, reads its tracks and runs the
 * chip step on it, and pushes it out. Each step is shown on System.out with the prefix "[CRT310] ".
 */
package com.braletec.cashier.device.crt310r;

import com.evretec.utils.TlvUtil;
import com.zenranor.jatools.utils.Tlv2Map;

import java.util.Map;

public class Crt310Device {
    public static final String PREFIX = "[CRT310] ";
    /** getStatus(): no card inside the reader */
    public static final int STATUS_NO_CARD = 0;
    /** getStatus(): a card is inside the reader */
    public static final int STATUS_CARD_IN = 2;
    /** a serial command and its answer take about this long */
    private static final long COMMAND_MS = 20;

    private static final Crt310Device instance = new Crt310Device();

    private String port;
    private boolean cardInEnabled;
    /** card held at the gate, waiting for the gate to open */
    private Card cardAtGate;
    /** card inside the reader */
    private Card card;
    private boolean atIcContacts;

    private static class Card {
        final String track2;
        final String track3;
        final String pan;
        final String chipTlv;

        Card(String track2, String track3, String pan, String chipTlv) {
            this.track2 = track2;
            this.track3 = track3;
            this.pan = pan;
            this.chipTlv = chipTlv;
        }
    }

    public static Crt310Device getInstance() {
        return instance;
    }

    // ---- what a person does ----

    /**
     * Presents a card at the reader's slot. It is taken in when the gate is open (at once, or
     * when the app next enables card-in).
     *
     * @param track2  track 2 as ASCII, e.g. "6222021234567890123=25121010000000000"
     * @param track3  track 3 as ASCII, or null
     * @param pan     card number
     * @param chipTlv the chip's data as hex BER-TLV (5F34 gives the PAN sequence number), or null
     *                for a magnetic-stripe-only card
     * @return false if a card is already in the reader or at its slot
     */
    public synchronized boolean insertCard(String track2, String track3, String pan, String chipTlv) {
        if (card != null || cardAtGate != null) {
            show("card refused: a card is already in the reader");
            return false;
        }
        cardAtGate = new Card(track2, track3, pan, chipTlv);
        show("card presented: " + pan + (chipTlv == null ? " (stripe)" : " (chip)"));
        drawCardIn();
        return true;
    }

    // ---- reader commands (through Crt310) ----

    synchronized boolean open(String port) {
        if (port == null || port.length() == 0) {
            show("open failed: no serial port");
            return false;
        }
        this.port = port;
        show("open " + port);
        return true;
    }

    synchronized void close() {
        if (port != null) {
            show("close " + port);
        }
        port = null;
    }

    synchronized boolean reset() {
        if (port == null) {
            return false;
        }
        cardInEnabled = false;
        atIcContacts = false;
        show("reset");
        return true;
    }

    synchronized boolean setCardIn(boolean enable) {
        if (port == null) {
            return false;
        }
        if (cardInEnabled != enable) {
            show(enable ? "card-in enabled (gate open)" : "card-in disabled (gate closed)");
        }
        cardInEnabled = enable;
        drawCardIn();
        return true;
    }

    int getStatus() {
        try {
            Thread.sleep(COMMAND_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            if (port == null) {
                return -1;
            }
            return card == null ? STATUS_NO_CARD : STATUS_CARD_IN;
        }
    }

    synchronized boolean moveToIcContacts() {
        if (port == null || card == null) {
            return false;
        }
        atIcContacts = true;
        show("card moved to the IC contacts");
        return true;
    }

    synchronized boolean eject() {
        if (port == null || card == null) {
            return false;
        }
        show("card ejected: " + card.pan);
        card = null;
        atIcContacts = false;
        return true;
    }

    /**
     * Powers the chip of the card at the IC contacts; false when there is no chip to answer.
     */
    synchronized boolean powerUpChip() {
        boolean ok = port != null && card != null && atIcContacts && card.chipTlv != null;
        show(ok ? "chip power-up: ATR received" : "chip power-up: no chip answer");
        return ok;
    }

    /**
     * @return {track2, track3, pan} of the card inside, or null
     */
    synchronized String[] readTracks() {
        if (port == null || card == null) {
            return null;
        }
        show("tracks read: " + card.pan);
        return new String[]{card.track2, card.track3, card.pan};
    }

    /**
     * Runs the chip step for an amount: the chip's data with the amount (9F02) the terminal
     * gave it.
     *
     * @return the TLV bytes, or null when no chip card is powered
     */
    synchronized byte[] chipTransaction(String amount12) {
        if (port == null || card == null || !atIcContacts || card.chipTlv == null) {
            return null;
        }
        Map<String, String> tags = Tlv2Map.tlv2Map(card.chipTlv);
        tags.put("9F02", amount12);
        show("chip data read: " + card.pan + ", amount " + amount12);
        return TlvUtil.mapToTlv(tags);
    }

    /**
     * @return the chip card's track 2 equivalent data (as ASCII with '='), or null
     */
    synchronized String chipTrack2() {
        return card == null ? null : card.track2;
    }

    /**
     * @return the chip card's PAN sequence number (tag 5F34), 0 when the chip gives none
     */
    synchronized int panSequence() {
        if (card == null || card.chipTlv == null) {
            return 0;
        }
        String seq = Tlv2Map.tlv2Map(card.chipTlv).get("5F34");
        return seq == null || seq.length() == 0 ? 0 : Integer.parseInt(seq.substring(0, 2), 16);
    }

    private void drawCardIn() {
        if (cardAtGate != null && port != null && cardInEnabled && card == null) {
            card = cardAtGate;
            cardAtGate = null;
            atIcContacts = false;
            show("card taken in: " + card.pan);
        }
    }

    private static void show(String msg) {
        System.out.println(PREFIX + msg);
    }
}
