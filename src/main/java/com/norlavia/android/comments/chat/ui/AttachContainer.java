/*
 * Shows a preview of one image attachment and its upload progress, and stays hidden until a
 * non-null attachment is set. setAttachment shows the container and decodes a preview;
 * onUploadStarted reveals the progress widgets, and transferred updates the bar and the byte text.
 * onUploadFinished drops the attachment and hides the view, while onUploadFailed hides only the
 * progress and keeps the attachment. The upload flag, the byte counts and the URI are saved and
 * restored through the nested State parcelable.
 */
package com.norlavia.android.comments.chat.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlavia.android.comments.CmtProgressListener;
import com.norlavia.android.comments.chat.R;
import com.norlavia.android.commons.util.BitmapUtils;

import java.io.File;
import java.util.Locale;

public class AttachContainer extends RelativeLayout implements CmtProgressListener {

  private ImageView img;
  private TextView progressText;
  private TextView progressTitle;
  private ProgressBar progressBar;
  private ImageView cancelBtn;

  private Uri attachmentUri;
  private OnCancelListener onCancelListener;

  /**
   * These three fields exist so that progress can be restored after recreation; the widgets alone
   * do not keep them.
   */
  private boolean isUploading;
  private long transferred;
  private long total;

  public AttachContainer(Context context) {
    this(context, null);
  }

  public AttachContainer(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AttachContainer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflate(context, R.layout.cmt_view_attach, this);

    img = (ImageView) findViewById(R.id.attach_img);
    progressTitle = (TextView) findViewById(R.id.attach_progress_title);
    progressText = (TextView) findViewById(R.id.attach_progress_text);
    progressBar = (ProgressBar) findViewById(R.id.attach_progress_bar);
    cancelBtn = (ImageView) findViewById(R.id.attach_cancel);
    cancelBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // During an upload the cancel button only notifies the listener. Otherwise it discards the
        // attachment as if the upload had finished.
        if (isUploading) {
          if (onCancelListener != null)
            onCancelListener.onCancel();
        } else {
          onUploadFinished();
        }
      }
    });

    setVisibility(View.GONE);
  }

  public void setAttachment(File file) {
    setAttachment(Uri.fromFile(file));
  }

  public void setAttachment(@Nullable Uri uri) {
    // Passing null hides the whole container. The progress widgets are hidden either way, but
    // isUploading is left unchanged.
    setVisibility(uri != null ? View.VISIBLE : View.GONE);
    progressText.setVisibility(View.GONE);
    progressTitle.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);

    this.attachmentUri = uri;
    // The preview bitmap is decoded by BitmapUtils.decodeScaled on the calling thread.
    if (uri != null)
      img.setImageBitmap(BitmapUtils.decodeScaled(null, uri, 1024.0f, 1024.0f, true));
  }

  public Uri getAttachmentUri() {
    return attachmentUri;
  }

  public void onUploadStarted() {
    isUploading = true;
    progressText.setVisibility(View.VISIBLE);
    progressTitle.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);
  }

  public void onUploadFinished() {
    // After this call getAttachmentUri returns null.
    attachmentUri = null;
    isUploading = false;
    setVisibility(View.GONE);
  }

  public void onUploadFailed() {
    isUploading = false;
    progressText.setVisibility(View.GONE);
    progressTitle.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    // Resets the bar and text to zero while keeping the last total, so with a total of 2048000 the
    // text reads "0Кб из 1.95Мб".
    transferred(0, total);
  }

  @Override
  public void transferred(long transferred, long total) {
    progressBar.setMax((int) total);
    progressBar.setProgress((int) transferred);

    this.transferred = transferred;
    this.total = total;

    progressText.setText(formatBytes(transferred) + " из " + formatBytes(total));
  }

  private String formatBytes(long bytes) {
    // Integer division truncates, so 1000 bytes gives "0Кб" and 524288 gives kb 512, shown as
    // "512Кб". 525312 gives kb 513, above 512, so it shows 513/1024 as "0.50Мб", with
    // Locale.ENGLISH forcing a dot as the decimal separator.
    int kb = (int) (bytes / 1024);
    if (kb > 512) {
      return String.format(Locale.ENGLISH, "%.2fМб", kb / 1024.0f);
    } else
      return kb + "Кб";
  }

  public void setOnCancelListener(OnCancelListener onCancelListener) {
    this.onCancelListener = onCancelListener;
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    return new State(super.onSaveInstanceState(), attachmentUri, isUploading, transferred, total);
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    State s = (State) state;
    super.onRestoreInstanceState(s.getSuperState());

    // setAttachment decodes the preview again and hides the progress widgets. The widgets are
    // shown again only when an upload was running, and its counts are reapplied after them.
    setAttachment(s.attach);
    if (s.isUploading) {
      onUploadStarted();
      transferred(s.transferred, s.total);
    }
  }

  /**
   * The Parcel constructor must read the fields in the same order that writeToParcel writes them.
   */
  private static class State extends BaseSavedState {

    private Uri attach;
    private boolean isUploading;
    private long transferred;
    private long total;

    public State(Parcelable superState, Uri attach, boolean isUploading, long transferred, long total) {
      super(superState);
      this.attach = attach;
      this.isUploading = isUploading;
      this.transferred = transferred;
      this.total = total;
    }

    private State(Parcel in) {
      super(in);
      String attachUri = in.readString();
      // A null URI is written as an empty string and read back as null.
      if (!TextUtils.isEmpty(attachUri))
        attach = Uri.parse(attachUri);
      isUploading = in.readInt() == 1;
      transferred = in.readLong();
      total = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeString(attach == null ? "" : attach.toString());
      out.writeInt(isUploading ? 1 : 0);
      out.writeLong(transferred);
      out.writeLong(total);
    }

    /**
     * Android uses CREATOR to rebuild the saved State from a Parcel.
     */
    public static final Creator<State> CREATOR = new Creator<State>() {
      @Override
      public State createFromParcel(Parcel in) {
        return new State(in);
      }

      @Override
      public State[] newArray(int size) {
        return new State[size];
      }
    };
  }


  public interface OnCancelListener {
    void onCancel();
  }
}
