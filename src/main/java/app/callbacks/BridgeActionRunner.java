/*
 * Runnable that carries out one argument-free bridge request on the activity, chosen by mode. The
 * modes stop, start or cancel speech recognition, launch the contacts, call log and microphone
 * permission requests, open the audio, folder and contact pickers, or show failure toasts. A
 * picker that cannot launch answers the page at once with an empty result, so its waiting callback
 * is still resolved.
 */
package app.callbacks;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.widget.Toast;

import ir.brimebex.app.MainActivity;

public final class BridgeActionRunner implements Runnable {

    public final WebBridge host;
private final int mode;
public BridgeActionRunner(WebBridge host, int mode) { this.mode = mode; this.host = host; }
@Override
public void run() {
    switch (mode) {
    case 0: {
        // A null recognizer means nothing is listening, so there is nothing to stop.
        android.speech.SpeechRecognizer sr = host.activity.speechRecognizer;
        if (sr != null) sr.stopListening();
        break;
    }
    case 1:
        Toast.makeText(host.activity, "ارسال فایل ناموفق بود", Toast.LENGTH_SHORT).show();
        break;
    case 2: {
                    try {
                        // Launch failures are swallowed, and the page then gets no permission
                        // answer from this runnable.
                        host.activity.contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS);
                    } catch (Exception ignored) {
                    }
                    break;
                }
    case 3: {
    MainActivity act = host.activity;
    try {
        // Read and persistable grants let the chosen audio stay readable later, if the activity
        // takes the persistable grant.
        act.audioPickLauncher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    } catch (Exception ignored) {
        // The empty JSON object tells the page that no file was picked.
        act.postCallback("file", "{}");
    }
        break;
    }
    case 4: {
                    try {
                        // Both permissions are requested in a single prompt.
                        host.activity.callLogPermissionLauncher.launch(new String[]{
                                Manifest.permission.READ_CALL_LOG,
                                Manifest.permission.READ_PHONE_STATE});
                    } catch (Exception ignored) {
                    }
                    break;
                }
    case 5: {
    MainActivity act = host.activity;
    try {
        act.contactPickLauncher.launch(new Intent(Intent.ACTION_PICK,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
    } catch (Exception ignored) {
        // Calling __avContact with two empty strings reports an empty pick; the existence check
        // and the try keep a missing handler from throwing in the page.
        act.webView.evaluateJavascript(
            "try{window.__avContact&&window.__avContact('','')}catch(e){}", null);
    }
        break;
    }
    case 6:
        Toast.makeText(host.activity, "ذخیره‌ی فایل ناموفق بود", Toast.LENGTH_SHORT).show();
        break;
    case 7: {
    MainActivity act = host.activity;
    try {
        // The prefix and persistable grants cover every document below the chosen tree.
        act.folderPickLauncher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
    } catch (Exception ignored) {
        // This failure reply matches a cancelled pick: ok is false and the name is empty.
        act.postCallback("folder", "{\"ok\":false,\"name\":\"\"}");
    }
        break;
    }
    case 8: {
    MainActivity act = host.activity;
    if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
        // speechPending records that listening should start once the microphone permission result
        // arrives.
        act.speechPending = true;
        act.micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
    } else {
        act.startSpeechRecognition();
    }
        break;
    }
    // Any other mode cancels recognition and discards its results, unlike mode 0, which stops it.
    default: {
        android.speech.SpeechRecognizer sr = host.activity.speechRecognizer;
        if (sr != null) sr.cancel();
    }
    }
}
}
