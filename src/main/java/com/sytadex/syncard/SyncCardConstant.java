/*
 * Groups integer codes for mode, key type, voltage and card type into nested interfaces, whose
 * fields are implicitly public static final. Values are unique only within each group, so ENABLE,
 * SC, VOL_3 and AT101 all equal 1.
 */
package com.sytadex.syncard;

public interface SyncCardConstant {


    interface Mode {
        int ENABLE = 0x01;
        int DISABLE = 0x02;
    }

    interface KeyType {
        int SC = 0x01;
        int EZ1 = 0x02;
        int EZ2 = 0x03;
    }

    interface Voltage {
        int VOL_3 = 0x01;
        int VOL_5 = 0x02;
    }

    interface CardType {
        int AT101 = 1;
        int AT102 = 2;
        int AT1601 = 3;
        int AT1604 = 4;
        int AT1608 = 5;
        int AT24C01 = 6;
        int AT24C02 = 7;
        int AT24C04 = 8;
        int AT24C08 = 9;
        int AT24C16 = 10;
        int AT24C32 = 11;
        int AT24C64 = 12;
        int SIM4428 = 13;
        int SIM4442 = 14;

    }

}
