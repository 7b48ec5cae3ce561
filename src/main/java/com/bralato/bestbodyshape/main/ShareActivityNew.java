/*
 * Shows an image passed in by URI and lets the user share it, rate the app, or watch a rewarded
 * video to rewrite the image without its watermark. onCreate wires the views and starts loading a
 * banner, an interstitial, a rewarded video and the in-house more-apps ad. The click handlers then
 * drive sharing, feedback and the watermark dialog. The watermark path runs from
 * remove_watermark_dialog to the rewarded video to onRewarded, which calls
 * saveImage_withoutWatermark to overwrite the file at photoUri and reload the preview. A
 * "feedBack" flag in the BodyShapePref preferences decides whether the rating panel or the
 * more-apps ad is shown, and tapping any rating tab sets it.
 */
package com.bralato.bestbodyshape.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralato.bestbodyshape.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.quareto.adslibrary.Ads_init;
import com.quareto.adslibrary.MoreAppAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Acts as its own rewarded-video listener, and as the shared click listener for the rating views
 * registered in onCreate.
 */
public class ShareActivityNew extends Activity implements RewardedVideoAdListener, View.OnClickListener {

    /**
     * Parsed from the "uri" string extra in onCreate. Sharing, saving and re-decoding all treat
     * its path as a local file path.
     */
    private Uri photoUri = null;
    RelativeLayout rel,allrel;
    ImageView image, back_arrow;
    TextView path_text, headertext;
    Button home, share,more;

    InterstitialAd mInterstitialAd;

    private RewardedVideoAd mRewardedVideoAd;

    MoreAppAd moreAppAd;

    SharedPreferences sharedpreferences;

    RelativeLayout btn_remowatermark;
    /**
     * Read once in onCreate from MainActivity's static field. This is the bitmap that
     * saveImage_withoutWatermark compresses over the image file.
     */
    Bitmap withoutwatermark;

    /**
     * These three arrays run in parallel: index 0 is bad, 1 is good and 2 is excellent. That order
     * matches how onCreate fills them and which drawables onClick sets.
     */
    View ImageArr[] = new View[3];
    RelativeLayout LayArr[] = new RelativeLayout[3];
    TextView TextArr[] = new TextView[3];

    LinearLayout lay_helpFeedback, lay_instructions;

    private static final String MyPREFERENCES = "BodyShapePref";

    /**
     * Request code for both the feedback email and the store page. onActivityResult matches on it
     * to swap the rating panel for the more-apps ad.
     */
    private static final int OPEN_HELP_ACTIVITY = 2299;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature has to come before setContentView, or Android throws. The
        // fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharenew);

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The banner load is still requested when offline; only its view is hidden. Connectivity
        // is checked just this once, at creation.
        if (!isNetworkAvailable()) {
            mAdView.setVisibility(View.GONE);
        }

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        requestNewInterstitial();

        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        moreAppAd = findViewById(R.id.moreAppAd);
        // If the library already holds the more-apps list, load needs only the developer name.
        // Otherwise requestandload also passes the package name, application id and secret key.
        if (Ads_init.isMoreAppsLoaded())
            moreAppAd.load(getResources().getString(R.string.dev_name));
        else
            moreAppAd.requestandload(getPackageName(), getResources().getString(R.string.application_id), getResources().getString(R.string.secret_key), getResources().getString(R.string.dev_name));
        moreAppAd.otherapps.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        moreAppAd.otherapps.setTextColor(Color.WHITE);
        MoreAppAd.settextcolor(getResources().getColor(R.color.colorPrimary));

        rel = findViewById(R.id.rel);
        allrel = findViewById(R.id.allrel);
        image = findViewById(R.id.image);
        path_text = findViewById(R.id.path_text);
        path_text.setVisibility(View.GONE);
        home = findViewById(R.id.home);
        share = findViewById(R.id.share);
        more = findViewById(R.id.more);
        headertext = findViewById(R.id.heading);
        back_arrow = findViewById(R.id.back_arrow);

        // The preview shows the file as passed in. The same file is later overwritten and
        // re-decoded by saveImage_withoutWatermark.
        photoUri = Uri.parse(getIntent().getStringExtra("uri"));
        image.setImageURI(photoUri);

        withoutwatermark = MainActivity.withoutwatermark;

        btn_remowatermark = findViewById(R.id.btn_remowatermark);

