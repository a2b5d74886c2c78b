/*
 * A CmtSocketComment is written to an Android Parcel and read back through its CREATOR. The test
 * checks that the id, both attribute maps, the provider user id and the image array survive the
 * round trip.
 */
package com.norlavia.android.comments.entity;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CmtSocketCommentTest {

    /** A comment passed through a parcel keeps its author's provider id, profile attributes and
     * images. */
    @Test
    public void parcelKeepsProviderIdProfileAndImages() {
        final CmtSocketComment comment = new CmtSocketComment();
        comment.id = 9;
        // Each field gets a value distinct from the others, so a field written or read in the
        // wrong slot fails an assertion.
        comment.providerUserId = 4;
        comment.attributes.put("regionId", "82");
        comment.profileAttributes.put("carNumber", "А777АА82");
        final CmtImage image = new CmtImage();
        image.id = 3;
        image.high = "https://chat-service.example/images/1024x768/3.jpg";
        comment.images = new CmtImage[]{image};

        final Parcel parcel = Parcel.obtain();
        comment.writeToParcel(parcel, 0);
        // Rewinds to the first written byte; without it, createFromParcel would start reading at
        // the end of the data.
        parcel.setDataPosition(0);
        final CmtSocketComment read = CmtSocketComment.CREATOR.createFromParcel(parcel);
        // The parcel is recycled before the assertions, so they also show that the read object
        // does not depend on the parcel.
        parcel.recycle();

        assertEquals(9, read.id);
        assertEquals("82", read.attributes.get("regionId"));
        assertEquals(4, read.providerUserId);
        assertEquals("А777АА82", read.profileAttributes.get("carNumber"));
        assertEquals(1, read.images.length);
        // Only the high URL is compared; the other image fields were not set.
        assertEquals(image.high, read.images[0].high);
    }
}
