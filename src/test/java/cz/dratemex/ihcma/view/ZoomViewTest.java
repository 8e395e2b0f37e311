/*
 * Tests the zoom limits and the re-centring of ZoomView. The view is 400x300 px inside a
 * FrameLayout and is laid out before an 800x600 bitmap is set with reset true. shown() maps the
 * bitmap's bounds through the current image matrix to get the rectangle the image covers on
 * screen. The tests check that zoom steps are capped at scale 4 and return to 1 with the image
 * filling the view, and that center() pulls a panned, doubled image back onto the view's edges.
 */
package cz.dratemex.ihcma.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An 800x600 bitmap in a 400x300 px ZoomView: fitted, it fills the view at scale 1. */
@RunWith(RobolectricTestRunner.class)
public class ZoomViewTest {
    private ZoomView zv;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        zv = new ZoomView(activity, null);
        root.addView(zv, new FrameLayout.LayoutParams(400, 300));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        // The bitmap is set after the looper has run, so the view already has its 400x300 size
        // when the image is fitted.
        zv.setImageBitmapResetBase(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888), true);
    }

    private RectF shown() {
        // These are the bitmap's own bounds; after mapRect they become screen coordinates. At
        // scale 1 the 800x600 bitmap maps to 0,0 to 400,300.
        RectF rect = new RectF(0, 0, 800, 600);
        zv.getImageMatrix().mapRect(rect);
        return rect;
    }

    @Test
    public void zoomInAndOutStayWithinLimits() {
        // Twenty steps are used to hit the upper limit, and each step is checked so no step
        // overshoots 4, within a 0.001 tolerance.
        for (int i = 0; i < 20; i++) {
            zv.zoomIn();
            assertTrue(zv.getScale() <= 4f + 1e-3f);
        }
        assertEquals(4f, zv.getScale(), 1e-3f);
        for (int i = 0; i < 20; i++) {
            zv.zoomOut();
        }
        assertEquals(1f, zv.getScale(), 1e-3f);
        // Back at scale 1, the image must again cover exactly the view, within half a pixel.
        RectF rect = shown();
        assertEquals(0f, rect.left, 0.5f);
        assertEquals(0f, rect.top, 0.5f);
        assertEquals(400f, rect.right, 0.5f);
        assertEquals(300f, rect.bottom, 0.5f);
    }

    @Test
    public void panningKeepsTheZoomedImageOverTheView() {
        zv.zoomTo(2f);
        // At scale 2 the image covers 800x600 px. Moving it 1000 right and 1000 up puts it far
        // outside the 400x300 view.
        zv.postTranslate(1000, -1000);
        zv.center(true, true);
        RectF rect = shown();
        // Because the image is larger than the view on both axes, centring moves it back until its
        // left edge meets x = 0 and its bottom edge meets y = 300.
        assertEquals(0f, rect.left, 0.5f);
        assertEquals(300f, rect.bottom, 0.5f);
        assertEquals(800f, rect.width(), 0.5f);
    }
}
