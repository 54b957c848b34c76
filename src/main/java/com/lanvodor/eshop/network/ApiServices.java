/*
 * Retrofit interface with two GET calls: one reads the catalog list from a fixed relative path,
 * the other reads one catalog's items from a path the caller supplies.
 */
package com.lanvodor.eshop.network;

import com.lanvodor.eshop.models.CatalogItem;
import com.lanvodor.eshop.models.CatlogModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ApiServices {
    @GET("glhead.txt")
    Call<List<CatlogModel>> getAllCatlogs();

    /**
     * Because encoded is true, the caller's string goes into the URL as given, so slashes in it
     * stay path separators instead of being escaped.
     */
    @GET("{POST_URL}")
    Call<List<CatalogItem>> getCatalogDetail(@Path(value = "POST_URL", encoded = true) String postUrl);
}
