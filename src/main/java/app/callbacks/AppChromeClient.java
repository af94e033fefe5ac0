/*
 * Routes WebView chrome events into the activity. Page progress drives the shared progress bar.
 * File chooser requests are stored on the activity and opened after any camera permission prompt.
 * Media capture requests from app origins are either granted at once or kept in
 * pendingPermissionRequest while the missing Android permissions are requested. The activity's
 * launchers and grantMediaPermissions finish the flows that start here.
 */
package app.callbacks;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ir.brimebex.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class AppChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public AppChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Progress is ignored when it is disabled or while the offline page is shown, which keeps
        // the bar hidden there.
        if (!activity.progressEnabled || activity.offlineShown) return;
        activity.progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        activity.progressBar.setProgress(progress);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                     FileChooserParams params) {
        MainActivity act = activity;
        // Only one chooser callback is kept; an older pending one is answered with null so its
        // page is not left waiting.
        if (act.filePathCallback != null) act.filePathCallback.onReceiveValue(null);
        act.filePathCallback = callback;
        act.fileChooserParams = params;
        String[] types = params.getAcceptTypes();
        boolean imageRequest = false;
        for (String t : types) if (t != null && t.startsWith("image")) imageRequest = true;
        // Image pickers may offer the camera, which needs its permission first.
        if (imageRequest && act.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            act.cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            // Returning true claims the request; the stored callback is answered later from the
            // activity, after the permission result.
            return true;
        }
        act.openFileChooser(imageRequest);
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Requests from any other origin are refused and never touch the pending request.
        if (!MainActivity.isAppUri(request.getOrigin())) {
            request.deny();
            return;
        }
        MainActivity act = activity;
        act.pendingPermissionRequest = request;
        List<String> missing = new ArrayList<>();
        // Example: a request for video and audio, with only the microphone granted, adds just
        // CAMERA to missing; other resource kinds add nothing.
        for (String res : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)
                    && act.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
                missing.add(Manifest.permission.CAMERA);
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)
                    && act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED)
                missing.add(Manifest.permission.RECORD_AUDIO);
        }
        // With nothing missing, the request is granted at once; otherwise the result of the
        // permission launcher decides.
        if (missing.isEmpty()) act.grantMediaPermissions();
        else act.webPermissionLauncher.launch(missing.toArray(new String[0]));
    }
}
