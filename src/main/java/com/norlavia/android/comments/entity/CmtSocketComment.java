/*
 * Comment as Parcelable data, with two string maps for attributes and profile attributes, plus an
 * image array. Each map is flattened into parallel key and value arrays, and the images travel as
 * one Serializable array. The constructor and writeToParcel must keep the same sequence, because
 * nothing in the Parcel marks where a field starts.
 */
package com.norlavia.android.comments.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class CmtSocketComment implements Parcelable {
    public int id;
    public String text;
    public String name;
    public int providerUserId;
    public int userId;
    public int profileId;
    public long dateTime;
    public String threadName;
    public String threadType;
    /**
     * Initialized empty so writeToParcel can read its keys directly, and the Parcel constructor
     * fills this same instance.
     */
    public Map<String, String> attributes = new HashMap<>();
    public Map<String, String> profileAttributes = new HashMap<>();
    public CmtImage[] images;

    public CmtSocketComment() {
    }

    /**
     * Must read in the order writeToParcel writes: id, text, name, dateTime, threadName,
     * threadType, userId, profileId, keys, values, providerUserId, profile keys, profile values,
     * images.
     */
    protected CmtSocketComment(Parcel in) {
        id = in.readInt();
        text = in.readString();
        name = in.readString();
        dateTime = in.readLong();
        threadName = in.readString();
        threadType = in.readString();
        userId = in.readInt();
        profileId = in.readInt();
        final String[] keySet = in.createStringArray();
        final String[] values = in.createStringArray();
        // Keys and values are paired by position, so entry i of each array must come from the same
        // map entry.
        for (int i = 0; i < keySet.length; i++) {
            attributes.put(keySet[i], values[i]);
        }
        providerUserId = in.readInt();
        final String[] profileKeys = in.createStringArray();
        final String[] profileValues = in.createStringArray();
        for (int i = 0; i < profileKeys.length; i++) {
            profileAttributes.put(profileKeys[i], profileValues[i]);
        }
        // readSerializable gives null when null was written, so a null images array stays null
        // after a round trip.
        images = (CmtImage[]) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(text);
        dest.writeString(name);
        dest.writeLong(dateTime);
        dest.writeString(threadName);
        dest.writeString(threadType);
        dest.writeInt(userId);
        dest.writeInt(profileId);
        // keySet and values of one unmodified HashMap iterate in matching order, which keeps the
        // two arrays aligned for the pairing on read.
        dest.writeStringArray(attributes.keySet().toArray(new String[attributes.keySet().size()]));
        dest.writeStringArray(attributes.values().toArray(new String[attributes.values().size()]));
        dest.writeInt(providerUserId);
        dest.writeStringArray(profileAttributes.keySet().toArray(new String[profileAttributes.keySet().size()]));
        dest.writeStringArray(profileAttributes.values().toArray(new String[profileAttributes.values().size()]));
        dest.writeSerializable(images);
    }

    /**
     * Android finds CREATOR by name to rebuild instances from a Parcel.
     */
    public static final Creator<CmtSocketComment> CREATOR = new Creator<CmtSocketComment>() {
        @Override
        public CmtSocketComment createFromParcel(Parcel in) {
            return new CmtSocketComment(in);
        }

        @Override
        public CmtSocketComment[] newArray(int size) {
            return new CmtSocketComment[size];
        }
    };
}
