/*
 * Runs one long scenario with real threads: the media HTTP server and the app's background work
 * run on their own, and Stubs.runUntil advances the main looper between polls. Unlike the other
 * tests, this class does not make AsyncTasks inline, so every wait is a poll rather than an
 * assumption. The steps depend on order: first the banners, then storage permission, then the
 * download service started by hand, then the registration form and its code dialog, and finally
 * the result is handed back to the home screen. It asserts nothing; it prints what it saw and
 * saves the final screen as a PNG.
 */
package com.lanvodor.eshop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvodor.eshop.utils.DownloadService;
import com.lanvodor.eshop.utils.DownloadUrl;
import com.lanvodor.eshop.utils.Singleton;
import com.lanvodor.eshop.utils.Utility;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubs.RegistrationServer;

// The app's start under Robolectric (README): the stand-ins from stubs/ are started, Android creates AppController
// and MainActivity, and a new user allows storage and registers. What the home screen shows is printed.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void start() throws Exception {
        // Set before any activity is built, so every storage check the app makes during start-up
        // sees the storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpServer media = Stubs.startMediaServer();
        // The registration server closes through try-with-resources. HttpServer is not
        // AutoCloseable, so the media server is stopped in the finally block instead.
        try (RegistrationServer registration = new RegistrationServer(7070)) {
            // setup() drives the activity through create, start and resume.
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            ImageView banner1 = home.findViewById(R.id.img_banner1);
            ImageView banner2 = home.findViewById(R.id.img_banner2);
            // The banners load on a background task here. If they never arrive, runUntil gives up
            // quietly after 600 rounds and size() prints "empty".
            Stubs.runUntil(() -> banner1.getDrawable() != null && banner2.getDrawable() != null);
            System.out.println("home screen: banner 1 " + size(banner1) + ", banner 2 " + size(banner2));
            LinearLayout layout = home.findViewById(R.id.home_layout);
            View decor = home.getWindow().getDecorView();
            // The screen is drawn before the FAQ's minimum height is read, because HomeScreenTest
            // shows that view raising its minimum height while it draws.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            // The last child of home_layout is the FAQ view, as HomeScreenTest asserts.
            System.out.println("FAQ below them, " + decor.getWidth() + " px wide, min height " + layout.getChildAt(layout.getChildCount() - 1).getMinimumHeight() + " px");

            System.out.println("the app asks for " + shadowOf(home).getLastRequestedPermission().requestedPermissions[0] + ": allowed");
            // Robolectric needs the permission granted before the callback, or the app's own
            // permission check would still fail.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
            home.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
            // Robolectric only records the service intent the activity starts; it does not run it,
            // so the next lines run it.
            Stubs.runUntil(() -> shadowOf(home).peekNextStartedService() != null);
            // Builds the service from that intent and calls onStartCommand with flags 0 and start
            // id 1, as Android would.
            Robolectric.buildService(DownloadService.class, shadowOf(home).getNextStartedService()).create().startCommand(0, 1);
            Stubs.runUntil(() -> {
                List<DownloadUrl> urls = Singleton.getInstance().getUrls();
                // Waits until every queued file has been tried at least three times. A non-null
                // empty list also passes, since allMatch on no elements is true.
                return urls != null && urls.stream().allMatch(url -> url.getTries() >= 3);
            });
            for (String name : new String[] {"banner1.jpg", "banner2.jpg", "video259.mp4"}) {
                System.out.println("external storage: " + name + " " + new File(Environment.getExternalStorageDirectory(), name).length() + " bytes");
            }
            // Counts the files in the catalog folder, which are named by the md5 of each item's
            // URL.
            System.out.println("catalog folder: " + new File(Utility.getLocalCatalogBaseUrl()).list().length + " files");
            System.out.println("status line: " + ((TextView) home.findViewById(R.id.txt_status)).getText());

            // The register button starts RegisterUserActivity for a result. That recorded intent
            // is then built into a real activity.
            home.findViewById(R.id.btn_register).performClick();
            Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
            RegisterUserActivity form = Robolectric.buildActivity(RegisterUserActivity.class, intent).setup().get();
            ((EditText) form.findViewById(R.id.email)).setText("new.user@example.com");
            ((EditText) form.findViewById(R.id.mobile)).setText("03001234567");
            ((EditText) form.findViewById(R.id.password)).setText("secret");
            form.findViewById(R.id.btn_register).performClick();
            // This is the code dialog that the form opens after its submit.
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The code exists only after the registration server has received the request for this
            // mobile number.
            Stubs.runUntil(() -> registration.codeFor("03001234567") != null);
            ((EditText) dialog.findViewById(R.id.et_ident_code)).setText(String.valueOf(registration.codeFor("03001234567")));
            dialog.findViewById(R.id.btn_submit_registered_code).performClick();
            // The form finishes only once the code has been accepted.
            Stubs.runUntil(form::isFinishing);
            // Passes the form's result intent back to the home screen, as Android would on return.
            shadowOf(home).receiveResult(intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
            System.out.println("after registering: " + ((TextView) home.findViewById(R.id.txt_result)).getText());
            Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(screen));
            // The path is relative to the working directory. PNG is lossless, so the quality
            // argument of 100 has no effect.
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("home screen drawn to target/home.png");
        } finally {
            media.stop(0);
        }
    }

    private static String size(ImageView view) {
        // The cast expects a BitmapDrawable, which the banner views hold once they are loaded.
        BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
        return drawable == null ? "empty" : drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight() + " px";
    }
}
