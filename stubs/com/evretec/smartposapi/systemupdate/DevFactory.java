/*
 * Stand-in for the terminal vendor's DevFactory (com.evretec.smartposapi.systemupdate; no registry serves it): the terminal's identity for the MTMS server (serial number from
 * ro.serialno; no bank number is set here).
 */
package com.evretec.smartposapi.systemupdate;

import android.content.Context;

import com.evretec.utils.SysProp;

public class DevFactory {

    public static class BaseSysDev {
        public String getTmSerialNum(Context context) {
            return SysProp.get("ro.serialno", "");
        }

        public String getBandNum() {
            return "";
        }
    }

    public static BaseSysDev getIBaseSysDev(Context context) {
        return new BaseSysDev();
    }
}
