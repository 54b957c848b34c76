package com.lanvodor.eshop.models;

// an item of a catalog's detail file
public class CatalogItem {
    private String fileUrl;

    public String getFileUrl() {
        return fileUrl;
    }
}
