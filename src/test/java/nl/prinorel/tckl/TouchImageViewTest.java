/*
 * Feeds hand-built MotionEvents to a TouchImageView laid out at 600 by 600 with a 1200 by 1200
 * bitmap, keeping the scale after layout as the fitted scale. A one-finger move then leaves the x
 * translation at 0. A two-finger spread must raise the scale to 1.2 times the fitted one, and a
 * one-finger drag afterwards must move the image right.
 */
package nl.prinorel.tckl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import nl.prinorel.tckl.utils.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    /**
     * Pointer ids equal their index and every pointer sits at y 300, so only x changes; all events
     * carry time 0.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 300;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float[] values(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void pinchZoomsAndDragPansWhileZoomed() {
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication(), null);
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(view);
        view.setImageBitmap(Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 600);
        float fitted = values(view)[Matrix.MSCALE_X];

        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 300));
        assertEquals(0, values(view)[Matrix.MTRANS_X], 0);

        // Second pointer down: index 1 shifted into the action gives 5 | 256, which is 261.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 500));
        // The fingers spread from 400 px apart to 500, then to 600.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 550));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 600));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 600));
        assertEquals(fitted * 1.2f, values(view)[Matrix.MSCALE_X], 0.01f);

        float x = values(view)[Matrix.MTRANS_X];
        // Pointer 0 was last at x 0, so moving it to 50 is a 50 px drag to the right.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50));
        assertTrue(values(view)[Matrix.MTRANS_X] > x);
    }
}
