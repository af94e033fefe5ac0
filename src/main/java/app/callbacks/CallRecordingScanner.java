/*
 * Runnable that answers a numeric bridge request through postResult, chosen by mode. Mode 0
 * returns call log JSON since a given time. Mode 1 returns contacts JSON. Any other mode lists the
 * audio files in the saved recordings folder. The three-argument constructor always picks mode 0,
 * while the four-argument one takes the mode explicitly. Each branch truncates the double value to
 * a long before using it.
 */
package app.callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;

import ir.brimebex.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CallRecordingScanner implements Runnable {

    public final int callbackId;
    public final double value;
public final WebBridge host;
private final int mode;
public CallRecordingScanner(WebBridge host, double value, int callbackId) { mode = 0; this.host = host;  this.value = value; this.callbackId = callbackId; }
@Override
public void run() {
    switch (mode) {
    case 0: {
        MainActivity a = host.activity;
        long sinceSec = (long) this.value;
        String json = "[]";
        // Any failure while reading the call log resolves an empty array instead of an error.
        try { json = CallsHelper.getCallLogJson(a, sinceSec); } catch (Exception ignored) {}
        MainActivity.postResult(a, callbackId, json);
        break;
    }
    case 1: {
        MainActivity a = host.activity;
        // The value is passed on as a long without any scaling.
        String json = CallsHelper.fetchContactsJson(a, (long) this.value);
        MainActivity.postResult(a, callbackId, json);
        break;
    }
    default: {
                    MainActivity activity = host.activity;
                    final long since = (long) this.value;

                    // This fallback is sent only if building the JSON reply itself throws.
                    String result = "{\"ok\":false}";
                    // Every reply, success or error, is built on this one object.
                    JSONObject error = new JSONObject();
                    try {
                        SharedPreferences prefs = activity.getSharedPreferences("brimebex_callrec", Context.MODE_PRIVATE);
                        String tree = prefs.getString("tree", "");
                        // An empty tree means no folder has been picked, so the reply is ok false
                        // with error no_folder.
                        if (tree.isEmpty()) {
                            result = error.put("ok", false).put("error", "no_folder").toString();
                        } else {
                            Uri treeUri = Uri.parse(tree);
                            String docId = DocumentsContract.getTreeDocumentId(treeUri);
                            java.util.ArrayList<JSONObject> found = new java.util.ArrayList<>();
                            // The scan takes milliseconds, the value arrives in seconds.
                            CallsHelper.collectAudioFiles(activity.getContentResolver(), treeUri, docId, 1000L * since, found, 0);
                            // After sorting with ModifiedDescComparator, the cap keeps the first
                            // 2000 entries in that order.
                            java.util.Collections.sort(found, new ModifiedDescComparator());
                            JSONArray arr = new JSONArray();
                            int cap = Math.min(found.size(), 2000);
                            for (int i = 0; i < cap; i++) arr.put(found.get(i));
                            result = error.put("ok", true).put("files", arr).toString();
                        }
                    } catch (SecurityException se) {
                        try { result = error.put("ok", false).put("error", "permission").toString(); } catch (Exception ignored) {}
                    } catch (Exception e) {
                        try { result = error.put("ok", false).put("error", "scan").toString(); } catch (Exception ignored) {}
                    }
                    MainActivity.postResult(activity, callbackId, result);
                    break;
                }
}
}

    /**
     * This constructor takes callbackId before value, the reverse of the mode 0 constructor.
     */
    public CallRecordingScanner(WebBridge host, int callbackId, double value, int mode) { this.mode = mode; this.host = host;
                    this.callbackId = callbackId; this.value = value; }
}
