/*
 * Checks how MainActivity and DownloadService fill external storage and the catalog folder,
 * depending on storage permission, network and what the media server sends. setUp makes every
 * AsyncTask run inline, mounts storage, empties the process-wide Singleton URL list left by an
 * earlier test, subscribes to DownloadComplete events and starts the media server. tearDown undoes
 * the subscription and frees the port. Banner results can be checked right after setup(), while
 * catalog downloads need runDownloadService and then a poll, because they finish on the download
 * pool's threads.
 */
package com.lanvodor.eshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.lanvodor.eshop.utils.DownloadComplete;
import com.lanvodor.eshop.utils.DownloadService;
import com.lanvodor.eshop.utils.DownloadUrl;
import com.lanvodor.eshop.utils.Singleton;
import com.lanvodor.eshop.utils.Utility;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Catalog item URLs start with this prefix. item() hashes the prefix plus the item path to get
     * the local file name.
     */
    private static final String ITEMS = "http://media.shop.example/catalogs/";
    /**
     * The events may arrive on whichever thread posts them, which is EventBus's default mode,
     * while the test thread reads the list, so the list must be safe for both.
     */
    private final List<String> completed = new CopyOnWriteArrayList<>();
    private HttpServer media;

    @Before
    public void setUp() throws Exception {
        // Runnable::run runs each AsyncTask's background work on the calling thread, so the
        // banners are saved before setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Singleton lives for the whole process and keeps its URLs from earlier tests. getAllUrls
        // can still be null before first use.
        if (Singleton.getInstance().getAllUrls() != null) Singleton.getInstance().getAllUrls().clear();
        EventBus.getDefault().register(this);
        media = Stubs.startMediaServer();
    }

    @After
    public void tearDown() {
        // Without this, earlier test instances would go on receiving later tests' events.
        EventBus.getDefault().unregister(this);
        media.stop(0);
    }

    @Subscribe
    public void onDownloadComplete(DownloadComplete event) {
        completed.add(event.getMessage());
    }

    private static String external(String name) throws Exception {
        return Files.readString(new File(Environment.getExternalStorageDirectory(), name).toPath());
    }

    private static File item(String path) {
        // For example, item("women/items/dress.txt") is the catalog base followed by the md5 of
        // ITEMS plus that path, which is where the service saves that item.
        return new File(Utility.getLocalCatalogBaseUrl() + Utility.md5(ITEMS + path));
    }

    // runs the service as Android would on the intent that the home screen started
    private static void runDownloadService(MainActivity home) {
        // Lets the posted work that starts the service run first.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(home).getNextStartedService();
        // Guards against building the service from some other intent the screen started.
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void storageAllowedMirrorsMediaAndDownloadsCatalogs() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        item("women/items/dress.txt").getParentFile().mkdirs();
        // A catalog file that already exists must be neither downloaded again nor reported. The
        // asserts below check both.
        Files.writeString(item("women/items/dress.txt").toPath(), "kept");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The served video is stored under a different name in external storage.
        assertEquals(Files.readString(Stubs.MEDIA.resolve("cat1/home/videos/video1.mp4")), external("video259.mp4"));
        assertEquals(729, new File(Environment.getExternalStorageDirectory(), "banner2.jpg").length());

        runDownloadService(home);
        // Waits for five DownloadComplete events. The status line must show the fifth one
        // afterwards.
        Stubs.runUntil(() -> completed.size() == 5);
        assertEquals("Silk scarf\n", Files.readString(item("women/items/scarf.txt").toPath()));
        assertEquals("Cotton shirt\n", Files.readString(item("men/items/shirt.txt").toPath()));
        assertEquals("kept", Files.readString(item("women/items/dress.txt").toPath()));
        assertTrue(completed.contains(item("men/items/shirt.txt").getPath()));
        assertFalse(completed.contains(item("women/items/dress.txt").getPath()));
        // This item's download never succeeds, so no file is made.
        assertFalse(item("men/items/absent.txt").exists());
        List<DownloadUrl> left = Singleton.getInstance().getUrls();
        assertEquals(1, left.size());
        // The failing URL stays in the queue after its third try.
        assertEquals(3, left.get(0).getTries());
        assertEquals(completed.get(4), ((TextView) home.findViewById(R.id.txt_status)).getText().toString());

        Singleton.getInstance().setUrls(List.of());
        // Singleton turns an empty list into null, which the condition in AppStart's poll relies
        // on.
        assertNull(Singleton.getInstance().getUrls());
    }

    @Test
    public void infoFlagFetchesTheBannersAgainButNotTheVideo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Path storage = Environment.getExternalStorageDirectory().toPath();
        Files.writeString(storage.resolve("banner1.jpg"), "old");
        Files.writeString(storage.resolve("video259.mp4"), "old");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The stored banner is replaced by the served file, while the video with the same "old"
        // content is kept.
        assertEquals(665, Files.size(storage.resolve("banner1.jpg")));
        assertEquals("old", external("video259.mp4"));
    }

    @Test
    public void bannerSentWithoutLengthIsKeptWholeAndOneCutShortIsNotKept() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        byte[] banner = Files.readAllBytes(Stubs.MEDIA.resolve("cat1/home/images/banner1.jpg"));
        media.createContext("/cat1/home/images/banner1.jpg", exchange -> {
            // A length of 0 makes HttpServer send the body chunked, without Content-Length. The
            // whole banner must still be saved.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(banner);
            exchange.close();
        });
        media.createContext("/cat1/home/images/banner2.jpg", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(banner, 0, 100);
            exchange.getResponseBody().flush();
            // Throwing after sending 100 bytes ends the response in the middle of the body. The
            // app must not leave that partial file as banner2.jpg.
            throw new IOException("connection lost");
        });
        Robolectric.buildActivity(MainActivity.class).setup();
        Path storage = Environment.getExternalStorageDirectory().toPath();
        assertArrayEquals(banner, Files.readAllBytes(storage.resolve("banner1.jpg")));
        assertFalse(Files.exists(storage.resolve("banner2.jpg")));
    }

    @Test
    public void nothingIsFetchedWithoutNetworkUntilItReturns() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection. The real network info is kept so
        // that it can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        runDownloadService(home);
        // A condition that never holds runs all 600 rounds, which is 600 seconds of looper time,
        // and nothing may arrive in that time.
        Stubs.runUntil(() -> false);
        assertTrue(completed.isEmpty());
        assertFalse(item("women/items/scarf.txt").exists());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Once the network is back, the queued downloads go ahead without the service being
        // started again.
        Stubs.runUntil(() -> item("women/items/scarf.txt").exists());
        assertTrue(item("women/items/dress.txt").exists());
    }

    @Test
    public void storageRefusedRunsNothingAndAllowedAfterTheRequestRunsBoth() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(STORAGE[0], shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with a denied result must start no service and save no banner.
        home.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(home).getNextStartedService());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "banner1.jpg").exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Granting through the same callback now starts both the banner download and the service.
        home.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(665, new File(Environment.getExternalStorageDirectory(), "banner1.jpg").length());
        runDownloadService(home);
    }

    @Test
    public void refusedBeforeOffersTheAppSettings() {
        // With a rationale due, the app shows its own dialog instead of asking, so no request is
        // recorded.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(STORAGE[0], true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(home).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog buttons deliver the click through a posted message, so the looper must run
        // before the settings activity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }
}