        // Each rating face has a visible view and a _Hide view. onClick gives each pair one case,
        // so either view selects the same rating.
        findViewById(R.id.lay_good).setOnClickListener(this);
        findViewById(R.id.lay_bad).setOnClickListener(this);
        findViewById(R.id.lay_excellent).setOnClickListener(this);

        findViewById(R.id.lay_good_Hide).setOnClickListener(this);
        findViewById(R.id.lay_bad_Hide).setOnClickListener(this);
        findViewById(R.id.lay_excellent_Hide).setOnClickListener(this);

        //feedback screen
        ImageArr[0] = findViewById(R.id.img_b);
        ImageArr[1] = findViewById(R.id.img_g);
        ImageArr[2] = findViewById(R.id.img_e);

        TextArr[0] = findViewById(R.id.txt_b);
        TextArr[1] = findViewById(R.id.txt_g);
        TextArr[2] = findViewById(R.id.txt_e);

        LayArr[0] = findViewById(R.id.lay_UseBad);
        LayArr[1] = findViewById(R.id.lay_UseGood);
        LayArr[2] = findViewById(R.id.lay_UseExcellent);

        findViewById(R.id.lay_TabBad).setOnClickListener(this);
        findViewById(R.id.lay_TabGood).setOnClickListener(this);
        findViewById(R.id.lay_TabExcelent).setOnClickListener(this);

        lay_helpFeedback = findViewById(R.id.lay_helpFeedback);
        lay_instructions = findViewById(R.id.lay_instructions);

        // The rating panel and the more-apps ad are shown one at a time. Once feedBack is stored
        // as true, the panel stays hidden on later visits too.
        if (sharedpreferences.getBoolean("feedBack", false)) {
            lay_helpFeedback.setVisibility(View.GONE);
            moreAppAd.setVisibility(View.VISIBLE);
        } else {
            lay_helpFeedback.setVisibility(View.VISIBLE);
            moreAppAd.setVisibility(View.GONE);
        }

