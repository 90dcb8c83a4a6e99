/*
 * Robolectric tests of MainActivity that drive it through its own WebViewClient, WebChromeClient,
 * key handling and lifecycle, and check the results on shadows. start() builds a fully set-up
 * activity and must run before the activity or webView fields are used. goOffline() removes the
 * active network, so NetUtils.isOnline returns false. chooseUpload opens the page's file input and
 * records in uploads each answer the page's callback receives.
 */
package elmefen.com.ok.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import elmefen.com.ok.OkApp;
import elmefen.com.ok.R;
import elmefen.com.ok.ui.dialogs.LoadingDialog;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String HOME = "https://m.ok.ru/";
    private static final String OFFLINE = "file:///android_asset/no_internet.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * One element for each answer the page's file callback gets; a null element means the page
     * received null, as after a cancel or a refusal.
     */
    private final List<Uri[]> uploads = new ArrayList<>();

    @Before
    public void setUp() {
        // The flag is static, so a value set by one test would leak into the next.
        OkApp.exitRequested = false;
    }

    private void start() {
        // setup() runs create, start, post-create, resume and visible, so the first page load and
        // the resumed state are both in place.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    private void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With null network info, NetUtils.isOnline returns false.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private void pressKey() {
        // Stands for any ordinary key press; the interstitial tests count these presses.
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    }

    private void idle() {
        // Runs the tasks posted to the main looper, so posted UI work such as showing the chooser
        // dialog happens before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the page's file input and picks an item of the chooser dialog. */
    private void chooseUpload(int item) {
        ValueCallback<Uri[]> callback = uploads::add;
        web().getWebChromeClient().onShowFileChooser(webView, callback, null);
        idle();
        // Item 0 is Gallery and item 1 is Camera, as in ChooserDialogFragment.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void start_loadsHomePage_orOfflinePageWithoutNetwork() {
        start();
        assertEquals(HOME, web().getLastLoadedUrl());
        assertTrue(activity.findViewById(R.id.swipe_container) instanceof SwipeRefreshLayout);
        // The proxy is configured during start-up as NetUtils.configureHost does; the property
        // stays set for the rest of the JVM.
        assertEquals("promo.example", System.getProperty("https.proxyHost"));

        goOffline();
        // A second start, now offline, loads the offline asset instead of the home page.
        start();
        assertEquals(OFFLINE, web().getLastLoadedUrl());
    }

    @Test
    public void refresh_reloadsAndStopsSpinnerAfter300ms() {
        start();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_container);
        // The spinner is turned on by hand, as a swipe would do, so the test can see the activity
        // turn it off.
        refresh.setRefreshing(true);
        goOffline();
        activity.onRefresh();
        assertEquals(OFFLINE, web().getLastLoadedUrl());
        // Stopping the spinner is posted to run within 300 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void loadingDialog_showsOnPageStartOnlyWhileResumed_hidesOnFinish() {
        start();
        WebViewClient client = web().getWebViewClient();
        client.onPageStarted(webView, HOME, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog);
        assertTrue(dialog.isShowing());
        client.onPageFinished(webView, HOME);
        assertFalse(dialog.isShowing());

        // After a pause, a page start must not show the loading dialog again.
        controller.pause();
        client.onPageStarted(webView, HOME, null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedLoad_showsServerErrorOnline_offlinePageOffline() {
        start();
        WebViewClient client = web().getWebViewClient();
        // Preset so the test can show that an error page clears a pending exit from the loading
        // dialog.
        OkApp.exitRequested = true;
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "failed", HOME);
        // Online at the time of the error: code 2 gives the server error asset.
        assertEquals("file:///android_asset/server_error.html", web().getLastLoadedUrl());
        assertFalse(OkApp.exitRequested);

        goOffline();
        // Offline: code 1 gives the offline asset.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "failed", HOME);
        assertEquals(OFFLINE, web().getLastLoadedUrl());
    }

    @Test
    public void back_goesBackInHistory_elseFinishes() {
        start();
        // With history, back calls goBack once, consumes the key and does not finish the activity.
        web().setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web().setCanGoBack(false);
        // With no history, Activity's default back handling acts when a tracked press is released,
        // so both the down and the up events are dispatched.
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnLoadingDialog_nextKeyPressFinishes() {
        start();
        web().getWebViewClient().onPageStarted(webView, HOME, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancels the dialog and sets the static exit request.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertTrue(OkApp.exitRequested);
        // Even with history to go back to, the pending exit wins: the next key press finishes the
        // activity and goBack is never called.
        web().setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(0, web().getGoBackInvocations());
    }

    @Test
    public void interstitial_showsOnEveryFourthKeyPress_andReloadsWhenClosed() {
        start();
        pressKey();
        pressKey();
        pressKey();
        // Presses 1 to 3 show no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        // The 4th press shows the interstitial, which the stub shows as a full-screen dialog.
        pressKey();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());

        // Closing the ad runs onAdClosed, after which a new ad is loaded; the stub marks it loaded
        // at once.
        ad.dismiss();
        idle();
        // The count goes on from 4, and press 8 is again a multiple of four, so it shows the fresh
        // ad.
        for (int i = 0; i < 4; i++) {
            pressKey();
        }
        assertTrue(ShadowDialog.getLatestDialog() != ad);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void interstitial_showsFourHoursAfterLoading() {
        start();
        // One second short of four hours nothing is shown; the last second runs the delayed task
        // that shows the ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4).minusSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gallery_granted_handsPickedImageToPage() {
        // Both storage permissions are granted in advance, so the picker starts with no permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        chooseUpload(0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 10 marks a gallery pick; the camera uses 11.
        assertEquals(10, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        // The chooser wraps the actual image-picker intent.
        Intent picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", picker.getType());

        Uri picked = Uri.parse("content://media/external/images/1");
        // The picked Uri reaches the page as a one-element array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, uploads.size());
        assertEquals(picked, uploads.get(0)[0]);

        // The activity is recreated while the gallery is open; the result reaches the new one.
        chooseUpload(0);
        controller.recreate();
        // The new activity holds no pending callback from the old one, so this result adds no
        // answer and the count stays 1.
        controller.get().onActivityResult(10, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, uploads.size());
    }

    @Test
    public void gallery_denied_showsToast_pageGetsNull() {
        start();
        chooseUpload(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without grants, the gallery asks for storage permission, with read listed first.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The second permission is denied, and that single denial is enough: a toast shows and the
        // page's callback gets null.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals(1, uploads.size());
        assertNull(uploads.get(0));
        // The only started activity is the permission dialog; no picker follows it.
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void camera_grantedAfterAsking_handsCapturedFileToPage_cancelOrNoFolderGivesNull() throws IOException {
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // An activity that handles the image-capture intent, so the capture intent resolves to a
        // camera app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
        // Robolectric's media provider refuses _data, which the MediaStore of the app's targetSdk 23 takes.
        List<ContentValues> mediaRows = new ArrayList<>();
        // Insert stores the row and returns an id equal to the row count, so the first capture
        // gets id 1.
        ContentProvider media = new ContentProvider() {
            public boolean onCreate() { return true; }
            public Bundle call(String method, String arg, Bundle extras) { // Android scans a file:// capture output
                Bundle scanned = new Bundle();
                // Answers a scan with the URI of the most recently inserted row.
                scanned.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaRows.size()));
                return scanned;
            }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) {
                mediaRows.add(values);
                return ContentUris.withAppendedId(uri, mediaRows.size());
            }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // The authority is attached before the provider is registered, so media-store calls reach
        // this provider.
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        start();
        chooseUpload(1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Granting the camera permission goes straight on to the capture, with no second tap.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, started.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The inserted row's _data column holds the capture's output path, in a MyApplication
        // folder with an IMG_ name.
        File output = new File(mediaRows.get(0).getAsString(MediaStore.Images.ImageColumns.DATA));
        assertTrue(output.getPath().contains("/MyApplication/IMG_"));
        // EXTRA_OUTPUT is the content URI of that first row, id 1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
                started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The capture returns no data intent, so the page gets the file URI of the output path.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(output), uploads.get(0)[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chooseUpload(1);
        // The camera is already granted, so the capture starts with no request.
        ShadowActivity.IntentForResult cancelled = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null); // a second answer is dropped
        // Two answers: the first capture's file, then null from the cancel.
        assertEquals(2, uploads.size());
        assertNull(uploads.get(1));

        // A broken link where the folder should be: MyApplication can't be made, so no capture.
        File folder = output.getParentFile();
        // The folder is emptied first because File.delete does not remove a non-empty folder, and
        // is then replaced by a dangling symbolic link so it can't be created.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        Files.createSymbolicLink(folder.toPath(), Paths.get("missing"));
        chooseUpload(1);
        assertEquals("Snapshot failed", ShadowToast.getTextOfLatestToast());
        // No folder: a toast shows and the page gets null, the third answer.
        assertEquals(3, uploads.size());
        assertNull(uploads.get(2));
    }

    @Test
    public void longPressMenu_savesAndViewsImages_opensLinks() {
        start();
        String image = "https://m.ok.ru/image.png";
        // The hit test reports an image, so the menu offers to save it and to view it.
        web().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, webView, null);
        // Item id 3 saves the image; id 4 opens the hit URL in the web view.
        assertEquals("Save Image", menu.findItem(3).getTitle());
        menu.performIdentifierAction(3, 0);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Saving queues one download request for the image URL.
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse(image), shadowOf(downloads.getRequest(0)).getUri());
        menu.performIdentifierAction(4, 0);
        assertEquals(image, web().getLastLoadedUrl());

        String link = "https://m.ok.ru/link";
        web().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, webView, null);
        // A link gives a single item, the open item with id 4.
        assertEquals(1, menu.size());
        menu.performIdentifierAction(4, 0);
        assertEquals(link, web().getLastLoadedUrl());
    }

    @Test
    public void fullscreenVideo_showsInContainer_declinesSecond_hidingRestores() {
        start();
        WebChromeClient chrome = web().getWebChromeClient();
        LinearLayout container = activity.findViewById(R.id.frFullScreen);
        View refresh = activity.findViewById(R.id.swipe_container);
        View video = new View(activity);
        List<String> hidden = new ArrayList<>();
        chrome.onShowCustomView(video, () -> hidden.add("first"));
        // The video goes to index 1 of the full-screen container, the swipe layout is hidden and
        // the orientation is set to landscape.
        assertSame(video, container.getChildAt(1));
        assertEquals(View.GONE, refresh.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        chrome.onShowCustomView(new View(activity), () -> hidden.add("second"));
        // While one view is showing, a second is refused: only its own hide callback runs, and it
        // runs at once.
        assertEquals(List.of("second"), hidden);

        chrome.onHideCustomView();
        // Hiding runs the first view's callback, removes the view and restores the layout and
        // portrait orientation.
        assertEquals(List.of("second", "first"), hidden);
        assertEquals(-1, container.indexOfChild(video));
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        View stopped = new View(activity);
        chrome.onShowCustomView(stopped, () -> hidden.add("stopped"));
        // Stopping the activity hides a showing custom view just as onHideCustomView does.
        controller.pause().stop();
        assertEquals(List.of("second", "first", "stopped"), hidden);
        assertEquals(-1, container.indexOfChild(stopped));
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void recreation_keepsHistory_withoutLoadingHomeAgain() {
        start();
        controller.recreate();
        webView = controller.get().findViewById(R.id.webview);
        // The recreated web view loads nothing, so its state is restored instead of the home page
        // being loaded again.
        assertNull(web().getLastLoadedUrl());

        web().pushEntryToHistory(HOME);
        web().pushEntryToHistory("https://m.ok.ru/feed");
        controller.recreate();
        webView = controller.get().findViewById(R.id.webview);
        // The history in the shadow survives recreation: the current item is the second entry, and
        // back is possible.
        assertEquals("https://m.ok.ru/feed", webView.copyBackForwardList().getCurrentItem().getUrl());
        assertTrue(webView.canGoBack());
    }
}
