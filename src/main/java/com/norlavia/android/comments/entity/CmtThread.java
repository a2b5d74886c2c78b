/*
 * Comment thread record that passes between Android components as a Parcel, holding id, type,
 * name, title and description.
 */
package com.norlavia.android.comments.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CmtThread implements Parcelable {
    public int id;
    public String type;
    public String name;
    public String title;
    public String description;

    public CmtThread() {
    }

    /**
     * Reads the id as an int, then four strings, in the order writeToParcel writes them, so both
     * methods must change together.
     */
    protected CmtThread(Parcel in) {
        id = in.readInt();
        type = in.readString();
        name = in.readString();
        title = in.readString();
        description = in.readString();
    }

    /**
     * Android rebuilds instances through this public static CREATOR field.
     */
    public static final Creator<CmtThread> CREATOR = new Creator<CmtThread>() {
        @Override
        public CmtThread createFromParcel(Parcel in) {
            return new CmtThread(in);
        }

        @Override
        public CmtThread[] newArray(int size) {
            return new CmtThread[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(description);
    }
}
