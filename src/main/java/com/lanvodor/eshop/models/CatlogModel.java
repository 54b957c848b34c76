/*
 * Holds a catalog's name and the path used to fetch its detail list.
 */
package com.lanvodor.eshop.models;

// a catalog of glhead.txt
public class CatlogModel {
    private String name;
    private String detailPath;

    public String getName() {
        return name;
    }

    public String getDetailPath() {
        return detailPath;
    }
}
