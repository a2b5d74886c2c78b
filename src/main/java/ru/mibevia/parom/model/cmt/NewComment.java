/*
 * Outgoing chat comment carrying reply ids, car number, region and a region-filter flag. It is
 * Parcelable so it can pass between Android components. The parcel constructor and writeToParcel
 * extend the base class's field order with the same four fields, in the same order.
 */
package ru.mibevia.parom.model.cmt;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlavia.android.comments.Transient;
import com.norlavia.android.comments.entity.CmtChatNewComment;

public class NewComment extends CmtChatNewComment {

    public String replyProfileIds;

    @Override
    public String getReplyIds() {
        return replyProfileIds;
    }

    @Override
    public void setReplyIds(String ids) {
        replyProfileIds = ids;
    }

    public String carNumber;
    public String regionId;

    /**
     * Despite the annotation, this flag is still written to and read from the parcel.
     */
    @Transient
    public boolean isFromRegionFilter;

    public NewComment() {
        // do nothing
    }

    /**
     * Reads the superclass fields first, then the four fields in exactly the order writeToParcel
     * writes them. Changing one side without the other misreads every later value.
     */
    protected NewComment(Parcel source) {
        super(source);
        replyProfileIds = source.readString();
        carNumber = source.readString();
        regionId = source.readString();
        // The boolean travels as an int: 1 means true, and any other value is read as false.
        isFromRegionFilter = source.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(replyProfileIds);
        dest.writeString(carNumber);
        dest.writeString(regionId);
        dest.writeInt(isFromRegionFilter ? 1 : 0);
    }

    /**
     * Lets Android rebuild a NewComment, rather than the base type, from a parcel.
     */
    public static final Parcelable.Creator<NewComment> CREATOR = new Parcelable.Creator<NewComment>() {
        @Override
        public NewComment createFromParcel(Parcel in) {
            return new NewComment(in);
        }

        @Override
        public NewComment[] newArray(int size) {
            return new NewComment[size];
        }
    };
}
