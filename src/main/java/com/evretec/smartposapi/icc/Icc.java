/*
 * Wraps the terminal's contact, PSAM and contactless card commands behind one lazily created
 * instance, passing each call on to the CmdIcc or CmdMagcard command singletons. Commands to
 * contact slot 0 or the contactless type start an inactivity timer, and close stops that timer.
 * The status queries first wait for the shared CommandChannel to become free, polling every 100 ms
 * for about five seconds before failing with a timeout. checkCardOn then turns their raw results
 * into the status constants declared here.
 */
package com.evretec.smartposapi.icc;

import com.evretec.command.base.channel.CommandChannel;
import com.evretec.command.card.icc.CmdIcc;
import com.evretec.command.magcard.CmdMagcard;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.InsertCardTimer;
import com.evretec.smartposapi.card.NonContactCardTimer;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.smartposapi.emv.emvflow.EMVL2;
import com.evretec.utils.Log;

public class Icc {

    /**
     * Card-type codes passed to init, psamReset and close; INIT_TYEP_RF also selects the
     * contactless timer in close and IsoCommand.
     */
    public static final byte INIT_TYEP_IC = 0;

    public static final byte INIT_TYEP_PSAM1 = 1;

    public static final byte INIT_TYEP_PSAM2 = 2;

    public static final byte INIT_TYEP_PSAM3 = 3;

    public static final byte INIT_TYEP_RF = 4;

    /**
     * Mode codes for the initMode argument of psamReset.
     */
    public static final byte INIT_MODE_RESTART = 1;

    public static final byte INIT_MODE_RESET = 2;

    public static final byte IC_CARD = 0;

    public static final byte RFID_CARD = 1;

    /**
     * Results of checkCardOn: IC_CARD_* for the contact slot, RFID_CARD_* for contactless, and
     * TYPE_ERROR for a failed query or an unknown slot.
     */
    public static final byte IC_CARD_OFF = 0;

    public static final byte IC_CARD_ON = 1;

    public static final byte IC_CARD_POWER_ON = 2;

    public static final byte RFID_CARD_OFF = 16;

    public static final byte RFID_CARD_ON = 17;

    public static final byte TYPE_ERROR = -103;

    public static final byte ICC_CARD_0 = (byte) 0x00;

    public static final byte ICC_CARD_1 = (byte) 0x01;

    public static final byte ICC_CARD_2 = (byte) 0x02;

    private static Icc self;

    public byte[] SAMCommond(byte SamSlot, byte DataLengthHigh, byte[] bytes) throws SDKException{
        return CmdIcc.getInstance().samCommand(SamSlot,DataLengthHigh,bytes);
    }

    public int Icc_Ready() throws SDKException{
        return ((CmdMagcard) CmdMagcard.getInstance()).getInsertCardStatus();
    }

    /**
     * Returns the reader's RF search result; checkRfc treats null from this same call as no card
     * present.
     */
    public RFSearchResult RF_Ready() throws SDKException {
        return ((CmdMagcard) CmdMagcard.getInstance()).getRFCardStatus();
    }

