package daltadex.android.camerabooth;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar that stands upright: the maximum is at the top. It is a SeekBar measured and drawn
 * turned by 90 degrees, and a touch sets the progress from its height on the bar.
 */
public class VerticalSeekBar extends SeekBar {

	/** Reports changes of a VerticalSeekBar, as SeekBar.OnSeekBarChangeListener does for a SeekBar. */
	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress,
				boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The horizontal bar inside is as long as this view is high.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// The bar is measured as if lying flat, with the height spec given as its width; the
		// measured sides are then swapped back so the view takes the upright size.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		// Turning by -90 degrees makes the flat bar's x axis point up, so its minimum end is at
		// the bottom.
		c.rotate(-90);
		// After the turn, the flat bar would lie above the view; shifting it by the view's height
		// brings it back into view.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Places the thumb again for the turned bar.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			// A disabled bar does not take the touch, and no listener hears of it.
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (mListener != null)
				mListener.onStartTrackingTouch(this);
			// The touch point sets the progress as a move does.
		case MotionEvent.ACTION_MOVE:
			// The top (y = 0) gives getMax() and the bottom gives 0. For example, with max 100,
			// height 400 and y 100: 100 - (int) 25.0 = 75.
			setProgress(getMax()
					- (int) (getMax() * event.getY() / getHeight()));
			if (mListener != null)
				mListener.onProgressChanged(this, getProgress(), true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (mListener != null)
				mListener.onStopTrackingTouch(this);
			break;
		}
		// Taking the down event keeps the moves, up and cancel of the same gesture coming to this
		// view.
		return true;
	}
}
