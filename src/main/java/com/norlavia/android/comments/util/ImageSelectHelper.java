/*
 * Lets an Activity or support Fragment get an image file from the gallery or from a camera app,
 * and reports the outcome to OnImageSelectListener with a SelectType and, on failure, an integer
 * error code. fromGallery and fromCamera start an activity for result. The host must forward its
 * onActivityResult here, where the reply becomes a File; gallery picks are first checked for
 * JPEG/PNG type and a minimum pixel size. A gallery pick with no local path is copied on a
 * background task into a new file in the shared Pictures directory. The host must also call
 * onResume, onPause, onSaveInstance and onRestoreState from its own lifecycle, so that a copy
 * finishing while paused is held and delivered later, and the camera target path and held results
 * survive state saving.
 */
package com.norlavia.android.comments.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper for image selection from gallery or camera
 */
@Deprecated
public class ImageSelectHelper {
    /**
     * Minimum width and height in pixels, checked by isValidImg against the decoded bounds; both
     * must reach it, so a 400x299 image is rejected with IMAGE_IS_SMALL.
     */
    private static final int MIN_SIZE = 300;

    /**
     * Default request codes, kept by the two constructors that take no codes; onActivityResult
     * compares against cameraRequest and galleryRequest, not these constants.
     */
    private static final int REQUEST_CAMERA = 1000;
    private static final int REQUEST_GALLERY = 1001;
    /**
     * Columns read from the picked gallery row: the MIME type checked by isImage, and the file
     * path that, when present, is returned directly without copying.
     */
    private static final String[] GALLERY_GENERAL_PROJECTION = {
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Images.Media.DATA,
    };

    private final Activity mActivity;

    /**
     * Null for the Activity constructors; when set, intents are started through the fragment so
     * that the fragment's own onActivityResult receives the reply.
     */
    private final Fragment mFragment;
    private final OnImageSelectListener mOnImgSelectListener;

    /**
     * Absolute path of the file most recently made by createImageFile. It is read back as the
     * camera result, saved under "image_file_path", and cleared once onActivityResult reports a
     * result.
     */
    public String mTempImgFilePath;
    /**
     * True between onResume and onPause; onPostExecute checks it to choose between calling the
     * listener and postponing the result.
     */
    private boolean isStarted;

    /**
     * -1 means nothing is postponed; otherwise it holds the error code of a background copy that
     * finished while paused, delivered by onResume or saved by onSaveInstance.
     */
    private int mPostponedError = -1;
    /**
     * File from a background copy that finished while paused; null when none is pending.
     */
    private File mPostponedFile = null;


    private int cameraRequest = REQUEST_CAMERA;
    private int galleryRequest = REQUEST_GALLERY;

    /**
     * Constructor
     *
     * @param activity      Activity with {@link #onActivityResult(int, int, android.content.Intent)} method
     * @param cameraRequest Activity request code
     * @param galleryRequest Activity request code
     * @param listener      {@link OnImageSelectListener}
     */
    public ImageSelectHelper(Activity activity, int cameraRequest,
                             int galleryRequest, OnImageSelectListener listener) {
        mActivity = activity;
        mFragment = null;
        mOnImgSelectListener = listener;
        this.cameraRequest = cameraRequest;
        this.galleryRequest = galleryRequest;
    }

    /**
     * Constructor
     *
     * @param activity Activity with {@link #onActivityResult(int, int, android.content.Intent)} method
     * @param listener {@link com.norlavia.android.comments.util.ImageSelectHelper.OnImageSelectListener}
     */
    public ImageSelectHelper(Activity activity, OnImageSelectListener listener) {
        // Keeps the default request codes 1000 and 1001.
        mActivity = activity;
        mFragment = null;
        mOnImgSelectListener = listener;
    }

