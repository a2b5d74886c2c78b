/*
 * Custom view that draws and edits a vehicle number as plain canvas text instead of using a text
 * field, fed one character at a time by addLetter and delLetterBeforeCursor from an external key
 * grid. The unformatted characters live in carNumberRaw, and each edit rebuilds the spaced display
 * string carNumber, notifies the listener, then remeasures and redraws so the width follows the
 * text and the cursor sits after it. A self-posting Blink handler toggles the cursor every 500 ms
 * while the view is focused and enabled. Focus, enable, attach and screen-state callbacks stop or
 * restart it. Only the raw string is kept across instance-state save and restore.
 */
package ru.mibevia.parom.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.norlavia.android.commons.util.DisplayUtils;

import ru.mibevia.parom.R;

public class EditCarNumber extends View
{
	/**
	 * addLetter accepts a key for a letter position only if its text occurs in this string.
	 */
	private static final String FILTER_LETTERS = "АВЕКМНОРСТУХABEKMHOPCTYX";
	private static final String FILTER_NUMBERS = "0123456789";

	/**
	 * Drawn in grey while the field is empty, and it also sets the measured width then; its
	 * spacing matches what invalidateCarNumber builds.
	 */
	private static final String HINT_TEXT = "А 000 АА   000";
	/** Need for calculate charSize only */
	private static final String STANDARD_FOR_MAX_HEIGHT = FILTER_LETTERS+FILTER_NUMBERS;

	/**
	 * Cursor half-period in milliseconds: the cursor is shown for 500 ms, then hidden for 500 ms.
	 */
	private static final int BLINK = 500;

	private static final String EXTRA_CURSOR_POSITION = "extra_cursor_position";
	private static final String EXTRA_CAR_NUMBER_LEFT = "extra_car_number_left";
	private static final String EXTRA_CAR_NUMBER_RIGHT = "extra_car_number_right";

	private OnNumberChangeListener changeListener;

	/**
	 * True while the hint is drawn instead of the number; onMeasure also uses it to pick the width
	 * and the cursor position.
	 */
	private boolean isHintShowed = true;
	private Paint paintNumber;
	private Paint paintHint;
	private Paint paintCursor;
	/**
	 * Current cursor phase, flipped by Blink on each tick; onDraw paints the cursor only while
	 * this is true and shouldBlink holds.
	 */
	private boolean blink = true;
	private Blink blinkHandler;

	/**
	 * Display form of carNumberRaw with spaces inserted, rebuilt by invalidateCarNumber after
	 * every change.
	 */
	private String carNumber = "";
	/**
	 * Entered characters with no spaces; addLetter keeps it to at most 9, with index 0 a letter, 1
	 * to 3 digits, 4 and 5 letters, and 6 to 8 digits.
	 */
	private String carNumberRaw = "";
	Rect bounds = new Rect();

	/**
	 * Text size in pixels: 48 in the layout editor, otherwise 24sp converted in the constructor.
	 * It is also the text baseline in onDraw and the extra width added in onMeasure.
	 */
	private float fontSize = 48f;
	/**
	 * Replaced in the constructor by the pixel height of the bounds of all allowed characters, so
	 * the view height does not change with the glyphs entered.
	 */
	private float maxFontSize = fontSize;
	private Line cursor;

