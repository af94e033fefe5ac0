package ir.brimebex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.callbacks.JobRunnable;
import app.callbacks.WebBridge;
import companyapi.CompanyApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallsBgTest {
    final CompanyApiServer server = CompanyApiServer.start();
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences p = app.getSharedPreferences("brimebex_calls_bg", 0);
    final JobScheduler js = app.getSystemService(JobScheduler.class);
    CallsBg.Job job;

    @Before public void setUp() {
        server.reset();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        job = Robolectric.setupService(CallsBg.Job.class);
    }

    @Test public void promptsForAnsweredCallOnlyAndQuickButtonKeepsResult() throws Exception {
        long now = System.currentTimeMillis();
        FakeProvider.install("call_log").row("_id", 1L, "number", "09121234567", "type", 1, "date", now - 60000, "duration", 61L)
            .row("_id", 2L, "number", "09120000000", "type", 3, "date", now - 30000, "duration", 0L);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        new JobRunnable(job, 0, 0, null).run();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(p.getLong("lastNotifyS", 0) > 0);
        assertEquals(0, shadowOf(nm).size());
        p.edit().putLong("lastNotifyS", now / 1000 - 120).commit();
        new JobRunnable(job, 1, 0, null).run();
        assertNull(js.getPendingJob(7103));
        assertEquals((now - 30000) / 1000, p.getLong("lastNotifyS", 0));
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        String ask = "ورودی · 09121234567 · 2 دقیقه";
        assertEquals(ask, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, n.actions.length);
        n.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject r = new JSONArray(p.getString("results", "")).getJSONObject(0);
        assertEquals((now - 60000) / 1000 + "-09121234567-1", r.getString("cid"));
        assertEquals("proforma", r.getString("k"));
        assertEquals("پیش‌فاکتور فرستادم", r.getString("l"));
        assertTrue(r.getLong("t") >= now / 1000);
        Notification done = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(1, shadowOf(nm).size());
        assertNull(done.actions);
        assertEquals("پیش‌فاکتور فرستادم", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(ask, done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test public void callEndSchedulesRetriesUpToAttempt2() {
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        app.sendBroadcast(new Intent(i).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(js.getPendingJob(7103));
        app.sendBroadcast(i.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo j = js.getPendingJob(7103);
        assertEquals(CallsBg.Job.class.getName(), j.getService().getClassName());
        assertEquals(1, j.getExtras().getInt("mode"));
        assertEquals(0, j.getExtras().getInt("attempt"));
        new JobRunnable(job, 1, 0, null).run();
        assertEquals(1, js.getPendingJob(7103).getExtras().getInt("attempt"));
        js.cancelAll();
        new JobRunnable(job, 1, 2, null).run();
        assertNull(js.getPendingJob(7103));
    }

    @Test public void contactEventsFromServerForPageAndPeriodicMerge() throws Exception {
        keystore.AndroidKeyStoreProvider.install();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebBridge b = (WebBridge) shadowOf(a.webView).getJavascriptInterface("BrimebexNative");
        b.setCallsServer(1, "app.company.example", "K");
        server.setKey("K");
        server.addEvent("e1", 1000, "view", "p1");
        server.addEvent("e2", 2000, "order", "p2");
        b.contactEvents(2, 1500);
        a.backgroundExecutor.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().contains("(2,{\"ok\":true,\"status\":200,\"body\":{\"items\":[{\"id\":\"e2\",\"ts\":2000,\"event\":\"order\",\"page\":\"p2\"}]}})"));
        new JobRunnable(job, 0, 0, null).run();
        assertEquals(2, new JSONArray(p.getString("events", "")).length());
        server.setKey("other");
        new JobRunnable(job, 0, 0, null).run();
        assertEquals("key_revoked", p.getString("keyError", ""));
        server.setKey("K");
        server.addEvent("e3", 3000, "call", "p3");
        new JobRunnable(job, 0, 0, null).run();
        assertTrue(server.requests.contains("/wp-json/bazmara/v1/contacts?since=1400&limit=500"));
        JSONArray ev = new JSONArray(p.getString("events", ""));
        assertEquals(3, ev.length());
        assertEquals("e3", ev.getJSONObject(2).getString("id"));
        assertEquals(3000, p.getLong("evLastTs", 0));
        assertFalse(p.contains("keyError"));
    }
}
