/*
 * Shows the mobile site in a WebView, or a bundled offline page when there is no connection, with
 * pull-to-refresh, fullscreen video, picture upload, an image context menu and ads. For an upload,
 * onShowFileChooser keeps the WebView callback and shows ChooserDialogFragment.
 * requestCameraPermission or requestStoragePermission subscribe consumers that call openCamera or
 * openGallery, and onActivityResult answers through deliverFileResult. The WebChromeClient and
 * onStop share customView and customViewCallback for fullscreen. The static OkApp.exitRequested
 * flag, cleared by showErrorPage and showProgress, decides in onKeyDown whether a key press
 * finishes the activity.
 */
package elmefen.com.ok.ui.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.b.a.RxPermissions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import elmefen.com.ok.DebugLog;
import elmefen.com.ok.NetUtils;
import elmefen.com.ok.OkApp;
import elmefen.com.ok.R;
import elmefen.com.ok.callbacks.MainView;
import elmefen.com.ok.callbacks.WebErrorCallback;
import elmefen.com.ok.web.CustomWebViewClient;
import elmefen.com.ok.web.PageLoader;
import elmefen.com.ok.ui.dialogs.ChooserDialogFragment;
import elmefen.com.ok.ui.dialogs.LoadingDialog;

/**
 * Serves as its own refresh listener, WebErrorCallback and MainView, so the web client and the
 * chooser dialog are handed this instance directly.
 */
