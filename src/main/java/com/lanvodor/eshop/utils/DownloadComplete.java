package com.lanvodor.eshop.utils;

// EventBus event of DownloadService: the saved file's path, or the error message
public class DownloadComplete {
    private final String message;

    public DownloadComplete(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
