/*
 * Runs off the UI thread to check whether the home page banners need refreshing and, if they do,
 * downloads both and shows them. doInBackground reads one byte from the config URL held by
 * AppController and asks AppController whether that value calls for an update. If it does, it
 * downloads the two banner URLs through downloadImage and records the value only when both banners
 * decode. onPostExecute then saves, reloads and displays each bitmap through setImage, unless some
 * step set errStr. errStr and responseCode are shared by every background step, so a failed
 * request for either banner blocks display of both.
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

public class DownloadHomeImages extends AsyncTask<String, Integer, Byte> {
    
	Context context = null;
	InputStream in = null;
	int responseCode = -1;
	/**
	 * A non-null errStr means some background step failed; onPostExecute reads it to decide
	 * whether to show anything.
	 */
	String errStr = null;
	ImageView imageView1 = null;
	ImageView imageView2 = null;
	Bitmap bitmap1 = null;
	Bitmap bitmap2 = null;

    
    // constructor
    public DownloadHomeImages(Context context, ImageView imageView1, ImageView imageView2){
        this.context = context;
        this.imageView1 = imageView1;
        this.imageView2 = imageView2;
    }

    /**
     * Before starting background thread
     * */
    @Override
    protected void onPreExecute() {
    }
    
    /**
     * Downloading in background thread
     * */
    @Override
    protected Byte doInBackground(String... myURL) {
		// Stays 0 unless the server's first byte is positive. The int is narrowed to a byte here,
		// so 200 comes back as -56, while AppController still receives 200.
		byte homeImagesInd = 0;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(AppController.getInstance().getUrlConfigFile());
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                // Only the first byte of the config response is used. An empty body gives -1,
                // which the check below treats like 0 and skips.
                int read = in.read();
                in.close();
                if (read > 0) {
                    homeImagesInd = (byte) read;
            		if (AppController.getInstance().isNeedToUpdateHomePageImages(read)) {
	                    bitmap1 = downloadImage(AppController.getInstance().getUrlBanner1());
	                    bitmap2 = downloadImage(AppController.getInstance().getUrlBanner2());
                		// The new value is recorded only when both banners decoded, so a partial
                		// download leaves the stored value as it was.
                		if (bitmap1 != null && bitmap2 != null) {
                			AppController.getInstance().setHomePageImagesInd(read);
                		}
            		}
                }
            } else {
                errStr = "Error: " + responseCode;
            }
		} catch (MalformedURLException e) {
			errStr = "Error: " + e.toString();
		} catch (IOException e) {
			errStr = "Error: " + e.toString();
		} catch (OutOfMemoryError e) {
            errStr = "Error: " + e.toString();
		} catch (Exception e) {
			errStr = "Error: " + e.toString();
		} finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return homeImagesInd;
    }
    
    @Override
    protected void onCancelled() {
    	// A cancelled task never reaches onPostExecute, so AppController must also be told here
    	// that the download ended.
    	AppController.getInstance().endDownload();
    }

    /**
     * After completing background task
     * **/
    @Override
	protected void onPostExecute(Byte homeImagesInd) {
    	AppController.getInstance().endDownload();
		// An error from the config fetch or from either banner skips display entirely; errStr is
		// then reset.
		if (errStr != null) {
			errStr = null;
		} else {
			try {
				if (bitmap1 != null) {
					setImage(bitmap1,AppController.getInstance().getImageFile1(),imageView1);
				}
				if (bitmap2 != null) {
					setImage(bitmap2,AppController.getInstance().getImageFile2(),imageView2);
				}
			} catch (NullPointerException e) {
				errStr = "Error: " + e.toString();
			} catch (Exception e) {
				errStr = "Error: " + e.toString();
			}
			if (errStr != null) {
				errStr = null;
			}
		}
    }

	/**
	 * Writes the bitmap through imageFile, reloads it and shows the reloaded image rather than the
	 * downloaded one. Returns false without touching the view when the reload yields no image.
	 */
	private boolean setImage(Bitmap bitmap, EImageFile imageFile, ImageView imageView) {
		imageFile.save(bitmap);
		imageFile.restore();
		if (imageFile.getImage() == null) return false;
		imageView.setImageBitmap(imageFile.getImage());
		return true;
	}
	
	/**
	 * Fetches one URL with caching off and decodes the body. Returns null on a non-200 status or a
	 * caught failure, and sets errStr in those cases. Also returns null when BitmapFactory cannot
	 * decode the body, but that case leaves errStr untouched.
	 */
	private Bitmap downloadImage(String strURL) {
		Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            URL myFileUrl = new URL(strURL);
            conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.connect();
            responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } else {
                errStr = "Error: " + responseCode;
            }
    	} catch (MalformedURLException e) {
    		errStr = "Error: " + e.toString();
    	} catch (IOException e) {
        	errStr = "Error: " + e.toString();
    	} catch (OutOfMemoryError e) {
            errStr = "Error: " + e.toString();
    	} catch (Exception e) {
        	errStr = "Error: " + e.toString();
    	} finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
		return bitmap;
	}
}
