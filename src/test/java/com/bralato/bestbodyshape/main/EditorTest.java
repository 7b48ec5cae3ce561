/*
 * Robolectric tests of the editor screen. Each test gets a fresh MainActivity that AppDriver opens
 * through the launcher with a red 640 x 480 photo, which the launcher scales to 320 x 240. Tool
 * panels, restore, compare, save and back are driven by clicks and by touches sent straight to
 * views. The warp mesh is read by reflection from WarpView's mVerts and compared across drags.
 * Save tests wait on the main looper for the share intent or a toast, then decode the written PNG;
 * failing saves are forced by putting plain files where the save folders go.
 */
package com.bralato.bestbodyshape.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.bralato.bestbodyshape.R;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private MainActivity main;
    private WarpView warpView;

    @Before
    public void openEditor() throws Exception {
        main = AppDriver.openEditor(AppDriver.photo(Color.RED));
        warpView = (WarpView) main.findViewById(R.id.signature_canvas);
    }

    /**
     * Clones the array, so a snapshot cannot change when later touches update mVerts in place.
     */
    private float[] verts() {
        return ((float[]) ReflectionHelpers.getField(warpView, "mVerts")).clone();
    }

    /**
     * Sends x, y pairs as one gesture: the first pair is ACTION_DOWN, the last ACTION_UP and any
     * between ACTION_MOVE. For drag(170, 125, 175, 125, 180, 125), i = 0 gives DOWN, i = 2 MOVE
     * and i = 4, which equals length - 2, UP; a single pair sends only DOWN because the i == 0
     * test is checked first.
     */
    private void drag(float... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            warpView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0));
        }
    }

    private static double distance(float[] verts, int index, float x, float y) {
        return Math.hypot(verts[index] - x, verts[index + 1] - y);
    }

    @Test
    public void warpToolsHighlightOnePanelAndMoveTheMesh() {
        // The panel order must match WarpView's mode numbers, since the loop index is checked
        // against the mode field and the MODE_ constants. A vertex index is (row * 54 + column) *
        // 2, because 53 cells give 54 vertices per row and each vertex takes an x and a y.
        int[] panels = {R.id.lay_pull, R.id.lay_push, R.id.lay_move, R.id.lay_erase};
        // The vertex at column 26, row 26 of the 53 x 53 grid over the 320 x 240 photo.
        int vertex = (26 * 54 + 26) * 2;
        // Taken before any tool acts; the eraser check expects the vertex to move back toward this
        // unwarped spot after the three earlier drags.
        float[] start = verts();
        for (int tool = 0; tool < panels.length; tool++) {
            main.findViewById(panels[tool]).performClick();
            for (int other : panels) {
                int color = ((ColorDrawable) main.findViewById(other).getBackground()).getColor();
                // Only the clicked panel carries the colorBack background; every other panel reads
                // colour 0.
                assertEquals(other == panels[tool] ? main.getResources().getColor(R.color.colorBack) : 0, color);
            }
            assertEquals(tool, (int) (Integer) ReflectionHelpers.getField(warpView, "mode"));

            float[] before = verts();
            drag(170, 125, 175, 125, 180, 125);
            float[] after = verts();
            // Each drag runs 10 px rightward from (170, 125): pull must bring the vertex nearer
            // that start, push must send it farther, and move must raise its x.
            if (tool == WarpView.MODE_WARP_PULL)
                assertTrue(distance(after, vertex, 170, 125) < distance(before, vertex, 170, 125));
            if (tool == WarpView.MODE_WARP_PUSH)
                assertTrue(distance(after, vertex, 170, 125) > distance(before, vertex, 170, 125));
            if (tool == WarpView.MODE_WARP_MOVE)
                assertTrue(after[vertex] > before[vertex]);
            if (tool == WarpView.MODE_WARP_ERASER)
                assertTrue(distance(after, vertex, start[vertex], start[vertex + 1])
                        < distance(before, vertex, start[vertex], start[vertex + 1]));
        }
    }

    @Test
    public void restoreDropsEveryWarp() {
        float[] grid = verts();
        drag(160, 120, 180, 130, 200, 140);
        // Checked first so that the restore assertion cannot pass on a drag that changed nothing.
        assertFalse(Arrays.equals(grid, verts()));
        main.findViewById(R.id.btn_restore).performClick();
        assertArrayEquals(grid, verts(), 0.0001f);
    }

    @Test
    public void compareShowsTheOriginalWhileHeld() {
        View compare = main.findViewById(R.id.compare);
        View original = main.findViewById(R.id.image1);
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, original.getVisibility());
        assertEquals(View.GONE, warpView.getVisibility());
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(View.INVISIBLE, original.getVisibility());
        assertEquals(View.VISIBLE, warpView.getVisibility());
    }

    @Test
    public void saveWritesWatermarkedPngAndOpensShareScreen() throws Exception {
        drag(160, 120, 180, 130, 200, 140);
        Intent share = AppDriver.save(main);
        assertEquals(ShareActivityNew.class.getName(), share.getComponent().getClassName());
        File file = new File(share.getStringExtra("uri"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Best Body Shape"),
                file.getParentFile());
        assertTrue(file.getName().matches("Photo_\\d+\\.png"));
        assertEquals("Saved to " + file.getPath(), ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());

        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        Bitmap view = MainActivity.withoutwatermark;
        assertEquals(view.getWidth(), saved.getWidth());
        assertEquals(view.getPixel(170, 130), saved.getPixel(170, 130));
        // (315, 235) lies past the logo, which mergelogo places short of the right and bottom
        // edges, so it still matches the unwatermarked render while (308, 228) falls on the logo.
        assertEquals(view.getPixel(315, 235), saved.getPixel(315, 235));
        // The logo strip's colour, 10 px in from the bottom-right corner.
        assertEquals(main.getResources().getColor(R.color.colorPrimary), saved.getPixel(308, 228));
        // The AdMob interstitial was loaded, so it is the ad that shows.
        assertFalse(main.mInterstitialAd.isLoaded());
        // AppDriver.save already took the share intent, so nothing else may have been started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /**
     * Counts toasts before clicking save, waits on the looper until a new one appears, then
     * expects the failure text and no started screen.
     */
    private void saveFails() throws Exception {
        final int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.save).performClick();
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > toasts;
            }
        });
        assertEquals("Can't save image.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void saveThatCannotWriteTheFileSaysSoAndStaysInTheEditor() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File folder = new File(dcim, "Best Body Shape");
        // A file where the folder should be, then one where its parent should be.
        dcim.mkdirs();
        // A plain file at the folder's path keeps it from being made as a directory.
        assertTrue(folder.createNewFile());
        saveFails();
        // The chained && fails the test if any step fails; afterwards DCIM itself is a plain file,
        // so neither folder can be made.
        assertTrue(folder.delete() && dcim.delete() && dcim.createNewFile());
        saveFails();
    }

    @Test
    public void mergelogoShrinksALogoWiderThanThePhoto() {
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Bitmap logo = Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLUE);
        // Called through reflection; the 200 x 50 logo keeps its 4:1 shape when shrunk to the 100
        // px photo width.
        Bitmap merged = ReflectionHelpers.callInstanceMethod(main, "mergelogo",
                ClassParameter.from(Bitmap.class, photo), ClassParameter.from(Bitmap.class, logo));
        // Shrunk to 100 x 25 and drawn at (-10, 65).
        assertEquals(Color.BLUE, merged.getPixel(50, 80));
        // Traced: the shrunk logo spans x from -10 to 90 and y from 65 to 90, so (50, 80) is
        // inside it while (50, 60) lies above, (50, 95) below and (95, 80) to its right.
        assertEquals(Color.RED, merged.getPixel(50, 60));
        assertEquals(Color.RED, merged.getPixel(50, 95));
        assertEquals(Color.RED, merged.getPixel(95, 80));
    }

    @Test
    public void backLeavesTheEditor() {
        main.findViewById(R.id.back).performClick();
        assertTrue(main.isFinishing());
    }
}
