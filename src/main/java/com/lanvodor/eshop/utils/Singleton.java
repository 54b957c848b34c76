/*
 * Holds one shared, lazily created registry of DownloadUrl objects keyed by each one's full local
 * path, so each path maps to at most one entry. The map stays null until first filled, and an
 * empty or null list given to setUrls resets it to null.
 */
package com.lanvodor.eshop.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Singleton {
    private static Singleton instance;
    private LinkedHashMap<String, DownloadUrl> urls = null;

    public static Singleton getInstance() {
        if (instance == null) {
            instance = new Singleton();
        }
        return instance;
    }

    /**
     * Returns the live map itself, possibly null, so changes made through it alter the registry.
     */
    public LinkedHashMap<String, DownloadUrl> getAllUrls() {
        return urls;
    }

    public void remove(DownloadUrl key) {
        if (urls != null && !urls.isEmpty()) {
            urls.remove(key.getFullLocalPath());
        }
    }

    public void remove(String key) {
        if (urls != null && !urls.isEmpty()) {
            urls.remove(key);
        }
    }

    public List<DownloadUrl> getUrls() {
        if (urls != null && !urls.isEmpty()) {
            return new ArrayList<>(urls.values());
        }
        // Callers get null rather than an empty list when nothing is stored.
        return null;
    }

    public void setUrls(List<DownloadUrl> urls) {
        if (urls == null || urls.isEmpty()) {
            this.urls = null;
            return;
        }
        this.urls = new LinkedHashMap<>();
        for (DownloadUrl url : urls) {
            this.urls.put(url.getFullLocalPath(), url);
        }
    }

    public void addUrl(DownloadUrl url) {
        if (urls == null) {
            urls = new LinkedHashMap<>();
        }
        // Re-adding an existing path replaces the value but keeps that key's original position in
        // iteration order.
        urls.put(url.getFullLocalPath(), url);


    }

    public void addUrls(List<DownloadUrl> urlsNew) {
        if (urlsNew == null || urlsNew.isEmpty()) {
            return;
        }

        if (urls == null || urls.isEmpty()) {
            this.urls = new LinkedHashMap<>();
            for (DownloadUrl url : urlsNew) {
                this.urls.put(url.getFullLocalPath(), url);
            }
            return;
        }
        // new entries go first, existing ones keep their state
        LinkedHashMap<String, DownloadUrl> temp = new LinkedHashMap<>();
        for (DownloadUrl url : urlsNew) {
            temp.put(url.getFullLocalPath(), url);
        }

        // For a path in both, the stored object wins but keeps the new list's position: stored
        // {a:A1} plus new [b, a:A2] gives b, then a with A1.
        for (String key : urls.keySet()) {
            temp.put(key, urls.get(key));

        }

        this.urls = temp;

    }

}
