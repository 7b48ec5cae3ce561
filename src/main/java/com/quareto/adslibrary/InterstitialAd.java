/*
 * Full-screen activity that shows one randomly chosen interstitial ad from the reply Ads_init has
 * already cached. onCreate sets up the window and starts MyAsyncTask. That task reads the cached
 * JSON, drops ads for apps already installed on the device, picks one at random and records its
 * image URL and package. Its onPostExecute then loads the image with Glide behind an animated
 * placeholder. Tapping the image opens the Play Store page of the chosen package, or the developer
 * page from the dev_name extra when none was chosen. The close button or a missing ad ends the
 * activity.
 */
package com.quareto.adslibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAd extends Activity {
    Button close;
    ImageView image;
    /**
     * Screen size in pixels, filled in onCreate and used only by drawable to centre a resource.
     */
    int height;
    int width;
    /**
     * Written by MyAsyncTask on its worker thread and read by the image click handler; null until
     * an ad is picked.
     */
    String package_name = null;
    String dev_name = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window calls come before setContentView so the layout is shown with no title bar
        // and full screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_interstitial);

        close = findViewById(R.id.close);
        image = findViewById(R.id.image);

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;

        dev_name = getIntent().getStringExtra("dev_name");
        try {
            // The task reads the cached reply in onPreExecute, so it has to be started on the main
            // thread, which is where onCreate runs.
            MyAsyncTask myAsyncTask = new MyAsyncTask();
            myAsyncTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no ad picked, the tap falls back to the developer's store listing.
                if(package_name==null) {
                    try {
                        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                        launchIntent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=" + dev_name));
                        startActivity(launchIntent);
                        // The activity closes only after startActivity returns; if it throws, the
                        // catch leaves the ad on screen.
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    try {
                        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                        launchIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + package_name));
                        startActivity(launchIntent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not on the device, and
     * that maps to false.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getApplicationContext().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    class MyAsyncTask extends AsyncTask<String, String, Void> {
        /**
         * Built with the activity as its context when the task object is constructed in onCreate.
         */
        private ProgressDialog progressDialog = new ProgressDialog(InterstitialAd.this);
        String server_response = null;
        String data = "";
        String uri = null;
        Bitmap bitmap = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the main thread before any work starts. If Ads_init has not stored a reply
            // yet this is null, and the activity closes.
            server_response = Ads_init.getInterstitial_response();
            progressDialog.setMessage("Loading Ads. Please wait..");
            // Back presses do not cancel the dialog, so the listener below only runs if the dialog
            // is cancelled in code.
            progressDialog.setCancelable(false);
            progressDialog.show();


            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    MyAsyncTask.this.cancel(true);
                }
            });

        }


        @Override
        protected Void doInBackground(String... params) {

            if (server_response != null) {

                try {
                    // The reply must be a JSON array of ad rows. A parse error leaves uri null,
                    // and onPostExecute then closes the activity.
                    JSONArray jsonArray = new JSONArray(server_response);
                    ArrayList<String> uris=new ArrayList<String>();
                    ArrayList<String> package_names=new ArrayList<String>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // Ads for apps that are already installed are skipped, so the user is only
                        // shown apps they lack.
                        if(!isPackageInstalled(jsonObject.optString("Package_Name"))) {
                            uris.add( jsonObject.optString("Ad_Image"));
                            package_names.add( jsonObject.optString("Package_Name"));
                        }

                    }
                    // If the array is empty or every ad's app is installed, nothing is picked and
                    // uri stays null.
                    if(uris.size()>0){
                        Random r=new Random();

                        // Both lists are filled in step, so one index picks a matching image and
                        // package. With three uninstalled ads, nextInt(3) gives 0 to 2, and index
                        // 1 yields the second image together with its own package name.
                        int random_index=r.nextInt(uris.size());
                        uri=uris.get(random_index);
                        package_name=package_names.get(random_index);
                        // data only feeds the two log calls.
                        data=data+"From Ad "+ random_index+" : "+
                                "\n Package_Name= "+package_name+
                                " \n Ad_image= "+uri;
                        Log.e("Data", data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // With no cached response there is nothing to show, so the activity closes without
                // waiting for a result. A cancelled task skips onPostExecute, so the dialog is
                // dismissed here.
                progressDialog.dismiss();
                cancel(true);
                finish();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            Log.i("Data: ", data);
            // A null uri means no ad was picked or parsing failed, so the activity closes instead
            // of showing an empty screen.
            if (uri != null){
                try {

                    // Twelve frames at 60 ms each make a loading spinner of about 720 ms per
                    // cycle. It is shown as Glide's placeholder until the image arrives.
                    AnimationDrawable newAnim = new AnimationDrawable();
                    newAnim.addFrame(getResources().getDrawable(R.drawable.adloading1), 60);
                    newAnim.addFrame(getResources().getDrawable(R.drawable.adloading2), 60);
                    newAnim.addFrame(getResources().getDrawable(R.drawable.adloading3), 60);
                    newAnim.addFrame(getResources().getDrawable(R.drawable.adloading4), 60);
                    newAnim.addFrame(getResources().getDrawable(R.drawable.adloading5), 60);
                    newAnim.addFrame(getResources().getDrawable(R.drawable.adloading6), 60);
                    newAnim.addFrame(getResources().getDrawable(R.drawable.adloading7), 60);
                    newAnim.addFrame(getResources().getDrawable(R.drawable.adloading8), 60);
                    newAnim.addFrame(getResources().getDrawable(R.drawable.adloading9), 60);
                    newAnim.addFrame(getResources().getDrawable(R.drawable.adloading10), 60);
                    newAnim.addFrame(getResources().getDrawable(R.drawable.adloading11), 60);
                    newAnim.addFrame(getResources().getDrawable(R.drawable.adloading12), 60);
                    newAnim.start();
                    // Makes the already started spinner loop instead of stopping after one pass.
                    newAnim.setOneShot(false);
                    // dontAnimate drops Glide's crossfade so the image replaces the spinner at
                    // once; error_image1 is shown if the download fails.
                    Glide.with(getApplicationContext()).load(uri).placeholder(newAnim).dontAnimate().error(R.drawable.error_image1).listener(new RequestListener<String, GlideDrawable>() {


                        @Override
                        public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                            // Both callbacks stretch the view to fill its parent with FIT_XY, so
                            // the error image and the ad both cover the screen whatever their
                            // aspect ratio.
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            image.setLayoutParams(params);
                            image.setScaleType(ImageView.ScaleType.FIT_XY);
                            e.printStackTrace();
                            // Returning false lets Glide still put the error drawable into the
                            // view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean b, boolean b1) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            image.setLayoutParams(params);
                            image.setScaleType(ImageView.ScaleType.FIT_XY);
                            // Returning false keeps Glide's default of placing the loaded image
                            // into the view.
                            return false;
                        }
                    }).into(image);

                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Draws a resource bitmap centred on a transparent canvas the size of the screen. On a
     * 1080x1920 screen, a 200x100 image is drawn at (540-100, 960-50) = (440, 910).
     */
    public Drawable drawable(int id) {
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap bit = BitmapFactory.decodeResource(getResources(), id);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bit, (width / 2 - bit.getWidth() / 2), (height / 2 - bit.getHeight() / 2), null);
        return new BitmapDrawable(getResources(), newBitmap);
    }
}
