/*
 * Zooms and pans one shared Matrix. The scale detector's onScale multiplies zoom by the pinch's
 * factor, kept within [1, MAX_ZOOM], and scales the matrix around the pinch's focus. onTouchEvent
 * feeds every event to that detector. When the view is zoomed and no pinch is running, it also
 * moves the matrix by the finger's travel since the last event.
 */
package nl.prinorel.tckl.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that a pinch zooms (from the fitted size up to MAX_ZOOM times) and that a drag
 * pans while it is zoomed.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is clamped: zoom 3.5 with a pinch factor of 1.5 gives 5.25, which is
                // clamped to 4, so factor is 4/3.5 ≈ 1.14 and zoom ends at exactly 4.
                float factor = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                if (getScaleType() != ScaleType.MATRIX) {
                    // Start from the fitted image as it is drawn now
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && zoom > 1f && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
        }
        // While zoomed a drag pans the image instead of scrolling the page
        getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        // These are kept from every event, touch-down included, so the first move pans by the
        // distance from where the finger landed.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
