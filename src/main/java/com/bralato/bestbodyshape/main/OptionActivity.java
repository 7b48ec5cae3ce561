package com.bralato.bestbodyshape.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import com.bralato.bestbodyshape.R;

import java.io.InputStream;

/**
 * Launcher: picks a photo from the gallery and opens the editor with it.
 */
public class OptionActivity extends Activity {

    // Read by the editor's views: width sizes WarpView's grid, bitmap is the photo to edit.
    public static Bitmap bitmap;
    /**
     * width is static so the editor's views can read it; height is only read here, for fitting the
     * photo.
     */
    public static int width;
    int height;

    /**
     * Request code for the gallery pick; any result carrying another code is ignored.
     */
    private static final int PICK_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, PICK_PHOTO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request or a result with no URI leaves the launcher showing
        // and bitmap unchanged.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        Bitmap photo = null;
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            photo = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // photo is still null when the stream cannot be opened or does not decode; the launcher
        // stays and bitmap keeps any earlier pick.
        if (photo == null)
            return;

        // The editor sizes its canvas to the bitmap's pixels, so the photo is scaled to fit the
        // screen.
        float scale = Math.min((float) width / photo.getWidth(), (float) height / photo.getHeight());
        // Example: a 640 x 480 photo on a 320 px wide screen at least 240 px tall gives scale 0.5
        // and 320 x 240. A smaller photo is scaled up, since scale can exceed 1.
        bitmap = Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * scale),
                Math.round(photo.getHeight() * scale), true);
        // The editor reads the static bitmap, so it must be set before this start.
        startActivity(new Intent(this, MainActivity.class));
    }
}
