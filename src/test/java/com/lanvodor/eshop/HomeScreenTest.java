/*
 * Checks the home screen's banners: they are downloaded only when the stored image index differs
 * from the server's, they are shown from the private cache otherwise, and at most one download
 * task exists at a time. It also checks that the screen still comes up with the media server down,
 * and that the FAQ view grows to fit its text. AsyncTasks run inline, so each setup() returns with
 * the banner work finished, except where a test swaps in another executor.
 */
package com.lanvodor.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {
    private HttpServer media;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        media = Stubs.startMediaServer();
    }

    @After
    public void tearDown() {
        media.stop(0);
    }

    private static Bitmap shown(MainActivity activity, int id) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    @Test
    public void firstStartDownloadsBannersAndLaterStartShowsTheCache() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // These are the widths of the two served banner images, so a width of 7 later can only
        // come from the cache.
        assertEquals(40, shown(first, R.id.img_banner1).getWidth());
        assertEquals(80, shown(first, R.id.img_banner2).getWidth());
        AppController app = AppController.getInstance();
        // '1' widens to the int 49. After both banners succeed, the stored index equals it.
        assertFalse(app.isNeedToUpdateHomePageImages('1'));
        // getDir with mode 0 (private) is the app's internal "Images" folder, where the banners
        // are cached.
        assertTrue(new File(app.getDir("Images", 0), "banner2.jpg").exists());
        // endDownload has cleared the task once it finished.
        assertNull(app.homeImagesTask);

        // same index on the server: the cached images stay, nothing is downloaded over them
        app.getImageFile1().save(Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888));
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 7x7 bitmap saved above is shown, which proves nothing was downloaded over the cache.
        assertEquals(7, shown(later, R.id.img_banner1).getWidth());
        app.getImageFile1().restore();
        assertEquals(7, app.getImageFile1().getImage().getWidth());
    }

    @Test
    public void failedBannerIsFetchedAgainOnTheNextStart() {
        media.createContext("/cat1/home/images/banner2.jpg", exchange -> {
            // A 500 for one banner leaves the index unstored, so the next start downloads again.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppController.getInstance().isNeedToUpdateHomePageImages('1'));

        // With the override removed, the file server's root context serves the banner again.
        media.removeContext("/cat1/home/images/banner2.jpg");
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(80, shown(later, R.id.img_banner2).getWidth());
    }

    @Test
    public void startWhileTheDownloadRunsStartsNoOther() {
        // An executor that drops every task leaves the first download unfinished, so endDownload
        // never runs and the second start must reuse that task.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        Robolectric.buildActivity(MainActivity.class).setup();
        DownloadHomeImages running = AppController.getInstance().homeImagesTask;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(running, AppController.getInstance().homeImagesTask);
    }

    @Test
    public void homeScreenComesUpWithMediaServerDown() {
        // The server is stopped before start-up: no banner is shown, the index stays unstored, and
        // the FAQ is still the last view.
        media.stop(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shown(activity, R.id.img_banner1));
        assertTrue(AppController.getInstance().isNeedToUpdateHomePageImages('1'));
        LinearLayout home = activity.findViewById(R.id.home_layout);
        assertTrue(home.getChildAt(home.getChildCount() - 1) instanceof FAQSView);
    }

    @Test
    public void faqViewDrawsItsTextAndGrowsToFitIt() {
        // get() without setup() only constructs the activity, which is enough to serve as the
        // view's context.
        FAQSView faq = new FAQSView(Robolectric.buildActivity(MainActivity.class).get());
        Bitmap wide = Bitmap.createBitmap(1080, 4000, Bitmap.Config.ARGB_8888);
        faq.draw(new Canvas(wide));
        int wideHeight = faq.getMinimumHeight();
        assertTrue(wideHeight > 500);
        assertFalse(wide.sameAs(Bitmap.createBitmap(1080, 4000, Bitmap.Config.ARGB_8888)));

        faq.draw(new Canvas(Bitmap.createBitmap(360, 4000, Bitmap.Config.ARGB_8888)));
        // A narrower canvas wraps the text into more lines, so the minimum height grows.
        assertTrue(faq.getMinimumHeight() > wideHeight);
    }
}
