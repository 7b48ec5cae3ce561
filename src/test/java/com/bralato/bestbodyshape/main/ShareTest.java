/*
 * Robolectric tests of the share screen, each opened with the intent the editor's save produced,
 * whose uri extra names the saved watermarked PNG. They cover the share chooser, the more, home
 * and back buttons, the watermark-removal dialog online and offline, the feedback ratings with
 * their stored preference, and the banner. Setup runs a full save before every test, so each
 * starts with a fresh file, and helpers open new share screens from the same intent or take the
 * network away.
 */
package com.bralato.bestbodyshape.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralato.bestbodyshape.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Intent saved;
    private File file;

    @Before
    public void saveFromEditor() throws Exception {
        saved = AppDriver.save(AppDriver.openEditor(AppDriver.photo(Color.RED)));
        // The saved file whose contents the watermark tests read back.
        file = new File(saved.getStringExtra("uri"));
    }

    /**
     * Builds a new share screen each call, so a test can check what carries over between visits.
     */
    private ShareActivityNew open() {
        return Robolectric.buildActivity(ShareActivityNew.class, saved).setup().get();
    }

    private static void goOffline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen see no connection.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
    }

    @Test
    public void shareSendsTheSavedImageThroughAChooser() {
        ShareActivityNew share = open();
        share.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent rides inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The stream is the saved file's own uri, so the watermarked image is what gets shared.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Best Body Shape", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Made with Best Body Shape. Get it here: https://play.google.com/store/apps/details?id=com.bralato.bestbodyshape",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The loaded AdMob interstitial is the ad that follows, and another is loaded for the next
        // share.
        assertTrue(share.mInterstitialAd.isLoaded());
        // The chooser was the only screen started.
        assertEquals(null, shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void homeBackAndMoreLeaveTheScreen() {
        ShareActivityNew share = open();
        share.findViewById(R.id.more).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Developer"),
                shadowOf(share).getNextStartedActivity().getData());
        share.findViewById(R.id.home).performClick();
        Intent home = shadowOf(share).getNextStartedActivity();
        assertEquals(OptionActivity.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly these two, so a launcher already on the stack is brought back
        // rather than stacked again.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertTrue(share.isFinishing());

        // A second screen, since home already finished the first.
        ShareActivityNew other = open();
        other.findViewById(R.id.back_arrow).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void watchedAdRewritesTheFileWithoutWatermark() throws Exception {
        final ShareActivityNew share = open();
        share.findViewById(R.id.btn_remowatermark).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.no_thanks).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        share.findViewById(R.id.btn_remowatermark).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.watch_ad).performClick();
        final ImageView image = (ImageView) share.findViewById(R.id.image);
        // The rewrite runs while the looper idles; when it ends the image is swapped for a 160 px
        // wide bitmap, half the 320 px save.
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 160;
            }
        });
        // Shown again at half size, and the logo corner now holds the photo's pixels.
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The logo pixel now matches the unwatermarked render, so the file was rewritten without
        // the logo.
        assertEquals(MainActivity.withoutwatermark.getPixel(308, 228), BitmapFactory.decodeFile(file.getPath()).getPixel(308, 228));
    }

    @Test
    public void offlineWatchAdShowsNoInternetAndKeepsTheFile() throws Exception {
        goOffline();
        ShareActivityNew share = open();
        long modified = file.lastModified();
        share.findViewById(R.id.btn_remowatermark).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.watch_ad).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("No internet", ((TextView) alert.findViewById(R.id.header_text)).getText().toString());
        // The alert hides its yes button and relabels no as OK.
        assertEquals(View.GONE, alert.findViewById(R.id.yes).getVisibility());
        assertEquals("OK", ((TextView) alert.findViewById(R.id.no)).getText().toString());
        alert.findViewById(R.id.no).performClick();
        assertFalse(alert.isShowing());
        // Gives any background rewrite time to run before the file is checked unchanged, with the
        // logo colour still at (308, 228).
        Thread.sleep(300);
        assertEquals(modified, file.lastModified());
        assertEquals(share.getResources().getColor(R.color.colorPrimary), BitmapFactory.decodeFile(file.getPath()).getPixel(308, 228));
    }

    private static int iconColor(Activity activity, int id) {
        // Samples one pixel of the icon's background bitmap, enough to tell the plain colour from
        // the chosen one.
        return ((BitmapDrawable) activity.findViewById(id).getBackground()).getBitmap().getPixel(24, 24);
    }

    @Test
    public void feedbackHighlightsTheRatingAndSendsMailOrOpensStore() {
        ShareActivityNew share = open();
        // Each rating has two rows, a plain one and a _Hide one; clicking either must give the
        // same result.
        int[][] ratings = {{R.id.lay_bad, R.id.lay_bad_Hide}, {R.id.lay_good, R.id.lay_good_Hide}, {R.id.lay_excellent, R.id.lay_excellent_Hide}};
        int[] icons = {R.id.img_b, R.id.img_g, R.id.img_e};
        int[] texts = {R.id.txt_b, R.id.txt_g, R.id.txt_e};
        int[] uses = {R.id.lay_UseBad, R.id.lay_UseGood, R.id.lay_UseExcellent};
        int[] plain = {0xFFEF9A9A, 0xFFFFE082, 0xFFA5D6A7};
        int[] chosen = {0xFFC62828, 0xFFFF8F00, 0xFF2E7D32};
        for (int rating = 0; rating < 3; rating++) {
            for (int row : ratings[rating]) {
                share.findViewById(row).performClick();
                assertEquals(View.GONE, share.findViewById(R.id.lay_instructions).getVisibility());
                for (int i = 0; i < 3; i++) {
                    // The chosen rating gets the darker icon, green1 text and its use row shown;
                    // the others keep plain icons, black1 text and hidden use rows.
                    assertEquals(i == rating ? chosen[i] : plain[i], iconColor(share, icons[i]));
                    assertEquals(share.getResources().getColor(i == rating ? R.color.green1 : R.color.black1),
                            ((TextView) share.findViewById(texts[i])).getCurrentTextColor());
                    assertEquals(i == rating ? View.VISIBLE : View.GONE, share.findViewById(uses[i]).getVisibility());
                }
            }
        }

        share.findViewById(R.id.lay_TabBad).performClick();
        // The bad tab sends a mailto ACTION_SENDTO and stores feedBack as true.
        Intent mail = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(share.getSharedPreferences("BodyShapePref", Context.MODE_PRIVATE).getBoolean("feedBack", false));
        // With activity checking on, a start that nothing resolves fails, so the good tab must
        // fall back to a toast; checking is turned off again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        share.findViewById(R.id.lay_TabGood).performClick();
        assertEquals("No mail app is installed.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        share.findViewById(R.id.lay_TabExcelent).performClick();
        Intent store = shadowOf(share).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.bralato.bestbodyshape"), store.getData());
        // Returning from the store, even cancelled, hides the feedback panel and shows the
        // more-apps area.
        shadowOf(share).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, share.findViewById(R.id.lay_helpFeedback).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.moreAppAd).getVisibility());

        // A new screen reads the stored feedBack flag and starts in the same state.
        ShareActivityNew later = open();
        assertEquals(View.GONE, later.findViewById(R.id.lay_helpFeedback).getVisibility());
        assertEquals(View.VISIBLE, later.findViewById(R.id.moreAppAd).getVisibility());
    }

    @Test
    public void bannerLoadsAndIsHiddenOffline() {
        View banner = open().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Online the banner shows with a light grey background.
        assertEquals(Color.LTGRAY, ((ColorDrawable) banner.getBackground()).getColor());
        goOffline();
        // Offline the banner is GONE on a new screen.
        assertEquals(View.GONE, open().findViewById(R.id.adView).getVisibility());
    }
}