    /**
     * Constructor
     *
     * @param fragment      Fragment with {@link #onActivityResult(int, int, android.content.Intent)} method
     * @param cameraRequest Activity request code
     * @param galleryRequest Activity request code
     * @param listener      {@link OnImageSelectListener}
     */
    public ImageSelectHelper(Fragment fragment, int cameraRequest,
                             int galleryRequest, OnImageSelectListener listener) {
        mFragment = fragment;
        // The activity is read once here, so the fragment should already be attached; mActivity
        // later serves the package manager and content resolver calls.
        mActivity = fragment.getActivity();
        mOnImgSelectListener = listener;
        this.cameraRequest = cameraRequest;
        this.galleryRequest = galleryRequest;
    }


    /**
     * Constructor
     *
     * @param fragment Fragment with {@link #onActivityResult(int, int, android.content.Intent)} method
     * @param listener {@link com.norlavia.android.comments.util.ImageSelectHelper.OnImageSelectListener}
     */
    public ImageSelectHelper(Fragment fragment, OnImageSelectListener listener) {
        mFragment = fragment;
        mActivity = fragment.getActivity();
        mOnImgSelectListener = listener;
    }

    /**
     * Call from the host's onResume. Pending results are reported as GALLERY because only the
     * gallery copy can postpone them; the error goes first, then the file, and each slot is reset
     * after delivery.
     */
    public void onResume() {
        isStarted = true;
        // A download that finished while paused is delivered now.
        if (mPostponedError != -1) {
            mOnImgSelectListener.onImgSelectError(OnImageSelectListener.SelectType.GALLERY, mPostponedError);
            mPostponedError = -1;
        }
        if (mPostponedFile != null) {
            mOnImgSelectListener.onImgSelected(OnImageSelectListener.SelectType.GALLERY, mPostponedFile);
            mPostponedFile = null;
        }
    }

    /**
     * Select image from gallery
     */
    public void fromGallery() {
        // The reply comes back to onActivityResult under galleryRequest.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/jpeg");
        if (mFragment == null) {
            mActivity.startActivityForResult(intent, galleryRequest);
        } else {
            mFragment.startActivityForResult(intent, galleryRequest);
        }
    }

