/*
 * User pin that Gson fills from JSON (the udid, car_number and id_profile keys) and that can pass
 * between Android components as a Parcel. It exposes name, car number and profile id through
 * ParomUser. Parceling writes eight values and reads them back in the same order.
 */
package ru.mibevia.parom.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ru.mibevia.parom.model.ParomUser;

public class User extends Pin implements Parcelable, ParomUser {

    public static final int TYPE = 1002;

    /**
     * Rebuilds users through the protected constructor; newArray returns an array of nulls of the
     * requested size.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @SerializedName("udid") public String id;
    public int status;
    public long age;
    public String name;
    @SerializedName("car_number") public String carNumber;
    @SerializedName("id_profile") public int profileId;

    public User() {
        super(TYPE);
        typeId = Pin.USER_TYPE_ID;
    }

    /**
     * Calls this() first so item type and typeId are set, then reads in exactly the order
     * writeToParcel writes: string, int, long, two strings, int, two doubles. Changing one side
     * without the other shifts every later value.
     */
    protected User(Parcel in) {
        this();
        id = in.readString();
        status = in.readInt();
        age = in.readLong();
        name = in.readString();
        carNumber = in.readString();
        profileId = in.readInt();
        lat = in.readDouble();
        lng = in.readDouble();
    }

    /**
     * Zero because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * typeId is not written; the reading constructor restores it through this().
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(status);
        dest.writeLong(age);
        dest.writeString(name);
        dest.writeString(carNumber);
        dest.writeInt(profileId);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCarNumber() {
        return carNumber;
    }

    @Override
    public int getProfileId() {
        return profileId;
    }
}
