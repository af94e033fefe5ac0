/*
 * Hosts a single full-screen WebView that runs the app's web interface, layered under a timed
 * splash screen and an optional lock screen that is cleared by biometric or device-credential
 * authentication. onCreate builds every view in code, registers the result handlers, configures
 * the WebView and its bridge, and loads either a validated deep link or the default index page.
 * onPause records the time and onResume uses it to decide whether to lock again, then refreshes
 * notification scheduling. Work that must touch the UI or the page from other threads goes through
 * mainHandler, and the callback classes receive this activity so they can read and change its
 * public fields.
 */
package ir.brimebex.app;

import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.callbacks.ActivityResultHandler;
import app.callbacks.AnimatorUpdateHandler;
import app.callbacks.AppChromeClient;
import app.callbacks.AppWebViewClient;
import app.callbacks.BackNavigationCallback;
import app.callbacks.BiometricAuthCallback;
import app.callbacks.CallsHelper;
import app.callbacks.DelayedAction;
import app.callbacks.DownloadHandler;
import app.callbacks.InsetsPaddingListener;
import app.callbacks.MainActivityClickListener;
import app.callbacks.NetworkAvailableCallback;
import app.callbacks.PageAction;
import app.callbacks.SpeechRecognitionListener;
import app.callbacks.WebBridge;