    public byte[] psamReset(byte initType,byte initMode) throws SDKException  {
        return CmdIcc.getInstance().psamReset(initType,initMode);
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static Icc getInstance() {

        if (self == null) {
            self = new Icc();
        }

        return self;
    }

    public byte[] init(byte cardType) throws SDKException {
        Log.d("ICC", "init start");
        byte[] data = CmdIcc.getInstance().init(cardType);
        Log.d("ICC", "init end");
        return data;
    }

    /**
     * Same as init but without logging. A failure whose code equals the first entry of
     * TERMINAL_CMD_RSP_CODE_ERR_OTHER is returned as null instead of thrown; any other
     * SDKException propagates.
     */
    public byte[] iccInit(byte cardType) throws SDKException {
        try {
            return CmdIcc.getInstance().init(cardType);
        } catch (SDKException e) {
            if (SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER[0].equals(e.getErrCode())) {
                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * Stops the inactivity timer that matches the card type before closing the card; PSAM types
     * have no timer here.
     */
    public boolean close(byte cardType) throws SDKException {
        Log.d("ICC", "close start");
        if(cardType == ICC_CARD_0){
            InsertCardTimer.stop();
        }else if(cardType == INIT_TYEP_RF){
            NonContactCardTimer.stop();
        }
        boolean bool = CmdIcc.getInstance().close(cardType);
        Log.d("ICC", "close end");
        return bool;
    }

    /**
     * Calls start on the three-minute timer before each command to contact slot 0 or the
     * contactless type; PSAM slots skip the timer.
     */
    public byte[] IsoCommand(byte cardType, byte[] inData) throws SDKException {
        Log.d("ICC", "IsoCommand start");
        if(cardType == ICC_CARD_0){
            InsertCardTimer.start(InsertCardTimer.TIME_3_MINUTES);
        }else if(cardType == INIT_TYEP_RF){
            NonContactCardTimer.start(NonContactCardTimer.TIME_3_MINUTES);
        }
        byte[] buffer = CmdIcc.getInstance().isoCommand(cardType,inData);
        Log.d("ICC", "IsoCommand start");
        return buffer;
    }

    public byte[] QRCode(byte index) throws SDKException {
        return CmdIcc.getInstance().qrCode(index);
    }

    /**
     * 检测卡类型
     */

    public byte[] detection(byte timeout) throws SDKException {
        // While another command holds CommandChannel, this sleeps 100 ms per check and throws a
        // timeout once more than 5000 ms have passed since entry. Because the time check follows
        // the sleep, the wait can run to about 5100 ms.
        long start = System.currentTimeMillis();
        do {
            if (CommandChannel.busy) {
                try {
                    Thread.sleep(100);
                    if ((System.currentTimeMillis() - start) > 5000) {
                        throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag before turning the interruption into a timeout
                    // error, so callers further up can still see it.
                    Thread.currentThread().interrupt();
                    throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);
                }
                continue;
            } else {
                // The channel is free, so the card is queried with the caller's timeout and a
                // fixed second argument of 5.
                byte[] data = CmdIcc.getInstance().detectCard(timeout, 5);
                return data;
            }
        }while (true);
    }

    /**
     * Returns 4 when a contactless card is reported and -1 when none is. While an EMV process is
     * running it returns 4 at once without querying the reader, so checkCardOn then reports
     * RFID_CARD_ON.
     */
    public byte checkRfc() throws SDKException {
        // EMV流程进行中，不再查询非接卡状态
        if (EMVL2.getInstance().getProcessState())
            return 4;
        long start = System.currentTimeMillis();
        do {
            if (CommandChannel.busy) {
                try {
                    Thread.sleep(100);
                    if ((System.currentTimeMillis() - start) > 5000) {
                        throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);
                }
                continue;
            } else {

                // Any non-null search result counts as a card present.
                if (((CmdMagcard) CmdMagcard.getInstance()).getRFCardStatus()!= null) {
                    return 4;
                } else {
                    return -1;
                }

            }
        } while (true);
    }

    /**
     * Maps a slot to a status constant. Every SDKException is caught and reported as TYPE_ERROR,
     * so this method never throws one.
     */
    public byte checkCardOn(byte slot) {

        byte Card_Status = 0;
        switch (slot) {
            case IC_CARD:
                try {
                    byte[] buffer = detection((byte) 0x00);
                    // First status byte: 0 gives IC_CARD_OFF, 1 gives IC_CARD_ON, and any other
                    // value, for example 2 or 5, gives IC_CARD_POWER_ON.
                    if (buffer[0] == 0x00) {
                        Card_Status = IC_CARD_OFF;
                    } else {
                        Card_Status = buffer[0];
                        if (Card_Status == 0x01) {
                            Card_Status = IC_CARD_ON;
                        } else {
                            Card_Status = IC_CARD_POWER_ON;
                        }

                    }

                } catch (SDKException e) {
                    e.printStackTrace();
                    Card_Status = TYPE_ERROR;
                }
                break;
            case RFID_CARD:
                try {
                    byte rfStatus = checkRfc();
                    if (rfStatus == -1) {
                        Card_Status = RFID_CARD_OFF;
                    } else {
                        Card_Status = RFID_CARD_ON;
                    }

                } catch (SDKException e) {
                    e.printStackTrace();
                    Card_Status = TYPE_ERROR;
                }
                break;

            // Any slot other than 0 or 1 is reported as TYPE_ERROR without querying anything.
            default:
                Card_Status = TYPE_ERROR;
                break;
        }
        return Card_Status;
    }
}
