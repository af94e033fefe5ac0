/*
 * Runnable posted to the activity's main handler that does one page step, chosen by mode. Mode 0
 * answers the page's pending call number name with payload (a JSON value), mode 1 hands a picker's
 * result (name "file" or "folder", a JSON payload) to the page, mode 2 runs payload as a script.
 * Mode 3 follows the network's return: it reloads the start page when the load failed or the
 * offline page shows. Any other mode gives the WebView back its dark background after printing.
 */
package app.callbacks;

import ir.brimebex.app.MainActivity;

import org.json.JSONObject;

public final class PageAction implements Runnable {
    public final MainActivity activity;
    public final String name;
    public final String payload;
    private final int mode;
    public PageAction(MainActivity activity, String name, String payload, int mode) { this.mode = mode; this.activity = activity; this.name = name; this.payload = payload; }
    @Override public final void run() {
        switch (mode) {
            case 0: // پاسخ فراخوانی در انتظار صفحه
                activity.webView.evaluateJavascript("try{window.__avX&&window.__avX(" + name + "," + payload + ")}catch(e){}", null);
                return;
            case 1: // نتیجهٔ انتخاب‌گر
                activity.webView.evaluateJavascript("try{window.__avPick&&window.__avPick(" + JSONObject.quote(name) + "," + payload + ")}catch(e){}", null);
                return;
            case 2:
                activity.webView.evaluateJavascript(payload, null);
                return;
            case 3: // بازگشت شبکه
                if (activity.loadFailed || activity.offlineShown) new DelayedAction(activity, 3).run();
                return;
            default: // پایان چاپ
                activity.webView.setBackgroundColor(-14532796);
        }
    }
}
