// Stand-in for the com.coolerfall.download library, which no registry here serves (see README).
package com.coolerfall.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;

// downloads requests on a pool of threads; a failed try is tried again retryTime times, retryInterval apart
public class DownloadManager {
    private final Context context;
    private final OkHttpDownloader downloader;
    private final ExecutorService executor;
    private final Logger logger;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger lastId = new AtomicInteger();

    private DownloadManager(Builder b) {
        context = b.context;
        downloader = b.downloader;
        executor = Executors.newFixedThreadPool(b.threadPoolSize);
        logger = b.logger;
    }

    public int add(DownloadRequest request) {
        int id = lastId.incrementAndGet();
        submit(request, id, request.retryTime);
        return id;
    }

    private void submit(DownloadRequest request, int id, int retriesLeft) {
        executor.execute(() -> download(request, id, retriesLeft));
    }

    private void download(DownloadRequest r, int id, int retriesLeft) {
        DownloadCallback callback = r.downloadCallback;
        File destination = new File(r.destinationFilePath);
        File part = new File(r.destinationFilePath + ".part");
        int status = 0;
        try {
            if (!networkAllowed(r.allowedNetworkTypes)) throw new IOException("no allowed network");
            try (Response response = downloader.get(r.url)) {
                status = response.code();
                if (!response.isSuccessful()) throw new IOException("HTTP " + status + " " + r.url);
                long total = response.body().contentLength();
                mainHandler.post(() -> callback.onStart(id, total));
                long written = 0;
                long reported = SystemClock.uptimeMillis();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        written += n;
                        if (SystemClock.uptimeMillis() - reported >= r.progressIntervalMillis) {
                            reported = SystemClock.uptimeMillis();
                            long bytes = written;
                            mainHandler.post(() -> callback.onProgress(id, bytes, total));
                        }
                    }
                }
                if (!part.renameTo(destination)) throw new IOException("cannot write " + destination);
            }
            logger.log("downloaded " + r.url + " to " + destination);
            mainHandler.post(() -> callback.onSuccess(id, destination.getPath()));
        } catch (IOException e) {
            part.delete();
            logger.log("failed " + r.url + ": " + e.getMessage() + ", retries left " + retriesLeft);
            if (retriesLeft > 0) {
                mainHandler.post(() -> callback.onRetry(id));
                mainHandler.postDelayed(() -> submit(r, id, retriesLeft - 1), r.retryIntervalMillis);
            } else {
                int statusCode = status;
                mainHandler.post(() -> callback.onFailure(id, statusCode, e.getMessage()));
            }
        }
    }

    private boolean networkAllowed(int types) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;
        int type = info.getType() == ConnectivityManager.TYPE_WIFI ? DownloadRequest.NETWORK_WIFI : DownloadRequest.NETWORK_MOBILE;
        return (types & type) != 0;
    }

    public static class Builder {
        private Context context;
        private OkHttpDownloader downloader;
        private int threadPoolSize = 3;
        private Logger logger = message -> { };

        public Builder context(Context context) {
            this.context = context.getApplicationContext();
            return this;
        }

        public Builder downloader(OkHttpDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
