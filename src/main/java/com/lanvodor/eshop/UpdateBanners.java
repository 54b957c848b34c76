/*
 * Background task that keeps two banner images and a video in external storage in step with a
 * media server. On each run it first fetches any of the three files not yet on disk. It then reads
 * one status byte from a remote info file and, by its value, downloads fresh copies that overwrite
 * the local ones. All network and file work runs in doInBackground, the pre, progress and post
 * hooks do nothing, and the task yields no result.
 */
package com.lanvodor.eshop;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateBanners extends AsyncTask<String, String, String> {
    private String mainEndPoint = "http://media.shop.example";
    private String epAppInfo = "/AppInfo";
    private String epBanner1 = "/cat1/home/images/banner1.jpg";
    private String epBanner2 = "/cat1/home/images/banner2.jpg";
    private String epVideo = "/cat1/home/videos/video1.mp4";
    /**
     * Used only to show the storage-unavailable toast in downloadFile.
     */
    private Context context;

    public UpdateBanners(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns the first byte of the remote info file as read, or 0 when the file is empty or any
     * step throws. The caller compares it with the characters '0' to '3', so a returned 0 matches
     * none of them.
     */
    private byte downloadAvailable() {
        try {
            byte status = 0;

            URL url = new URL (mainEndPoint+epAppInfo+"/info.txt");
            InputStream is;

            is = url.openStream ();

            DataInputStream dis = new DataInputStream(is);
            int length = 100;
            byte[] buffer = new byte[length];

            // only the first byte of the info file is used
            length = dis.read (buffer, 0, 1);

            if (length > 0) {
                status = buffer[0];
            }

            dis.close();
            is.close();

            return status;
        }
        catch (Exception e)
        {
            Log.e("Error", e.getMessage ());
        }
        return 0;
    }

    /**
     * Streams the URL into the given file in reads of up to 1024 bytes, overwriting any earlier
     * content. It returns without writing anything when external storage is not mounted.
     */
    private void downloadFile(String url, File file) {
        OutputStream   out = null;
        try {

            URL u = new URL (url);
            long total = 0;

            if (!Environment.getExternalStorageState().equals (Environment.MEDIA_MOUNTED)) {
                Toast.makeText (context, "Data Storage is not available", Toast.LENGTH_LONG).show ();
                return;
            }

            URLConnection conection = u.openConnection ();
            conection.connect ();

            // getting file length
            int lenghtOfFile = conection.getContentLength ();
            DataInputStream dis = new DataInputStream (u.openStream ());

            out = new FileOutputStream (file);
            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            while ((bufferLength = dis.read (buffer)) != -1) {
                total += bufferLength;
                // Stops once the running total passes the server's declared length, and the read
                // that pushes past it is not written. A length of -1 means the server gave none,
                // so the whole stream is copied.
                if (lenghtOfFile != -1 && total > lenghtOfFile)
                    break;
                out.write (buffer, 0, bufferLength);
            }

            out.flush ();
            out.close ();
            dis.close ();
        } catch (Exception e) {
            // a file cut short would pass later runs' existence check
            if (out != null) file.delete ();
            Log.e("Error: ", e.getMessage());
        }
    }

    /**
     * Targets a file named mName in the root of external storage. With fileOnly set it downloads
     * only when that file is absent, otherwise it always downloads again.
     */
    private void downloadData (String mEndPoint, String mName, boolean fileOnly)
    {
        String fullName = Environment.getExternalStorageDirectory ().getAbsolutePath () + "/"+mName;
        File file = new File(fullName);

        if (fileOnly)
        {
            if (!file.exists())
            {
                downloadFile(mEndPoint, file);
            }
        }
        else
        {
            downloadFile(mEndPoint, file);
        }
    }

    @Override
    protected String doInBackground(String... args) {
        try {
            // This first pass fills in missing files, so the status byte below only decides
            // whether files already present get refreshed.
            downloadData (mainEndPoint+epBanner1, "banner1.jpg", true);
            downloadData (mainEndPoint+epBanner2, "banner2.jpg", true);
            downloadData (mainEndPoint+epVideo, "video259.mp4", true);

            byte downloadAvailable = downloadAvailable();

            if (downloadAvailable == '0')
                return null;

           // '1' refreshes both banners, '2' the video and '3' all three. Any other byte leaves
           // the files from the first pass as they are.
           if (downloadAvailable == '1')
           {
               downloadData (mainEndPoint+epBanner1, "banner1.jpg", false);
               downloadData (mainEndPoint+epBanner2, "banner2.jpg", false);
           }
           else if (downloadAvailable == '2')
           {
               downloadData (mainEndPoint+epVideo, "video259.mp4", false);
           }
           else if (downloadAvailable == '3')
           {
               downloadData (mainEndPoint+epBanner1, "banner1.jpg", false);
               downloadData (mainEndPoint+epBanner2, "banner2.jpg", false);
               downloadData (mainEndPoint+epVideo, "video259.mp4", false);
           }
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
    }

    @Override
    protected void onPostExecute(String val) {
    }
}