	public EditCarNumber(Context context) { this(context, null); }
	public EditCarNumber(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public EditCarNumber(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
		setLongClickable(false);

		if (!isInEditMode() ) {
			fontSize = DisplayUtils.spToPixels(24f);
		}

		// A vertical line from y 0 to 1.5 times the text size; later only its x is changed, by
		// onMeasure.
		cursor = new Line(0,0,0,fontSize * 1.5f);

		paintNumber = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintNumber.setTextSize(fontSize);
		paintNumber.setColor(ContextCompat.getColor(getContext(), android.R.color.black));

		paintHint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintHint.setTextSize(fontSize);
		paintHint.setColor(0xFF8B8B8B);

		paintCursor = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintCursor.setColor(fetchAccentColor());
		if (isInEditMode() ) {
			paintCursor.setStrokeWidth(4);
		} else {
			paintCursor.setStrokeWidth(DisplayUtils.dpToPixelsFloat(2f));
		}

		// The hint paint has the same text size as the number paint, so this one height serves
		// both states.
		Rect rect = new Rect();
		paintHint.getTextBounds(STANDARD_FOR_MAX_HEIGHT, 0, STANDARD_FOR_MAX_HEIGHT.length(), rect);
		maxFontSize = rect.height();

		// Clears the flag that lets a View skip drawing, so onDraw is called.
		setWillNotDraw(false);
	}

	public void setOnNumberUpdateListener(OnNumberChangeListener changeListener)
	{
		this.changeListener = changeListener;
	}

	/**
	 * Removes the last raw character, since the cursor is always at the end. Does nothing when
	 * disabled or empty; deleting the final character brings the hint back.
	 */
	public void delLetterBeforeCursor()
	{
		if (!isEnabled()) {
			return;
		}

		if (!TextUtils.isEmpty(carNumberRaw)) {
			carNumberRaw = carNumberRaw.substring(0, carNumberRaw.length()-1);
			isHintShowed = TextUtils.isEmpty(carNumberRaw);
			invalidateCarNumber();
			notifyObservers();
			requestLayout();
			invalidate();
		}
	}

	public void addLetter(CharSequence letter)
	{
		if (!isEnabled()) {
			return;
		}

		// The current length is the index the new character takes: indexes 0, 4 and 5 take a
		// letter, and every other index below 9 takes a digit. Example: "А12" has length 3, so
		// only a digit is accepted; "А123" has length 4 and asks for a letter.
		int len = carNumberRaw.length();
		// Number is already complete
		if (len == 9) {
			return;
		}
		if (len != 0 && len != 4 && len != 5 && !FILTER_NUMBERS.contains(letter)) {
			return;
		}
		if ((len == 0 || len == 4 || len == 5) && !FILTER_LETTERS.contains(letter)) {
			return;
		}

		carNumberRaw = carNumberRaw+letter;
		isHintShowed = false;
		invalidateCarNumber();
		notifyObservers();
		requestLayout();
		invalidate();
	}

	/**
	 * Spaces are stripped, so both raw and spaced forms are accepted, but the characters are not
	 * checked against the position rules. The listener is notified here too, including during
	 * state restore.
	 */
	public void setCarNumber(String carnumber)
	{
		if (TextUtils.isEmpty(carnumber)) {
			this.carNumberRaw = "";
			invalidateCarNumber();
			notifyObservers();
			isHintShowed = true;
		} else {
			this.carNumberRaw = carnumber.replace(" ","");
			invalidateCarNumber();
			notifyObservers();
			isHintShowed = false;
		}
		requestLayout();
		invalidate();
	}

	public String getCarNumber()
	{
		return TextUtils.isEmpty(carNumberRaw) ? "" : carNumberRaw;
	}

	@Override public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Resuming only reschedules the cursor if shouldBlink also holds.
		if (enabled) {
			resumeBlink();
		} else {
			suspendBlink();
		}
	}

