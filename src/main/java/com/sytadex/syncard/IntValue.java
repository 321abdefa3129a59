/*
 * Mutable int holder that is Parcelable, so a method can hand an int back through an argument, as
 * readErrorCount does. The parcel holds a single int, so the Parcel constructor, readFromParcel
 * and writeToParcel must match.
 */
package com.sytadex.syncard;

import android.os.Parcel;

public class IntValue implements  android.os.Parcelable  {


    protected IntValue(Parcel in) {
        data = in.readInt();
    }
    public IntValue(){

    }

    public static final Creator<IntValue> CREATOR = new Creator<IntValue>() {
        @Override
        public IntValue createFromParcel(Parcel in) {
            return new IntValue(in);
        }

        @Override
        public IntValue[] newArray(int size) {
            return new IntValue[size];
        }
    };

    /**
     * Defaults to 0 when the no-argument constructor is used.
     */
    private int data;
    public void setData(int data){
        this.data = data;
    }
    public int getData(){
        return data;
    }

    public  void readFromParcel(Parcel source){
        data = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
