/*
 * Exposes terminal commands of the 0x1A group as methods on one shared instance. Each method packs
 * its arguments into a parameter buffer and sends it with a two-byte command through
 * Transfer.translate. The buffer holds single bytes, LLVAR fields (a two-byte length, then the
 * data) and fixed-width blocks. Most replies are checked twice: first the transport code against
 * SDKException.TERMINAL_CMD_RSP_CODE_OK[0], then the first data byte, where a nonzero value raises
 * PINPADException. Several methods read the terminal type and version from TerminalCommand to
 * choose 8- or 16-byte blocks. cipherData splits long input into 1024-byte pieces for cipherBlock
 * and chains each returned vector into the next call.
 */
package com.evretec.command.ped;

import com.evretec.command.BaseCommand;
import com.evretec.command.TerminalResoponse;
import com.evretec.command.Transfer;
import com.evretec.command.terminal.TerminalCommand;
import com.evretec.command.terminal.TerminalInfo;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.ped.MACResult;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.HexDump;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.util.Arrays;

/**
 * Inherits from BaseCommand the LLVAR and fixed-field helpers that every method here uses to pack
 * requests and parse replies.
 */
public class PedCommand extends BaseCommand {


    /**
     * Shared instance; getInstance creates it on first use, and cipherData also uses it for reply
     * parsing.
     */
    private static PedCommand instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PedCommand getInstance() {
        if (instance == null)
            instance = new PedCommand();
        return instance;
    }