        back_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareActivityNew.this.onBackPressed();
                ShareActivityNew.this.finish();
            }
        });

        // CLEAR_TOP together with SINGLE_TOP returns to an OptionActivity already in the task and
        // removes the activities above it, instead of stacking a new copy. finish then drops this
        // screen.
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i_home = new Intent(getApplicationContext(), OptionActivity.class);
                i_home.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i_home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i_home);
                finish();
            }
        });

        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareImage("");
            }
        });

        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the developer's store listing in whichever app handles ACTION_VIEW for
                // this link.
                String url = "https://play.google.com/store/apps/developer?id=Sample+Developer";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        btn_remowatermark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remove_watermark_dialog();
            }
        });

    }

    /**
     * Handles only the rating views; the other buttons have their own listeners. Picking a face
     * hides the instructions, gives only that face its highlighted _2 drawable, colours its label
     * and reveals its matching panel. Tapping that panel's tab stores feedBack and sends the user
     * out to give feedback.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //feedback Screen
            case R.id.lay_good_Hide:
            case R.id.lay_good:

                lay_instructions.setVisibility(View.GONE);

                ImageArr[0].setBackgroundResource(R.drawable.bad);
                ImageArr[1].setBackgroundResource(R.drawable.good_2);
                ImageArr[2].setBackgroundResource(R.drawable.excellent);
                setTextSelected(R.id.txt_g);
                setLayoutSelected(R.id.lay_UseGood);
                break;

            case R.id.lay_bad_Hide:
            case R.id.lay_bad:

                lay_instructions.setVisibility(View.GONE);

                ImageArr[0].setBackgroundResource(R.drawable.bad_2);
                ImageArr[1].setBackgroundResource(R.drawable.good);
                ImageArr[2].setBackgroundResource(R.drawable.excellent);
                setTextSelected(R.id.txt_b);
                setLayoutSelected(R.id.lay_UseBad);
                break;

            case R.id.lay_excellent_Hide:
            case R.id.lay_excellent:

                lay_instructions.setVisibility(View.GONE);

                ImageArr[0].setBackgroundResource(R.drawable.bad);
                ImageArr[1].setBackgroundResource(R.drawable.good);
                ImageArr[2].setBackgroundResource(R.drawable.excellent_2);
                setTextSelected(R.id.txt_e);
                setLayoutSelected(R.id.lay_UseExcellent);
                break;

            // Bad and good ratings both lead to the feedback email; only excellent leads to the
            // store page. commit writes synchronously, so the flag is stored before the other app
            // opens.
            case R.id.lay_TabBad:

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("feedBack", true);
                editor.commit();
                sendEmail();

                break;

            case R.id.lay_TabGood:

                SharedPreferences.Editor editor1 = sharedpreferences.edit();
                editor1.putBoolean("feedBack", true);
                editor1.commit();
                sendEmail();

                break;

            case R.id.lay_TabExcelent:

                SharedPreferences.Editor editor2 = sharedpreferences.edit();
                editor2.putBoolean("feedBack", true);
                editor2.commit();

                // Built from the running app's package name, so the link points at this app's own
                // store details page.
                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivityForResult(i, OPEN_HELP_ACTIVITY);
                break;

        }
    }

    /**
     * Builds a mailto URI so that only email apps answer ACTION_SENDTO. The subject and body are
     * URI-encoded so that spaces or ampersands in the strings can't split the query. If no email
     * app is installed, a toast is shown instead of letting ActivityNotFoundException escape.
     */
    private void sendEmail() {
        String uriText = "mailto:feedback@app.example" +
                "?cc=" + "" +
                "&subject=" + Uri.encode(getResources().getString(R.string.app_name)) +
                "&body=" + Uri.encode(getResources().getString(R.string.email_msg));

        Uri uri = Uri.parse(uriText);

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(uri);
        try {
            startActivityForResult(emailIntent, OPEN_HELP_ACTIVITY);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.email_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Colours green the text view whose id equals id, and every other one black. An id not in
     * TextArr leaves all three black. All three entries have to be non-null, so this relies on
     * onCreate having found every view.
     */
    public void setTextSelected(int id) {
        for (int i = 0; i < TextArr.length; i++) {
            if (TextArr[i].getId() == id)
                TextArr[i].setTextColor(ContextCompat.getColor(this, R.color.green1));
            else
                TextArr[i].setTextColor(ContextCompat.getColor(this, R.color.black1));
        }
    }

    /**
     * Shows only the panel whose id matches and hides the rest with GONE, so they take no layout
     * space. An id that matches nothing hides all three.
     */
    public void setLayoutSelected(int id) {
        for (int i = 0; i < LayArr.length; i++) {
            if (LayArr[i].getId() == id)
                LayArr[i].setVisibility(View.VISIBLE);
            else
                LayArr[i].setVisibility(View.GONE);
        }
    }

    /**
     * Sends the file at photoUri with a subject and promotional text that ends in the app's store
     * link. It then tries to show an interstitial in the same click. The packageName argument,
     * when not empty, restricts the share to one app.
     */
    private void shareImage(String packageName) {
        Intent share = new Intent(Intent.ACTION_SEND);

        // The stream extra is rebuilt from this path as a file: URI rather than passing photoUri
        // on unchanged.
        File myPath = new File(photoUri.getPath());

        share.setType("image/*");

        share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        // Text is joined as sharetext, a space, app_name, a period and a space, then sharetext1.
        // The store URL is appended with no separator, so any spacing before the link has to come
        // from sharetext1.
        String shareText = getResources().getString(R.string.sharetext) + " " + getResources().getString(R.string.app_name) + ". " + getResources().getString(R.string.sharetext1);
        shareText = shareText + "https://play.google.com/store/apps/details?id=" + getPackageName();
        share.putExtra(Intent.EXTRA_TEXT, shareText);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(myPath));

        if(!"".equals(packageName)) {
            share.setPackage(packageName);
        }

        // The chooser is launched first; the ad logic below runs right after it.
        startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));

        // Order of attempts: the AdMob interstitial first, with a new one requested for a later
        // share, then the in-house ad. If neither is ready, in-house ads start loading for a later
        // share, and nothing is shown now.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            requestNewInterstitial();
        } else {
            if (Ads_init.isLoaded()) {
                Ads_init.showInterstitialAd(getApplicationContext(), getResources().getString(R.string.dev_name));
            } else {
                Ads_init initads = new Ads_init(getResources().getString(R.string.application_id), getResources().getString(R.string.secret_key));
                initads.loadInterstitialAds(getPackageName());
            }
        }
    }

    /**
     * Returns true only when there is an active network that reports itself connected. A null
     * active network, as in airplane mode, gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Called at creation and after each shown interstitial, so a newly loaded ad can be ready for
     * the next share.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    //remove watermark
    public void remove_watermark_dialog() {
        // Offers a rewarded video in exchange for the unwatermarked image, and "no thanks" just
        // dismisses. "Watch" dismisses first, then either shows the loaded video, whose onRewarded
        // callback does the save, or opens a notice. The notice reuses the exit-alert layout with
        // its yes button hidden and only an OK button left.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.setContentView(R.layout.remove_watermark_vidadv_dialog);

        Button no_thanks = dialog.findViewById(R.id.no_thanks);
        no_thanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button watch_ad = dialog.findViewById(R.id.watch_ad);
        watch_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();

                } else {

                    final Dialog alertDialog = new Dialog(ShareActivityNew.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
                    alertDialog.setContentView(R.layout.exitalert_dialog);
                    alertDialog.setCancelable(true);

                    TextView header_text = alertDialog.findViewById(R.id.header_text);
                    TextView msg = alertDialog.findViewById(R.id.msg);
                    TextView yes = alertDialog.findViewById(R.id.yes);
                    final TextView no = alertDialog.findViewById(R.id.no);

                    Resources resources = getResources();
                    header_text.setText(resources.getString(R.string.no_internet));
                    msg.setText(getResources().getString(R.string.check_internet));
                    no.setText(resources.getString(R.string.ok));
                    yes.setVisibility(View.GONE);
                    no.setOnClickListener(new View.OnClickListener() {
                        @RequiresApi(api = Build.VERSION_CODES.M)
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }
            }
        });

        dialog.show();
    }


    //saving image
    private void saveImage_withoutWatermark() {
        // The file write runs on a background thread behind a non-cancellable progress dialog.
        // Dismissing that dialog at the end of the thread triggers the preview reload from disk.
        final ProgressDialog ringProgressDialog = ProgressDialog.show(ShareActivityNew.this, "", getString(R.string.plzwait), true);
        ringProgressDialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This writes back to the same path the share button sends, so shares after a
                    // reward send the unwatermarked image.
                    File pictureFile = new File(photoUri.getPath());
                    try {
                        if (!pictureFile.exists()) {
                            pictureFile.createNewFile();
                        }
                        FileOutputStream ostream = new FileOutputStream(pictureFile);
                        // PNG is lossless, so Bitmap.compress ignores the quality value 10. The
                        // whole file at photoUri is overwritten with the unwatermarked bitmap.
                        try {
                            if (!withoutwatermark.compress(Bitmap.CompressFormat.PNG, 10, ostream))
                                throw new IOException("Can't write image.");
                            ostream.flush();
                        } finally {
                            ostream.close();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.save_failed), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // The one-second pause keeps the progress dialog visible even when the write
                    // finishes quickly.
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
                // Runs whether or not the write succeeded, so the onDismiss reload below happens
                // in both cases.
                ringProgressDialog.dismiss();
            }
        }).start();

        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // A sample size of 2 halves both dimensions. For example, a 2000x1600 file decodes
                // to 1000x800, which is a quarter of the pixels.
                options.inSampleSize = 2;
                final Bitmap bitmap = BitmapFactory.decodeFile(photoUri.getPath(), options);
                image.setImageBitmap(bitmap);

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rewarded-video instance was created with this activity, so it follows the activity's
        // resume, pause and destroy.
        mRewardedVideoAd.resume(this);
    }

    @Override
    public void onPause() {
        mRewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    /**
     * Any return from the email app or store page hides the rating panel and shows the more-apps
     * ad for this visit, whatever the result code. The feedBack flag was already stored before
     * launch, so later visits match.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPEN_HELP_ACTIVITY) {
            lay_helpFeedback.setVisibility(View.GONE);
            moreAppAd.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * Closing a video loads the next one, so the watermark dialog can find one ready next time.
     * onRewardedVideoAdFailedToLoad does nothing, so after a failed load no new request is made
     * until another close.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    /**
     * The SDK calls this only when the user earns the reward. Closing the video before that skips
     * the save.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        saveImage_withoutWatermark();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    /**
     * Shared by onCreate and onRewardedVideoAdClosed. The ad unit id comes from resources.
     */
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(getResources().getString(R.string.video_ad_unit_id),
                new AdRequest.Builder().build());
    }
}
