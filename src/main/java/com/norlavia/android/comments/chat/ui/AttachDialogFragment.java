/*
 * Shows a bottom dialog offering gallery and camera as attachment sources, and reports the choice
 * to the target fragment when the dialog closes. newInstance stores x and y in the arguments, and
 * they become the reveal origin passed to BottomDialog. A click records the choice and dismisses;
 * onDismiss then reports it, or ATTACH_NONE if the dialog closed without a choice.
 */
package com.norlavia.android.comments.chat.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.norlavia.android.comments.chat.R;

public class AttachDialogFragment extends DialogFragment {

  public static final int ATTACH_NONE = -1;
  public static final int ATTACH_GALLERY = 0;
  public static final int ATTACH_CAMERA = 1;
  public static final int ATTACH_PLACE = 2;

  private static final String EXTRA_X = "x";
  private static final String EXTRA_Y = "y";

  /**
   * This stays ATTACH_NONE when the dialog is dismissed by any path other than a button click.
   */
  private int selectedAttach = ATTACH_NONE;

  public static AttachDialogFragment newInstance(int x, int y) {
    AttachDialogFragment fragment = new AttachDialogFragment();
    Bundle args = new Bundle();
    args.putInt(EXTRA_X, x);
    args.putInt(EXTRA_Y, y);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
    // The coordinates are read from the arguments, so they survive the fragment being recreated.
    int x = getArguments().getInt(EXTRA_X);
    int y = getArguments().getInt(EXTRA_Y);

    View content = LayoutInflater.from(getContext()).inflate(R.layout.cmt_dialog_attach, null, false);
    content.findViewById(R.id.attach_gallery).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectedAttach = ATTACH_GALLERY;
        // Dismissing leads to onDismiss, which delivers selectedAttach.
        getDialog().dismiss();
      }
    });

    content.findViewById(R.id.attach_camera).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectedAttach = ATTACH_CAMERA;
        getDialog().dismiss();
      }
    });

    return new BottomDialog(getContext(), content, x, y);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // This runs on every dismissal. The target must be set with setTargetFragment: without one the
    // call throws NullPointerException, and a target that does not implement Callback throws
    // ClassCastException.
    getCallback().onAttachFrom(selectedAttach);
  }

  public Callback getCallback() {
    return (Callback) getTargetFragment();
  }


  public interface Callback {
    void onAttachFrom(int attachment);
  }
}
