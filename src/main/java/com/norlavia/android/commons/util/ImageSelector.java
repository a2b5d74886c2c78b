/*
 * Wraps ImageSelectHelper for a support Fragment. openGallery and openCamera check the storage
 * permission first. If it is held, the pick starts at once; if not, the permission is requested
 * and handlePermissionsResult resumes the pick once it is granted. The fragment must forward its
 * activity results, permission results, saved state and restored state to handleActivityResult,
 * handlePermissionsResult, saveState and restoreState. The helper's select, error and cancel
 * events reach Callback with the request code that tells camera from gallery.
 */
package com.norlavia.android.commons.util;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.norlavia.android.comments.util.ImageSelectHelper;

import java.io.File;

/**
 * Picks an image from the gallery or the camera for a fragment, asking for the storage permission
 * first. The fragment passes its activity and permission results here.
 */
public class ImageSelector {

    /**
     * onImageError's error when the permission was denied; other values are ImageSelectHelper's.
     */
    public static final int ERROR_PERMISSION_DENIED = 0;

    /**
     * Each code is used both as the helper's activity request code and as the permission request
     * code, and Callback receives it to tell camera from gallery.
     */
    private static final int REQUEST_CAMERA = 1000;
    private static final int REQUEST_GALLERY = 1001;

    private final Fragment fragment;
    private final ImageSelectHelper helper;
    private final Callback callback;

    public ImageSelector(Fragment fragment, final Callback callback) {
        this.fragment = fragment;
        this.callback = callback;
        // The listener maps the helper's SelectType back to a request code and passes a selected
        // file on as a file Uri.
        helper = new ImageSelectHelper(fragment, REQUEST_CAMERA, REQUEST_GALLERY, new ImageSelectHelper.OnImageSelectListener() {
            @Override
            public void onImgSelected(SelectType selectType, File imgFile) {
                callback.onImageSelected(requestOf(selectType), Uri.fromFile(imgFile));
            }

            @Override
            public void onImgSelectError(SelectType selectType, int error) {
                callback.onImageError(requestOf(selectType), error);
            }

            @Override
            public void onImgSelectCancel(SelectType selectType) {
                callback.onImageCanceled(requestOf(selectType));
            }
        });
        // results are delivered whenever they arrive, none is postponed
        helper.onResume();
    }

    public void openGallery() {
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_GALLERY)) {
            helper.fromGallery();
        }
    }

    /**
     * The photo is written to the public pictures folder, hence the write permission.
     */
    public void openCamera() {
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CAMERA)) {
            helper.fromCamera();
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        helper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A granted permission continues the pick that asked for it.
     */
    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes not issued by this class are ignored, so the fragment can forward every permission
        // result here.
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            return;
        }
        // An empty grantResults, which Android delivers when the request is interrupted, counts as
        // denied; only the first entry is checked because each request asks for one permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_CAMERA) {
                helper.fromCamera();
            } else {
                helper.fromGallery();
            }
        } else {
            // Reported with the pending request code, e.g. 1000 when the camera permission was
            // refused.
            callback.onImageError(requestCode, ERROR_PERMISSION_DENIED);
        }
    }

    public void saveState(Bundle outState) {
        helper.onSaveInstance(outState);
    }

    public void restoreState(Bundle savedState) {
        helper.onRestoreState(savedState);
    }

    /**
     * Returns true only when the permission is already granted; otherwise the pick continues later
     * in handlePermissionsResult.
     */
    private boolean checkPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        fragment.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    private static int requestOf(ImageSelectHelper.OnImageSelectListener.SelectType selectType) {
        return selectType == ImageSelectHelper.OnImageSelectListener.SelectType.CAMERA ? REQUEST_CAMERA : REQUEST_GALLERY;
    }

    public interface Callback {

        void onImageSelected(int requestCode, Uri uri);

        void onImageCanceled(int requestCode);

        void onImageError(int requestCode, int error);
    }
}
