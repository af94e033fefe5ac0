/*
 * Sends activity results and permission answers back to MainActivity, choosing a branch by the
 * kind fixed at construction. File, contact and folder picks are read through the ContentResolver
 * and turned into JSON or JavaScript calls on the activity's WebView. Permission answers go either
 * to the page or to activity methods. The object given to onActivityResult must match the kind: an
 * ActivityResult for kinds 0, 3, 4 and the default branch, a Boolean for 2, 6 and 7, and nothing
 * is read for 1, 5 and 8.
 */
package app.callbacks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import ir.brimebex.app.MainActivity;

import org.json.JSONObject;

// نتایج اکتیویتی و مجوزها برای MainActivity
public final class ActivityResultHandler implements ActivityResultCallback {
    public final int kind;
    public final MainActivity owner;
    public ActivityResultHandler(MainActivity owner, int kind) { this.kind = kind; this.owner = owner; }
    @Override public void onActivityResult(Object o) {
        MainActivity a = this.owner;
        switch (this.kind) {
            case 0: { ActivityResult r = (ActivityResult) o; // فایل انتخاب‌شده
        // Only RESULT_OK (-1) with data yields a URI. A cancelled pick sends the empty object "{}"
        // as its payload.
        Uri u = (r.getResultCode() == Activity.RESULT_OK && r.getData() != null) ? r.getData().getData() : null;
        String payload = "{}";
        if (u != null) {
            // Keeps read access across restarts. Providers that offer no persistable grant throw
            // here, and that is ignored so the metadata can still be read.
            try { a.getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignore) {}
            JSONObject json = new JSONObject();
            try {
                // Fixed fallback name, used when the provider returns no display name.
                String name = "\u0636\u0628\u0637";
                long size = 0, mod = 0;
                Cursor c = a.getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
                try { if (c != null && c.moveToFirst()) { String n = c.getString(0); if (n != null) name = n; size = c.getLong(1); } } finally { if (c != null) c.close(); }
                try {
                    Cursor c2 = a.getContentResolver().query(u, new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null);
                    // The last-modified value is in milliseconds, so dividing by 1000 gives
                    // seconds, e.g. 5500 becomes 5. A provider without this column throws, and mod
                    // stays 0.
                    try { if (c2 != null && c2.moveToFirst()) mod = c2.getLong(0) / 1000L; } finally { if (c2 != null) c2.close(); }
                } catch (Exception ignore) {}
                // Any exception while building the JSON leaves the payload as "{}".
                payload = json.put("uri", u.toString()).put("name", name).put("size", size).put("mod", mod).toString();
            } catch (Exception ignore) {}
        }
        a.postCallback("file", payload);
            return;
        }
            case 1: { // مجوز تماس‌ها
        // Checks the permission again instead of trusting the request result. The sync is
        // scheduled only when the permission is held.
        boolean granted = CallsHelper.hasCallLogPermission(a);
        if (granted) {
            CallsHelper.scheduleCallsSync(a);
        }
        // The page callback is optional: the && guard skips it when it is undefined, and try/catch
        // keeps page errors from escaping.
        String js = "try{window.__avCallsPerm&&window.__avCallsPerm(" + (granted ? "true" : "false") + ")}catch(e){}";
        a.webView.evaluateJavascript(js, null);
            return;
        }
            case 2: { Boolean g = (Boolean) o; // مجوز مخاطبین
        String js = "try{window.__avContactsPerm&&window.__avContactsPerm(" + (g ? "true" : "false") + ")}catch(e){}";
        a.webView.evaluateJavascript(js, null);
            return;
        }
            case 3: { ActivityResult r = (ActivityResult) o; // انتخاب‌گر فایل وب‌ویو
        // Answers only when the WebView is waiting. The callback is then cleared, so it is
        // answered exactly once. A null array tells the page the pick was cancelled.
        if (a.filePathCallback != null) {
            Uri[] res = null;
            if (r.getResultCode() == Activity.RESULT_OK) {
                if (r.getData() != null && (r.getData().getData() != null || r.getData().getClipData() != null)) {
                    res = WebChromeClient.FileChooserParams.parseResult(r.getResultCode(), r.getData());
                } else if (a.cameraImageUri != null) {
                    res = new Uri[]{a.cameraImageUri};
                }
            }
            a.filePathCallback.onReceiveValue(res);
            a.filePathCallback = null;
            a.cameraImageUri = null;
        }
            return;
        }
            case 4: { ActivityResult r = (ActivityResult) o; // انتخاب مخاطب
        String n = "", p = "";
        // Name and number default to empty strings, so the page always gets two string arguments,
        // even on cancel or query failure.
        if (r.getResultCode() == Activity.RESULT_OK && r.getData() != null && r.getData().getData() != null) {
            try {
                Cursor c = a.getContentResolver().query(r.getData().getData(),
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
                try {
                    if (c != null && c.moveToFirst()) {
                        n = c.getString(0) != null ? c.getString(0) : "";
                        p = c.getString(1) != null ? c.getString(1) : "";
                    }
                } catch (Exception ignore) {} finally { if (c != null) c.close(); }
            } catch (Exception ignore) {}
        }
        // JSONObject.quote turns both values into escaped JavaScript string literals, so quotes in
        // a contact name cannot break the script.
        String js = "try{window.__avContact&&window.__avContact(" + JSONObject.quote(n) + "," + JSONObject.quote(p) + ")}catch(e){}";
        a.webView.evaluateJavascript(js, null);
            return;
        }
            case 5: {
        a.grantMediaPermissions();
            return;
        }
            case 6: { Boolean g = (Boolean) o;
        a.openFileChooser(g);
            return;
        }
            case 7: { Boolean g = (Boolean) o; // مجوز میکروفون برای تشخیص گفتار
        // Speech starts only if a request is pending. A denial then reports "not-allowed", and the
        // pending flag is cleared either way.
        if (g && a.speechPending) a.startSpeechRecognition();
        else if (a.speechPending) {
            a.sendSpeechResult("error", "not-allowed", "");
        }
        a.speechPending = false;
            return;
        }
            case 8: {
        a.updateNotifications();
            return;
        }
            default: { ActivityResult r = (ActivityResult) o; // پوشهٔ ضبط
        Uri tree = (r.getResultCode() == Activity.RESULT_OK && r.getData() != null) ? r.getData().getData() : null;
        boolean ok = false; String name = "";
        if (tree != null) {
            try {
                a.getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try { // نام خوانا از docId
                    String docId = DocumentsContract.getTreeDocumentId(tree);
                    // An id such as "primary:Recordings" yields "Recordings". An id with no colon
                    // is used whole.
                    int i = docId.indexOf(':');
                    name = i >= 0 ? docId.substring(i + 1) : docId;
                } catch (Exception ignore) {}
                // Fixed fallback label for when no name could be derived.
                if (name.isEmpty()) name = "\u067e\u0648\u0634\u0647\u200c\u06cc \u0627\u0646\u062a\u062e\u0627\u0628\u200c\u0634\u062f\u0647";
                // These values are saved only after the persistable read and write grant
                // succeeded, so a stored tree always has that grant.
                a.getSharedPreferences("brimebex_callrec", Context.MODE_PRIVATE)
                    .edit().putString("tree", tree.toString()).putString("name", name).apply();
                ok = true;
            } catch (Exception ex) { ok = false; }            // ناموفق
        }
        // Default reply, kept if building the JSON fails.
        String payload = "{\"ok\":false,\"name\":\"\"}";
        try {
            // The name is read back from preferences, so it matches what was just saved.
            payload = new JSONObject().put("ok", ok)
                .put("name", ok ? a.getSharedPreferences("brimebex_callrec", Context.MODE_PRIVATE)
                        .getString("name", "") : "").toString();
        } catch (Exception ignore) {}
        a.postCallback("folder", payload);
            return;
        }
        }
    }
}
