/*
 * Handles WebView download requests in two ways. A blob URL exists only inside the page, so a
 * script is injected that fetches the blob, reads it as a data URL and passes the base64 part,
 * with a guessed file name and MIME type, to a native save method. An HTTPS URL goes to the system
 * DownloadManager. Every other scheme is dropped without notice.
 */
package app.callbacks;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import ir.brimebex.app.MainActivity;

import org.json.JSONObject;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;
    public DownloadHandler(MainActivity a) { this.activity = a; }
    
    @Override public final void onDownloadStart(String url, String ua, String cd, String mime, long len) {
        // دانلود فایل — Blob از مسیر JS، بقیه از DownloadManager.
        MainActivity outer = this.activity;
        // The name is guessed from the URL, the Content-Disposition and the MIME type, and it is
        // used on both paths.
        String name = URLUtil.guessFileName(url, cd, mime);
        if (url.startsWith("blob:")) {
            // split(',')[1] drops the "data:...;base64," prefix and leaves only the base64
            // payload.
            String js = "(function(){var x=new XMLHttpRequest();x.open('GET',"
                + JSONObject.quote(url) + ");x.responseType='blob';x.onload=function(){"
                + "var r=new FileReader();r.onloadend=function(){BrimebexNative.save("
                + JSONObject.quote(name) + "," + JSONObject.quote(mime == null ? "application/octet-stream" : mime)
                + ",String(r.result).split(',')[1])};r.readAsDataURL(x.response)};x.send()})()";
            outer.webView.evaluateJavascript(js, null);
            return;
        }
        if (!url.startsWith("https://")) return;                    // فقط شبکهٔ امن
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        String cookie = CookieManager.getInstance().getCookie(url); // نشست سایت (احراز)
        if (cookie != null) req.addRequestHeader("Cookie", cookie);
        // The WebView's user agent is sent as well, so the server sees the same client as the page
        // did.
        req.addRequestHeader("User-Agent", ua);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        DownloadManager dm = (DownloadManager) outer.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(req);
        Toast.makeText(outer, "\u062f\u0627\u0646\u0644\u0648\u062f \u0634\u0631\u0648\u0639 \u0634\u062f", Toast.LENGTH_SHORT).show();
    }

}
