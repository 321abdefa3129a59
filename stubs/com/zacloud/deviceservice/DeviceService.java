/*
 * Stand-in for the terminal's device service (package com.zacloud.deviceservice, bound by the app
 * with action "com.zacloud.device_service"; a vendor service no registry serves): the
 * IDeviceService binder that hands out the binder of each part (PIN pad, PBOC kernel and card
 * readers, printer, scanner, beeper, lights, device info), and the calls through which a person
 * at the terminal (the start's console, or a test) swipes, inserts or taps a card, types the PIN,
 * shows a code to the scanner and reads the printed receipts.
 *
 * The device's callbacks reach the app on the device's own threads, as a real service's arrive
 * on binder threads. Calls that start device work (checkCard, startPBOC and the kernel answers,
 * startPinInput, searchCard, startScan, startPrint) and the present* calls below return once the
 * device has made the callbacks due and waits again (about 3 s at most). Device timeouts run on
 * the Android uptime clock.
 */
package com.zacloud.deviceservice;

import static com.zacloud.deviceservice.Front.LOCK;

import android.os.IBinder;
import android.os.RemoteException;

import com.zacloud.deviceservice.aidl.IDeviceService;

import java.util.ArrayList;
import java.util.List;

public class DeviceService extends IDeviceService.Stub {

    /** how the app finds the service */
    public static final String ACTION = "com.zacloud.device_service";
    public static final String PACKAGE = "com.zacloud.deviceservice";

    private static DeviceService instance;

    private final DeviceInfo deviceInfo = new DeviceInfo();
    private final Pinpad pinpad = new Pinpad("000001" + DeviceInfo.SERIAL_NO);
    private final Pboc pboc = new Pboc(DeviceInfo.SERIAL_NO);
    private final Printer printer = new Printer();
    private final RFCardReader rfCardReader = new RFCardReader();
    private final InsertCardReader insertCardReader = new InsertCardReader();
    private final MagCardReader magCardReader = new MagCardReader();
    private final Scanner scanner = new Scanner();
    private final Beeper beeper = new Beeper();
    private final Led led = new Led();

    public static synchronized DeviceService getInstance() {
        if (instance == null) {
            instance = new DeviceService();
        }
        return instance;
    }

    /** The binder to answer the app's bindService with. */
    public static IBinder getBinder() {
        return getInstance();
    }

    @Override
    public IBinder getPinpad(int kapId) throws RemoteException {
        return pinpad;
    }

    @Override
    public IBinder getPBOC() throws RemoteException {
        return pboc;
    }

    @Override
    public IBinder getPrinter() throws RemoteException {
        return printer;
    }

    @Override
    public IBinder getDeviceInfo() throws RemoteException {
        return deviceInfo;
    }

    @Override
    public IBinder getRFCardReader() throws RemoteException {
        return rfCardReader;
    }

    @Override
    public IBinder getInsertCardReader() throws RemoteException {
        return insertCardReader;
    }

    @Override
    public IBinder getMagCardReader() throws RemoteException {
        return magCardReader;
    }

    @Override
    public IBinder getScanner(int cameraId) throws RemoteException {
        return scanner;
    }

    @Override
    public IBinder getBeeper() throws RemoteException {
        return beeper;
    }

    @Override
    public IBinder getLed() throws RemoteException {
        return led;
    }

    // What a person does at the terminal. Each returns true when a waiting device call took it;
    // otherwise it stays there for the next call that reads it.

    /**
     * Swipes a card, e.g. presentSwipe("6222021234567890123=25122201234567890", null).
     * The swipe is read once.
     */
    public static boolean presentSwipe(String track2, String track3) {
        return Front.present(Front.What.SWIPE, () -> Front.swipe = new String[] {track2, track3});
    }

    /**
     * Inserts a chip card; it stays in the slot until removeCard(). Each appTlv is the hex TLV of
     * one application (e.g. "5F340101" "50085042434F43204443"); what it leaves out comes from pan,
     * track2 and a plain PBOC debit profile. A null pan inserts a card whose chip does not answer.
     */
    public static boolean presentChipCard(String pan, String track2, String... appTlvs) {
        Card card = Card.chip(false, pan, track2, appTlvs);
        return Front.present(Front.What.INSERT, () -> Front.slot = card);
    }

    /**
     * Holds a contactless chip card (qPBOC) to the reader until removeCard(); as
     * presentChipCard. Its 9F6C (card transaction qualifiers) with bit 80 set asks for the
     * online PIN.
     */
    public static boolean presentContactless(String pan, String track2, String... appTlvs) {
        Card card = Card.chip(true, pan, track2, appTlvs);
        return Front.present(Front.What.TAP, () -> Front.field = card);
    }

    /**
     * Holds a Mifare S50 card to the reader until removeCard(): track 2 in blocks 4 to 6, sector
     * 1 opening with the given key (12 hex digits, e.g. "AAAAAAAAAAAA").
     */
    public static boolean presentMifare(String track2, String key) {
        Card card = Card.mifare(track2, key);
        return Front.present(Front.What.TAP, () -> Front.field = card);
    }

    /** Takes the card out of the slot and away from the contactless reader. */
    public static void removeCard() {
        synchronized (LOCK) {
            Front.slot = null;
            Front.field = null;
            LOCK.notifyAll();
        }
    }

    /**
     * Types the PIN digits and presses confirm ("" confirms without a PIN). The PIN pad takes
     * only a length its entry allows.
     */
    public static boolean typePin(String pin) {
        if (!pin.matches("[0-9]*")) {
            return false;
        }
        return Front.present(Front.What.PIN, () -> Front.pin = pin);
    }

    /** Presses the cancel key of the PIN pad. */
    public static boolean cancelPin() {
        return Front.present(Front.What.PIN, () -> Front.pinCancel = true);
    }

    /** Holds a bar or QR code with this content to the scanner. */
    public static boolean presentCode(String code) {
        return Front.present(Front.What.CODE, () -> Front.code = code);
    }

    /** The lines printed so far (bar codes, QR codes and images as [BARCODE ...] etc.). */
    public static List<String> getPrintedLines() {
        Printer p = getInstance().printer;
        synchronized (p) {
            return new ArrayList<>(p.paper);
        }
    }

    public static void clearPrintedLines() {
        Printer p = getInstance().printer;
        synchronized (p) {
            p.paper.clear();
        }
    }
}
