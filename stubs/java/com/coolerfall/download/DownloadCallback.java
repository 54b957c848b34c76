// Stand-in for the com.coolerfall.download library, which no registry here serves (see README).
package com.coolerfall.download;

// what a DownloadRequest reports, always on the main thread
public interface DownloadCallback {
    void onStart(int downloadId, long totalBytes);

    void onRetry(int downloadId);

    void onProgress(int downloadId, long bytesWritten, long totalBytes);

    void onSuccess(int downloadId, String path);

    void onFailure(int downloadId, int statusCode, String errMsg);
}
