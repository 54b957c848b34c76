/*
 * Android service that downloads queued files, one at a time, to local paths, using the list of
 * entries held by Singleton. Each pass re-reads that list, drops entries whose target file already
 * exists, and stops the service once nothing is left. It picks one entry and queues it on a lazily
 * built DownloadManager. The request's success or failure callback posts a DownloadComplete event
 * and starts the next pass. With no network, a main-thread Handler reruns the pass through run()
 * every five seconds.
 */
package com.lanvodor.eshop.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;
import com.coolerfall.download.Logger;
import com.coolerfall.download.OkHttpDownloader;
import com.coolerfall.download.Priority;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class DownloadService extends Service implements Runnable {


    private final IBinder mIBinder = new MyLocalBinder();
    private Handler handler;
    private DownloadManager manager;

    /**
     * Returns the same binder on every bind; it exposes this service instance to callers in the
     * same process.
     */
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }

    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request begins a new pass, even if a download is already queued.
        startDownloading();
        // Not sticky: if the system kills the service, it is not restarted until something starts
        // it again.
        return START_NOT_STICKY;
    }

    /**
     * Called from onStartCommand, from both download callbacks and from run(), so it must be safe
     * to re-enter after each finished download.
     */
    private void startDownloading() {

        // Both getAllUrls and getUrls must be non-empty; if either is null or empty, the service
        // stops.
        if (Singleton.getInstance().getAllUrls() != null && !Singleton.getInstance().getAllUrls().isEmpty()) {
            List<DownloadUrl> urls = Singleton.getInstance().getUrls();
            if (urls == null || urls.isEmpty()) {
                stopSelf();
                return;
            }
            try {

                // drop entries whose files are already on disk
                for (int i = 0; i < urls.size(); i++) {
                    // The extra bounds check keeps the index valid if removing an entry shrinks
                    // the list being iterated.
                    if (i < urls.size() && new File(urls.get(i).getFullLocalPath()).exists()) {
                        Singleton.getInstance().remove(urls.get(i));
                    }
                }
            } catch (Exception e) {

            }
            // The list is read again so the checks below see what is left after the removals.
            urls = Singleton.getInstance().getUrls();

            if (Singleton.getInstance().getAllUrls() == null || Singleton.getInstance().getAllUrls().isEmpty() || urls == null || urls.isEmpty()
                    ) {
                stopSelf();
                return;
            }
            // Without write permission the pass ends here and nothing is queued.
            if (PermissionHandler.isPermissionAllow(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getApplicationContext())) {

                // Only the first entry's directory is created; mkdirs also creates any missing
                // parent folders.
                File f = new File(urls.get(0).getLocalPath());
                if (!f.exists()) {
                    f.mkdirs();
                }
                boolean isNetworkAvailable = Utility.isNetworkAvailable(getApplicationContext());
                if (isNetworkAvailable) {
                    // Built once and reused by every later pass; the pool allows two concurrent
                    // downloads.
                    if (manager == null) {
                        manager = new DownloadManager.Builder().context(this)
                                .downloader(OkHttpDownloader.create())
                                .threadPoolSize(2)
                                .logger(new Logger() {
                                    @Override
                                    public void log(String message) {
                                        Log.d("IMAGE_DOWNLOAD", "log: " + message);

                                    }
                                })
                                .build();
                    }

                    // prefer an untried url, then one with fewer than 3 tries
                    DownloadUrl temp = null;
                    try {
                        // Example: tries of 2, 0 and 1 select the second entry; tries of 3 and 2
                        // fall through to the next loop and select the second entry; tries of 3
                        // and 3 select nothing, and the service stops.
                        for (int i = 0; i < urls.size(); i++) {
                            if (urls.get(i).getTries() == 0) {
                                temp = urls.get(i);
                                break;
                            }
                        }
                        if (temp == null && !urls.isEmpty()) {

                            for (int i = 0; i < urls.size(); i++) {
                                if (urls.get(i).getTries() < 3) {
                                    temp = urls.get(i);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {

                    }


                    if (temp != null && urls != null && !urls.isEmpty()) {
                        final DownloadUrl finalTemp = temp;
                        // The library's own retries (three, five seconds apart) run inside one
                        // request, separately from the tries counter kept on the entry.
                        DownloadRequest request = new DownloadRequest.Builder().url(finalTemp.getUrl())
                                .retryTime(3)
                                .retryInterval(5, TimeUnit.SECONDS)
                                .progressInterval(1, TimeUnit.SECONDS)
                                .priority(Priority.HIGH)
                                .allowedNetworkTypes(DownloadRequest.NETWORK_MOBILE | DownloadRequest.NETWORK_WIFI)
                                .destinationFilePath(finalTemp.getFullLocalPath())
                                .downloadCallback(new DownloadCallback() {
                                    @Override
                                    public void onStart(int downloadId, long totalBytes) {

                                    }

                                    @Override
                                    public void onRetry(int downloadId) {

                                    }

                                    @Override
                                    public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
                                    }

                                    @Override
                                    public void onSuccess(int downloadId, String path) {

                                        // The event carries the saved path; on failure the same
                                        // event type carries the error message instead.
                                        EventBus.getDefault().post(new DownloadComplete(path));
                                        startDownloading();
                                    }

                                    @Override
                                    public void onFailure(int downloadId, int statusCode, String errMsg) {
                                        // Each failure counts as one try, so after three failed
                                        // requests the entry is never selected again.
                                        finalTemp.setTries(finalTemp.getTries() + 1);
                                        Singleton.getInstance().addUrl(finalTemp);
                                        EventBus.getDefault().post(new DownloadComplete(errMsg));

                                        startDownloading();
                                    }


                                })
                                .build();

                        manager.add(request);


                    } else {
                        stopSelf();
                    }

                } else {
                    if (handler == null) {
                        handler = new Handler();
                    }
                    // Reruns the pass through run() after five seconds, and keeps doing so for as
                    // long as the device stays offline.
                    handler.postDelayed(this, 5000);
                    //retry

                }
            }
        } else {
            stopSelf();
        }

    }


    /**
     * Both overloads send the same start intent; the Activity version is chosen at compile time
     * for Activity arguments.
     */
    public static void startDownloadService(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        context.startService(intent);
    }

    public static void startDownloadService(Activity context) {
        Intent intent = new Intent(context, DownloadService.class);
        context.startService(intent);
    }

    @Override
    public void run() {
        startDownloading();
    }

    /**
     * getService is package-private, so only classes in this package can reach the service through
     * the binder.
     */
    public class MyLocalBinder extends Binder {
        DownloadService getService() {
            return DownloadService.this;
        }
    }
}
