/*
 * Zooms and pans the shown image by hand: the pinch callback scales both the scale field and the
 * matrix around the pinch focus, a one-finger drag translates the matrix only while zoomed in, and
 * applyMatrix hands the matrix to the view. At 1x the view falls back to CENTER_CROP.
 */
package galverex.tuttovegan;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user zooms with two fingers (1x to 4x) and moves with one.
 */
public class ImageViewTouch extends ImageView {

	private final Matrix matrix = new Matrix();
	private float scale = 1f;
	private float lastX, lastY;
	private final ScaleGestureDetector scaleDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The new total is clamped to 1..4 and factor is the step that reaches it; e.g.
				// scale 3.5 with a gesture factor of 1.5 gives 5.25, clamped to 4, so factor is
				// 4/3.5 and scale ends at exactly 4.
				float factor = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor())) / scale;
				scale *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = event.getX();
			lastY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			// When a finger lifts, tracking moves to the other pointer, so the next drag does not
			// jump by the gap between fingers.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(remaining);
			lastY = event.getY(remaining);
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && scale > 1f) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			lastX = event.getX();
			lastY = event.getY();
			applyMatrix();
		}
		return true;
	}

	private void applyMatrix() {
		if (scale == 1f) {
			matrix.reset();
			setScaleType(ScaleType.CENTER_CROP);
			return;
		}
		if (getScaleType() != ScaleType.MATRIX) {
			// Starting from the current CENTER_CROP image matrix with the zoom appended keeps the
			// image where it was when switching to MATRIX.
			Matrix base = new Matrix(getImageMatrix());
			base.postConcat(matrix);
			matrix.set(base);
			setScaleType(ScaleType.MATRIX);
		}
		setImageMatrix(matrix);
	}
}
