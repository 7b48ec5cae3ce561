/*
 * Robolectric tests of the in-house ad library against a local AdsBackend started on
 * AdsBackend.PORT with files from stubs/backend. They cover loading the interstitial and more-apps
 * lists with a right or wrong key, showing an interstitial for an app that is not installed, the
 * ad order when the editor saves, and the more-apps grid on the share screen. Ads_init keeps its
 * lists in static state, so setup clears them before each test, and some tests call it again
 * midway to start over. AsyncTask work runs inline, and installed apps are faked through the
 * shadow package manager.
 */
package com.bralato.bestbodyshape.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralato.bestbodyshape.R;
import com.quareto.adslibrary.Ads_init;
import com.quareto.adslibrary.InterstitialAd;

import adsbackend.AdsBackend;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InHouseAdsTest {
    /**
     * The app's own package, passed as the caller on every load.
     */
    private static final String PACKAGE = "com.bralato.bestbodyshape";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackendAndForgetLists() throws Exception {
        // A BindException is swallowed, so setup goes on when the port is already bound by an
        // earlier start.
        try {
            AdsBackend.start(AdsBackend.PORT, new File("stubs/backend"));
        } catch (BindException alreadyRunning) {
        }
        // Clears both kept lists; without this a list from an earlier test or step would make
        // isLoaded or isMoreAppsLoaded true.
        new Ads_init(null, null).setInterstitial_response(null);
        Ads_init.setMoreapps_response(null);
        // Each AsyncTask's background work runs at once, so the main looper sees its result.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /**
     * Uses the app's real application id with the given key, so a wrong key can be tried against
     * the same backend.
     */
    private Ads_init ads(String key) {
        return new Ads_init(app.getString(R.string.application_id), key);
    }

    /**
     * Gives the shadow package manager a minimal PackageInfo per name, enough for the library to
     * treat that package as installed.
     */
    private void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** The colour at the middle of what an image view shows, past a cross-fade to it. */
    private static int color(Drawable drawable) {
        if (drawable instanceof TransitionDrawable)
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        // Draws into 8 x 8 and reads the centre, which gives the colour of a one-colour image
        // whatever its own size.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 8, 8);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(4, 4);
    }

    @Test
    public void loadsKeepTheServersListsWithoutTheAppItself() throws Exception {
        ads(app.getString(R.string.secret_key)).loadInterstitialAds(PACKAGE);
        ads(app.getString(R.string.secret_key)).loadMoreAppsAds(PACKAGE);
        // Idling the main looper delivers the results the inline background work handed back;
        // before it nothing counts as loaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Ads_init.isLoaded());
        assertTrue(Ads_init.isMoreAppsLoaded());
        JSONArray interstitial = new JSONArray(Ads_init.getInterstitial_response());
        assertEquals(2, interstitial.length());
        assertEquals("com.example.photocollage", interstitial.getJSONObject(0).getString("Package_Name"));
        assertEquals("com.example.fitnesscoach", interstitial.getJSONObject(1).getString("Package_Name"));
        JSONArray moreApps = new JSONArray(Ads_init.getMoreapps_response());
        assertEquals(3, moreApps.length());
        for (int i = 0; i < 3; i++)
            assertEquals(i + 2, moreApps.getJSONObject(i).getInt("Order"));

        // Forgets the first lists so that the wrong-key loads are judged on their own.
        startBackendAndForgetLists();
        ads("wrong-key").loadInterstitialAds(PACKAGE);
        ads("wrong-key").loadMoreAppsAds(PACKAGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Ads_init.isLoaded());
        assertFalse(Ads_init.isMoreAppsLoaded());
    }

    /**
     * Shows the interstitial through the static entry point, then builds the activity it started
     * so its setup runs and the test can inspect it.
     */
    private InterstitialAd showInterstitial() {
        Ads_init.showInterstitialAd(app, app.getString(R.string.dev_name));
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(InterstitialAd.class, intent).setup().get();
    }

    @Test
    public void interstitialShowsANotInstalledAppAndOpensItsStorePage() throws Exception {
        ads(app.getString(R.string.secret_key)).loadInterstitialAds(PACKAGE);
        shadowOf(Looper.getMainLooper()).idle();
        // With the first listed app installed, the ad must pick the second one.
        install("com.example.photocollage");
        final InterstitialAd ad = showInterstitial();
        assertEquals("com.example.fitnesscoach", ReflectionHelpers.getField(ad, "package_name"));
        final ImageView image = (ImageView) ad.findViewById(com.quareto.adslibrary.R.id.image);
        // The image arrives asynchronously and may sit behind a cross-fade, so the test waits for
        // its colour.
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return color(image.getDrawable()) == 0xFF00897B;
            }
        });
        assertEquals(0xFF00897B, color(image.getDrawable()));
        // A click on the image opens the shown app's store page and finishes the ad.
        image.performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.fitnesscoach"),
                shadowOf(ad).getNextStartedActivity().getData());
        assertTrue(ad.isFinishing());

        InterstitialAd closed = showInterstitial();
        closed.findViewById(com.quareto.adslibrary.R.id.close).performClick();
        assertTrue(closed.isFinishing());

        // Once every listed app is installed, or no list is kept, the ad activity finishes at
        // once.
        install("com.example.fitnesscoach");
        assertTrue(showInterstitial().isFinishing());
        startBackendAndForgetLists();
        assertTrue(showInterstitial().isFinishing());
    }

    @Test
    public void editorSaveShowsTheInHouseInterstitialOnceAdMobIsSpent() throws Exception {
        MainActivity main = AppDriver.openEditor(AppDriver.photo(Color.RED));
        // AdMob's interstitial shows first; then, with nothing in-house loaded, a load starts.
        for (int save = 0; save < 2; save++) {
            // Save 0 shows the editor's own mInterstitialAd and nothing in-house is loaded; save 1
            // finds nothing in-house, so a load starts and is done after idling; save 2 then
            // starts the in-house interstitial.
            assertEquals(ShareActivityNew.class.getName(), AppDriver.save(main).getComponent().getClassName());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(save == 1, Ads_init.isLoaded());
        }
        // The in-house ad is started before the share screen, so the share intent is next in line
        // after it.
        assertEquals(InterstitialAd.class.getName(), AppDriver.save(main).getComponent().getClassName());
        assertEquals(ShareActivityNew.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private GridView openMoreApps() throws Exception {
        // feedBack set to true makes the share screen show the more-apps area instead of the
        // feedback panel, as the rating flow in ShareTest shows.
        app.getSharedPreferences("BodyShapePref", Context.MODE_PRIVATE).edit().putBoolean("feedBack", true).commit();
        // The share screen needs a saved image path in its uri extra.
        Intent saved = new Intent(app, ShareActivityNew.class).putExtra("uri", AppDriver.png(AppDriver.photo(Color.RED), "saved.png").getPath());
        ShareActivityNew share = Robolectric.buildActivity(ShareActivityNew.class, saved).setup().get();
        // Idling lets the list load and the grid fill.
        shadowOf(Looper.getMainLooper()).idle();
        // The grid's parent is the area whose visibility tells whether any app is offered.
        return (GridView) share.findViewById(com.quareto.adslibrary.R.id.gridView);
    }

    private static int icon(GridView grid, int position) {
        return color(((ImageView) grid.getChildAt(position).findViewById(com.quareto.adslibrary.R.id.app_icon)).getDrawable());
    }

    @Test
    public void moreAppsShowsNotInstalledAppsInOrder() throws Exception {
        // Installing one listed app leaves two of the three entries in the grid.
        install("com.example.slimcamera");
        for (int visit = 0; visit < 2; visit++) {
            // The first visit fetches the list; the second reuses the kept one.
            assertEquals(visit == 1, Ads_init.isMoreAppsLoaded());
            final GridView grid = openMoreApps();
            final int[] icons = {0xFF8E24AA, 0xFF00897B};
            assertEquals(View.VISIBLE, ((View) grid.getParent()).getVisibility());
            assertEquals(2, grid.getChildCount());
            // Icons load asynchronously, so the test waits until both show their expected colours.
            AppDriver.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return icon(grid, 0) == icons[0] && icon(grid, 1) == icons[1];
                }
            });
            String[] names = {"Photo Collage", "Fitness Coach"};
            for (int i = 0; i < 2; i++) {
                TextView name = (TextView) grid.getChildAt(i).findViewById(com.quareto.adslibrary.R.id.app_name);
                assertEquals(names[i], name.getText().toString());
                assertEquals(app.getResources().getColor(R.color.colorPrimary), name.getCurrentTextColor());
                assertEquals(icons[i], icon(grid, i));
            }
            // Clicking the second item opens its store page through the application context.
            grid.performItemClick(grid.getChildAt(1), 1, 0);
            assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.fitnesscoach"),
                    shadowOf(app).getNextStartedActivity().getData());
        }

        // With every listed app installed the grid's area is INVISIBLE.
        install("com.example.photocollage", "com.example.fitnesscoach");
        assertEquals(View.INVISIBLE, ((View) openMoreApps().getParent()).getVisibility());
    }
}
