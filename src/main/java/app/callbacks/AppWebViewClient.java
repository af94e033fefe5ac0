/*
 * Keeps the activity's page state in step with WebView navigation. Page start and page finish
 * toggle the progress bar and the onAppPage, offlineShown and loadFailed flags. A main-frame error
 * on an app URL swaps in the bundled offline page. Finished app pages get the activity's injected
 * script before hideSplash runs. Any navigation that is not an app, file, blob or about URL
 * leaves the WebView for an external handler.
 */
package app.callbacks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ir.brimebex.app.MainActivity;

public final class AppWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A null URL counts as not being on the app page.
        activity.onAppPage = url != null && url.startsWith("https://app.example/");
        // Any page other than the offline one clears offlineShown, so the chrome client's progress
        // updates resume.
        if (!"file:///android_asset/offline.html".equals(url)) activity.offlineShown = false;
        activity.progressBar.setProgress(0);
        activity.progressBar.setVisibility(!activity.progressEnabled || "file:///android_asset/offline.html".equals(url)
            ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
        // The offline page still runs hideSplash but never receives the injected script.
        if ("file:///android_asset/offline.html".equals(url)) {
            activity.offlineShown = true;
            MainActivity.hideSplash(activity);
            return;
        }
        // Once onReceivedError sets loadFailed, nothing in this class clears it, so later finishes
        // skip both the script and hideSplash.
        if (!activity.loadFailed) {
            if (url != null && url.startsWith("https://app.example/")) {
                view.evaluateJavascript(activity.injectScript, null);
            }
            MainActivity.hideSplash(activity);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        Context act = activity;
        if (MainActivity.isAppUri(uri) || "file".equals(scheme)
                || "blob".equals(scheme) || "about".equals(scheme)) {
            // Returning false lets the WebView load these URLs itself.
            return false;
        }
        // Links outside the app are handed to another application.
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, "برنامه‌ای برای باز کردن این لینک نیست",
                Toast.LENGTH_SHORT).show();
        }
        // True is returned even when no app could open the link, so the WebView never navigates
        // there.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures and failures from other origins are ignored; only a failed main app
        // page is replaced.
        if (request.isForMainFrame() && MainActivity.isAppUri(request.getUrl())) {
            activity.loadFailed = true;
            activity.offlineShown = true;
            view.loadUrl("file:///android_asset/offline.html");
        }
    }
}
