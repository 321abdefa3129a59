package com.braletec.cashier.device.crt310r;

import com.braletec.utils.LoggerUtils;

import java.util.Arrays;

/**
 * CRT-310 电动读卡器（自助终端，串口 MIS_CARDREADER_PORT）。
 * 各接口返回 0 表示成功；GetStatus 返回 2 表示卡已进入读卡器。
 * 读卡器为整机共用，多个 Crt310 对象操作的是同一台设备。
 */
public class Crt310 {
    private static final int OK = 0;
    private static final int ERR = -1;

    private final Crt310Device device = Crt310Device.getInstance();

    public int Init() {
        return OK;
    }

    public int Open(String port) {
        return device.open(port) ? OK : ERR;
    }

    public int Close() {
        device.close();
        return OK;
    }

    public int Reset() {
        return device.reset() ? OK : ERR;
    }

    /**
     * 打开闸门，允许进卡
     */
    public int EnableCardIn() {
        return device.setCardIn(true) ? OK : ERR;
    }

    /**
     * 关闭闸门，只保留出卡
     */
    public int DisableCardIn() {
        return device.setCardIn(false) ? OK : ERR;
    }

    /**
     * @return 0 无卡，2 卡在读卡器内，-1 串口未打开
     */
    public int GetStatus() {
        return device.getStatus();
    }

    /**
     * 把卡移到 IC 触点位置
     */
    public int MoveCardIc() {
        return device.moveToIcContacts() ? OK : ERR;
    }

    /**
     * 退卡
     */
    public int MoveCardOut() {
        return device.eject() ? OK : ERR;
    }

    /**
     * IC 卡上电复位，0 表示是 IC 卡
     */
    public int CpuCardReset() {
        return device.powerUpChip() ? OK : ERR;
    }

    /**
     * 读磁道：ASCII，不足部分补 0
     *
     * @param tk2 二磁道（38 字节）
     * @param tk3 三磁道（105 字节）
     * @param pan 卡号（21 字节）
     */
    public int ReadTrack(byte[] tk2, byte[] tk3, byte[] pan) {
        String[] tracks = device.readTracks();
        if (tracks == null || tracks[0] == null) {
            return ERR;
        }
        fillAscii(tk2, tracks[0]);
        fillAscii(tk3, tracks[1]);
        fillAscii(pan, tracks[2]);
        return OK;
    }

    /**
     * 读 IC 卡信息
     *
     * @param macKey    MAC 密钥（读卡器不使用）
     * @param decNumber 解密因子（读卡器不使用）
     * @param fld55     55 域 TLV，不足部分补 0
     * @param amount    12 位交易金额（分）
     * @param track2    [0] 为二磁道等效数据字节数，其后每个元素一个 BCD 字节（分隔符 D，奇数位补 F）
     * @param panSerial [0] 为卡序列号
     */
    public int GetIcInfo(String macKey, String decNumber, byte[] fld55, String amount,
                         int[] track2, int[] panSerial) {
        byte[] tlv = device.chipTransaction(amount);
        String tk2 = device.chipTrack2();
        if (tlv == null || tk2 == null) {
            LoggerUtils.e("Crt310 GetIcInfo: no chip data");
            return ERR;
        }
        System.arraycopy(tlv, 0, fld55, 0, Math.min(tlv.length, fld55.length));

        String hex = tk2.replace('=', 'D');
        if (hex.length() % 2 != 0) {
            hex += "F";
        }
        int len = Math.min(hex.length() / 2, track2.length - 1);
        track2[0] = len;
        for (int i = 0; i < len; i++) {
            track2[i + 1] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        panSerial[0] = device.panSequence();
        return OK;
    }

    private static void fillAscii(byte[] buf, String value) {
        Arrays.fill(buf, (byte) 0);
        if (value == null) {
            return;
        }
        byte[] data = value.getBytes();
        System.arraycopy(data, 0, buf, 0, Math.min(data.length, buf.length));
    }
}