public class MainActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAG = 0;
    public FrameLayout rootLayout;
    public FrameLayout splashView;
    public FrameLayout lockView;
    public ProgressBar progressBar;
    public ImageView logoView;
    public ValueAnimator pulseAnimator;
    /**
     * Set in onCreate just before the views are built; hideSplash measures the minimum splash
     * display time from this moment.
     */
    public long splashStartTime;
    /**
     * Set by hideSplash before it posts, so repeated calls while the dismissal is still pending
     * schedule nothing more.
     */
    public boolean splashDismissed;
    /**
     * While true, onResume skips the page's update check and onSaveInstanceState does not store
     * WebView state.
     */
    public boolean restoringState;
    public boolean pageReady;
    public long lastActionTime;
    /**
     * Stays 0 until the first onPause, so onResume never applies the relock timeout on the first
     * launch.
     */
    public long pausedAt;
    /**
     * Set before the prompt is shown; authenticateBiometric returns early while it is true, so
     * only one prompt is shown at a time.
     */
    public boolean authInProgress;
    /**
     * Volatile so that a write on one thread is seen by reads on other threads without extra
     * locking.
     */
    public volatile boolean backgroundBusy;
    /**
     * Text of the inject.js asset, read once in onCreate; it is an empty string when the asset
     * can't be read.
     */
    public String injectScript;
    public String pendingValue;
    public ConnectivityManager connectivityManager;
    public NetworkAvailableCallback networkCallback;
    public SharedPreferences prefs;
    /**
     * openFileChooser needs both this and fileChooserParams to be non-null; if launching fails, it
     * answers with null and clears this field so the page is not left waiting.
     */
    public ValueCallback filePathCallback;
    /**
     * Holds the FileProvider URI of the temporary camera file, or null when creating that file
     * failed.
     */
    public Uri cameraImageUri;
    /**
     * Answered at most once: grantMediaPermissions grants or denies it and then sets it back to
     * null.
     */
    public PermissionRequest pendingPermissionRequest;
    public WebChromeClient.FileChooserParams fileChooserParams;
    public SpeechRecognizer speechRecognizer;
    public boolean partialResults;
    public boolean continuousSpeech;
    /**
     * Listen once the microphone permission answers: set by the bridge's speech start, cleared by
     * the permission result.
     */
    public boolean speechPending;
    /**
     * The progress bar shows only while this is true.
     */
    public boolean progressEnabled = true;
    public boolean offlineShown;
    public boolean onAppPage;
    public boolean loadFailed;
    public boolean errorShown;
    public ActivityResultLauncher fileChooserLauncher;
    public ActivityResultLauncher contactPickLauncher;
    public ActivityResultLauncher folderPickLauncher;
    public ActivityResultLauncher audioPickLauncher;
    public ActivityResultLauncher webPermissionLauncher;
    public ActivityResultLauncher callLogPermissionLauncher;
    public ActivityResultLauncher contactsPermissionLauncher;
    public ActivityResultLauncher cameraPermissionLauncher;
    public ActivityResultLauncher micPermissionLauncher;
    public ActivityResultLauncher notificationLauncher;
    public WebView webView;
    /**
     * Bound to the main looper, so every task posted by hideSplash, postResult, postCallback and
     * sendSpeechResult runs on the UI thread.
     */
    public final Handler mainHandler;
    public String speechLanguage;
    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     */
    public final ExecutorService backgroundExecutor;

    public MainActivity() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.speechLanguage = "fa-IR";
        this.backgroundExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Example: called 250 ms after splashStartTime gives a delay of 450 ms, while a call 1000 ms
     * after start gives max(0, -300) = 0 and the action is posted without delay.
     */
    public static void hideSplash(final MainActivity activity) {
        if (activity.splashDismissed) {
            return;
        }
        // Keep the splash screen visible for at least 700 ms after start
        final long delay = Math.max(0L, 700L - (System.currentTimeMillis() - activity.splashStartTime));
        activity.splashDismissed = true;
        activity.mainHandler.postDelayed(new DelayedAction(activity, 0), delay);
    }

    public static void postResult(final MainActivity activity, final int code, final String message) {
        activity.mainHandler.post(new PageAction(activity, String.valueOf(code), message, 0));
    }

    /**
     * Accepts only a non-null URI whose scheme matches the app's fixed https base and whose host
     * matches it exactly, so a subdomain or a plain http link returns false.
     */
    public static boolean isAppUri(final Uri uri) {
        return uri != null && Uri.parse("https://app.example").getScheme().equals(uri.getScheme()) && "app.example".equals(uri.getHost());
    }

    /**
     * If the device has no secure lock, the prompt can't be shown, so the lock overlay is hidden
     * instead of leaving the user stuck behind it.
     */
    public final void authenticateBiometric() {
        if (this.authInProgress || !this.isDeviceSecure()) {
            if (!this.isDeviceSecure()) {
                this.lockView.setVisibility(View.GONE);
            }
            return;
        }
        this.authInProgress = true;
        final BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this).setTitle("\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0622\u0648\u06cc\u062f\u0627\u062f").setSubtitle("\u0628\u0631\u0627\u06cc \u0648\u0631\u0648\u062f\u060c \u0647\u0648\u06cc\u062a \u062e\u0648\u062f \u0631\u0627 \u062a\u0627\u06cc\u06cc\u062f \u06a9\u0646\u06cc\u062f");
        if (Build.VERSION.SDK_INT >= 30) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        }
        else {
            // Below API 30, allowing the device credential lets the user fall back to PIN, pattern
            // or password when biometrics fail or are missing.
            builder.setDeviceCredentialAllowed(true);
        }
        builder.build().authenticate(new CancellationSignal(), this.getMainExecutor(), new BiometricAuthCallback(this));
    }

    /**
     * Reads the whole asset in 8 KB chunks and decodes it as UTF-8; any failure, including a
     * missing asset, gives an empty string instead of an exception.
     */
    public final String readAsset(final String path) {
        try {
            final InputStream stream = this.getAssets().open(path);
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final byte[] b = new byte[8192];
                int read;
                while ((read = stream.read(b)) > 0) {
                    byteArrayOutputStream.write(b, 0, read);
                }
                return byteArrayOutputStream.toString("UTF-8");
            }
            finally {
                // The finally block closes the stream on both the normal return and any read
                // error.
                if (stream != null) {
                    stream.close();
                }
            }
        }
        catch (Exception ex) {
            return "";
        }
    }

    /**
     * With no saved token or with notifications turned off, only the feed job is scheduled and the
     * live service is never started.
     */
    public final void updateNotifications() {
        if (this.prefs.getString("token", "").isEmpty() || !this.prefs.getBoolean("notify", true)) {
            CallsHelper.scheduleFeedJob(this);
            return;
        }
        // On API 33 and later without the permission, the method returns before anything is
        // scheduled; askedNotif is saved before the request, so a refused prompt is never shown
        // again.
        if (Build.VERSION.SDK_INT >= 33 && this.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            // Ask for the notification permission only once
            if (!this.prefs.getBoolean("askedNotif", false)) {
                this.prefs.edit().putBoolean("askedNotif", true).apply();
                this.notificationLauncher.launch("android.permission.POST_NOTIFICATIONS");
            }
            return;
        }
        CallsHelper.scheduleFeedJob(this);
        // The instant setting defaults to true; any failure to start the foreground service is
        // ignored, so notifications fall back to the scheduled job alone.
        if (this.prefs.getBoolean("instant", true)) {
            try {
                this.startForegroundService(new Intent(this, Feed.LiveService.class));
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Builds every view in code, registers the result handlers, configures the WebView and its
     * bridge, then loads the starting page.
     */
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.prefs = this.getSharedPreferences("brimebex", Context.MODE_PRIVATE);
        CallsHelper.createNotificationChannels(this);
        final Window window = this.getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        }
        else {
            final View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(false);
        // Taken before the views are built, so the time spent building them counts toward the
        // splash minimum.
        this.splashStartTime = System.currentTimeMillis();
        (this.rootLayout = new FrameLayout(this)).setBackgroundColor(-14532796);
        (this.webView = new WebView(this)).setBackgroundColor(-14532796);
        // Children of a FrameLayout are drawn in the order they are added, so the stack from
        // bottom to top is WebView, progress bar, splash and lock overlay.
        this.rootLayout.addView(this.webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        (this.progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)).setMax(100);
        this.progressBar.setProgressTintList(ColorStateList.valueOf(-79552));
        this.progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        this.progressBar.setVisibility(View.GONE);
        this.rootLayout.addView(this.progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dpToPx(3), Gravity.TOP));
        (this.splashView = new FrameLayout(this)).setBackgroundColor(-14532796);
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        this.logoView = new ImageView(this);
        // If the logo can't be opened or decoded, the image view simply stays empty and the splash
        // is still shown.
        try (final InputStream stream = this.getAssets().open("logo.png")) {
            this.logoView.setImageBitmap(BitmapFactory.decodeStream(stream));
        }
        catch (Exception ex) {}
        linearLayout.addView(this.logoView, new LinearLayout.LayoutParams(this.dpToPx(104), this.dpToPx(104)));
        final TextView textView = new TextView(this);
        textView.setText("\u0622\u0648\u06cc\u062f\u0627\u062f");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(22.0f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, this.dpToPx(18), 0, this.dpToPx(6));
        linearLayout.addView(textView);
        final TextView textView2 = new TextView(this);
        textView2.setText("\u0645\u062f\u06cc\u0631\u06cc\u062a \u06a9\u0633\u0628\u200c\u0648\u06a9\u0627\u0631\u060c \u0633\u0627\u062f\u0647 \u0648 \u06a9\u0627\u0645\u0644");
        textView2.setTextColor(-1275068417);
        textView2.setTextSize(13.0f);
        textView2.setGravity(Gravity.CENTER);
        textView2.setMaxWidth(this.dpToPx(280));
        linearLayout.addView(textView2);
        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(-79552));
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.dpToPx(120), this.dpToPx(3));
        layoutParams.topMargin = this.dpToPx(32);
        linearLayout.addView(progressBar, layoutParams);
        this.splashView.addView(linearLayout, new FrameLayout.LayoutParams(this.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        (this.pulseAnimator = ValueAnimator.ofFloat(new float[] { 1.0f, 1.1f })).setDuration(900L);
        this.pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        this.pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        this.pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        this.pulseAnimator.addUpdateListener(new AnimatorUpdateHandler(this));
        this.pulseAnimator.start();
        this.rootLayout.addView(this.splashView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        (this.lockView = new FrameLayout(this)).setBackgroundColor(-14532796);
        this.lockView.setVisibility(View.GONE);
        // Being clickable makes the overlay consume touches, so the WebView underneath can't be
        // used while the lock is shown.
        this.lockView.setClickable(true);
        final LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        linearLayout2.setGravity(Gravity.CENTER_HORIZONTAL);
        final ImageView imageView = new ImageView(this);
        try (final InputStream stream = this.getAssets().open("logo.png")) {
            imageView.setImageBitmap(BitmapFactory.decodeStream(stream));
        }
        catch (Exception ex) {}
        linearLayout2.addView(imageView, new LinearLayout.LayoutParams(this.dpToPx(84), this.dpToPx(84)));
        final TextView textView3 = new TextView(this);
        textView3.setText("\u0622\u0648\u06cc\u062f\u0627\u062f \u0642\u0641\u0644 \u0627\u0633\u062a");
        textView3.setTextColor(Color.WHITE);
        textView3.setTextSize(18.0f);
        textView3.setTypeface(Typeface.DEFAULT_BOLD);
        textView3.setPadding(0, this.dpToPx(16), 0, this.dpToPx(18));
        linearLayout2.addView(textView3);
        final Button button = new Button(this);
        button.setText("\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0642\u0641\u0644");
        button.setTextColor(-14532796);
        button.setBackgroundColor(-79552);
        button.setOnClickListener(new MainActivityClickListener(this));
        linearLayout2.addView(button, new LinearLayout.LayoutParams(this.dpToPx(200), this.dpToPx(48)));
        this.lockView.addView(linearLayout2, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.rootLayout.addView(this.lockView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setContentView(this.rootLayout);
        ViewCompat.setOnApplyWindowInsetsListener(this.rootLayout, new InsetsPaddingListener());
        // Each ActivityResultHandler gets a distinct integer from 0 to 9, so one handler class can
        // serve all ten launcher fields.
        this.fileChooserLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 3));
        this.contactPickLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 4));
        this.webPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultHandler(this, 5));
        this.cameraPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultHandler(this, 6));
        this.micPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultHandler(this, 7));
        this.notificationLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultHandler(this, 8));
        this.folderPickLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 9));
        this.audioPickLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 0));
        this.callLogPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultHandler(this, 1));
        this.contactsPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultHandler(this, 2));
        final WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowContentAccess(true);
        // File access is turned off while content access stays on, so the page can read content
        // URIs such as the camera file from FileProvider.
        settings.setAllowFileAccess(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        // A fixed text zoom of 100 keeps the page layout independent of the system font-scale
        // setting.
        settings.setTextZoom(100);
        settings.setUserAgentString(settings.getUserAgentString() + " BrimebexAndroid/1.5.0");
        // Remote WebView debugging only for debuggable builds
        if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies are accepted for the pages the WebView loads, but third-party cookies are
        // refused.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, false);
        // Page scripts reach native code through the global object named BrimebexNative.
        this.webView.addJavascriptInterface(new WebBridge(this), "BrimebexNative");
        this.injectScript = this.readAsset("inject.js");
        this.webView.setWebViewClient(new AppWebViewClient(this));
        this.webView.setWebChromeClient(new AppChromeClient(this));
        this.webView.setDownloadListener(new DownloadHandler(this));
        this.getOnBackPressedDispatcher().addCallback(this, new BackNavigationCallback(this));
        this.connectivityManager = (ConnectivityManager)this.getSystemService("connectivity");
        this.networkCallback = new NetworkAvailableCallback(this);
        try {
            // If registration fails, the exception is swallowed; onDestroy likewise ignores a
            // failed unregister.
            this.connectivityManager.registerDefaultNetworkCallback(this.networkCallback);
        }
        catch (Exception ex) {}
        // The lock is shown before any page loads, and the following onResume sees it visible and
        // starts the prompt.
        if (this.isBiometricLockEnabled()) {
            this.lockView.setVisibility(View.VISIBLE);
        }
        // restoreState returns null when the bundle holds no WebView state; only then are the
        // intent extras and data processed and a fresh page loaded.
        if (bundle == null || this.webView.restoreState(bundle) == null) {
            if (this.getIntent() != null && this.getIntent().getStringExtra("openCid") != null) {
                final String openCid = this.getIntent().getStringExtra("openCid");
                // Ids of 80 characters or more are ignored; accepted ones are stored under open in
                // the separate brimebex_calls_bg preferences.
                if (openCid != null && openCid.length() < 80) {
                    this.getSharedPreferences("brimebex_calls_bg", Context.MODE_PRIVATE).edit().putString("open", openCid).apply();
                }
            }
            if (CallsHelper.hasCallLogPermission(this)) {
                CallsHelper.scheduleCallsSync(this);
            }
            final Intent intent = this.getIntent();
            final Uri data = intent == null ? null : intent.getData();
            // A deep link is loaded only if it passes isAppUri; any other link, or none, loads the
            // default index page.
            this.webView.loadUrl((data != null && isAppUri(data)) ? data.toString() : "https://app.example/index.html");
        }
    }

    @Override
    public final void onDestroy() {
        try {
            this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
        }
        catch (Exception ex) {}
        if (this.pulseAnimator != null) {
            this.pulseAnimator.cancel();
        }
        if (this.speechRecognizer != null) {
            this.speechRecognizer.destroy();
            this.speechRecognizer = null;
        }
        CallsHelper.stopPlayback();
        // The WebView is destroyed before super.onDestroy, after the network callback, animation
        // and recognizer have been released.
        this.webView.destroy();
        this.backgroundExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls return the new intent; an intent with data that fails
     * isAppUri sends the WebView back to the index page.
     */
    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        if (intent.getStringExtra("openCid") != null) {
            final String openCid = intent.getStringExtra("openCid");
            if (openCid != null && openCid.length() < 80) {
                this.getSharedPreferences("brimebex_calls_bg", Context.MODE_PRIVATE).edit().putString("open", openCid).apply();
            }
        }
        if (intent.getData() != null) {
            final Uri data = intent.getData();
            this.webView.loadUrl((data != null && isAppUri(data)) ? data.toString() : "https://app.example/index.html");
        }
    }

    @Override
    public final void onPause() {
        // Saved before the WebView is paused; onResume compares the current time against this
        // timestamp.
        this.pausedAt = System.currentTimeMillis();
        this.webView.onPause();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.webView.onResume();
        // Lock again after more than 45 seconds in the background
        if (this.isBiometricLockEnabled() && this.pausedAt > 0L && System.currentTimeMillis() - this.pausedAt > 45000L) {
            this.lockView.setVisibility(View.VISIBLE);
        }
        // This covers both the relock above and a lock shown at startup, and authInProgress keeps
        // it from stacking prompts.
        if (this.lockView.getVisibility() == View.VISIBLE) {
            this.authenticateBiometric();
        }
        this.updateNotifications();
        if (!this.restoringState) {
            // The script does nothing if the page has not defined avCheckUpdate, and any error it
            // throws is caught inside the page.
            this.webView.evaluateJavascript("try{window.avCheckUpdate&&window.avCheckUpdate()}catch(e){}", null);
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (!this.restoringState) {
            this.webView.saveState(bundle);
        }
    }

    /**
     * Grants only video or audio capture whose matching Android permission is already held; every
     * other resource type is dropped, and if nothing is left the whole request is denied.
     */
    public final void grantMediaPermissions() {
        if (this.pendingPermissionRequest == null) {
            return;
        }
        final ArrayList<String> list = new ArrayList<String>();
        for (final String s : this.pendingPermissionRequest.getResources()) {
            if ("android.webkit.resource.VIDEO_CAPTURE".equals(s) && this.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                list.add(s);
            }
            if ("android.webkit.resource.AUDIO_CAPTURE".equals(s) && this.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                list.add(s);
            }
        }
        if (list.isEmpty()) {
            this.pendingPermissionRequest.deny();
        }
        else {
            this.pendingPermissionRequest.grant(list.toArray(new String[0]));
        }
        this.pendingPermissionRequest = null;
    }

    /**
     * Returns false when the keyguard service is not available.
     */
    public final boolean isDeviceSecure() {
        final KeyguardManager keyguardManager = (KeyguardManager)this.getSystemService("keyguard");
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }

    /**
     * The recognizer is created once and reused, but the intent is rebuilt on every call, so
     * changes to speechLanguage or partialResults take effect the next time listening starts.
     */
    public final void startSpeechRecognition() {
        if (this.speechRecognizer == null) {
            this.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            this.speechRecognizer.setRecognitionListener(new SpeechRecognitionListener(this));
        }
        final Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH").putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form").putExtra("android.speech.extra.LANGUAGE", this.speechLanguage).putExtra("android.speech.extra.PARTIAL_RESULTS", this.partialResults);
        this.speechRecognizer.startListening(intent);
    }

    /**
     * The cast truncates the float result, so for example 8.25 pixels becomes 8.
     */
    public final int dpToPx(final int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }

    public final void postCallback(final String name, final String payload) {
        this.mainHandler.post(new PageAction(this, name, payload, 1));
    }

    public final void sendSpeechResult(final String event, final String text, final String finalMarker) {
        // Builds a call to the page's speech result handler; a non-empty marker means true
        final String script = new StringBuilder("window.__avSR&&window.__avSR(").append(JSONObject.quote(event)).append(",").append(JSONObject.quote(text)).append(",").append(finalMarker.isEmpty() ? "false" : "true").append(")").toString();
        this.mainHandler.post(new PageAction(this, "", script, 2));
    }

    /**
     * When the flag is true and the camera permission is held, a capture intent writing to a new
     * temporary file is offered next to the normal file picker.
     */
    public final void openFileChooser(final boolean offerCamera) {
        if (this.filePathCallback == null || this.fileChooserParams == null) {
            return;
        }
        final Intent chooser = Intent.createChooser(this.fileChooserParams.createIntent(), "\u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u0627\u06cc\u0644");
        if (offerCamera && this.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            try {
                final File file = new File(this.getCacheDir(), "cam");
                // The result of mkdirs is ignored; if the directory still can't be used,
                // createTempFile throws and the picker opens without the camera option.
                file.mkdirs();
                final File tempFile = File.createTempFile("img", ".jpg", file);
                // The URI authority is the package name followed by .files.
                this.cameraImageUri = FileProvider.getUriForFile(this, this.getPackageName() + ".files", tempFile);
                chooser.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[] { new Intent("android.media.action.IMAGE_CAPTURE").putExtra("output", this.cameraImageUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION) });
            }
            catch (Exception ex) {
                this.cameraImageUri = null;
            }
        }
        try {
            this.fileChooserLauncher.launch(chooser);
        }
        catch (Exception ex2) {
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
        }
    }

    /**
     * The lock is used only when the biometric setting is on (it defaults to off), a token is
     * saved and the device has a secure lock screen.
     */
    public final boolean isBiometricLockEnabled() {
        return this.prefs.getBoolean("biometric", false) && !this.prefs.getString("token", "").isEmpty() && this.isDeviceSecure();
    }
}
