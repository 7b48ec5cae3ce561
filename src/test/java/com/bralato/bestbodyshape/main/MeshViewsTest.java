/*
 * Robolectric tests of the two mesh views outside the editor. CanvasView is built by hand over the
 * launcher's scaled photo to check its grid size, the vertex shift a tap causes with zoom on or
 * off, and that release restores the grid and takes the layout's picture as its source. WarpView
 * is checked for letterboxing a square bitmap, keeping its own copy, drawing the grid overlay,
 * warping a larger bitmap and recycling its bitmaps.
 */
package com.bralato.bestbodyshape.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.bralato.bestbodyshape.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MeshViewsTest {

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Runs one tap on a fresh CanvasView and returns how far a corner of the tapped cell moved
     * while the finger was down.
     */
    private static float[] tapCanvasView(boolean zoom) throws Exception {
        Activity activity = AppDriver.startLauncher();
        // The pick leaves OptionActivity.bitmap scaled to 320 x 240.
        AppDriver.pick(activity, Activity.RESULT_OK, AppDriver.png(AppDriver.photo(Color.RED), "photo.png"));
        RelativeLayout layout = new RelativeLayout(activity);
        CanvasView canvasView = new CanvasView(activity, null);
        canvasView.setImageBitmap(OptionActivity.bitmap);
        canvasView.setlayout(layout);
        canvasView.setZoomBoolean(zoom);
        layout.addView(canvasView);
        activity.setContentView(layout);
        // Idling lets pending layout and posted work run before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        // 320 x 240 photo: the 130-cell grid grows along the longer side to 163 x 130.
        assertEquals(163, canvasView.WIDTH);
        assertEquals(130, canvasView.HEIGHT);
        canvasView.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
        float[] grid = canvasView.mVerts.clone();
        touch(canvasView, MotionEvent.ACTION_DOWN, 100, 100);
        float[] tapped = canvasView.mVerts.clone();
        touch(canvasView, MotionEvent.ACTION_UP, 100, 100);
        Bitmap source = ReflectionHelpers.getField(canvasView, "mBitmap");
        assertEquals(320, source.getWidth());
        assertEquals(Color.RED, source.getPixel(200, 200));
        // After release the mesh is back to the unwarped grid.
        assertTrue(Arrays.equals(grid, canvasView.mVerts));
        // The corner of the touched cell, column 50 and row 54, and how far it was from the tap.
        int corner = (54 * 164 + 50) * 2;
        return new float[] {tapped[corner] - grid[corner], tapped[corner + 1] - grid[corner + 1]};
    }

    @Test
    public void canvasViewTapBulgesOrPinchesThenTakesTheLayoutAsSource() throws Exception {
        float[] bulge = tapCanvasView(true);
        // -3, -3 moves that vertex farther up-left, away from the tap; the pinch's 3, 3 moves it
        // toward the tap.
        assertArrayEquals(new float[] {-3, -3}, bulge, 0.001f);
        float[] pinch = tapCanvasView(false);
        assertArrayEquals(new float[] {3, 3}, pinch, 0.001f);
    }

    @Test
    public void warpViewFitsASquarePhotoInAPortraitViewAndKeepsTheCallersBitmap() throws Exception {
        WarpView warpView = new WarpView(AppDriver.startLauncher());
        Bitmap square = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        // Marked opaque so the alpha of the view's bitmap can show that it is a separate copy.
        square.setHasAlpha(false);
        warpView.setWarpBitmap(square);
        assertFalse(square.hasAlpha());
        assertTrue(((Bitmap) ReflectionHelpers.getField(warpView, "bitmap")).hasAlpha());
        // Scale 1 fits the 100 px square to the 100 px width, centred from y 50 to 150 in the 200
        // px height.
        warpView.layout(0, 0, 100, 200);
        Bitmap screen = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        warpView.draw(new Canvas(screen));
        // Full width, centred, with black strips above and below.
        assertEquals(Color.BLACK, screen.getPixel(50, 20));
        assertEquals(Color.RED, screen.getPixel(50, 100));
        assertEquals(Color.RED, screen.getPixel(1, 100));
    }

    @Test
    public void warpViewGridRecalcAndDispose() throws Exception {
        MainActivity main = AppDriver.openEditor(AppDriver.photo(Color.RED));
        WarpView warpView = (WarpView) main.findViewById(R.id.signature_canvas);
        Bitmap plain = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        warpView.draw(new Canvas(plain));
        warpView.toggleGrid();
        Bitmap grid = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        warpView.draw(new Canvas(grid));
        // Vertices lie 320/53 px apart across and 240/53 px down: a row segment, a column segment
        // and a cell's middle.
        assertEquals(Color.RED, plain.getPixel(63, 45));
        // Spacing is about 6.04 px across and 4.53 px down, so y 45 is on row 10 (45.3), x 60 on
        // column 10 (60.4), and (63, 47) lies inside a cell.
        assertTrue(Color.red(grid.getPixel(63, 45)) < 128);
        assertTrue(Color.red(grid.getPixel(60, 47)) < 128);
        assertEquals(Color.RED, grid.getPixel(63, 47));

        // A 20 px rightward drag gives recalcAndDraw a warp to apply.
        touch(warpView, MotionEvent.ACTION_DOWN, 150, 120);
        touch(warpView, MotionEvent.ACTION_MOVE, 160, 120);
        touch(warpView, MotionEvent.ACTION_UP, 170, 120);
        // Green left half, blue right half: the warp moves their border.
        Bitmap larger = AppDriver.photo(Color.BLUE);
        Canvas canvas = new Canvas(larger);
        canvas.clipRect(0, 0, 320, 480);
        canvas.drawColor(Color.GREEN);
        // Applies the mesh to a 640 x 480 bitmap, twice the view's photo; the result keeps that
        // width, differs from the input and stays green at the top-left corner.
        warpView.recalcAndDraw(larger);
        Bitmap warped = warpView.getWarpBitmap();
        assertEquals(640, warped.getWidth());
        assertFalse(warped.sameAs(larger));
        assertEquals(Color.GREEN, warped.getPixel(5, 5));
        // Recycles both the warped result and the view's own copy.
        warpView.disposeBitmaps();
        assertTrue(warped.isRecycled());
        assertTrue(((Bitmap) ReflectionHelpers.getField(warpView, "bitmap")).isRecycled());
    }
}
