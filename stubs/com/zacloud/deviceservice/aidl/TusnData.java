/*
 * Stand-in for the parcelable com.zacloud.deviceservice.aidl.TusnData of the terminal's device
 * service (vendor AIDL, no registry serves it): the terminal's unique serial number (TUSN) with
 * the MAC the PIN pad computed over it and a random factor (IPinpad.getTUSN).
 */
package com.zacloud.deviceservice.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class TusnData implements Parcelable {

    private final String tusn;
    private final String mac;

    public TusnData(String tusn, String mac) {
        this.tusn = tusn;
        this.mac = mac;
    }

    protected TusnData(Parcel in) {
        tusn = in.readString();
        mac = in.readString();
    }

    public String getTusn() {
        return tusn;
    }

    public String getMac() {
        return mac;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tusn);
        dest.writeString(mac);
    }

    public static final Creator<TusnData> CREATOR = new Creator<TusnData>() {
        @Override
        public TusnData createFromParcel(Parcel in) {
            return new TusnData(in);
        }

        @Override
        public TusnData[] newArray(int size) {
            return new TusnData[size];
        }
    };
}
