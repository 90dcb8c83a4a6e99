/*
 * Relays a WebView's page events to two callbacks. A page start shows progress on the MainView and
 * a page finish hides it. A load error asks the WebErrorCallback for an error page, and the page
 * is chosen by whether the device is online at that moment.
 */
package elmefen.com.ok.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import elmefen.com.ok.NetUtils;
import elmefen.com.ok.callbacks.MainView;
import elmefen.com.ok.callbacks.WebErrorCallback;

/**
 * Shows the loading dialog while a page loads, and an error page when the page fails to load.
 */
public class CustomWebViewClient extends WebViewClient {

    private final MainView view;
    private final WebErrorCallback errorCallback;

    public CustomWebViewClient(MainView view, WebErrorCallback errorCallback) {
        this.view = view;
        this.errorCallback = errorCallback;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        view.showProgress();
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        view.hideProgress();
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // Online at the time of the error gives 2, which the activity test expects to show the
        // server error page; offline gives 1, the offline page. The error code, description and
        // URL that WebView reports are not passed on.
        errorCallback.showErrorPage(NetUtils.isOnline(webView.getContext()) ? 2 : 1);
    }
}
