/*
 * Runnable that WebBridge hands to the activity's background executor for file, asset and key
 * work, chosen by mode. Mode 0 saves a blob download (name, mime, base64 data) into the public
 * Downloads folder, mode 1 writes a file to share under cacheDir/share and offers it through the
 * FileProvider, mode 2 reads the asset named by name for the QR script. Mode 3 stores the calls
 * server's base (name) and its key (data), encrypted, and answers whether they were saved. Any
 * other mode answers what the app keeps for the page in brimebex_calls_bg, reading open and the
 * quick-button results once.
 */
package app.callbacks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import androidx.core.content.FileProvider;

import ir.brimebex.app.CallsBg;
import ir.brimebex.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BridgeTask implements Runnable {
    public final WebBridge host;
    public final int callbackId;
    public final String name, mime, data;
    private final int mode;
    public BridgeTask(WebBridge host, int callbackId, String name, String mime, String data, int mode) {
        this.mode = mode; this.host = host; this.callbackId = callbackId; this.name = name; this.mime = mime; this.data = data;
    }

    // نوشتن داده‌ی base64 زیر نام فایل (بی‌مسیر)؛ پوشه در صورت نبود ساخته می‌شود
    File write(File dir) throws Exception {
        dir.mkdirs();
        File file = new File(dir, new File(name).getName());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(data, Base64.DEFAULT));
        }
        return file;
    }

    @Override public final void run() {
        MainActivity a = host.activity;
        switch (mode) {
            case 0: // دانلود Blob
                try {
                    File file = write(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                    MediaScannerConnection.scanFile(a, new String[]{file.getPath()}, new String[]{mime}, null);
                    a.mainHandler.post(new ActionRunner(host, file.getName(), 3));
                } catch (Exception e) {
                    a.mainHandler.post(new BridgeActionRunner(host, 6));
                }
                return;
            case 1: // ارسال فایل
                try {
                    Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".files", write(new File(a.getCacheDir(), "share")));
                    Intent send = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    a.mainHandler.post(new ChooserLauncher(host, send, 1));
                } catch (Exception e) {
                    a.mainHandler.post(new BridgeActionRunner(host, 1));
                }
                return;
            case 2:
                a.mainHandler.post(new ActionRunner(host, a.readAsset(name), 1));
                return;
            case 3: { // سرور تماس‌ها؛ کلید مانند loadApiKey: base64(iv):base64(رمز)
                boolean ok = false;
                String base = CallsHelper.sanitizeBaseUrl(name);
                if (base != null && data != null) {
                    try {
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        cipher.init(Cipher.ENCRYPT_MODE, CallsHelper.getOrCreateSecretKey());
                        byte[] ct = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
                        String key = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
                        ok = a.getSharedPreferences("brimebex_calls", Context.MODE_PRIVATE).edit().putString("base", base).putString("key", key).commit();
                    } catch (Exception ignored) { }
                }
                MainActivity.postResult(a, callbackId, ok ? "true" : "false");
                return;
            }
            default: { // وضعیت تماس‌ها برای صفحه
                String result = "{}";
                // Locked like CallsBg.Action, so a result kept meanwhile is not dropped unread.
                synchronized (CallsBg.class) {
                    SharedPreferences p = CallsHelper.getCallsBgPrefs(a);
                    try {
                        result = new JSONObject().put("open", p.getString("open", ""))
                            .put("results", new JSONArray(p.getString("results", "[]")))
                            .put("events", new JSONArray(p.getString("events", "[]")))
                            .put("keyError", p.getString("keyError", "")).toString();
                        p.edit().remove("open").remove("results").commit();
                    } catch (Exception ignored) { }
                }
                MainActivity.postResult(a, callbackId, result);
            }
        }
    }
}
