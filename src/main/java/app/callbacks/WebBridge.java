/*
 * The page's global BrimebexNative: one method a job. Work on the screen or the WebView is posted
 * to the activity's main handler, file, network and content work runs on its background executor,
 * and a call that answers takes the page's callback id first and answers through postResult.
 */
package app.callbacks;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import ir.brimebex.app.MainActivity;

public final class WebBridge {
    public final MainActivity activity;
    public WebBridge(MainActivity activity) { this.activity = activity; }

    /** دانلود Blob: ذخیره در پوشه‌ی عمومی دانلودها */
    @JavascriptInterface public void save(String name, String mime, String base64) {
        activity.backgroundExecutor.execute(new BridgeTask(this, 0, name, mime, base64, 0));
    }

    @JavascriptInterface public void shareText(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        activity.mainHandler.post(new ChooserLauncher(this, send, 0));
    }

    @JavascriptInterface public void shareFile(String name, String mime, String base64) {
        activity.backgroundExecutor.execute(new BridgeTask(this, 0, name, mime, base64, 1));
    }

    @JavascriptInterface public void print(String title) {
        activity.mainHandler.post(new ActionRunner(this, title, 2));
    }

    @JavascriptInterface public void loadQr() {
        activity.backgroundExecutor.execute(new BridgeTask(this, 0, "jsQR.js", "", "", 2));
    }

    /** توکن نشست؛ خالی یعنی خروج */
    @JavascriptInterface public void setToken(String token) {
        String t = token == null ? "" : token;
        activity.prefs.edit().putString("token", t).apply();
        activity.mainHandler.post(new ActionRunner(this, t, 0));
    }

    @JavascriptInterface public void openSettings() {
        activity.mainHandler.post(new DelayedAction(activity, 2));
    }

    @JavascriptInterface public void reload() {
        activity.mainHandler.post(new DelayedAction(activity, 3));
    }

    @JavascriptInterface public void speechStart(String language, boolean interim) {
        activity.speechLanguage = language;
        activity.partialResults = interim;
        activity.mainHandler.post(new BridgeActionRunner(this, 8));
    }

    @JavascriptInterface public void speechStop() {
        activity.mainHandler.post(new BridgeActionRunner(this, 0));
    }

    @JavascriptInterface public void speechCancel() {
        activity.mainHandler.post(new BridgeActionRunner(this, 9));
    }

    @JavascriptInterface public void contactsPermission() {
        activity.mainHandler.post(new BridgeActionRunner(this, 2));
    }

    @JavascriptInterface public void pickContact() {
        activity.mainHandler.post(new BridgeActionRunner(this, 5));
    }

    /** نام مخاطبان برای آرایه‌ی JSON شماره‌ها */
    @JavascriptInterface public void contactNames(int id, String numbers) {
        activity.backgroundExecutor.execute(new FileOperationRunner(this, id, numbers, 1));
    }

    @JavascriptInterface public void callLogPermission() {
        activity.mainHandler.post(new BridgeActionRunner(this, 4));
    }

    @JavascriptInterface public void callLog(int id, double since) {
        activity.backgroundExecutor.execute(new CallRecordingScanner(this, since, id));
    }

    /** آدرس و کلید سرور تماس‌ها؛ پاسخ: ذخیره شد یا نه */
    @JavascriptInterface public void setCallsServer(int id, String base, String key) {
        activity.backgroundExecutor.execute(new BridgeTask(this, id, base, "", key, 3));
    }

    @JavascriptInterface public void contactEvents(int id, double since) {
        activity.backgroundExecutor.execute(new CallRecordingScanner(this, id, since, 1));
    }

    @JavascriptInterface public void pickRecordingsFolder() {
        activity.mainHandler.post(new BridgeActionRunner(this, 7));
    }

    @JavascriptInterface public void recordings(int id, double since) {
        activity.backgroundExecutor.execute(new CallRecordingScanner(this, id, since, 2));
    }

    @JavascriptInterface public void playRecording(int id, String uri) {
        activity.backgroundExecutor.execute(new FileOperationRunner(this, id, uri, 0));
    }

    @JavascriptInterface public void stopRecording() {
        CallsHelper.stopPlayback();
    }

    @JavascriptInterface public void deleteRecording(int id, String uri) {
        activity.backgroundExecutor.execute(new FileOperationRunner(this, id, uri, 2));
    }

    @JavascriptInterface public void pickAudio() {
        activity.mainHandler.post(new BridgeActionRunner(this, 3));
    }

    /** نمایش اعلانِ نتیجه‌ی تماس و دکمه‌های سریع آن ({k, l}) */
    @JavascriptInterface public void setCallPrompts(boolean notify, String quick) {
        CallsHelper.getCallsBgPrefs(activity).edit().putBoolean("notify", notify).putString("quick", quick).apply();
    }

    /** آنچه اپ برای صفحه نگه داشته است؛ open و results یک بار خوانده می‌شوند */
    @JavascriptInterface public void callsState(int id) {
        activity.backgroundExecutor.execute(new BridgeTask(this, id, "", "", "", 4));
    }
}
