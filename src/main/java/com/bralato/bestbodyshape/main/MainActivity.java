/*
 * Hosts a body-reshape editor: it takes the bitmap prepared by OptionActivity and shows it in a
 * background ImageView beneath a WarpView, which the user deforms with pull, push, move and erase
 * tools. A restore button resets the WarpView, and a press-and-hold compare button shows the
 * original image. On save, it snapshots the warped view, composites a captured logo into the
 * bottom-right corner, and writes a PNG under the public DCIM directory on a worker thread behind
 * a modal progress dialog. When the dialog is dismissed, a null filename reports failure;
 * otherwise the path goes to ShareActivityNew and an interstitial ad is shown or preloaded.
 */
package com.bralato.bestbodyshape.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bralato.bestbodyshape.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quareto.adslibrary.Ads_init;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends Activity implements
        View.OnClickListener {

    LinearLayout logo_ll;
    RelativeLayout lay_reltv;
    Button compare;
    /**
     * Holds the four tool panels in the order pull, move, push, erase; setSelected walks it to
     * highlight one, so every slot must be filled before the first call.
     */
    private View[] layArr = new View[4];
    Bitmap bitmap;
    ImageView img_background;
    ImageView img_inside;
    /**
     * Static so other screens can read the last saved image without the logo; it is assigned on
     * each save, before the file is written.
     */
    public static Bitmap withoutwatermark;
    String filename;

    InterstitialAd mInterstitialAd;
    private WarpView warpView;
    /**
     * Mirrors the mode last passed to warpView; each tool click sets both together.
     */
    int modeVal = WarpView.MODE_WARP_MOVE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

        requestNewInterstitial();

        img_background = findViewById(R.id.image1);
        lay_reltv = findViewById(R.id.lay_reltv);

        warpView = findViewById(R.id.signature_canvas);
        // Reads the bitmap that OptionActivity left in its static field; it must be non-null here,
        // since its size is used at once.
        bitmap = OptionActivity.bitmap;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // Sizes the container to the bitmap's pixel dimensions, so the background image and the
        // warp canvas are laid out at that size.
        lay_reltv.getLayoutParams().height = h;
        lay_reltv.getLayoutParams().width = w;

        // Posted to the container's message queue so it runs after onCreate returns, once the
        // resized container has been laid out.
        lay_reltv.post(new Runnable() {
            @Override
            public void run() {
                img_background.setImageBitmap(bitmap);
                warpView.setWarpBitmap(bitmap);
            }
        });

        logo_ll = findViewById(R.id.logo_ll);
        compare = findViewById(R.id.compare);
        img_inside = findViewById(R.id.img_inside);
        findViewById(R.id.lay_pull).setOnClickListener(this);
        findViewById(R.id.lay_push).setOnClickListener(this);
        findViewById(R.id.lay_erase).setOnClickListener(this);
        findViewById(R.id.lay_move).setOnClickListener(this);

        findViewById(R.id.btn_restore).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        warpView.setMode(WarpView.MODE_WARP_MOVE);
        compare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Pressing hides the warp view and reveals the untouched bitmap; releasing
                // restores the edited view. Returning true consumes the gesture so the matching
                // ACTION_UP is delivered here.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        img_background.setVisibility(View.VISIBLE);
                        warpView.setVisibility(View.GONE);
                        break;

                    case MotionEvent.ACTION_UP:
                        warpView.setVisibility(View.VISIBLE);
                        img_background.setVisibility(View.INVISIBLE);
                        break;
                }
                return true;
            }
        });

        layArr[0] = findViewById(R.id.lay_pull);
        layArr[1] = findViewById(R.id.lay_move);
        layArr[2] = findViewById(R.id.lay_push);
        layArr[3] = findViewById(R.id.lay_erase);
        // The move tool is selected at start, to match the mode set above and modeVal.
        setSelected(R.id.lay_move);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.back:
                onBackPressed();
                break;
            case R.id.btn_restore:
                warpView.restore();
                break;

            case R.id.save:

                // The drawing cache is copied with createBitmap before caching is turned off, so
                // the snapshot stays valid after the cache is released.
                warpView.setDrawingCacheEnabled(true);

                // This local shadows the static field of the same name, so the assignment a few
                // lines below is needed to publish it.
                Bitmap withoutwatermark = Bitmap.createBitmap(warpView.getDrawingCache());

                warpView.setDrawingCacheEnabled(false);

                // The logo layout is made visible only for the capture and is hidden again
                // straight after.
                logo_ll.setVisibility(View.VISIBLE);
                logo_ll.setDrawingCacheEnabled(true);
                Bitmap logo_bitmap = Bitmap.createBitmap(logo_ll.getDrawingCache());
                logo_ll.setDrawingCacheEnabled(false);
                logo_ll.setVisibility(View.GONE);

                MainActivity.withoutwatermark = withoutwatermark;
                final Bitmap watermarked = mergelogo(withoutwatermark, logo_bitmap);
                final ProgressDialog ringProgressDialog = ProgressDialog.show(this,
                        "",
                        getString(R.string.saving_image),
                        true);
                ringProgressDialog.setCancelable(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Left null unless the file is written, so the dismiss listener can tell
                        // a failed save.
                        filename = null;
                        try {
                            File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

                            File pictureFileDir = new File(sdDir, "/Best Body Shape");

                            // A failure here jumps to the outer catch with filename still null,
                            // skipping the sleep, so the dismiss listener reports the error.
                            if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {
                                throw new IOException("Can't create directory to save image.");
                            }

                            // Names differ by millisecond timestamp; if a file with the name
                            // already exists, it is opened and overwritten.
                            String photoFile = "Photo_" + System.currentTimeMillis() + ".png";
                            filename = pictureFileDir.getPath() + File.separator + photoFile;
                            File pictureFile = new File(filename);

                            try {
                                if (!pictureFile.exists()) {
                                    pictureFile.createNewFile();
                                }
                                FileOutputStream ostream = new FileOutputStream(pictureFile);
                                try {
                                    // PNG is lossless, so the quality argument of 100 has no
                                    // effect; a false return is turned into an exception so the
                                    // inner catch clears filename.
                                    if (!watermarked.compress(Bitmap.CompressFormat.PNG, 100, ostream))
                                        throw new IOException("Can't write image.");
                                    ostream.flush();
                                } finally {
                                    ostream.close();
                                }
                                // Asks the media scanner to index the new file so it appears in
                                // the gallery; this is only reached after a successful write.
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(pictureFile)));
                            } catch (Exception e) {
                                e.printStackTrace();
                                filename = null;
                            }
                            // Keeps the progress dialog on screen for at least a second, even
                            // after a failed write.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        // Dismissal is reached even if saving threw; the dismiss listener then
                        // reports the failure instead of opening the share screen.
                        ringProgressDialog.dismiss();
                    }
                }).start();
                // The listener is attached after the thread starts. It still fires, because
                // dismiss is only called after the write and the one-second sleep. By then
                // filename has been set, unless the save failed.
                ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (filename == null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.save_failed), Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.saved) + " " + filename, Toast.LENGTH_SHORT).show();
                        // The extra named "uri" carries a plain file path, not a URI string.
                        Intent shareIntent = new Intent(MainActivity.this,
                                ShareActivityNew.class);
                        shareIntent.putExtra("uri", filename);
                        startActivity(shareIntent);
                        // The share screen is started first and the ad is shown over it. If the
                        // Google interstitial is not ready, the Ads_init interstitial is tried,
                        // and if neither is loaded, an Ads_init ad is loaded for a later save.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        } else if (Ads_init.isLoaded()) {
                            Ads_init.showInterstitialAd(getApplicationContext(), getResources().getString(R.string.dev_name));
                        } else {
                            Ads_init ads = new Ads_init(getResources().getString(R.string.application_id), getResources().getString(R.string.secret_key));
                            ads.loadInterstitialAds(getPackageName());
                        }

                    }
                });
                break;

            case R.id.lay_pull:
                setSelected(R.id.lay_pull);
                modeVal = WarpView.MODE_WARP_PULL;
                // modeVal and the highlighted panel must stay in step with the mode passed to
                // warpView.
                warpView.setMode(WarpView.MODE_WARP_PULL);
                break;
            case R.id.lay_move:
                modeVal = WarpView.MODE_WARP_MOVE;
                setSelected(R.id.lay_move);
                warpView.setMode(WarpView.MODE_WARP_MOVE);
                break;
            case R.id.lay_push:
                modeVal = WarpView.MODE_WARP_PUSH;
                setSelected(R.id.lay_push);
                warpView.setMode(WarpView.MODE_WARP_PUSH);
                break;
            case R.id.lay_erase:
                modeVal = WarpView.MODE_WARP_ERASER;
                setSelected(R.id.lay_erase);
                warpView.setMode(WarpView.MODE_WARP_ERASER);
                break;
            default:
                break;
        }
    }

    /**
     * Called from onCreate, so one ad request is made each time the activity is created.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Gives the panel whose id matches the colorBack colour and makes the rest transparent; an id
     * that matches no panel leaves all four transparent.
     */
    public void setSelected(int id) {
        for (int i = 0; i < layArr.length; i++) {
            if (layArr[i].getId() == id) {
                layArr[i].setBackgroundColor(getResources().getColor(R.color
                        .colorBack));
            } else {
                layArr[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private Bitmap mergelogo(Bitmap bitmap, Bitmap logo) {
        // The result has the same size and pixel config as the edited image, so the watermark
        // never changes the output dimensions.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        float wr = bitmap.getWidth();
        float hr = bitmap.getHeight();
        float wd = logo.getWidth();
        float he = logo.getHeight();
        float rat1 = wd / he;
        float rat2 = he / wd;
        // Shrink the logo to fit inside the image, keeping its aspect ratio
        if (wd > wr) {
            wd = wr;
            he = wd * rat2;
            logo = Bitmap.createScaledBitmap(logo, (int) wd, (int) he, false);
        } else if (he > hr) {
            he = hr;
            wd = he * rat1;
            logo = Bitmap.createScaledBitmap(logo, (int) wd, (int) he, false);
        }

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // Places the logo 10 pixels in from the right and bottom edges; for example, a 400x100
        // logo on a 1080x1920 image lands at (670, 1810).
        canvas.drawBitmap(logo, bitmap.getWidth() - logo.getWidth() - 10, bitmap.getHeight() - logo.getHeight() - 10, null);
        return result;
    }

}
