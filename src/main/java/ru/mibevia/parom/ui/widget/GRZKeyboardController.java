/*
 * Connects a key grid in the activity layout to car number fields. Every child of each
 * LinearLayout row gets one shared click listener, which sends TextView key text to the focused
 * EditCarNumber, deletes on backspace and moves focus on next. registerEditText shows the grid
 * when the registered field gains focus or is clicked, and hides it when focus leaves. Showing and
 * hiding slide the grid by its own height with one reusable ValueAnimator, and onBackPressed lets
 * the host close the grid first.
 */
package ru.mibevia.parom.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.support.annotation.IdRes;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavia.android.commons.utils.ViewUtils;

import ru.mibevia.parom.R;

public class GRZKeyboardController
{

	private GRZKeyboard keyboard;
	private EditCarNumber editCarNumber;
	private int editCarNumberId;

	public GRZKeyboardController(final Activity activity, @IdRes int keyboardId, @IdRes int editCarNumberId)
	{
		this.keyboard = new GRZKeyboard(activity, keyboardId, new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

				View currentFocus;

				// Keys act on whichever view holds focus, and only while that view is a car
				// number field; a tap while the grid slides out after focus moved is ignored.
				currentFocus=activity.getWindow().getCurrentFocus();
				if(!(currentFocus instanceof EditCarNumber))return;
				EditCarNumber editCarNumber = (EditCarNumber) currentFocus;

				if (v instanceof TextView) {
					editCarNumber.addLetter(((TextView) v).getText());
				}
				else {

					if(v.getId() == R.id.keyboard_backspace) {
						editCarNumber.delLetterBeforeCursor();
					}

					else if(v.getId() == R.id.keyboard_next) {
						// Focus moves right first and falls back to down; if neither finds a view,
						// the tap does nothing.
						View next = editCarNumber.focusSearch(View.FOCUS_RIGHT);
						if (next == null) {
							next = editCarNumber.focusSearch(View.FOCUS_DOWN);
						}
						if (next != null) {
							next.requestFocus();
							// Only a target other than the registered field gets the system soft
							// keyboard; the registered field brings up the grid through its focus
							// listener.
							if (next.getId() != GRZKeyboardController.this.editCarNumberId)
								ViewUtils.showSoftKeyboard(next);
						}
					}
				}
			}
		});
		this.editCarNumberId = editCarNumberId;
		this.editCarNumber = (EditCarNumber)activity.findViewById(editCarNumberId);

		// The id is looked up again inside registerEditText, so it must exist in the activity
		// layout or the listener setup throws.
		this.keyboard.registerEditText(this.editCarNumberId);
	}

	public void setCarNumber(String carNumber)
	{
		editCarNumber.setCarNumber(carNumber);
	}

	public String getCarNumber()
	{
		return editCarNumber.getCarNumber();
	}

	/**
	 * Returns true when the grid was visible and a hide was started, so the activity can skip its
	 * default back handling.
	 */
	public boolean onBackPressed()
	{
		boolean isCustomKeyboardVisible = keyboard.isCustomKeyboardVisible();
		if(isCustomKeyboardVisible)
			keyboard.hideCustomKeyboard();
		return isCustomKeyboardVisible;
	}

	private class GRZKeyboard
	{
		private Activity hostActivity;
		private LinearLayout keyboardView;
		private ValueAnimator keyboardAnimator;

		public GRZKeyboard(Activity hostActivity, @IdRes int keyboardId, View.OnClickListener onClickListener)
		{
			this.hostActivity = hostActivity;
			this.keyboardView = (LinearLayout) this.hostActivity.findViewById(keyboardId);

			// Only direct LinearLayout children are treated as rows, and every child of a row,
			// whatever its type, becomes a key.
			for (int i = 0; i < keyboardView.getChildCount(); i++) {
				if (keyboardView.getChildAt(i) instanceof LinearLayout) {
					LinearLayout linearLayout = (LinearLayout) keyboardView.getChildAt(i);

					for (int j = 0; j < linearLayout.getChildCount(); j++) {
						linearLayout.getChildAt(j).setOnClickListener(onClickListener);
					}
				}
			}
		}

		private void initAnimator()
		{
			if (keyboardAnimator == null) {
				// The slide distance is the grid's height at the first call and stays fixed after
				// that. Values run from 0, the shown position, to that height, the hidden
				// position, over 200 ms.
				keyboardAnimator = ValueAnimator.ofFloat(0f, keyboardView.getHeight());
				keyboardAnimator.setDuration(200);
				keyboardAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override public void onAnimationUpdate(ValueAnimator animation)
					{
						final float value = (float) animation.getAnimatedValue();
						keyboardView.setTranslationY(value);
					}
				});
			}
		}

		public void hideCustomKeyboard()
		{
			initAnimator();
			if (isCustomKeyboardVisible() || (((Float) keyboardAnimator.getAnimatedValue()).floatValue() == 0f)||keyboardAnimator.isRunning()) {
				keyboardAnimator.start();
				// Listeners are replaced after the start, so only this run's end handler sets the
				// grid GONE and disabled.
				keyboardAnimator.removeAllListeners();
				keyboardAnimator.addListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animator)
					{
					}

					@Override public void onAnimationRepeat(Animator animator)
					{
					}

					@Override public void onAnimationCancel(Animator animator)
					{
					}

					@Override public void onAnimationEnd(Animator animator)
					{
						keyboardView.setVisibility(View.GONE);
						keyboardView.setEnabled(false);
					}
				});
			}
		}

		public void showCustomKeyboard(View v)
		{
			initAnimator();
			// Clearing listeners first stops a hide that is still running from setting the grid
			// GONE when its reversed run ends.
			keyboardAnimator.removeAllListeners();
			ViewUtils.hideSoftKeyboard(v);
			if (!isCustomKeyboardVisible() || (((Float) keyboardAnimator.getAnimatedValue()).floatValue() != 0f)||keyboardAnimator.isRunning()) {
				// A running hide is reversed on the spot. Otherwise the grid is made visible after
				// a 200 ms delay, equal to the animation length, and reverse plays from the hidden
				// height back to 0.
				if (keyboardAnimator.isRunning()) {
					keyboardAnimator.reverse();
					keyboardView.setVisibility(View.VISIBLE);
					keyboardView.setEnabled(true);
				} else {
					keyboardView.postDelayed(new Runnable() {
						@Override public void run()
						{
							keyboardView.setVisibility(View.VISIBLE);
							keyboardView.setEnabled(true);
							keyboardAnimator.reverse();
						}
					}, 200);
				}
			}
		}

		public boolean isCustomKeyboardVisible()
		{
			return keyboardView.getVisibility() == View.VISIBLE;
		}

		public void registerEditText(int resid)
		{
			View edittext = hostActivity.findViewById(resid);

			edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) {
						showCustomKeyboard(v);
					} else {
						hideCustomKeyboard();
					}
				}
			});
			edittext.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v)
				{
					showCustomKeyboard(v);
				}
			});
		}
	}
}