    /**
     * Make photo for selected
     */
    public void fromCamera() {
        // If no camera activity resolves, nothing is started and the listener gets no callback.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            // createImageFile also stores the path in mTempImgFilePath, which onActivityResult
            // reads back because the camera writes to EXTRA_OUTPUT instead of returning the file.
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                mOnImgSelectListener.onImgSelectError(OnImageSelectListener.SelectType.CAMERA,
                        OnImageSelectListener.UNKNOWN_ERROR);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // EXTRA_OUTPUT tells the camera app to write the full image to this file URI.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                if (mFragment == null) {
                    mActivity.startActivityForResult(takePictureIntent, cameraRequest);
                } else {
                    mFragment.startActivityForResult(takePictureIntent, cameraRequest);
                }
            }
        }
    }

    /**
     * Call with the bundle filled by onSaveInstance, whose keys match these. A postponed error or
     * file found here is handed to the listener at once as GALLERY, not held for onResume.
     */
    public void onRestoreState(Bundle savedState) {
        if (savedState != null) {
            if (savedState.containsKey("image_file_path")) {
                mTempImgFilePath = savedState.getString("image_file_path", null);
            }
            if (savedState.containsKey("postponed_image_error")) {
                mOnImgSelectListener.onImgSelectError(OnImageSelectListener.SelectType.GALLERY,
                        savedState.getInt("postponed_image_error"));
            }
            if (!TextUtils.isEmpty(savedState.getString("postponed_image_file", null))) {
                mOnImgSelectListener.onImgSelected(OnImageSelectListener.SelectType.GALLERY,
                        new File(savedState.getString("postponed_image_file", "")));
            }
        }
    }

    /**
     * Handle activity result
     *
     * @param requestCode activity request code
     * @param resultCode  activity result code
     * @param data        activity data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host can forward every result here; if both
        // codes are equal, the camera branch wins.
        if (requestCode == this.cameraRequest || requestCode == this.galleryRequest) {
            OnImageSelectListener.SelectType type = requestCode == this.cameraRequest ? OnImageSelectListener.SelectType.CAMERA
                    : OnImageSelectListener.SelectType.GALLERY;
            // Any result code other than RESULT_CANCELED is treated as success.
            if (resultCode == Activity.RESULT_CANCELED) {
                mOnImgSelectListener.onImgSelectCancel(type);
            } else {
                String filePath = null;
                if (requestCode == this.cameraRequest) {
                    // The camera path comes from mTempImgFilePath, which is null if no file was
                    // created or restored; that case ends in UNKNOWN_ERROR below.
                    filePath = mTempImgFilePath;
                } else {
                    Uri contentUri = data.getData();
                    // The picked content URI is queried for its MIME type and file path.
                    Cursor result = MediaStore.Images.Media.query(
                            mActivity.getContentResolver(), contentUri, GALLERY_GENERAL_PROJECTION);
                    if (result != null) {
                        try {
                            // An empty cursor leaves filePath null, so the result is
                            // UNKNOWN_ERROR; a null cursor does the same.
                            if (result.getCount() > 0 && result.moveToFirst()) {
                                String mimeType = result.getString(result.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                                filePath = result.getString(result.getColumnIndex(MediaStore.Images.Media.DATA));
                                // The checks run in order, MIME type first (only JPEG or PNG pass)
                                // and then pixel size; each failure reports its own code and
                                // returns before the generic handling.
                                if (!isImage(mimeType)) {
                                    mOnImgSelectListener.onImgSelectError(type,
                                            OnImageSelectListener.INCORRECT_TYPE);
                                    return;
                                } else if (!isValidImg(contentUri)) {
                                    mOnImgSelectListener.onImgSelectError(type,
                                            OnImageSelectListener.IMAGE_IS_SMALL);
                                    return;
                                }
                                // With no local path the image is copied in the background and the
                                // listener is called later from downloadImg, so this returns
                                // without a callback now.
                                if (TextUtils.isEmpty(filePath)) {
                                    downloadImg(contentUri);
                                    return;
                                }
                            }
                        } finally {
                            // Also runs on each early return above, so the cursor is closed in
                            // every branch.
                            result.close();
                        }
                    }
                }
                // Cleared before the callback so that a later onSaveInstance does not store a path
                // already delivered.
                mTempImgFilePath = null;
                if (filePath != null) {
                    mOnImgSelectListener.onImgSelected(type, new File(filePath));
                } else {
                    mOnImgSelectListener.onImgSelectError(type, OnImageSelectListener.UNKNOWN_ERROR);
                }
            }
        }
    }

    private void downloadImg(Uri contentUri) {
        // The copy runs off the main thread; onPostExecute runs on the main thread and either
        // calls the listener or parks the result in the postponed fields while the host is paused.
        new AsyncTask<Uri, Void, File>() {
            @Override
            protected File doInBackground(Uri... params) {
                File temp = null;
                InputStream is = null;
                try {
                    // createImageFile here also replaces mTempImgFilePath with the copy's path.
                    temp = createImageFile();
                    is = mActivity.getContentResolver().openInputStream(params[0]);
                    streamToFile(is, temp);
                    return temp;
                } catch (Exception e) {
                    // Any failure is logged and falls through to a null result, which is reported
                    // as CANT_GET_ORIGINAL.
                    Log.d("CMT-LIB", "Get original remote img", e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                if (file == null) {
                    if(isStarted){
                        mOnImgSelectListener.onImgSelectError(OnImageSelectListener.SelectType.GALLERY,
                                OnImageSelectListener.CANT_GET_ORIGINAL);
                    }else{
                        // Only one error and one file can be held; a second result of the same
                        // kind while paused replaces the first.
                        mPostponedError = OnImageSelectListener.CANT_GET_ORIGINAL;
                    }
                } else {
                    if(isStarted) {
                        mOnImgSelectListener.onImgSelected(OnImageSelectListener.SelectType.GALLERY, file);
                    }else{
                        mPostponedFile = file;
                    }
                }
            }
        }.execute(contentUri);
    }

    /**
     * Call from the host's onPause so that results from downloadImg are held instead of delivered.
     */
    public void onPause() {
        isStarted = false;
    }

    /**
     * Call from onSaveInstanceState. Values are written only when set, so onRestoreState sees only
     * keys that carry something.
     */
    public void onSaveInstance(Bundle outState) {
        if (!TextUtils.isEmpty(mTempImgFilePath)) {
            outState.putString("image_file_path", mTempImgFilePath);
        }
        if(mPostponedError != -1){
            outState.putInt("postponed_image_error", mPostponedError);
        }
        if(mPostponedFile != null){
            outState.putString("postponed_image_file", mPostponedFile.getAbsolutePath());
        }
    }

    /**
     * Creates an empty .jpg in the shared Pictures directory named JPEG_<timestamp>_<random>.jpg.
     * createTempFile adds the random part, so two calls within the same second still get distinct
     * files. Throws IOException if the directory can't be written.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // onActivityResult reads this path back for the camera result.
        mTempImgFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Check is string mimeType is an image
     *
     * @param mimeType string with mime type
     * @return true is image
     */
    public boolean isImage(String mimeType) {
        // Only JPEG and PNG pass; a null type compares false.
        return "image/jpeg".equals(mimeType) || "image/png".equals(mimeType);
    }

    /**
     * Reads only the image header to get its size. Returns false for a null URI, a non-content
     * scheme, an unreadable stream, or a header that can't be decoded, because BitmapFactory then
     * leaves outWidth and outHeight at -1.
     */
    private boolean isValidImg(Uri uri) {
        if (uri == null || !"content".equals(uri.getScheme())) {
            return false;
        }
        // URIs from the com.android.gallery3d provider are rewritten to
        // com.google.android.gallery3d before opening.
        if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
            uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
        }
        InputStream is = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes bounds only, so no pixel memory is allocated and only outWidth and outHeight
            // are filled. Example: 300x300 passes, 300x299 fails.
            options.inJustDecodeBounds = true;
            is = mActivity.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            return options.outWidth >= MIN_SIZE && options.outHeight >= MIN_SIZE;
        } catch (IOException e) {
            Log.d("CMT-LIB", "ImageSelectHelper.isValidImg()", e);
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 or 0, replacing any existing content of the
     * file. It closes the input stream after a complete copy and the output stream in every case;
     * if an exception is thrown, the input is left for the caller to close.
     */
    public static void streamToFile(InputStream is, File file) throws IOException {
        OutputStream os = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[1024];
            int count = is.read(buffer);
            while (count > 0) {
                os.write(buffer, 0, count);
                count = is.read(buffer);
            }
            is.close();
        } finally {
            os.close();
        }
    }

    /**
     * Slots for types of notifications
     */
    public interface OnImageSelectListener {
        /**
         * Error codes passed to onImgSelectError: wrong MIME type, image under MIN_SIZE, failed
         * background copy, and any other failure.
         */
        int INCORRECT_TYPE = 1;
        int IMAGE_IS_SMALL = 2;
        int CANT_GET_ORIGINAL = 3;
        int UNKNOWN_ERROR = 4;

        enum SelectType {CAMERA, GALLERY}

        /**
         * Handle image selection
         *
         * @param selectType camera or gallery
         * @param imgFile    result file
         */
        void onImgSelected(SelectType selectType, File imgFile);

        /**
         * Handle image selection error
         *
         * @param selectType camera or gallery
         * @param error      error
         */
        void onImgSelectError(SelectType selectType, int error);

        /**
         * Handle canceled action
         *
         * @param selectType camera or gallery
         */
        void onImgSelectCancel(SelectType selectType);
    }
}
