/*
 * Downloads one image from the first URL argument off the main thread and decodes it into a
 * Bitmap. Back on the UI thread it hands the bitmap to the EImageFile to save and restore, then
 * shows the restored image in the given ImageView. Failures leave the result null and only record
 * a message in errStr, so nothing is saved or displayed.
 */
package com.lanvodor.eshop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateHomeImages extends AsyncTask<String, Integer, Bitmap> {
    EImageFile    imageFile = null;
    ImageView     imageView = null;
    Context       context;
    Bitmap        bitmap = null;
    InputStream   in = null;
    int           responseCode = -1;
    String        errStr = null;

    public UpdateHomeImages (Context context, EImageFile imageFile, ImageView imageView)
    {
        this.context = context;
        this.imageFile = imageFile;
        this.imageView = imageView;
    }

    @Override
    protected void onPreExecute(){
    }

    @Override
    protected Bitmap doInBackground(String...url) {

        HttpURLConnection con = null;

        try {
            URL urlc = new URL(url[0]);
            con = (HttpURLConnection) urlc.openConnection();
            con.setRequestMethod("GET");
            con.setUseCaches(false);
            con.connect();
            responseCode = con.getResponseCode();
            // Only a 200 response is decoded. decodeStream returns null for data it cannot decode,
            // and that null result also skips the save.
            if(responseCode == HttpURLConnection.HTTP_OK){
                //download
                in = con.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }else{
                errStr = "Error: "+responseCode;
            }
        } catch (MalformedURLException e) {
            errStr = "Error: "+e.toString();
        } catch (IOException e) {
            errStr = "Error: "+e.toString();
        } catch (OutOfMemoryError e) {
            errStr = "Error: "+e.toString();
        } catch (Exception e) {
            errStr = "Error: "+e.toString();
        } finally {
            if (con != null) con.disconnect();
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null)
        {
            imageFile.save (bitmap);
            imageFile.restore();
            // The view shows the image read back through restore, not the downloaded bitmap, and
            // stays unchanged if that image is null.
            if (imageFile.getImage() != null)
                imageView.setImageBitmap(imageFile.getImage());
        }
    }
}