	@Override protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (gainFocus) {
			resumeBlink();
		} else {
			suspendBlink();
		}
	}

	@Override protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The baseline sits one font size below the top, so glyphs are not clipped at y 0.
		float y = fontSize;
		if (isHintShowed) {
			canvas.drawText(HINT_TEXT, 0, y, paintHint);
			// The cursor is drawn 1dp right of the hint start, or 4dp right of the end of the
			// entered text.
			if (shouldBlink() && blink) {
				canvas.drawLine(cursor.startX + DisplayUtils.dpToPixelsFloat(1f), cursor.startY, cursor.stopX + DisplayUtils.dpToPixelsFloat(1f), cursor.stopY, paintCursor);
			}
		} else {
			canvas.drawText(carNumber, 0f, y, paintNumber);
			if (shouldBlink() && blink) {
				canvas.drawLine(cursor.startX + DisplayUtils.dpToPixelsFloat(4f), cursor.startY, cursor.stopX + DisplayUtils.dpToPixelsFloat(4f), cursor.stopY, paintCursor);
			}
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Both branches ignore the parent's measure specs. Width is the text bounds plus one font
		// size, and height is 1.7 times maxFontSize. Example: 300 px of text at font size 60 with
		// maxFontSize 44 gives 360 by 74.
		if (isHintShowed) {
			paintHint.getTextBounds(HINT_TEXT, 0, HINT_TEXT.length(), bounds);
			this.setMeasuredDimension((int) (bounds.width() + fontSize), (int) (maxFontSize * 1.7));
			cursor.setX(0);
		} else if (!TextUtils.isEmpty(carNumber)) {
			paintNumber.getTextBounds(carNumber, 0, carNumber.length(), bounds);
			this.setMeasuredDimension((int)(bounds.width() + fontSize), (int)(maxFontSize*1.7));
			cursor.setX(bounds.width());
		}
	}

	@Override protected Parcelable onSaveInstanceState()
	{
		// Only carNumberRaw is stored; setCarNumber rebuilds the display string, the hint flag and
		// the cursor on restore.
		Parcelable superState = super.onSaveInstanceState();

		return new SavedState(superState, carNumberRaw);
	}

	@Override protected void onRestoreInstanceState(Parcelable state)
	{
		// The cast requires the state created by onSaveInstanceState; any other Parcelable throws
		// ClassCastException.
		SavedState ss = (SavedState) state;

		setCarNumber(ss.carNumberRaw);

		super.onRestoreInstanceState(ss.getSuperState());
	}

	@Override protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		resumeBlink();
	}

	@Override protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		suspendBlink();
	}

	@Override public void onScreenStateChanged(int screenState)
	{
		super.onScreenStateChanged(screenState);
		switch (screenState) {
			case SCREEN_STATE_OFF: suspendBlink(); break;
			case SCREEN_STATE_ON:  resumeBlink(); break;
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Private Methods
	// /////////////////////////////////////////////////////////////////////////

	private void suspendBlink()
	{
		// Cancelling marks the handler so a tick already queued returns without reposting; the
		// handler object is kept for reuse.
		if (blinkHandler != null) {
			blinkHandler.cancel();
		}
	}

	private void resumeBlink()
	{
		// The cancelled flag must be cleared before makeBlink posts, or the first tick would
		// return at once and the cursor would stay frozen.
		if (blinkHandler != null) {
			blinkHandler.uncancel();
		}
		makeBlink();
	}

	private boolean shouldBlink()
	{
		return isFocused() && isEnabled();
	}

	private void invalidateCarNumber()
	{
		// Groups the raw characters as 1, 3, 2 and the rest, with one space after each of the
		// first two groups and three before the last. Examples: "А12" gives "А 12", "А123В" gives
		// "А 123 В", and "А123ВС77" gives "А 123 ВС   77".
		StringBuilder builder = new StringBuilder();
		if (carNumberRaw.length() >= 1) {
			builder.append(carNumberRaw.charAt(0));
			builder.append(" ");
		}
		if (carNumberRaw.length() >= 4) {
			builder.append(carNumberRaw.substring(1, 4));
			builder.append(" ");
		} else if (carNumberRaw.length() > 1) {
			builder.append(carNumberRaw.substring(1, carNumberRaw.length()));
		}
		if (carNumberRaw.length() >= 6) {
			builder.append(carNumberRaw.substring(4, 6));
			builder.append("   ");
		} else if (carNumberRaw.length() > 4) {
			builder.append(carNumberRaw.substring(4, carNumberRaw.length()));
		}
		if (carNumberRaw.length() > 6) {
			builder.append(carNumberRaw.substring(6, carNumberRaw.length()));
		}
		carNumber = builder.toString();
	}

	@ColorInt
	private int fetchAccentColor()
	{
		TypedValue typedValue = new TypedValue();

		// Reads the colorAccent theme attribute for the cursor; getColor falls back to 0 when it
		// has no value.
		TypedArray a = getContext().obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
		@ColorInt int color = a.getColor(0, 0);

		a.recycle();

		return color;
	}

	private void notifyObservers()
	{
		if (changeListener != null) {
			// The listener always receives the raw form, without spaces.
			changeListener.onNumberChange(getCarNumber());
		}
	}

	private void makeBlink()
	{
		// Pending ticks are removed before posting, so repeated resumes keep a single pending
		// tick; when blinking is not allowed, pending ticks are dropped.
		if (shouldBlink()) {
			long uptime = SystemClock.uptimeMillis();

			if (blinkHandler == null) {
				blinkHandler = new Blink();
			}
			blinkHandler.removeCallbacks(blinkHandler);
			blinkHandler.postAtTime(blinkHandler, uptime + BLINK);
		} else {
			if (blinkHandler != null) {
				blinkHandler.removeCallbacks(blinkHandler);
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Inner Classes
	// /////////////////////////////////////////////////////////////////////////
	private class Line
	{
		public float startX;
		public float startY;
		public float stopX;
		public float stopY;


		public Line(float startX, float startY, float stopX, float stopY)
		{
			this.startX = startX;
			this.startY = startY;
			this.stopX = stopX;
			this.stopY = stopY;
		}

		public void setX(float x)
		{
			startX = x;
			stopX = x;
		}
		public void setHeight(float h)
		{
			startY = 0;
			stopY = h;
		}
	}

	/**
	 * One object acts as both the handler and the runnable it posts, so removeCallbacks(this)
	 * targets exactly its own ticks.
	 */
	private class Blink extends Handler implements Runnable
	{
		private boolean mCancelled;

		@Override public void run()
		{
			if (mCancelled) {
				return;
			}
			// A tick reposts itself 500 ms later and flips the phase only while shouldBlink holds;
			// otherwise the chain ends until makeBlink starts it again.
			removeCallbacks(this);
			if (shouldBlink()) {
				long uptime = SystemClock.uptimeMillis();
				postAtTime(this, uptime + BLINK);
				blink = !blink;
				invalidate();
			}
		}
		void cancel() {
			if (!mCancelled) {
				removeCallbacks(this);
				mCancelled = true;
			}
		}
		void uncancel() {
			mCancelled = false;
		}
	}

	private static class SavedState extends BaseSavedState
	{
		public String carNumberRaw;

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		public SavedState(Parcelable superState, String carNumberRaw)
		{
			super(superState);
			this.carNumberRaw = carNumberRaw;
		}

		protected SavedState(Parcel in)
		{
			super(in);
			carNumberRaw = in.readString();
		}

		@Override public int describeContents()
		{
			return 0;
		}

		@Override public void writeToParcel(Parcel out, int flags)
		{
			// The Parcel constructor must read in this same order: super state first, then the raw
			// string.
			super.writeToParcel(out, flags);
			out.writeString(carNumberRaw);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Inner Types
	// /////////////////////////////////////////////////////////////////////////

	public interface OnNumberChangeListener
	{
		void onNumberChange(String carNumber);
	}
}
