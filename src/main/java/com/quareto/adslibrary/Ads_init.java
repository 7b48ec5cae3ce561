/*
 * Fetches two lists of ads from the REST backend in the background and keeps each raw JSON reply
 * in a static field for the rest of the library to read. An instance holds the app id and key that
 * go into each request path. loadInterstitialAds and loadMoreAppsAds each start an AsyncTask whose
 * onPostExecute stores the body on the main thread. isLoaded and isMoreAppsLoaded only report
 * whether a reply is stored. InterstitialAd and MoreAppAd read the stored text later, so a load
 * must finish before those screens can show anything.
 */
package com.quareto.adslibrary;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Inhouse Ad Network Ad initializer Class
 */
public class Ads_init {
    /**
     * Both go straight into the request path of every load; a null value becomes the text "null"
     * in the URL.
     */
    String application_id = null, secret_key = null;

    /**
     * The ads backend that every request goes to, followed by the app id and key. The
     * adslibrary.server system property points it at another host, such as a local stand-in.
     */
    static final String server_url = System.getProperty("adslibrary.server", "https://api.backendless.com");

    public Ads_init(String application_id, String secret_key) {
        this.application_id = application_id;
        this.secret_key = secret_key;
    }

    /**
     * True once an interstitial reply with status 200 has been stored. A later failed or non-200
     * load stores null again, so this can turn false after being true.
     */
    public static boolean isLoaded() {

        if (interstitial_response != null) {
            return true;
        } else {
            return false;
        }
    }

    /* ---------- Show Interstitial Ad on Activity --------- */
    public static void showInterstitialAd(Context context, String dev_name) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as
        // the application context.
        Intent intent = new Intent(context, InterstitialAd.class);
        // InterstitialAd reads this extra to build the developer-page link it uses when no ad
        // package was picked.
        intent.putExtra("dev_name", dev_name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String getInterstitial_response() {
        return interstitial_response;
    }

    /**
     * Called from onPostExecute on the main thread. It writes the shared static field, so every
     * instance sees the latest reply, including null after a failed request.
     */
    public void setInterstitial_response(String interstitial_response) {

        this.interstitial_response = interstitial_response;

    }

    /**
     * Raw JSON array text from the Interstitial table, or null before the first reply or after a
     * failed one.
     */
    static String interstitial_response = null;

    /* ------------ Ends here -------------*/


    public void loadInterstitialAds(String packagename) {

        // Returns at once and the reply arrives later, so callers check isLoaded rather than
        // reading straight after this call.
        new InterstitialAsyncTask().execute(packagename);
    }

    class InterstitialAsyncTask extends AsyncTask<String, String, Void> {
        /**
         * Stays null unless the server answers 200; onPostExecute copies it whatever happened.
         */
        String response = null;

        @Override
        protected Void doInBackground(String... params) {
            try {
                String package_name = params[0];
                // Asks for up to 100 rows whose Package_Name is not the caller's package, so the
                // host app never advertises itself. %3D%27 after ! encodes =', so for
                // com.example.app the filter reads Package_Name!='com.example.app'.
                String uri = server_url + "/" + application_id + "/" + secret_key + "/data/Interstitial?pageSize=100&where=Package_Name!%3D%27" + package_name + "%27";

                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(uri);
                httpGet.addHeader("application-type", "REST");

                HttpResponse httpResponse = httpClient.execute(httpGet);

                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    response = EntityUtils.toString(httpResponse.getEntity());

                    Log.i("Interstitial response", response);
                } else {
                    Log.i("Interstitial response", "Failed to get Interstitial response");
                }
                // Releases the client's connections; an exception from execute jumps past this
                // straight to the catch.
                httpClient.getConnectionManager().shutdown();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            setInterstitial_response(response);
        }
    }


/* ----- END of InterstitialSyncTask ------*/


    /*------------------------------------- More App Loading ---------*/

    public void loadMoreAppsAds(String packagename) {
        // Same background flow as loadInterstitialAds, but the reply lands in moreapps_response.
        new MoreAppsAsyncTask().execute(packagename);
    }

    /**
     * True only while a MoreApps reply is stored; a later failed load resets it to false.
     */
    public static boolean isMoreAppsLoaded() {

        if (moreapps_response != null) {
            return true;
        } else {
            return false;
        }
    }

    public static String getMoreapps_response() {

        return moreapps_response;

    }

    /**
     * Static so that MoreAppAd.MoreAppsAsyncTask can store a reply without an Ads_init instance.
     */
    public static void setMoreapps_response(String moreapps_response) {
        Ads_init.moreapps_response = moreapps_response;

    }

    static String moreapps_response = null;

    class MoreAppsAsyncTask extends AsyncTask<String, String, Void> {
        String response = null;

        @Override
        protected Void doInBackground(String... params) {
            try {
                String package_name = params[0];
                // Same exclusion filter as the interstitial query, plus sortBy=Order asc (%20 is a
                // space), so rows arrive in their configured order, which the grid keeps.
                String uri = server_url + "/" + application_id + "/" + secret_key + "/data/MoreApps?pageSize=100&sortBy=Order%20asc&where=Package_Name!%3D%27" + package_name + "%27";

                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(uri);
                httpGet.addHeader("application-type", "REST");

                HttpResponse httpResponse = httpClient.execute(httpGet);

                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    response = EntityUtils.toString(httpResponse.getEntity());

                    // Uses the same log tag and messages as the interstitial load.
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
            setMoreapps_response(response);
        }
    }
}
