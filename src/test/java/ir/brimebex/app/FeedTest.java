package ir.brimebex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;

import app.callbacks.FeedRunner;
import companyapi.CompanyApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    final CompanyApiServer server = CompanyApiServer.start();
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences sp = app.getSharedPreferences("brimebex", 0);
    final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before public void setUp() {
        server.reset();
        server.addToken("T");
        server.addMessage(5, "old", "o");
        sp.edit().putString("token", "T").commit();
    }

    @Test public void jobNotifiesNewMessagesAfterSilentFirstPollAndDropsRevokedSession() {
        Feed.FeedJob job = Robolectric.setupService(Feed.FeedJob.class);
        new FeedRunner(job, null, 0).run();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals(5, sp.getLong("lastId", 0));
        assertEquals(0, shadowOf(nm).size());
        server.addMessage(7, "Order", "New order");
        // Ten Persian bodies make a reply of several 4096-byte reads, some ending inside a character.
        String fa = "می‌رسد ".repeat(100);
        for (int id = 8; id < 18; id++) server.addMessage(id, "پیام", fa);
        new FeedRunner(job, null, 0).run();
        assertEquals(11, shadowOf(nm).size());
        for (int id = 8; id < 18; id++) assertEquals(fa, shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("brimebex_msg", n.getChannelId());
        assertEquals("Order", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New order", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(17, sp.getLong("lastId", 0));
        server.reset();
        new FeedRunner(job, null, 0).run();
        assertFalse(sp.contains("token"));
        assertFalse(sp.contains("lastId"));
    }

    @Test public void liveServiceForegroundsPollsEvery30sAndStopsWhenTokenGone() throws Exception {
        Feed.LiveService s = Robolectric.buildService(Feed.LiveService.class).create().startCommand(0, 1).get();
        assertEquals("brimebex_live", shadowOf(s).getLastForegroundNotification().getChannelId());
        s.executor.submit(() -> {}).get();
        assertEquals(5, sp.getLong("lastId", 0));
        server.addMessage(6, "t", "b");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        s.executor.submit(() -> {}).get();
        assertNotNull(shadowOf(nm).getNotification(6));
        assertFalse(shadowOf(s).isStoppedBySelf());
        sp.edit().remove("token").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
