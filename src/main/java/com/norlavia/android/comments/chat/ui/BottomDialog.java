package com.norlavia.android.comments.chat.ui;

import lib.reveal.animation.RevealAnimator;
import lib.reveal.animation.RevealAnimators;
import lib.reveal.widget.DialogRootLayout;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.norlavia.android.comments.chat.R;
import com.norlavia.android.commons.util.LayoutUtils;
import com.norlavia.android.commons.error.ExceptionHandler;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Full-width dialog at the bottom of the screen. It opens and closes with a circular reveal from
 * (x, y) instead of window animations.
 */
public class BottomDialog extends AppCompatDialog {

  private View view;
  private int x, y;
  private RevealAnimator animator;
  private boolean dismissed;

  public BottomDialog(Context context, View view, int x, int y) {
    super(context);
    this.view = view;
    this.x = x;
    this.y = y;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Window win = getWindow();
    win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    win.requestFeature(Window.FEATURE_NO_TITLE);
    // Window animations are switched off so they do not overlap the reveal.
    win.setWindowAnimations(R.style.DialogNoAnimation);
    win.setGravity(Gravity.BOTTOM);

    DialogRootLayout root = new DialogRootLayout(getContext());
    root.addView(view, LayoutUtils.createLayoutParams(MATCH_PARENT, WRAP_CONTENT));
    setContentView(root, LayoutUtils.createLayoutParams(MATCH_PARENT, WRAP_CONTENT));
    setOnShowListener(new OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // circular reveal from (x, y); y is counted from the bottom of the view
        int cX = x;
        // With view height 400 and y 50, the reveal centre is at cY 350.
        int cY = view.getHeight() - BottomDialog.this.y;
        float startRadius = 0;
        // The end radius reaches the farthest corner so the circle covers the whole view. With
        // width 300, cX 100, height 400 and cY 350, this is hypot(200, 350) ≈ 403.
        float endRadius = (float) Math.hypot(Math.max(cX, view.getWidth() - cX),
                                             Math.max(cY, view.getHeight() - cY));

        animator = RevealAnimators.createReveal(view, cX, cY, startRadius, endRadius);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
      }
    });
  }

  @Override
  public void show() {
    super.show();
    // Reset so a dialog shown again can be dismissed again, with the content the last reveal hid.
    dismissed = false;
    view.setVisibility(View.VISIBLE);
    Window win = getWindow();
    WindowManager.LayoutParams params = win.getAttributes();
    params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
    params.width = MATCH_PARENT;
    win.setAttributes(params);
  }

  @Override
  public void dismiss() {
    // Guards against repeated dismiss calls while the reverse animation is still running.
    if (!dismissed) {
      dismissed = true;
      // The opening reveal is ended before its reverse is taken, so the two never run at once.
      // Before the show listener has run there is no reveal yet, and the dialog closes at once.
      if (animator != null && animator.isRunning())
        animator.end();

      // play the reveal backwards before actually dismissing
      RevealAnimator reverse = animator == null ? null : animator.getReverse();
      if (reverse == null) {
        super.dismiss();
      } else {
        reverse.addEndListener(new RevealAnimator.EndListener() {
          @Override
          public void onAnimationEnd() {
            view.setVisibility(View.GONE);
            try {
              BottomDialog.super.dismiss();
            } catch (Exception e) {
              // The real dismiss happens later, from the animation callback. Its exceptions go to
              // ExceptionHandler instead of propagating out of the callback.
              ExceptionHandler.hook(e);
            }
          }
        });
        reverse.start();
      }
    }
  }
}
