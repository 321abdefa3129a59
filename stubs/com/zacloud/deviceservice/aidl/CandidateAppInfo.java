/*
 * Stand-in for the parcelable com.zacloud.deviceservice.aidl.CandidateAppInfo of the terminal's
 * device service (vendor AIDL, no registry serves it): the card application the PBOC kernel
 * selected (IPBOC.getCandidateAppInfo).
 */
package com.zacloud.deviceservice.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class CandidateAppInfo implements Parcelable {

    /** AID, hex */
    private final String aid;
    /** application label (tag 50), hex */
    private final String appLabel;

    public CandidateAppInfo(String aid, String appLabel) {
        this.aid = aid;
        this.appLabel = appLabel;
    }

    protected CandidateAppInfo(Parcel in) {
        aid = in.readString();
        appLabel = in.readString();
    }

    public String getAid() {
        return aid;
    }

    public String getAppLabel() {
        return appLabel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aid);
        dest.writeString(appLabel);
    }

    public static final Creator<CandidateAppInfo> CREATOR = new Creator<CandidateAppInfo>() {
        @Override
        public CandidateAppInfo createFromParcel(Parcel in) {
            return new CandidateAppInfo(in);
        }

        @Override
        public CandidateAppInfo[] newArray(int size) {
            return new CandidateAppInfo[size];
        }
    };
}