public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, WebErrorCallback, MainView {

    /**
     * Both requests mark the emulator as a test device; this one is reused for the first
     * interstitial load and every reload after a failure or close.
     */
    private AdRequest interstitialRequest;
    /**
     * Reused by the banner for its first load and every retry.
     */
    private AdRequest bannerRequest;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * True between onResume and onPause; showProgress only shows the dialog while it is set, so no
     * dialog is opened for a paused activity.
     */
    private boolean resumed;

    /**
     * Holds the permission-request subscriptions; onDestroy disposes them so a late result is not
     * delivered to a destroyed activity.
     */
    protected CompositeDisposable compositeDisposable;
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the page's fullscreen view while customView is set; the swipe layout holding the
     * WebView is hidden meanwhile.
     */
    private LinearLayout fullscreenContainer;
    private CustomWebViewClient webViewClient;
    private LoadingDialog progressDialog;
    private PageLoader pageLoader;

    /**
     * Set by onShowFileChooser and answered in onActivityResult, or with null when a permission is
     * denied or no image file can be made; the WebView expects exactly one onReceiveValue call per
     * chooser request.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Set by openCamera before the capture starts and read by onActivityResult for request code
     * 11.
     */
    private Uri cameraImageUri;

    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Non-null while a fullscreen view is shown; onShowCustomView refuses a second one, and
     * onHideCustomView and onStop clear it.
     */
    private View customView;

    private DownloadManager downloadManager;

    /**
     * Link or image URL from the last context-menu hit test, read later by the menu item listener
     * when an item is clicked.
     */
    private String pendingDownloadUrl;

    private RxPermissions permissions;

    private long startTime = System.currentTimeMillis();

    /**
     * One shared Handler for the delayed interstitial show, so onDestroy can remove every pending
     * post with a single call.
     */
    private final Handler adHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        compositeDisposable = new CompositeDisposable();
        // The layout must be set before initViews and initAds look up views by id;
        // registerForContextMenu comes after initViews because it needs the WebView found there.
        setContentView(R.layout.web_fragment);

        initViews(savedInstanceState);
        initTracker();
        registerForContextMenu(webView);
        initAds();
    }

    /**
     * Finds the views, configures the WebView and its clients, and loads the home page only on a
     * fresh start; the clients and layer type need webView to be found first.
     */
    private void initViews(Bundle savedInstanceState) {
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        permissions = new RxPermissions(this);

        progressDialog = new LoadingDialog(this);
        webView = findViewById(R.id.webview);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        fullscreenContainer = findViewById(R.id.frFullScreen);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        // Pages loaded from file URLs may not read other file URLs, while file and content access
        // in general stay on.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setSupportMultipleWindows(true);
        webViewClient = new CustomWebViewClient(this, this);
        pageLoader = new PageLoader(this);

        webView.setWebViewClient(webViewClient);
        configureLayerType();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // The check makes this a no-op when onStop has already torn fullscreen down and
                // cleared customView.
                if (customView != null) {
                    customView.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    fullscreenContainer.removeView(customView);
                    customView = null;
                    // Tells the page that fullscreen ended, using the callback kept by
                    // onShowCustomView.
                    customViewCallback.onCustomViewHidden();
                    webView.setVisibility(View.VISIBLE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            @Override
            public void onShowCustomView(final View view, CustomViewCallback callback) {
                // Only one fullscreen view at a time: a second request is ended at once through
                // its own callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                // Index 1 places the view above the container's first child; ViewGroup throws when
                // the index exceeds the child count, so the layout must keep a child at index 0.
                fullscreenContainer.addView(view, 1);
                customView = view;
                customViewCallback = callback;
                swipeRefreshLayout.setVisibility(View.GONE);
                fullscreenContainer.setVisibility(View.VISIBLE);
                fullscreenContainer.bringToFront();
                // Fullscreen forces landscape; both exit paths switch to portrait rather than back
                // to the prior orientation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true commits the activity to answer this callback later, through
                // deliverFileResult or onActivityResult, after the dialog's choice leads to a
                // permission request.
                MainActivity.this.filePathCallback = filePathCallback;
                showChooserDialog();

                return true;
            }

        });

        NetUtils.configureHost(getApplicationContext(), "promo.example", 28192);

        // After recreation the page comes back through onRestoreInstanceState instead of reloading
        // the home page.
        if (savedInstanceState == null) {
            loadHomePage();
        }

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
    }

    /**
     * Runs on the permission result: a grant opens a system chooser for any openable image under
     * request code 10, and a denial answers the page with null so its file input is released. A
     * null Boolean would throw when unboxed.
     */
    void openGallery(Boolean isAccessGranted) {
        if (isAccessGranted) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 10);
        } else {
            Toast.makeText(MainActivity.this, "Permission denied", Toast.LENGTH_LONG).show();
            deliverFileResult(null);
        }
    }

    /**
     * Only shows the failure toast.
     */
    void onGalleryPermissionError(Throwable throwable) {
        showSnapshotFailed();
    }

    /**
     * Creates the target image file first, then starts the camera app under request code 11; a
     * denial or a file that cannot be made answers the page with null.
     */
    void openCamera(Boolean isAccessGranted) {
        if (isAccessGranted) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The output URI is kept before launching, because the result for code 11 carries no
            // data URI to read. Without a file to write to, the page gets null.
            File imageFile = createImageFile();
            if (imageFile == null) {
                showSnapshotFailed();
                deliverFileResult(null);
                return;
            }
            cameraImageUri = Uri.fromFile(imageFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            // The intent is started only when some installed app handles image capture.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, 11);
            }
        } else {
            Toast.makeText(MainActivity.this, "Permission denied", Toast.LENGTH_LONG).show();
            deliverFileResult(null);
        }
    }

    void onCameraPermissionError(Throwable throwable) {
        showSnapshotFailed();
    }

    private void initAds() {
        interstitialRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        bannerRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

        adView = findViewById(R.id.adView);
        adView.loadAd(bannerRequest);
        // The banner reloads at once after every failure or close, with no delay between attempts.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.loadAd(bannerRequest);
            }

            @Override
            public void onAdClosed() {
                adView.loadAd(bannerRequest);
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ban_full_id_ars));
        // The interstitial reloads after a failure or close, so a loaded ad is usually ready for
        // showInterstitialIfDue, and each successful load also schedules a forced show four hours
        // later.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                DebugLog.log("onAdLoaded Time");
                // 4 * 60 * 60 * 1000 = 14,400,000 ms, four hours after this callback. The Handler
                // posts to the main thread's looper; onDestroy removes what is still pending.
                adHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAd.show();
                    }
                }, 4 * 60 * 60 * 1000);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                interstitialAd.loadAd(interstitialRequest);
            }

            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(interstitialRequest);
            }
        });
        // Starts the first interstitial load; the listener above keeps reloading after that.
        interstitialAd.loadAd(interstitialRequest);
    }

    private void initTracker() {
        // Sends one screen view per activity creation, named by the fully qualified class name.
        OkApp.getTracker().setScreenName(MainActivity.class.getName());
        OkApp.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void configureLayerType() {
        // Hardware layers on API 19 (KitKat) and above, software below; any exception from
        // setLayerType is swallowed and the WebView keeps its default layer.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
        }
    }

    private void loadHomePage() {
        // Picks the remote site or the bundled offline page by the connectivity check at call
        // time; onRefresh calls this too.
        if (NetUtils.isOnline(this)) {
            webView.loadUrl("https://m.ok.ru/");
        } else {
            webView.loadUrl("file:///android_asset/no_internet.html");
        }
    }

    private void showChooserDialog() {
        // The dialog gets this activity as its callback and is shown with an empty tag.
        ChooserDialogFragment dialogFragment = new ChooserDialogFragment();
        dialogFragment.setCallback(this);
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    private void showSnapshotFailed() {
        Toast.makeText(MainActivity.this, "Snapshot failed", Toast.LENGTH_SHORT).show();
    }

    private File createImageFile() {
        // Makes sure Pictures/MyApplication on shared storage exists and returns null if it cannot
        // be created.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyApplication");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // The name follows IMG_yyyyMMdd_HHmmss.jpeg, so two shots in the same second get the same
        // name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpeg");
        // Registers the path with MediaStore before the camera writes to it; the returned row URI
        // is not used, and the file itself is not created here.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.DATA, mediaFile.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        return mediaFile;
    }

    /**
     * Counts every key press through the app-wide counter and shows the interstitial on each
     * multiple of 4 if one is loaded: counts 1 to 3 do nothing and 4 shows; if nothing is loaded
     * at 4, the next chance is 8.
     */
    private void showInterstitialIfDue() {
        OkApp.getCounter().increment();
        if (OkApp.getCounter().getCount() % 4 == 0 && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Passes a one-element array, or null for a null uri, once: the callback is cleared after use,
     * and is null in an activity recreated while the chooser was open.
     */
    private void deliverFileResult(Uri uri) {
        Uri[] results = uri == null ? null : new Uri[]{uri};
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }

    }

    @Override
    public void showErrorPage(int errorCode) {
        // Clearing exitRequested first makes the next key press navigate instead of finishing.
        // Code 1 shows the offline page and code 2 the server error page; other codes change
        // nothing else.
        OkApp.exitRequested = false;
        switch (errorCode) {
            case 1:
                webView.loadUrl("file:///android_asset/no_internet.html");
                break;
            case 2:
                webView.loadUrl("file:///android_asset/server_error.html");
                break;
            default:
                break;
        }
    }

    @Override
    public void requestCameraPermission() {
        // Asks for CAMERA; the result goes to openCamera, and the subscription is kept so
        // onDestroy can dispose it.
        compositeDisposable.add(permissions.request(Manifest.permission.CAMERA)
                .subscribe
                        (CameraPermissionConsumer.create(this), GalleryErrorConsumer.create(this)));
    }

    @Override
    public void showProgress() {
        // Any progress display also clears exitRequested, so the next key press navigates rather
        // than finishes.
        OkApp.exitRequested = false;
        if (!isFinishing() && resumed) {
            progressDialog.show();
            // The dialog's layout is set again on every show, after the show call itself.
            progressDialog.setContentView(R.layout.progress_dialog);
        }
    }

    @Override
    public void hideProgress() {
        if (progressDialog.isShowing()) {
            // hide keeps the dialog for the next showProgress; onDestroy dismisses it for good.
            progressDialog.hide();
        }
    }

    public boolean canGoBackInWeb() {
        // False both before webView is found and when there is no history.
        return webView != null && webView.canGoBack();
    }

    public void goBackInWeb() {
        if (webView != null) {
            webView.goBack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch answers the WebView callback at most once: 10 passes the chosen content URI,
        // 11 the file URI kept by openCamera, and any other code or a cancelled result passes null
        // so the file input can be used again.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10:
                    // The gallery result URI comes from the returned intent.
                    deliverFileResult(data.getData());
                    break;
                case 11:
                    // The camera writes to EXTRA_OUTPUT, so the stored URI is delivered rather
                    // than anything from data.
                    deliverFileResult(cameraImageUri);
                    break;

                default:
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    }
                    break;
            }
        } else {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The hit test describes the element under the long press and decides which items appear.
        final WebView.HitTestResult webViewHitTestResult = webView.getHitTestResult();

        // Created for each menu; it reads pendingDownloadUrl when an item is clicked, not when the
        // menu is built.
        MenuItem.OnMenuItemClickListener imageDownloader = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case 3:
                        // Save Image enqueues a download into this app's external Downloads
                        // directory, titled with the URL and named "Image " followed by the full
                        // URL.
                        DownloadManager.Request request = new DownloadManager.Request(
                                Uri.parse(pendingDownloadUrl));
                        request.setTitle(pendingDownloadUrl);
                        request.setDestinationInExternalFilesDir(MainActivity.this,
                                Environment.DIRECTORY_DOWNLOADS, "Image " + pendingDownloadUrl);

                        downloadManager.enqueue(request);
                        break;

                    case 4:
                        // View Image and Open both load the URL in this same WebView.
                        webView.loadUrl(pendingDownloadUrl);
                        break;

                    default:
                        break;

                }
                return true;
            }
        };


        // Images, with or without a link, get Save and View; plain links get Open; any other hit
        // type adds no item.
        switch (webViewHitTestResult.getType()) {
            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                // pendingDownloadUrl to be downloaded at later time
                pendingDownloadUrl = webViewHitTestResult.getExtra();

                menu.setHeaderTitle(pendingDownloadUrl);
                // add menu item and assign listener
                menu.add(Menu.NONE, 3, Menu.NONE, "Save Image").setOnMenuItemClickListener(imageDownloader);
                menu.add(Menu.NONE, 4, Menu.NONE, "View Image").setOnMenuItemClickListener(imageDownloader);
                break;

            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                pendingDownloadUrl = webViewHitTestResult.getExtra();
                menu.setHeaderTitle(pendingDownloadUrl);
                menu.add(Menu.NONE, 4, Menu.NONE, "Open").setOnMenuItemClickListener(imageDownloader);
                break;
        }
        DebugLog.log("onCreateContextMenu");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposes pending permission subscriptions, removes the delayed interstitial show and
        // dismisses the dialog so its window does not outlive the activity.
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
        adHandler.removeCallbacksAndMessages(null);
        progressDialog.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Every key press, not only Back, counts toward the interstitial, and the ad check runs
        // before the key is acted on.
        showInterstitialIfDue();

        // When exitRequested is set, any key finishes the activity; otherwise Back walks the
        // WebView history first and falls through to the default handling only when no history is
        // left.
        if (OkApp.exitRequested) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && canGoBackInWeb()) {
            goBackInWeb();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Restores the WebView history saved by onSaveInstanceState, which is why initViews skips
        // loadHomePage when a state bundle exists.
        webView.restoreState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the same bundle for onRestoreInstanceState.
        webView.saveState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tells the page that fullscreen ended when the activity stops, restores the views as
        // onHideCustomView does, and drops the reference so a later onHideCustomView does nothing.
        if (customView != null) {
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            fullscreenContainer.removeView(customView);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            customView = null;
        }
    }

    @Override
    public void requestStoragePermission() {
        // Read and write storage are requested together, and the result goes to openGallery.
        compositeDisposable.add(permissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe
                        (GalleryPermissionConsumer.create(this), CameraErrorConsumer.create(this)));
    }

    @Override
    public void onRefresh() {
        // Reloads the home page and re-checks connectivity.
        loadHomePage();

        // The spinner stops after a fixed 300 ms, whether or not the page has finished loading.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 300);
    }
}
