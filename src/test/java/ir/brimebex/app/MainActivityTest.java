package ir.brimebex.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.callbacks.WebBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String INDEX = "https://app.example/index.html", OFFLINE = "file:///android_asset/offline.html",
            NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void answer(MainActivity a, String perm, boolean granted) {
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{perm}, r.intent.getStringArrayExtra(NAMES));
        if (granted) shadowOf(a.getApplication()).grantPermissions(perm);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra(NAMES, new String[]{perm})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1}));
        idle();
    }

    static WebResourceRequest req(String url, boolean main) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, x) -> m.getName().equals("getUrl") ? Uri.parse(url) : main);
    }

    @Test public void startLoadsIndexUnderSplashThenFadesAfterPageFinished() {
        MainActivity a = start();
        WebView w = a.webView;
        assertEquals(INDEX, shadowOf(w).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.splashView.getVisibility());
        shadowOf(w).getWebViewClient().onPageFinished(w, INDEX);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, a.splashView.getVisibility());
    }

    @Test public void lockShowsOnlyOnSecureDeviceAndSuccessfulPromptHidesIt() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("brimebex", 0).edit().putBoolean("biometric", true).putString("token", "t").commit();
        assertEquals(View.GONE, start().lockView.getVisibility());
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.lockView.getVisibility());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "x");
        idle();
        assertEquals(View.VISIBLE, a.lockView.getVisibility());
        ViewGroup box = (ViewGroup) a.lockView.getChildAt(0);
        box.getChildAt(box.getChildCount() - 1).performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(View.GONE, a.lockView.getVisibility());
    }

    @Test public void backGoesBackInHistoryElseFinishes() {
        MainActivity a = start();
        shadowOf(a.webView).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.webView).setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void failedAppPageShowsOfflineUntilNetworkReturns() {
        MainActivity a = start();
        WebView w = a.webView;
        WebViewClient c = shadowOf(w).getWebViewClient();
        String p = "https://app.example/a.html";
        w.loadUrl(p);
        a.networkCallback.onAvailable(null);
        c.onReceivedError(w, req("https://app.example/x.js", false), null);
        c.onReceivedError(w, req("https://other.example/", true), null);
        idle();
        assertEquals(p, shadowOf(w).getLastLoadedUrl());
        c.onReceivedError(w, req(p, true), null);
        assertEquals(OFFLINE, shadowOf(w).getLastLoadedUrl());
        a.networkCallback.onAvailable(null);
        idle();
        assertEquals(INDEX, shadowOf(w).getLastLoadedUrl());
        c.onPageStarted(w, INDEX, null);
        w.loadUrl(p);
        a.networkCallback.onAvailable(null);
        idle();
        assertEquals(p, shadowOf(w).getLastLoadedUrl());
        c.onPageFinished(w, OFFLINE);
        a.networkCallback.onAvailable(null);
        idle();
        assertEquals(INDEX, shadowOf(w).getLastLoadedUrl());
    }

    @Test public void injectedScriptRunsOnAppPagesOnly() {
        MainActivity a = start();
        WebView w = a.webView;
        assertTrue(a.injectScript.contains("__avX"));
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://app.example.evil.com/");
        assertNotEquals(a.injectScript, shadowOf(w).getLastEvaluatedJavascript());
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://app.example/p.html");
        assertEquals(a.injectScript, shadowOf(w).getLastEvaluatedJavascript());
    }

    static class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    @Test public void imageChooserAsksCameraFirstThenOffersCaptureAndReturnsItsUri() throws Exception {
        Field f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        MainActivity a = start();
        WebChromeClient cc = shadowOf(a.webView).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        cc.onShowFileChooser(a.webView, got::add, new Params());
        answer(a, CAMERA, false);
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
        assertNull(r.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        cc.onShowFileChooser(a.webView, got::add, new Params());
        assertNull(got.get(0));
        r = shadowOf(a).getNextStartedActivityForResult();
        Intent cam = (Intent) r.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(out.toString().startsWith("content://ir.brimebex.app.files/"));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, got.get(1));
        cc.onShowFileChooser(a.webView, got::add, new Params());
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got.get(2));
    }

    static class Req extends PermissionRequest {
        final String origin;
        String answer;
        Req(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] r) { answer = String.join(",", r); }
        public void deny() { answer = "deny"; }
    }

    @Test public void webCameraRequestFollowsPermissionAndOrigin() {
        MainActivity a = start();
        WebChromeClient cc = shadowOf(a.webView).getWebChromeClient();
        Req other = new Req("https://other.example/"), asked = new Req("https://app.example/"), held = new Req("https://app.example/");
        cc.onPermissionRequest(other);
        assertEquals("deny", other.answer);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        cc.onPermissionRequest(asked);
        assertNull(asked.answer);
        answer(a, CAMERA, false);
        assertEquals("deny", asked.answer);
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        cc.onPermissionRequest(held);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, held.answer);
    }

    @Test public void speechStartAsksMicThenListensOrReportsNotAllowed() {
        MainActivity a = start();
        WebBridge b = (WebBridge) shadowOf(a.webView).getJavascriptInterface("BrimebexNative");
        b.speechStart("fa-IR", true);
        idle();
        answer(a, RECORD_AUDIO, false);
        String js = shadowOf(a.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("__avSR") && js.contains("\"not-allowed\""));
        assertNull(a.speechRecognizer);
        b.speechStart("en-US", true);
        idle();
        answer(a, RECORD_AUDIO, true);
        Intent i = shadowOf(a.speechRecognizer).getLastRecognizerIntent();
        assertEquals("en-US", i.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(i.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
    }

    @Test public void settingsDialogSavesTogglesButNoBiometricWithoutScreenLock() {
        MainActivity a = start();
        ((WebBridge) shadowOf(a.webView).getJavascriptInterface("BrimebexNative")).openSettings();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        lv.performItemClick(null, 1, 1);
        lv.performItemClick(null, 2, 2);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("{biometric=false, instant=false, notify=true}",
                new java.util.TreeMap<>(a.prefs.getAll()).toString());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Feed.LiveService.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
