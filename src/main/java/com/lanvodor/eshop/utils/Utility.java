/*
 * Static helpers: a fixed catalog folder path on external storage, an MD5 hex digest of a string,
 * rendering a drawable to a bitmap, and a check for an active network connection.
 */
package com.lanvodor.eshop.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility {

    public static String getLocalCatalogBaseUrl() {
        // The path ends with a slash, so a file name can be appended directly.
        return Environment.getExternalStorageDirectory() + "/Android/data/com.ibstel.eshop/files/catalogs/";
    }


    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters, or an empty string if MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns negative bytes into 0 to 255; padding keeps two digits,
                // so byte 0x0A gives "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    public static Bitmap convertDrawableToBitmap(Drawable drawable) {
        // Uses the drawable's intrinsic size; createBitmap throws if that width or height is zero
        // or negative, which happens with drawables that have no intrinsic size.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }


    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // Returns false when the service is missing, when there is no active network, or when the
        // network is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
