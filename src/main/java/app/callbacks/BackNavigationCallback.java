/*
 * The back key: goes back in the WebView's history while it can, else lets the activity finish.
 */
package app.callbacks;

import androidx.activity.OnBackPressedCallback;

import ir.brimebex.app.MainActivity;

public final class BackNavigationCallback extends OnBackPressedCallback {
    public final MainActivity activity;
    public BackNavigationCallback(MainActivity activity) { super(true); this.activity = activity; }
    @Override public final void handleOnBackPressed() {
        if (activity.webView.canGoBack()) activity.webView.goBack();
        else activity.finish();
    }
}
