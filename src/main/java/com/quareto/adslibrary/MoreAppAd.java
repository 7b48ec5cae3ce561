/*
 * Custom layout that shows a grid of other apps to promote, built from the MoreApps reply that
 * Ads_init caches. load reads that cached JSON. requestandload first fetches the reply itself with
 * the given id and key, stores it through Ads_init, and then runs the same load. MyAsyncTask fills
 * three parallel lists of icon URLs, names and package names, skipping apps already installed, and
 * shows the grid only when at least one app remains. A tapped cell opens that app's Play Store
 * page, and the static typeface, colour and animation settings are read by every instance's cells.
 */
package com.quareto.adslibrary;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreAppAd  extends RelativeLayout{
    /**
     * Container that stays hidden until a load finds at least one app to show.
     */
    LinearLayout ll;
    GridView gridView;
    /**
     * app_icons, app_names and package_names are parallel: index i in each describes the same app,
     * and both the adapter and the click handler rely on that.
     */
    ArrayList<String> app_icons;
    ArrayList<String> app_names;
    /**
     * Static, so it points at the label of the most recently created instance.
     */
    public static TextView otherapps;
    ArrayList<String> package_names;
    String package_name = null;
    String dev_name = null;
    /**
     * Shared text styling, read by getView each time a cell is bound, so changes apply to cells
     * drawn afterwards in any instance.
     */
    static Typeface ttf=null;
    static int textcolor=Color.WHITE;
    static int textstyle=Typeface.NORMAL;
    /**
     * Reassigned by each init. getView attaches whatever animation it holds at that moment to each
     * icon, and anim_start restarts it.
     */
    public static Animation scale_anim;

    public MoreAppAd(Context context) {
        super(context);
        init();
    }

    public MoreAppAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public MoreAppAd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Inflates the layout into this view itself, so the ids below are found among its own
     * children.
     */
    private void init(){
        inflate(getContext(), R.layout.moreapp_ad_layout, MoreAppAd.this);
        ll = findViewById(R.id.ll);
        gridView = findViewById(R.id.gridView);
        otherapps = findViewById(R.id.otherapps);
        scale_anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_anim);
        app_icons = new ArrayList<String>();
        app_names = new ArrayList<String>();
        package_names = new ArrayList<String>();
        // INVISIBLE keeps the area laid out while nothing is shown.
        ll.setVisibility(INVISIBLE);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes package_names, so this relies on the adapter being built
                // from the same lists. If the lists are empty, package_name keeps its earlier
                // value, and null sends the user to the developer page.
                if(package_names.size()>0) {
                    package_name = package_names.get(position);
                }
                if(package_name==null) {
                    try {
                        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                        launchIntent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=" + dev_name));
                        getContext().startActivity(launchIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    try {
                        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                        launchIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + package_name));
                        getContext().startActivity(launchIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
     }
    /**
     * style is passed to setTypeface together with tf, and only when tf is non-null.
     */
    public static void settypeface(Typeface tf, int style){
        ttf=tf;
        textstyle=style;
    }
    public static void settextcolor(int color){
        textcolor = color;
    }
    /**
     * Requires that at least one MoreAppAd has been created, since scale_anim is only set in init.
     */
    public static void anim_start(){
        scale_anim.start();
    }

    /**
     * Uses whatever MoreApps reply Ads_init already holds; if none has arrived, the grid keeps its
     * current visibility.
     */
    public void load(String dev_name){
        this.dev_name = dev_name;
        MyAsyncTask myAsyncTask = new MyAsyncTask();
        myAsyncTask.execute();
    }
    /**
     * The values reach MoreAppsAsyncTask as params[0], params[1] and params[2], in this order:
     * package, id, key.
     */
    public void requestandload(String packagename, String application_id, String secret_key, String dev_name){
        this.dev_name = dev_name;
        MoreAppsAsyncTask moreAppsAsyncTask = new MoreAppsAsyncTask();
        moreAppsAsyncTask.execute(packagename, application_id, secret_key);
    }
    class MyAsyncTask extends AsyncTask<String, String, Void> {
        String server_response = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            server_response = Ads_init.getMoreapps_response();
            // Fresh lists for this load, so loading again doesn't add the apps twice or change the
            // lists the shown grid reads.
            app_icons = new ArrayList<String>();
            app_names = new ArrayList<String>();
            package_names = new ArrayList<String>();

        }


        @Override
        protected Void doInBackground(String... params) {

            if (server_response != null) {

                try {
                    JSONArray jsonArray = new JSONArray(server_response);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Runs on the worker thread and writes into the lists made in
                        // onPreExecute; the adapter only receives them in onPostExecute, after
                        // this loop ends.
                        checkPackageandAdd(jsonObject);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A cancelled task skips onPostExecute, so with no cached reply the container
                // keeps its current visibility.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // An empty list hides the container. That happens when the array is empty, when
            // parsing fails, or when every app is installed.
            if(app_icons.size() > 0) {
                gridView.setAdapter(new ImageAdapter(getContext(), app_icons, app_names));
                ll.setVisibility(VISIBLE);
            }
            else
                ll.setVisibility(INVISIBLE);
        }
    }

    /**
     * Appends one row to all three lists together, or to none when its Package_Name is installed,
     * which keeps the lists aligned by index.
     */
    public void checkPackageandAdd(JSONObject jsonObject){
        if (!isPackageInstalled(jsonObject.optString("Package_Name"))) {
            String icon_uri =  jsonObject.optString("App_Icon");
            app_icons.add(icon_uri);
            app_names.add(jsonObject.optString("App_Name"));
            package_names.add(jsonObject.optString("Package_Name"));
        }
    }


    public class ImageAdapter extends BaseAdapter {
        // references to our images
        ArrayList<String> icon_uris=new ArrayList<String>();
        ArrayList<String> names=new ArrayList<String>();
        private Context mContext;
        /**
         * Keeps the lists it is given, so what the grid shows is whatever those lists hold when a
         * cell is bound.
         */
        public ImageAdapter(Context c, ArrayList<String> icon_list, ArrayList<String> name) {
            mContext = c;
            icon_uris = icon_list;
            names = name;
        }

        /**
         * The cell count follows names, and icon_uris is read at the same position.
         */
        public int getCount() {
            return names.size();

        }

        public Object getItem(int position) {
            return names.get(position);
        }

        /**
         * Every item reports id 0, so the click handler works from position instead.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View grid;
            // A recycled cell is reused as it is, and every field below is set again so that no
            // earlier app's text or icon remains.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                grid = inflater.inflate(R.layout.moreapp_ad_item, null);

            } else {
                grid = convertView;
            }
            // Any error while binding is logged and the cell is still returned, possibly only
            // partly filled.
            try {

                TextView textView = grid.findViewById(R.id.app_name);
                if(ttf!=null){
                    textView.setTypeface(ttf, textstyle);
                }
                textView.setTextColor(textcolor);
                textView.setText(names.get(position));
                ImageView imageView = grid.findViewById(R.id.app_icon);

                // The shared static animation is attached to and started on each icon as its cell
                // is bound.
                imageView.setAnimation(scale_anim);
                imageView.startAnimation(scale_anim);

                // Same looping spinner of twelve 60 ms frames as the icon placeholder; error_image
                // replaces it if the icon fails to load.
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
                newAnim.setOneShot(false);
                Glide.with(mContext)
                        .load(icon_uris.get(position)).placeholder(newAnim)
                        .error(R.drawable.error_image)
                        .into(imageView);


            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return grid;
        }
    }


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not on the device, and
     * that maps to false.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getContext().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    class MoreAppsAsyncTask extends AsyncTask<String, String, Void> {
        String response = null;

        @Override
        protected Void doInBackground(String... params) {
            try {
                String package_name = params[0];
                String application_id = params[1];
                String secret_key =params[2];

                // Same query as the MoreApps load in Ads_init, but with the id and key passed in
                // rather than taken from an Ads_init instance.
                String uri = Ads_init.server_url + "/" + application_id + "/" + secret_key + "/data/MoreApps?pageSize=100&sortBy=Order%20asc&where=Package_Name!%3D%27" + package_name + "%27";

                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(uri);
                httpGet.addHeader("application-type", "REST");

                HttpResponse httpResponse = httpClient.execute(httpGet);

                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    // Stays null on a non-200 status or an exception.
                    response = EntityUtils.toString(httpResponse.getEntity());

                    Log.i("Interstitial response", response);
                } else {
                    Log.i("Interstitial response", "Failed to get Interstitial response");
                }
                httpClient.getConnectionManager().shutdown();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Stores the reply, even null after a failure, then starts MyAsyncTask on the main
            // thread. That task reads the reply back in onPreExecute, and a null reply makes it
            // cancel itself.
            Ads_init.setMoreapps_response(response);
            MyAsyncTask myAsyncTask = new MyAsyncTask();
            myAsyncTask.execute();
        }
    }
}
