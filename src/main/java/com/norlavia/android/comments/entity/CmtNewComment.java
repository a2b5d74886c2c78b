/*
 * Fields of an outgoing comment. The class implements Parcelable so it can pass between Android
 * components, and spy is mapped to the JSON key spy_key. The Parcel constructor reads the strings
 * in exactly the order writeToParcel writes them.
 */
package com.norlavia.android.comments.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CmtNewComment implements Parcelable {
    public String os;
    public String appName;
    public String threadName;
    public String threadType;

    @SerializedName("spy_key")
    public String spy;

    // данные обычного пользователя
    public String name;
    public String email;

    public String text;

    public CmtNewComment() {
    }

    /**
     * Reads the eight strings in the order writeToParcel writes them. A new field must be added at
     * the same position in both methods, or every later field is read into the wrong slot.
     */
    protected CmtNewComment(Parcel in) {
        os = in.readString();
        appName = in.readString();
        threadName = in.readString();
        threadType = in.readString();
        spy = in.readString();
        name = in.readString();
        email = in.readString();
        text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(os);
        dest.writeString(appName);
        dest.writeString(threadName);
        dest.writeString(threadType);
        dest.writeString(spy);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(text);
    }

    @Override
    public int describeContents() {
        // 0 declares that the contents hold no file descriptors.
        return 0;
    }

    /**
     * Android finds CREATOR by name to rebuild instances from a Parcel, so it must stay public
     * static final.
     */
    public static final Creator<CmtNewComment> CREATOR = new Creator<CmtNewComment>() {
        @Override
        public CmtNewComment createFromParcel(Parcel in) {
            return new CmtNewComment(in);
        }

        @Override
        public CmtNewComment[] newArray(int size) {
            return new CmtNewComment[size];
        }
    };
}