    /**
     * Sends command 1A 05 and returns the cryptogram bytes that follow the status byte; carKeyNo
     * is required, while authData and reverse may be null.
     */
    public byte[] computeCryptogram(byte keyScheme, byte keyType, byte keyIndex, byte pedType, byte[] carKeyNo,
                                    byte[] authData, byte[] reverse) throws SDKException, PINPADException {
        byte[] cmd = new byte[]{0x1A, 0x05};
        if (carKeyNo == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        int authDataLen = authData == null ? 0 : authData.length;
        int reverseLen = reverse == null ? 0 : reverse.length;
        // Size is three header bytes, a length pair plus carKeyNo, the pedType byte, then two more
        // length-prefixed fields; for example a 4-byte carKeyNo, 8-byte authData and null reverse
        // give 5 + 4 + 1 + 2 + 8 + 2 + 0 = 22 bytes. A null field still reserves its two length
        // bytes.
        byte[] para = new byte[5 + carKeyNo.length + 1 + 2 + authDataLen + 2 + reverseLen];
        int i = 0;
        para[i++] = keyScheme;
        para[i++] = keyType;
        para[i++] = keyIndex;
        // appendLLVARBuffer returns the next free offset, so pedType lands directly after the
        // carKeyNo field; the order must match the buffer size computed above.
        i = appendLLVARBuffer(para, i, carKeyNo);
        para[i++] = pedType;
        i = appendLLVARBuffer(para, i, authData);
        appendLLVARBuffer(para, i, reverse);
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 10 * 1000, 0);
        // A transport-level failure raises SDKException carrying the response code itself, before
        // the data is looked at.
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();
        // The first data byte is the device status; any nonzero value becomes a PINPADException
        // carrying that byte as a hex string.
        byte code = data[0];
        if (code != (byte) 0x00) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[]{code}));
        }
        byte[] dataRes;
        // A nonzero high nibble in keyScheme selects a 16-byte result, otherwise 8 bytes; for
        // example 0x10 yields 16 and 0x01 yields 8. The reply must be one byte longer than the
        // result to also hold the status byte, or SDK_CMD_TERMINAL_RESULT is thrown.
        if ((keyScheme & 0xf0) != 0) {
            if (data.length < 17) {
                throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
            }
            dataRes = new byte[16];
        } else {
            if (data.length < 9) {
                throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
            }
            dataRes = new byte[8];
        }
        System.arraycopy(data, 1, dataRes, 0, dataRes.length);
        return dataRes;
    }

    /**
     * Sends command 1A 02 and returns the MAC after the status byte; pMacData is required and its
     * length sets the LLVAR length, while carKeyNo and pSMM may be null.
     */
    public byte[] computeMacData(byte macAlgorithm, byte padMode, byte encAlgorithm, boolean bEncrypt, int bMacType, byte[] pMacData, byte[] carKeyNo, byte[] pSMM) throws SDKException, PINPADException {

        byte[] cmd = new byte[]{0x1A, 0x02};
        if (pMacData == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        int carKeyNoLen = carKeyNo == null ? 0 : carKeyNo.length;
        int pSMMLen = pSMM == null ? 0 : pSMM.length;
        // Seven bytes cover the five header bytes and the MAC data length pair; for 16 bytes of
        // MAC data with null carKeyNo and pSMM the buffer is 7 + 16 + 2 + 2 = 27 bytes.
        byte[] para = new byte[7 + pMacData.length + 2 + carKeyNoLen + 2 + pSMMLen];
        int i = 0;
        para[i++] = macAlgorithm;
        para[i++] = padMode;
        para[i++] = encAlgorithm;
        para[i++] = (byte) (bEncrypt ? 0x01 : 0x00);
        // Only the low eight bits of bMacType are sent, but the full int is compared later to
        // choose the result length.
        para[i++] = (byte) bMacType;
        // The MAC data length pair is written by hand instead of through appendLLVARBuffer, so the
        // copy offset must move past both length bytes and then past the data.
        byte[] macDataLen = LengthUtil.len2LLVAR(pMacData.length);
        para[i++] = macDataLen[0];
        para[i++] = macDataLen[1];
        System.arraycopy(pMacData, 0, para, i, pMacData.length);
        i += pMacData.length;
        i = appendLLVARBuffer(para, i, carKeyNo);
        appendLLVARBuffer(para, i, pSMM);
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 5 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();
        byte code = data[0];
        if (code != (byte) 0x00) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[]{code}));
        }
        byte[] dataRes;
        // MAC types 3, 4, 5 and 6 return 16 bytes; every other value returns 8. The reply must
        // hold one extra byte for the status byte.
        if (bMacType == 0x03 || bMacType == 0x04 || bMacType == 0x05 || bMacType == 0x06) {
            if (data.length < 17) {
                throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
            }
            dataRes = new byte[16];
        } else {
            if (data.length < 9) {
                throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
            }
            dataRes = new byte[8];
        }
        System.arraycopy(data, 1, dataRes, 0, dataRes.length);
        return dataRes;
    }

    /**
     * Sends command 1A 04 and returns the MAC as a hex string inside a MACResult; the input is
     * zero-padded to a multiple of 8 before sending.
     */
    public MACResult calculateMac(byte desType, byte algoMode, byte padMode, byte keyIndex,
                                  byte[] macVaule, byte[] carKeyNo, byte macType, byte[] reverse, byte check) throws
            SDKException, PINPADException {
        if (macVaule == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        int macValueLen = macVaule.length;
        // Rounds the length up to the next multiple of 8; for example 13 becomes 16, 16 stays 16
        // and 0 stays 0.
        if ((macValueLen % 8) != 0) {
            macValueLen += (8 - (macValueLen % 8));
        }
        byte[] macValue = new byte[macValueLen];
        // The new array already holds zeros past the copied bytes, and those zeros are the
        // padding.
        System.arraycopy(macVaule, 0, macValue, 0, macVaule.length);
        int reverseLen = reverse == null ? 0 : reverse.length;

        TerminalCommand terminalCommand = TerminalCommand.getInstance();
        TerminalInfo param = terminalCommand.getTerminalInfo();

        byte[] macBlock = null;
        byte[] para = null;
        // Terminal type 1 at version 122 or below, and terminal type 3, use an 8-byte block; all
        // other terminals use 16 bytes and a buffer 8 bytes larger.
        if (((param.getType() == 1) && (param.getVersion() <= 122)) || (param.getType() == 3)) {
            // Size is 4 header bytes, 2 length bytes, the padded data, the 8-byte block, the
            // macType byte, 2 length bytes for reverse, the data in reverse and the check byte;
            // for 16 bytes of data and null reverse that is 18 + 16 = 34.
            para = new byte[17 + macValue.length + reverseLen + 1];
            macBlock = new byte[8];
            // carKeyNo is copied left-aligned into a zero-filled block; if it is longer than the
            // block, it is not copied and the block stays all zeros.
            if (carKeyNo != null && carKeyNo.length <= macBlock.length) {
                System.arraycopy(carKeyNo, 0, macBlock, 0, carKeyNo.length);
            }
        } else {
            para = new byte[25 + macValue.length + reverseLen + 1];
            macBlock = new byte[16];
            if (carKeyNo != null && carKeyNo.length <= macBlock.length) {
                System.arraycopy(carKeyNo, 0, macBlock, 0, carKeyNo.length);
            }
        }


        byte[] cmd = new byte[]{0x1A, 0x04};
        int i = 0;


        para[i++] = desType;
        para[i++] = algoMode;
        para[i++] = padMode;
        para[i++] = keyIndex;
        byte[] macValueLen2b = LengthUtil.len2LLVAR(macValue.length);
        para[i++] = macValueLen2b[0];
        para[i++] = macValueLen2b[1];
        System.arraycopy(macValue, 0, para, i, macValue.length);
        i += macValue.length;
        // The fixed block goes in at full width with no length prefix, directly after the MAC
        // data.
        i = appandFIXEDBuffer(para, i, macBlock);
        para[i++] = macType;
        i = appendLLVARBuffer(para, i, reverse);
        // The check byte fills the last slot, so the offset is not advanced afterwards.
        para[i] = check;
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 5 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();
        byte code = data[0];
        if (code != (byte) 0x00) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[]{code}));
        }
        MACResult macResult = new MACResult();
        byte[] block = new byte[8];
        // macType 0x02 reads 16 result bytes after the status byte; any other value reads 8.
        if (macType == 0x02) {
            block = new byte[16];
        }
        System.arraycopy(data, 1, block, 0, block.length);
        macResult.setMAC(StringUtil.byte2HexStr(block));
        return macResult;
    }

    /**
     * 查询密钥信息
     * @param desType          密钥标识，最多20字节，不足部分以0xFF填充
     * @return 应答中LLVAR数据及其后10字节数据的十六进制串
     */
    public String[] getKeyInfo(byte pinmode, byte padMode, byte encAlgorithm, byte[] desType, String carKeyNo, byte[] pMacData, byte pSMM)
            throws SDKException, PINPADException {
        byte[] cmd = new byte[]{0x1A, 0x1A};
        // Because && binds tighter than ||, a null carKeyNo is always rejected, but an empty one
        // is accepted only when padMode is 0x04, 0x05, 0x07 or 0x08.
        if (carKeyNo == null || carKeyNo.length() <= 0 && padMode != 0x04 && padMode != 0x05
                && padMode != 0x07 && padMode != 0x08) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        // The card key number string is sent as its GBK-encoded bytes.
        byte[] carNo = StringUtil.str2bytesGBK(carKeyNo);
        int pSMMLen = pMacData == null ? 0 : pMacData.length;
        // Size is 3 header bytes, the 20-byte key identifier, two LLVAR fields with their length
        // pairs, and the trailing pSMM byte.
        byte[] para = new byte[3 + 20 + 2 + carNo.length + 2 + pSMMLen + 1];
        int i = 0;
        para[i++] = pinmode;
        para[i++] = padMode;
        para[i++] = encAlgorithm;
        byte[] keyId = new byte[20];
        // The identifier starts as twenty 0xFF bytes, and desType overwrites it from the left; a
        // desType longer than 20 bytes is ignored, leaving all 0xFF.
        Arrays.fill(keyId, (byte)0xFF);
        if (desType != null && desType.length <= keyId.length) {
            System.arraycopy(desType, 0, keyId, 0, desType.length);
        }
        System.arraycopy(keyId, 0, para, i, keyId.length);
        i += keyId.length;
        i = appendLLVARBuffer(para, i, carNo);
        i = appendLLVARBuffer(para, i, pMacData);

        para[i++] = pSMM;
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();
        byte code = data[0];
        if (code != (byte) 0x00) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[]{code}));
        }
        // The reply is parsed as an LLVAR field starting after the status byte, then ten fixed
        // bytes read from the offset reported by that field.
        BaseCommand.Buffer buffer = getLLVARBuffer(data, 1);
        BaseCommand.Buffer buffer1 = getFIXBuffer(data, 10, buffer.offset);

        return new String[]{StringUtil.byte2HexStr(buffer.data), StringUtil.byte2HexStr(buffer1.data)};
    }

    /**
     * Sends command 1A 1B with a type byte and an LLVAR field of data, and returns true only when
     * both the transport code and status byte succeed; other outcomes throw.
     */
    public boolean writeKeyData(byte type, byte[] data) throws SDKException, PINPADException {
        byte[] cmd = new byte[]{0x1A, 0x1B};
        if (data == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        // One type byte plus two length bytes plus the data; 16 bytes of data give a 19-byte
        // buffer.
        byte[] para = new byte[3 + data.length];
        para[0] = type;
        appendLLVARBuffer(para, 1, data);
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 5 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte code = response.getData()[0];
        if (code != (byte) 0x00) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[]{code}));
        }
        return true;
    }

    /**
     * Sends command 1A 1D with four single-byte settings and the data to encrypt as an LLVAR
     * field; the buffer is 4 + 2 + enc.length bytes.
     */
    public byte[] encryptWithKey(byte keyType, byte padMode, byte desType, byte carKeyNo, byte[] enc) throws
            PINPADException, SDKException {
        byte[] cmd = new byte[]{0x1A, 0x1D};
        if (enc == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        byte[] para = new byte[6 + enc.length];
        int i = 0;
        para[i++] = keyType;
        para[i++] = padMode;
        para[i++] = desType;
        para[i++] = carKeyNo;
        appendLLVARBuffer(para, i, enc);
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 5 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();
        byte code = data[0];
        if (code != (byte) 0x00) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[]{code}));
        }
        // The encrypted output is read as an LLVAR field that begins right after the status byte.
        return getLLVARBuffer(data, 1).data;
    }

    /**
     * Sends command 1A 1C with two bytes and returns either 8 or 16 bytes taken after the status
     * byte.
     */
    public byte[] readKeyValue(byte carKeyNo, byte detailType) throws SDKException, PINPADException {
        byte[] cmd = new byte[]{0x1A, 0x1C};
        byte[] para = new byte[]{carKeyNo, detailType};
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 10 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();
        byte code = data[0];
        if (code != (byte) 0x00) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[]{code}));
        }
        byte[] dataRes;
        // Detail types 0x11, 0x12 and 0x13 return 16 bytes, and every other detail type returns 8;
        // the reply must be one byte longer to hold the status byte.
        if (detailType != (byte) 0x11 && detailType != (byte) 0x12 && detailType != (byte) 0x13) {
            if (data.length < 9) {
                throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
            }
            dataRes = new byte[8];
        } else {
            if (data.length < 17) {
                throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
            }
            dataRes = new byte[16];
        }
        System.arraycopy(data, 1, dataRes, 0, dataRes.length);
        return dataRes;
    }

    /**
     * 按1024字节分段发送数据，最后一段按算法块长补零；
     * 应答中带有向量时，用于下一段的初始向量
     */
    public byte[] cipherData(byte keyType, byte keyIndex, byte mode, byte algType, byte[] data, byte[] initVector,
                             byte[] ksn) throws SDKException, PINPADException {
        // For 2500 bytes this gives blockCount 2 and remainder 452, so pieces of 1024, 1024 and
        // 452 bytes are sent.
        int blockCount = data.length / 1024;
        int remainder = data.length % 1024;
        byte[] iv = initVector;
        byte[] result = null;
        // The loop runs blockCount + 1 times, and its last pass handles the tail.
        for (int index = 0; index <= blockCount; index++) {
            byte[] block;
            // Input shorter than 1024 bytes, including empty input, is sent as a single piece
            // without copying.
            if (blockCount == 0) {
                block = data;
            } else if (index == blockCount) {
                // When the length is an exact multiple of 1024 there is no tail, so the result
                // gathered so far is returned; 2048 bytes send two pieces and then stop.
                if (remainder == 0) {
                    return result;
                }
                block = new byte[remainder];
                System.arraycopy(data, index * 1024, block, 0, remainder);
            } else {
                block = new byte[1024];
                System.arraycopy(data, index * 1024, block, 0, 1024);
            }
            // Padding is applied only to the single piece or to the tail, never to full 1024-byte
            // pieces.
            if (blockCount == 0 || index == blockCount && remainder != 0) {
                if (algType != 0 && algType != 1) {
                    if (algType == 2 || algType == 3) {
                        // For algorithm types 2 and 3, the tail is zero-padded to a multiple of
                        // 16, so 452 becomes 464; algorithm types 0 and 1 pad to a multiple of 8,
                        // so 452 becomes 456. Other types are not padded.
                        int rest = remainder % 16;
                        if (rest != 0) {
                            block = ByteUtil.padRight(block, block.length + (16 - rest), (byte) 0);
                        }
                    }
                } else {
                    int rest = remainder % 8;
                    if (rest != 0) {
                        block = ByteUtil.padRight(block, block.length + (8 - rest), (byte) 0);
                    }
                }
            }
            Log.i("request data len:" + block.length);
            // Each piece is sent with the current vector iv, which starts as initVector and may be
            // replaced after each reply.
            TerminalResoponse response = cipherBlock(keyType, keyIndex, mode, algType, block, iv, ksn);
            if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
                throw new SDKException(response.getCode());
            }
            byte[] responseData = response.getData();
            Log.i("result data len:" + (responseData == null ? 0 : responseData.length));
            byte code = responseData[0];
            if (code != (byte) 0x00) {
                throw new PINPADException(StringUtil.byte2HexStr(new byte[]{code}));
            }
            // The output chunk is the LLVAR field after the status byte; the shared instance
            // supplies the parser.
            BaseCommand.Buffer buffer = getInstance().getLLVARBuffer(responseData, 1);
            byte[] chunk = buffer.data;
            Log.i("temp response data len:" + chunk.length);
            // Chunks are appended in send order by growing result and copying each new chunk after
            // the previous bytes.
            if (result == null) {
                result = chunk;
            } else {
                int length = result.length;
                result = Arrays.copyOf(result, chunk.length + length);
                Log.i("Arrays.copy data len:" + result.length);
                System.arraycopy(chunk, 0, result, length, chunk.length);
            }
            Log.i("response data len:" + result.length);
            Log.i("result data len:" + responseData.length + "  temp data len:" + chunk.length);
            // A reply holding at least the status byte, the length pair, the chunk and 16 more
            // bytes carries a new vector. Those 16 bytes, starting where the chunk ends, become iv
            // for the next piece; otherwise the previous iv is reused.
            if (responseData.length >= chunk.length + 16 + 2 + 1) {
                iv = getInstance().getFIXBuffer(responseData, 16, buffer.offset).data;
                Log.i("CBCInitVec data len:" + iv.length);
            }
        }
        return result;
    }

    /**
     * Packs one cipher request for command 1A 03 and returns the raw terminal response, leaving
     * code and status checks to the caller.
     */
    public TerminalResoponse cipherBlock(byte keyType, byte keyIndex, byte mode, byte algType, byte[] data,
                                         byte[] initVector, byte[] ksn) throws SDKException, PINPADException {
        byte[] cmd = new byte[]{0x1A, 0x03};
        if (data == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        int ksnLen = ksn == null ? 0 : ksn.length;
        TerminalCommand terminalCommand = TerminalCommand.getInstance();
        TerminalInfo param = terminalCommand.getTerminalInfo();
        // With an 8-byte vector, 4 header bytes, 2 length bytes, the vector and a 2-byte ksn
        // length add up to data.length + 16 + ksnLen; for 1024 bytes and null ksn that is 1040.
        byte[] para = new byte[data.length + 16 + ksnLen];
        byte[] ivBlock;
        // The same terminal type and version test as in calculateMac chooses the vector width.
        if (((param.getType() == 1) && (param.getVersion() <= 122)) || (param.getType() == 3)) {
            ivBlock = new byte[8];
            if (initVector != null && initVector.length <= ivBlock.length) {
                System.arraycopy(initVector, 0, ivBlock, 0, initVector.length);
            }
        } else {
            // A 16-byte vector needs 8 more bytes, so the buffer is reallocated larger.
            para = new byte[data.length + 16 + ksnLen + 8];
            ivBlock = new byte[16];
            // initVector is copied left-aligned into zeros, and one longer than the block is
            // ignored, leaving a zero vector.
            if (initVector != null && initVector.length <= ivBlock.length) {
                System.arraycopy(initVector, 0, ivBlock, 0, initVector.length);
            }
        }
        int i = 0;
        para[i++] = keyType;
        para[i++] = keyIndex;
        para[i++] = mode;
        para[i++] = algType;
        i = appendLLVARBuffer(para, i, data);
        i = appandFIXEDBuffer(para, i, ivBlock);
        appendLLVARBuffer(para, i, ksn);
        return Transfer.getInstance().translate(cmd, para, 5 * 1000, 0);
    }

    /**
     * Sends command 1A 1E with key type and index, and returns true only when both checks pass.
     */
    public boolean selectKey(byte keyType, byte keyIndex) throws PINPADException, SDKException {
        byte[] cmd = new byte[]{0x1A, 0x1E};
        byte[] para = new byte[]{keyType, keyIndex};
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 5 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte code = response.getData()[0];
        if (code != (byte) 0x00) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[]{code}));
        }
        return true;
    }

    /**
     * Sends command 1A 1F with no parameters; only the transport code is checked, not a status
     * byte.
     */
    public boolean resetPed() throws PINPADException, SDKException {
        byte[] cmd = new byte[]{0x1A, 0x1F};
        TerminalResoponse response = Transfer.getInstance().translate(cmd, null, 5 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        return true;
    }

    public byte[] readIndexData(int index) throws SDKException {
        // Only values 0 to 255 are accepted, so the cast keeps the full value; 200 is sent as byte
        // 0xC8.
        if (index < 0 || index > 255) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        byte[] cmd = new byte[]{0x1A, 0x2A};
        byte[] para = new byte[]{(byte) index};
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 5 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        // No status byte is checked here; the reply is parsed as an LLVAR field from its first
        // byte.
        return getLLVARBuffer(response.getData(), 0).data;
    }

    /**
     * Sends command 1A 2C with two bytes and the key list as an LLVAR field; keylist is required,
     * since its length sizes the buffer.
     */
    public byte[] exportKey(byte destid, byte keyType, byte[] keylist) throws SDKException {
        byte[] cmd = new byte[]{0x1A, 0x2C};
        byte[] para = new byte[4 + keylist.length];
        para[0] = destid;
        para[1] = keyType;
        appendLLVARBuffer(para, 2, keylist);
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 10 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();
        byte code = data[0];
        if (code != (byte) 0x00) {
            // A nonzero status becomes an SDKException whose message is the signed decimal value
            // of the byte; for example 0x85 gives "-123".
            throw new SDKException("" + code);
        }
        // Copying everything after the status byte lets the LLVAR field be read from offset 0 of
        // the copy.
        byte data2[] = new byte[data.length - 1];
        System.arraycopy(data, 1, data2, 0, data2.length);
        return getLLVARBuffer(data2, 0).data;
    }

    /**
     * Returns the reply data of command 1A 2D unchecked, with no test of the response code or
     * status byte.
     */
    public byte[] readPedStatus() throws SDKException {
        byte[] cmd = new byte[]{0x1A, 0x2D};
        return Transfer.getInstance().translate(cmd, null, 10 * 1000, 0).getData();
    }

    public boolean setFlag(byte type) throws SDKException {
        byte[] cmd = new byte[]{0x1A, 0x2F};
        // Only 0x00 and 0x01 are accepted.
        if (type != 0x01 && type != 0x00) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        byte[] para = new byte[1];
        para[0] = type;
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 10 * 1000, 0);
        // A failing transport code returns false here instead of throwing.
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode()))
            return true;
        return false;
    }

    public boolean updateKeyUsage(byte keytype, byte[] keylist, byte padmode, byte desttype) throws
            SDKException {
        byte[] cmd = new byte[]{0x1A, 0x2E};
        // Key type 0x00 requires a key list; for other types a null list becomes an LLVAR field
        // with no data.
        if (keytype == (byte) 0x00 && keylist == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        // Size is the key type, 2 length bytes, the list, padmode and desttype; a 6-byte list
        // gives 11 bytes.
        byte[] para = new byte[5 + (keylist == null ? 0 : keylist.length)];
        int i = 0;
        para[i++] = keytype;
        i = appendLLVARBuffer(para, i, keylist);
        para[i++] = padmode;
        para[i++] = desttype;
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 10 * 1000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode()))
            return true;
        return false;
    }

    /**
     * Sends command 1A 19 with two bytes, an optional 3-byte carKeyNo block and an optional KSN as
     * an LLVAR field.
     */
    public boolean setTerminalParam(byte keyscheme, byte desttype, byte[] carKeyNo, byte[] KSN) throws
            PINPADException, SDKException {
        byte[] cmd = new byte[]{0x1A, 0x19};

        // The base length covers the two leading bytes and the two KSN length bytes.
        int length = 4;
        if (carKeyNo != null) {
            // carKeyNo, when present, must be exactly 3 bytes.
            if (carKeyNo.length != 3) {
                throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
            }
            length += carKeyNo.length;
        }
        if (KSN != null) {
            length += KSN.length;
        }

        byte[] para = new byte[length];
        int i = 0;
        para[i++] = keyscheme;
        para[i++] = desttype;

        i = appandFIXEDBuffer(para, i, carKeyNo);

        appendLLVARBuffer(para, i, KSN);

        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 10 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();
        byte code = data[0];
        if (code != (byte) 0x00) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[]{code}));
        }
        return true;
    }

    /**
     * Sends command 1A 17 and returns the LLVAR field after the status byte; macData and aESIV are
     * required, and ksn may be null.
     */
    public byte[] calcMacWithKey(byte macScheme, byte algType, byte desType, byte[] macData, byte[] aESIV, byte[] ksn)
            throws
            SDKException, PINPADException {
        byte[] cmd = new byte[]{0x1A, 0x17};
        if (aESIV == null || macData == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        // ksnLen already includes the ksn length pair, and the size expression adds another 2 on
        // top.
        int ksnLen = ksn == null ? 2 : 2 + ksn.length;
        byte[] para = new byte[3 + macData.length + 2 + aESIV.length + 2 + ksnLen];
        int i = 0;
        para[i++] = macScheme;
        para[i++] = algType;
        i = appendLLVARBuffer(para, i, macData);
        i = appendLLVARBuffer(para, i, aESIV);
        // desType sits after both LLVAR fields, not with the two leading bytes.
        para[i++] = desType;
        appendLLVARBuffer(para, i, ksn);
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 5 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();
        byte code = data[0];
        if (code != (byte) 0x00) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[]{code}));
        }
        return getLLVARBuffer(data, 1).data;
    }

    /**
     * Sends command 1A 31 with no parameters and returns the LLVAR field after the status byte.
     */
    public byte[] readPedInfo() throws SDKException, PINPADException {
        byte[] cmd = new byte[]{0x1A, 0x31};
        TerminalResoponse response = Transfer.getInstance().translate(cmd, null, 5 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();
        byte code = data[0];
        if (code != (byte) 0x00) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[]{code}));
        }

        return getLLVARBuffer(data, 1).data;
    }

    /**
     * Sends command 1A 33 for one key number; a transport failure throws, but any status byte maps
     * to a boolean instead.
     */
    public boolean checkKeyExists(byte carNo) throws SDKException, PINPADException {
        byte[] cmd = new byte[]{0x1A, 0x33};
        byte[] para = new byte[]{carNo};
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 5 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();
        byte code = data[0];
        // Only a status byte of 0x00 reports that the key exists; every other value returns false.
        return code == (byte) 0x00 ? true : false;
    }

    /**
     * Sends command 1A 32 for one key id; it returns normally only when the transport code and
     * status byte both succeed.
     */
    public void deleteKey(byte keyid) throws SDKException, PINPADException {
        byte[] cmd = new byte[]{0x1A, 0x32};

        byte[] para = new byte[]{keyid};
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 5 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();
        byte code = data[0];
        if (code != (byte) 0x00) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[]{code}));
        }
    }

    /**
     * 向量按终端版本取8或16字节，返回应答偏移11处的LLVAR数据
     */
    public byte[] calcPinMac(byte macScheme, byte algType, byte ksnIndex, byte macType, byte macAlgMode, byte[] macData, byte[] aESIV, byte[] ksn) throws
            SDKException, PINPADException {
        byte[] cmd = new byte[]{0x1A, 0x34};
        if (macData == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        int ksnLen = ksn == null ? 0 : ksn.length;


        TerminalCommand terminalCommand = TerminalCommand.getInstance();
        TerminalInfo param = terminalCommand.getTerminalInfo();
        byte[] ivBlock = null;
        // Size is 5 header bytes, 2 length bytes, the data, an 8-byte vector and the 2-byte ksn
        // length; the 16-byte branch adds 8 more.
        byte[] para = new byte[17 + macData.length + ksnLen];
        if (((param.getType() == 1) && (param.getVersion() <= 122)) || (param.getType() == 3)) {
            para = new byte[17 + macData.length + ksnLen];
            ivBlock = new byte[8];
            if (aESIV != null && aESIV.length <= ivBlock.length) {
                System.arraycopy(aESIV, 0, ivBlock, 0, aESIV.length);
            }
        } else {
            para = new byte[17 + macData.length + ksnLen + 8];
            ivBlock = new byte[16];
            if (aESIV != null && aESIV.length <= ivBlock.length) {
                System.arraycopy(aESIV, 0, ivBlock, 0, aESIV.length);
            }
        }


        int i = 0;
        para[i++] = macScheme;
        para[i++] = algType;
        para[i++] = ksnIndex;
        para[i++] = macType;
        para[i++] = macAlgMode;
        i = appendLLVARBuffer(para, i, macData);
        i = appandFIXEDBuffer(para, i, ivBlock);
        appendLLVARBuffer(para, i, ksn);
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 5 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();
        byte code = data[0];
        if (code != (byte) 0x00) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[]{code}));
        }
        // The result is the LLVAR field found after the status byte and the ten bytes that follow
        // it.
        return getLLVARBuffer(data, 11).data;
    }


    /**
     * Sends command 1A 36 and returns the whole reply, status byte included, after checking only
     * the transport code.
     */
    public byte[] queryKeyInfo(byte carKeyNo) throws SDKException {
        byte[] cmd = new byte[]{0x1A, 0x36};

        byte[] para = new byte[]{carKeyNo};
        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 5 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();
        return data;
    }

    /**
     * 返回应答首字节，无应答数据时返回 -1
     */
    public int verifyOfflinePin(byte pinScheme,byte cryptoScheme, byte crypyAlg, byte pinBlockScheme, byte pinKeyIndex, byte[] encryptResult,byte pinCount,byte[] timeout) throws
            SDKException {
        byte[] cmd = new byte[]{0x1A, 0x37};
        byte[] para = new byte[6 + (encryptResult != null? encryptResult.length : 2) +  2 + (timeout != null? timeout.length : 2) + 2];
        int i = 0;
        // Five single bytes, then encryptResult as an LLVAR field, the pinCount byte and timeout
        // as a second LLVAR field.
        para[i++] = pinScheme;
        para[i++] = cryptoScheme;
        para[i++] = crypyAlg;
        para[i++] = pinBlockScheme;
        para[i++] = pinKeyIndex;
        i = appendLLVARBuffer(para, i, encryptResult);
        para[i++] = pinCount;
        appendLLVARBuffer(para, i, timeout);

        TerminalResoponse response = Transfer.getInstance().translate(cmd, para, 5 * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] data = response.getData();

        // The first byte is sign-extended to int, so a status byte of 0xFF also comes back as -1,
        // the same value used for an empty reply.
        return (data == null || data.length <= 0) ? -1 : data[0];
    }
}
