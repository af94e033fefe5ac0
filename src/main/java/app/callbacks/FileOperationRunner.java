/*
 * Runnable that performs one callback-based bridge request and always ends with postResult
 * for its callbackId. Mode 0 plays an audio content URI. Mode 1 looks up contact names for a list
 * of phone numbers. Any other mode deletes a document under the saved recordings folder. Each
 * branch starts from a failure value, either false or an empty object, and replaces it only on
 * success, so errors and refused permissions still answer the page.
 */
package app.callbacks;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;

import ir.brimebex.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FileOperationRunner implements Runnable {

    public final String data;
    public final WebBridge host;
public final int callbackId;
private final int mode;
public FileOperationRunner(WebBridge host, int callbackId, String data, int mode) { this.mode = mode; this.host = host; this.callbackId = callbackId; this.data = data; }
@Override
public void run() {
    switch (mode) {
    case 0: {
        String uriStr = this.data;
        MainActivity a = host.activity;
        String result = "false";
        // Locking on CallsHelper.class serializes access to the shared player and playingItem, so
        // two play requests cannot leave two players running.
        synchronized (CallsHelper.class) {
            // Any earlier playback stops first, even when the new URI turns out not to be
            // playable.
            CallsHelper.stopPlayback();
            try {
                // Only content URIs are played; anything else resolves false without creating a
                // player.
                if (uriStr != null && uriStr.startsWith("content://")) {
                    android.media.MediaPlayer mp = new android.media.MediaPlayer();
                    CallsHelper.player = mp;
                    mp.setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA).build());
                    mp.setDataSource(a, android.net.Uri.parse(uriStr));
                    // prepare is synchronous: it blocks this thread until the source is ready and
                    // throws if the source cannot be read.
                    mp.prepare();
                    mp.setOnCompletionListener(new MediaCompletionListener());
                    mp.start();
                    CallsHelper.playingItem = uriStr;
                    result = "true";
                }
            } catch (Exception e) {
                // If setup or start throws, shared playback state is reset and the reply is false.
                CallsHelper.stopPlayback();
                result = "false";
            }
        }
        MainActivity.postResult(a, callbackId, result);
        break;
    }
    case 1: {
        String query = this.data;
        MainActivity a = host.activity;
        JSONObject out = new JSONObject();
        // Maps the requested phone numbers to contact names.
        if (a.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                java.util.HashSet<String> want = new java.util.HashSet<>();
                // A null query counts as an empty list, which leaves want empty and skips the
                // contacts query.
                JSONArray ws = new JSONArray(query == null ? "[]" : query);
                // At most 5000 numbers are read, and numbers that normalize to an empty string are
                // dropped.
                for (int i = 0; i < ws.length() && i < 5000; i++) {
                    String n = CallsHelper.normalizePhoneNumber(ws.optString(i));
                    if (!n.isEmpty()) want.add(n);
                }
                if (!want.isEmpty()) {
                    android.database.Cursor cr = a.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                        null, null, null);
                    if (cr != null) try {
                        int c = 0;
                        // c is compared before it increments, so at most 50000 contact rows are
                        // examined.
                        while (cr.moveToNext() && c++ < 50000) {
                            String num = CallsHelper.normalizePhoneNumber(cr.getString(0));
                            String name = cr.getString(1);
                            // The first matching contact for a number wins; out.has skips later
                            // duplicates.
                            if (!num.isEmpty() && name != null && !name.isEmpty()
                                    && want.contains(num) && !out.has(num)) {
                                // Names are cut to 80 characters.
                                if (name.length() > 80) name = name.substring(0, 80);
                                out.put(num, name);
                            }
                        }
                    } finally {
                        cr.close();
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Example: a query of two numbers where only one matches a contact resolves an object with
        // one key, the normalized number, mapped to that name; without the permission it resolves
        // {}.
        MainActivity.postResult(a, callbackId, out.toString());
        break;
    }
    default: {
        String uriStr = this.data;
        MainActivity a = host.activity;
        String result = "false";
        // Only documents inside the chosen recordings folder may be deleted.
        try {
            // An empty saved tree means no folder was chosen, so nothing is deleted and false is
            // sent.
            String tree = CallsHelper.getCallRecPrefs(a).getString("tree", "");
            if (!tree.isEmpty() && uriStr != null
                    && uriStr.startsWith(tree + "/document/")) {
                boolean ok = DocumentsContract.deleteDocument(
                    a.getContentResolver(), android.net.Uri.parse(uriStr));
                // A failed delete or any thrown exception leaves the reply as false.
                result = ok ? "true" : "false";
            }
        } catch (Exception ignored) {
        }
        MainActivity.postResult(a, callbackId, result);
    }
    }
}
}
