/*
 * Splits the view's height into 27 equal bands and maps a touch's y to a band index. choose holds
 * the highlighted band and is shared by two methods: onTouchEvent sets it and calls invalidate,
 * and onDraw paints that band bold in the accent colour.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter index beside a sorted list: A to Z and "#" from top to bottom. Touching or sliding
 * over it reports the letter under the finger each time it changes.
 */
public class SideBar extends View {

	private static final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private static final int color_main = 0xffff6c00;
	private static final int color_text = 0xff898989;

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/**
	 * -1 means no letter is highlighted; every up or cancel resets it to -1.
	 */
	private int choose = -1;
	private Paint paint = new Paint();

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources()
				.getDisplayMetrics()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// With a height of 540 px, for example, each band is 20 px tall.
		float singleHeight = (float) getHeight() / letters.length;
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? color_main : color_text);
			paint.setFakeBoldText(i == choose);
			float x = width / 2f - paint.measureText(letters[i]) / 2f;
			// The baseline is the band's bottom edge, so in that example letter i is drawn at y =
			// 20·(i+1).
			float y = singleHeight * i + singleHeight;
			canvas.drawText(letters[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Truncation picks the band: with a height of 540, y = 275 gives 275/540·27 = 13.75, which
		// is index 13, "N". A y slightly above the top, such as -10, gives -0.5, which also
		// truncates to 0.
		int index = (int) (event.getY() / getHeight() * letters.length);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			invalidate();
			return true;
		}
		// The listener fires only when the band changes, so sliding within one letter reports it
		// once; an index of 27 or more, below the bottom, is ignored.
		if (index != choose && index >= 0 && index < letters.length) {
			choose = index;
			if (onTouchingLetterChangedListener != null) {
				onTouchingLetterChangedListener.onTouchingLetterChanged(letters[index]);
			}
			invalidate();
		}
		// Returns true for every event so the view keeps receiving the rest of the gesture.
		return true;
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
