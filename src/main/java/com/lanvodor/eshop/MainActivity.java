/*
 * Home screen that shows two banner images, checks storage permission and, once that permission is
 * granted, queues every catalog file for background download. onCreate restores the cached banners
 * and starts their download. It then asks PermissionHandler to check storage access. The handler's
 * answers arrive in the overridden callbacks, and permissionGranted runs UpdateBanners and
 * downloadCatalogs. Between onStart and onStop the activity is registered on EventBus, so
 * DownloadComplete messages appear in the status text. The register button opens
 * RegisterUserActivity, and that screen's result extras are shown in the result text.
 */
package com.lanvodor.eshop;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvodor.eshop.models.CatalogItem;
import com.lanvodor.eshop.models.CatlogModel;
import com.lanvodor.eshop.network.ApiServices;
import com.lanvodor.eshop.utils.DownloadComplete;
import com.lanvodor.eshop.utils.DownloadService;
import com.lanvodor.eshop.utils.DownloadUrl;
import com.lanvodor.eshop.utils.PermissionHandler;
import com.lanvodor.eshop.utils.Singleton;
import com.lanvodor.eshop.utils.Utility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends Activity
        implements PermissionHandler.CheckPermissionResponse, PermissionHandler.PermissionResultResponse {

    /**
     * The same one-permission array is used for the check, the request and the result handling, so
     * all three look at the same permission.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_STORAGE = 1;
    /**
     * Kept different from REQUEST_STORAGE so that onActivityResult reacts only to the registration
     * screen.
     */
    private static final int REQUEST_REGISTER = 2;

    private TextView txtResult;
    private TextView txtStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ImageView banner1 = (ImageView) findViewById(R.id.img_banner1);
        ImageView banner2 = (ImageView) findViewById(R.id.img_banner2);
        txtResult = (TextView) findViewById(R.id.txt_result);
        txtStatus = (TextView) findViewById(R.id.txt_status);
        ((LinearLayout) findViewById(R.id.home_layout)).addView(new FAQSView(this));

        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, RegisterUserActivity.class), REQUEST_REGISTER);
            }
        });

        AppController app = AppController.getInstance();
        // The cached files are shown before the download starts, so the banners have content at
        // once; if restore leaves no image, the layout's own image stays.
        showCachedImage(app.getImageFile1(), banner1);
        showCachedImage(app.getImageFile2(), banner2);
        app.startDownload(this, banner1, banner2);

        // Called last, so the views and the banner download are already set up when any permission
        // callback runs.
        PermissionHandler.checkPermission(STORAGE, this, this);
    }

    private void showCachedImage(EImageFile imageFile, ImageView imageView) {
        imageFile.restore();
        if (imageFile.getImage() != null) imageView.setImageBitmap(imageFile.getImage());
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Unregistering here mirrors the registration in onStart, so events reach the activity
        // only while it is started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * MAIN thread mode makes EventBus deliver the event on the UI thread, so setText is allowed
     * even when the event is posted from a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadComplete(DownloadComplete event) {
        txtStatus.setText(event.getMessage());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the registration screen finishes without result data, for example on
        // back. Example: with no extras the text reads "resultCode: false".
        if (requestCode == REQUEST_REGISTER && data != null) {
            String text = data.getStringExtra("resultText");
            txtResult.setText("resultCode: " + data.getBooleanExtra("resultCode", false) + (text == null ? "" : " " + text));
        }
    }

    @Override
    public void permissionGranted() {
        // Both steps run only after storage access is granted.
        new UpdateBanners(this).execute();
        downloadCatalogs();
    }

    @Override
    public void showNeededPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.permission_storage_needed)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionHandler.launchAppSettingActivityForStoragePermission(MainActivity.this);
                    }
                })
                .show();
    }

    @Override
    public void requestPermission() {
        ActivityCompat.requestPermissions(this, STORAGE, REQUEST_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored, and grantResults is not read; the handler checks
        // STORAGE again itself.
        if (requestCode == REQUEST_STORAGE) {
            PermissionHandler.onPermissionsResult(STORAGE, this, this);
        }
    }

    @Override
    public void permissionDenied() {
        // On denial only a toast is shown; the banners are not updated and no catalogs are
        // downloaded.
        Toast.makeText(this, R.string.permission_storage_needed, Toast.LENGTH_LONG).show();
    }

    // queues every catalog item for DownloadService
    private void downloadCatalogs() {
        // A new Retrofit client is built on each call, with a Gson converter and the base URL from
        // resources; the ApiServices paths resolve against that URL.
        final ApiServices api = new Retrofit.Builder()
                .baseUrl(getString(R.string.url_catalog_base))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiServices.class);

        new AsyncTask<Void, Void, List<DownloadUrl>>() {
            @Override
            protected List<DownloadUrl> doInBackground(Void... params) {
                // Both API calls use execute(), which blocks, so they run here off the main
                // thread.
                List<DownloadUrl> urls = new ArrayList<>();
                try {
                    // Walks each catalog, then each item of its detail list. Each file is named by
                    // the MD5 of its URL, so the same URL always maps to the same local file.
                    for (CatlogModel catalog : api.getAllCatlogs().execute().body()) {
                        for (CatalogItem item : api.getCatalogDetail(catalog.getDetailPath()).execute().body()) {
                            urls.add(new DownloadUrl(item.getFileUrl(), Utility.getLocalCatalogBaseUrl(), Utility.md5(item.getFileUrl())));
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including the NullPointerException from a null body, ends
                    // both loops; the URLs gathered before it are still returned and queued.
                    Log.e("Catalogs", e.toString());
                }
                return urls;
            }

            @Override
            protected void onPostExecute(List<DownloadUrl> urls) {
                // The URLs are added to the shared queue before the service starts; an empty list
                // still starts it.
                Singleton.getInstance().addUrls(urls);
                DownloadService.startDownloadService(MainActivity.this);
            }
        }.execute();
    }
}
