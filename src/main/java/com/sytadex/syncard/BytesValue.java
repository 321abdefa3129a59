/*
 * Holds a byte array that can cross process boundaries as a Parcelable, so a caller can pass an
 * instance in and get card data back through setData. The parcel carries only the array, so
 * writeToParcel, the Parcel constructor and readFromParcel must keep the same format.
 */
package com.sytadex.syncard;

import android.os.Parcel;

public class BytesValue implements android.os.Parcelable {

    public BytesValue() {

    }

    protected BytesValue(Parcel in) {
        // A null array written by writeToParcel comes back here as null.
        this.mData = in.createByteArray();
    }

    public static final Creator<BytesValue> CREATOR = new Creator<BytesValue>() {
        @Override
        public BytesValue createFromParcel(Parcel in) {
            return new BytesValue(in);
        }

        @Override
        public BytesValue[] newArray(int size) {
            return new BytesValue[size];
        }
    };
    /**
     * ic卡读取数据data
     */
    private byte[] mData;
    public void setData(byte[] data){
        this.mData = data;
    }
    public byte[] getData(){
        return mData;
    }


    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeByteArray(mData);
    }

    public void readFromParcel(Parcel source){
        mData = source.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
