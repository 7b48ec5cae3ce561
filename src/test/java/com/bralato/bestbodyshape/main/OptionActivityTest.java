/*
 * Robolectric tests of the launcher: an accepted pick records the screen width, stores the scaled
 * photo and starts the editor, whose original view shows it; a cancelled pick or a file that does
 * not decode starts nothing.
 */
package com.bralato.bestbodyshape.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bralato.bestbodyshape.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionActivityTest {

    @Test
    public void launcherPicksPhotoAndOpensEditor() throws Exception {
        Intent editor = AppDriver.pick(AppDriver.startLauncher(), Activity.RESULT_OK, AppDriver.png(AppDriver.photo(Color.RED), "photo.png"));

        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(320, OptionActivity.width);
        // Scaled to the 320 px wide screen.
        assertEquals(320, OptionActivity.bitmap.getWidth());
        // Traced: scale = min(320 / 640, height / 480) = 0.5, so 640 x 480 becomes 320 x 240.
        assertEquals(240, OptionActivity.bitmap.getHeight());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, editor).setup().get();
        ImageView original = (ImageView) main.findViewById(R.id.image1);
        assertEquals(Color.RED, ((BitmapDrawable) original.getDrawable()).getBitmap().getPixel(10, 10));
    }

    @Test
    public void cancelledOrUndecodablePickStaysOnLauncher() throws Exception {
        // A cancelled result returns before any decoding, so no intent is started and pick returns
        // null.
        assertNull(AppDriver.pick(AppDriver.startLauncher(), Activity.RESULT_CANCELED, AppDriver.png(AppDriver.photo(Color.RED), "photo.png")));

        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "not-a-photo.png");
        FileWriter writer = new FileWriter(text);
        writer.write("not an image");
        writer.close();
        // Text fails to decode to a bitmap, so the launcher returns without starting the editor.
        assertNull(AppDriver.pick(AppDriver.startLauncher(), Activity.RESULT_OK, text));
    }
}
