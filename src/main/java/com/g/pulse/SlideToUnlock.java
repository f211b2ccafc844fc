/*
 * Custom view that draws a rounded dark bar with a label and a white thumb, and tracks drags of
 * that thumb. mThumbX is the only position state: touch events move it, onDraw reads it, and
 * reset() or a cancelled gesture sets it to zero. The listener fires once for each drag that
 * reaches the right end.
 */
package com.g.pulse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lock bar shown over the recording controls: dragging the thumb to the right end calls
 * onUnlock(); letting go earlier springs it back. reset() puts the thumb back at the start.
 */
public class SlideToUnlock extends View {

	public interface OnUnlockListener {
		void onUnlock();
	}

	private OnUnlockListener mListener = null;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private final String mLabel;
	private float mThumbX = 0; // left edge of the thumb
	private float mDownX = 0;
	private boolean mDragging = false;

	public SlideToUnlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLabel = context.getString(R.string.slide_to_unlock);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnUnlockListener(OnUnlockListener listener) {
		mListener = listener;
	}

	public void reset() {
		mDragging = false;
		mThumbX = 0;
		invalidate();
	}

	/**
	 * The thumb is as wide as the bar is tall, but no wider than a third of the bar: a 600x168 bar
	 * gives 168, and a 300x168 bar gives 100.
	 */
	private float thumbWidth() {
		return Math.min(getHeight(), getWidth() / 3f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// wrap_content height: a 56 dp bar.
		int h = (int) (56 * getResources().getDisplayMetrics().density);
		// The width follows the parent's spec; the height is 56 dp unless the parent fixes or caps
		// it.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float r = h / 2;
		float tw = thumbWidth();
		mPaint.setColor(0x99000000);
		mRect.set(0, 0, getWidth(), h);
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(h * 0.35f);
		// The label is centred in the space to the right of a thumb at the start, and the baseline
		// offset centres it vertically.
		canvas.drawText(mLabel, (getWidth() + tw) / 2, r - (mPaint.ascent() + mPaint.descent()) / 2,
				mPaint);
		mRect.set(mThumbX, 0, mThumbX + tw, h);
		canvas.drawRoundRect(mRect, r, r, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// end is the furthest-right left edge the thumb may have.
		float end = getWidth() - thumbWidth();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Only a touch on the thumb starts a drag.
			mDragging = event.getX() <= mThumbX + thumbWidth();
			// mDownX keeps where the finger sits inside the thumb, so the thumb does not jump
			// under the finger.
			mDownX = event.getX() - mThumbX;
			// Returning false for a touch outside the thumb means the rest of that gesture is not
			// delivered here.
			return mDragging;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				// The position is clamped to 0..end; with a width of 600 and a thumb of 168, end
				// is 432.
				mThumbX = Math.max(0, Math.min(end, event.getX() - mDownX));
				// Clearing mDragging stops later moves from firing onUnlock again, and the thumb
				// stays at the end until reset().
				if (mThumbX >= end) {
					mDragging = false;
					if (mListener != null) {
						mListener.onUnlock();
					}
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					// If the finger lifts before the end, the thumb springs back to the start.
					mThumbX = 0;
					mDragging = false;
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			reset();
			return true;
		default:
			return true;
		}
	}
}
