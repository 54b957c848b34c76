package com.lanvodor.eshop.utils;

// a file queued for DownloadService: its url, the folder and file it goes to, and how often it was tried
public class DownloadUrl {
    private String url;
    private String localPath;
    private String fileName;
    private int tries = 0;

    public DownloadUrl(String url, String localPath, String fileName) {
        this.url = url;
        this.localPath = localPath;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getFullLocalPath() {
        return localPath + fileName;
    }

    public int getTries() {
        return tries;
    }

    public void setTries(int tries) {
        this.tries = tries;
    }
}
