/*
 * A mutable holder of four strings and three ints that can cross Binder as a Parcelable.
 * writeToParcel writes the fields in a fixed order, and CREATOR rebuilds an instance through the
 * no-argument constructor and the setters, reading in that same order. Only setters are defined
 * here, so values are set and then read on the far side through the parcel.
 */
package com.renletro.emv;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionInfo implements Parcelable {

    /**
     * Any of the four String fields may be null; Parcel's string methods carry null across as
     * null.
     */
    private String tag;
    private int mode;
    private int limit;
    private int option;
    private String name;
    private String data;
    private String key ;
    private String note ;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public void setData(String data) {
        this.data = data;
    }

     public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order here (tag, mode, limit, option, name, data, key, note) is the wire format.
        // Because the reads in createFromParcel are positional, swapping two writes would shift
        // every later field, or make a string be read as an int.
        parcel.writeString(this.tag);
        parcel.writeInt(this.mode);
        parcel.writeInt(this.limit);
        parcel.writeInt(this.option);
        parcel.writeString(this.name);
        parcel.writeString(this.data);
        parcel.writeString(this.key);
        parcel.writeString(this.note);
    }

    public static final Parcelable.Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel parcel) {
            // Built with the default constructor, so a field left unset before parceling arrives
            // as null or 0.
            TransactionInfo transactionInfo = new TransactionInfo();
            transactionInfo.setTag(parcel.readString());
            // Each read must follow the same sequence as writeToParcel, one read per write.
            transactionInfo.setMode(parcel.readInt());
            transactionInfo.setLimit(parcel.readInt());
            transactionInfo.setOption(parcel.readInt());
            transactionInfo.setName(parcel.readString());
            transactionInfo.setData(parcel.readString());
            transactionInfo.setKey(parcel.readString());
            transactionInfo.setNote(parcel.readString());
            return transactionInfo;
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };
}
