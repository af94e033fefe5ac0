package ir.brimebex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startLoadsIndexUnderSplashThenFadesAfterPageFinished() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = a.webView;
        assertEquals("https://app.example/index.html", shadowOf(w).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.splashView.getVisibility());
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://app.example/index.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, a.splashView.getVisibility());
    }
}
