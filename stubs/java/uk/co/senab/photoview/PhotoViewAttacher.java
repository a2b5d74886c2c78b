// Stand-in for uk.co.senab.photoview.PhotoViewAttacher (PhotoView library), for this build:
// only the tap listener type that PhotoView takes.
package uk.co.senab.photoview;

import android.view.View;

public class PhotoViewAttacher {

    private PhotoViewAttacher() { }

    public interface OnPhotoTapListener {
        /** x and y are the tap's position within the shown photo, each from 0 to 1. */
        void onPhotoTap(View view, float x, float y);

        /** A tap outside the shown photo, or while there is no photo. */
        void onOutsidePhotoTap();
    }
}
