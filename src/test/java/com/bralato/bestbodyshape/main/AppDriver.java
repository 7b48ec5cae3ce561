package com.bralato.bestbodyshape.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.bralato.bestbodyshape.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the app as a user does: the launcher from the manifest, a gallery pick, the editor.
 */
class AppDriver {

    /**
     * Resolves the launcher from the manifest's launch intent, so a change of launcher activity is
     * followed without naming a class.
     */
    static Activity startLauncher() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so views exist and take clicks.
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Answers the launcher's gallery pick with the given file and returns the intent it started. */
    static Intent pick(Activity launcher, int resultCode, File file) {
        launcher.findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // Cleared so the read below sees only what the result handler started; it returns null
        // when nothing was started.
        shadowOf(launcher).clearNextStartedActivities();
        // A file URI, so the content resolver opens the file directly.
        shadowOf(launcher).receiveResult(pick, resultCode, new Intent().setData(Uri.fromFile(file)));
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** A 640 x 480 photo in one colour. */
    static Bitmap photo(int color) {
        // Twice a 320 px wide screen, so the launcher halves it to 320 x 240.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        return photo;
    }

    static File png(Bitmap photo, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so pixel colours survive the round trip.
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    static MainActivity openEditor(Bitmap photo) throws Exception {
        Intent editor = pick(startLauncher(), Activity.RESULT_OK, png(photo, "photo.png"));
        return Robolectric.buildActivity(MainActivity.class, editor).setup().get();
    }

    /** Saves from the editor and returns the intent that opens the share screen. */
    static Intent save(final MainActivity main) throws Exception {
        main.findViewById(R.id.save).performClick();
        // Saving finishes in the background; the share screen is the first activity started after
        // it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(main).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 25 ms, about 5 s; on timeout it returns quietly and the caller's
        // assertions report the failure.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Runs anything posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
