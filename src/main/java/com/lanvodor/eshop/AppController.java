/*
 * Holds the app-wide state that the screens and tests share. Android creates it before any
 * activity, and onCreate fills the static instance, opens the "eshop" preferences and makes the
 * two banner files, so getInstance gives null before that. The preferences hold the last home-page
 * image index, the user name and the password hash. startDownload and endDownload share a lock and
 * the task field, so that only one home-image download runs at a time.
 */
package com.lanvodor.eshop;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.ImageView;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class AppController extends Application {

    /**
     * Set only in onCreate. Every caller of getInstance depends on Android having created the
     * Application first.
     */
    private static AppController mInstance;

    private SharedPreferences prefs;
    private EImageFile imageFile1 = null;
    private EImageFile imageFile2 = null;
    /**
     * Package-private so that tests can read it. It is non-null from startDownload until
     * endDownload.
     */
    DownloadHomeImages homeImagesTask = null;

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // The same file name is read back by RegistrationTest, so renaming it breaks that check.
        prefs = getSharedPreferences("eshop", Context.MODE_PRIVATE);
        imageFile1 = new EImageFile("banner1.jpg");
        imageFile2 = new EImageFile("banner2.jpg");
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public String getUrlConfigFile() {
        return getString(R.string.url_config_file);
    }

    public String getUrlBanner1() {
        return getString(R.string.url_banner1);
    }

    public String getUrlBanner2() {
        return getString(R.string.url_banner2);
    }

    public boolean isNeedToUpdateHomePageImages(int homePageImagesInd) {
        // The default of 0 makes a fresh install differ from any nonzero index. For example, tests
        // pass '1', which widens to 49: 0 != 49 gives true until setHomePageImagesInd(49) is
        // stored.
        return prefs.getInt("homePageImagesInd", 0) != homePageImagesInd;
    }

    public void setHomePageImagesInd(int homePageImagesInd) {
        prefs.edit().putInt("homePageImagesInd", homePageImagesInd).apply();
    }

    public EImageFile getImageFile1() {
        return imageFile1;
    }

    public EImageFile getImageFile2() {
        return imageFile2;
    }

    // starts the home-image download unless one is still running
    public synchronized void startDownload(Context context, ImageView imageView1, ImageView imageView2) {
        // The field is cleared only by endDownload. If a task ends without calling it, every later
        // start is skipped.
        if (homeImagesTask != null) return;
        homeImagesTask = new DownloadHomeImages(context, imageView1, imageView2);
        homeImagesTask.execute();
    }

    public synchronized void endDownload() {
        homeImagesTask = null;
    }

    public void setUserName(String userName) {
        prefs.edit().putString("userName", userName).apply();
    }

    // keeps a salted PBKDF2 hash of the password, never the password itself
    public void setPassword(String password) {
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            // PBKDF2 with 100000 iterations and a 256-bit key gives a 32-byte hash. A new random
            // salt on each call makes the same password store a different string each time.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 100000, 256)).getEncoded();
            // Stored as "salt:hash" in Base64 without line breaks: 16 salt bytes give 24
            // characters, then ':', then 44 characters for the 32 hash bytes.
            prefs.edit().putString("password", Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(hash, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            // Only thrown when the platform lacks the algorithm. It is wrapped unchecked so that
            // callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
