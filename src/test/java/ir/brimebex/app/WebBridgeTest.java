package ir.brimebex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import app.callbacks.CallsHelper;
import app.callbacks.PrintAdapterWrapper;
import app.callbacks.WebBridge;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    MainActivity a;
    WebBridge b;
    static final String PERMS = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    WebBridge start(Intent i) {
        a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        return b = (WebBridge) shadowOf(a.webView).getJavascriptInterface("BrimebexNative");
    }

    String page() throws Exception {
        a.backgroundExecutor.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a.webView).getLastEvaluatedJavascript();
    }

    void answer(int id, String json) throws Exception {
        assertEquals("try{window.__avX&&window.__avX(" + id + "," + json + ")}catch(e){}", page());
    }

    Intent started() throws Exception {
        page();
        return shadowOf(a).getNextStartedActivity();
    }

    void result(Intent req, Intent data) {
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, data);
    }

    Intent granted(String... p) {
        int[] g = new int[p.length];
        return new Intent().putExtra(PERMS, p).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", g);
    }

    @After public void resetFileProvider() throws Exception {
        Field f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    @Test public void saveWritesIntoDownloadsOrToastsFailure() throws Exception {
        start(null).save("../x/a.bin", "application/octet-stream", "aGk=");
        page();
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.bin");
        assertEquals("hi", new String(Files.readAllBytes(f.toPath())));
        assertEquals("ذخیره شد در دانلودها: a.bin", ShadowToast.getTextOfLatestToast());
        b.save("b.bin", "", "a");
        page();
        assertEquals("ذخیره‌ی فایل ناموفق بود", ShadowToast.getTextOfLatestToast());
    }

    @Test public void shareTextAndShareFileOpenChoosers() throws Exception {
        start(null).shareText("hello");
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        b.shareFile("../r.pdf", "application/pdf", "aGk=");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.parse("content://ir.brimebex.app.files/share/r.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("hi", new String(Files.readAllBytes(new File(a.getCacheDir(), "share/r.pdf").toPath())));
        b.shareFile("s.txt", "text/plain", "a");
        page();
        assertEquals("ارسال فایل ناموفق بود", ShadowToast.getTextOfLatestToast());
    }

    @Test public void printTurnsWhiteAndFinishRestoresDark() throws Exception {
        start(null).print("Invoice");
        page();
        assertEquals(Color.WHITE, shadowOf(a.webView).getBackgroundColor());
        new PrintAdapterWrapper(b, new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c, LayoutResultCallback cb, Bundle e) {}
            @Override public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal c, WriteResultCallback cb) {}
        }).onFinish();
        page();
        assertEquals(-14532796, shadowOf(a.webView).getBackgroundColor());
    }

    @Test public void loadQrRunsJsQrSourceAndExportsIt() throws Exception {
        start(null).loadQr();
        String js = page();
        assertTrue(js.contains("function jsQR(data, width, height, providedOptions)"));
        assertTrue(js.endsWith(";window.jsQR=jsQR;})()"));
    }

    @Test public void setTokenStartsLiveFeedAndEmptyTokenStopsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start(null).setToken("t");
        page();
        JobScheduler js = a.getSystemService(JobScheduler.class);
        assertEquals("t", a.getSharedPreferences("brimebex", 0).getString("token", ""));
        assertNotNull(js.getPendingJob(7101));
        assertEquals(Feed.LiveService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        b.setToken("");
        page();
        assertEquals(Feed.LiveService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertNull(js.getPendingJob(7101));
    }

    @Test public void reloadLoadsStartPageAndClearsFailure() throws Exception {
        start(null);
        a.webView.loadUrl("https://app.example/x");
        a.loadFailed = true;
        b.reload();
        page();
        assertEquals("https://app.example/index.html", shadowOf(a.webView).getLastLoadedUrl());
        assertFalse(a.loadFailed);
    }

    @Test public void contactsPermissionPickAndNames() throws Exception {
        FakeProvider.install("com.android.contacts")
            .row("display_name", "Ali \"A\"", "data1", "0912 123 4567")
            .row("display_name", "Sara", "data1", "+98 935 000 1111")
            .row("display_name", "Other", "data1", "021 555");
        start(null).contactsPermission();
        Intent req = started();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, req.getStringArrayExtra(PERMS));
        result(req, granted(Manifest.permission.READ_CONTACTS));
        assertEquals("try{window.__avContactsPerm&&window.__avContactsPerm(true)}catch(e){}", page());
        b.pickContact();
        req = started();
        assertEquals(Intent.ACTION_PICK, req.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, req.getData());
        result(req, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("try{window.__avContact&&window.__avContact(\"Ali \\\"A\\\"\",\"0912 123 4567\")}catch(e){}", page());
        String q = "[\"09121234567\",\"۰۹۳۵۰۰۰۱۱۱۱\",\"0999\"]";
        b.contactNames(3, q);
        answer(3, "{}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        b.contactNames(4, q);
        answer(4, "{\"09121234567\":\"Ali \\\"A\\\"\",\"09350001111\":\"Sara\"}");
    }

    @Test public void callLogPermissionSchedulesSyncAndCallLogAnswersRowsAfterSince() throws Exception {
        FakeProvider.install("call_log")
            .row("_id", 1L, "number", "09121234567", "type", 1, "date", 1000_000L, "duration", 5L)
            .row("_id", 2L, "number", "+989121234567", "type", 2, "date", 2000_500L, "duration", 9L)
            .row("_id", 3L, "number", "9350001111", "type", 1, "date", 3000_000L, "duration", 0L);
        start(null).callLog(1, 1000);
        answer(1, "[]");
        b.callLogPermission();
        Intent req = started();
        String[] p = {Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE};
        assertArrayEquals(p, req.getStringArrayExtra(PERMS));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p);
        result(req, granted(p));
        assertEquals("try{window.__avCallsPerm&&window.__avCallsPerm(true)}catch(e){}", page());
        assertNotNull(a.getSystemService(JobScheduler.class).getPendingJob(7102));
        b.callLog(2, 1000);
        answer(2, "[{\"id\":3,\"n\":\"09350001111\",\"t\":1,\"s\":3000,\"d\":0},{\"id\":2,\"n\":\"09121234567\",\"t\":2,\"s\":2000,\"d\":9}]");
    }

    @Test public void setCallsServerStoresSanitizedBaseAndEncryptedKey() throws Exception {
        keystore.AndroidKeyStoreProvider.install();
        start(null).setCallsServer(1, " Calls.Example.com ", "KEY");
        answer(1, "true");
        SharedPreferences p = a.getSharedPreferences("brimebex_calls", 0);
        assertEquals("https://calls.example.com", p.getString("base", ""));
        assertNotEquals("KEY", p.getString("key", ""));
        assertEquals("KEY", CallsHelper.loadApiKey(a));
        p.edit().clear().commit();
        b.setCallsServer(2, "http://x.example", "K");
        answer(2, "false");
        b.setCallsServer(3, "https://user@x.example", "K");
        answer(3, "false");
        assertTrue(p.getAll().isEmpty());
    }

    @Test public void recordingsFolderListDeleteAndPlay() throws Exception {
        Uri tree = DocumentsContract.buildTreeDocumentUri("rec.docs", "primary:Rec");
        String kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, "primary:Rec").toString();
        String sub = DocumentsContract.buildChildDocumentsUriUsingTree(tree, "primary:Rec/d").toString();
        FakeProvider fp = FakeProvider.install("rec.docs")
            .row("_uri", kids, "document_id", "primary:Rec/a.mp3", "_display_name", "a.mp3", "mime_type", "audio/mpeg", "last_modified", 2000_000L, "_size", 10L)
            .row("_uri", kids, "document_id", "primary:Rec/old.mp3", "_display_name", "old.mp3", "mime_type", "audio/mpeg", "last_modified", 500_000L, "_size", 1L)
            .row("_uri", kids, "document_id", "primary:Rec/n.txt", "_display_name", "n.txt", "mime_type", "text/plain", "last_modified", 4000_000L, "_size", 1L)
            .row("_uri", kids, "document_id", "primary:Rec/d", "_display_name", "d", "mime_type", "vnd.android.document/directory", "last_modified", 0L, "_size", 0L)
            .row("_uri", sub, "document_id", "primary:Rec/d/b.M4A", "_display_name", "b.M4A", "mime_type", "application/octet-stream", "last_modified", 3000_000L, "_size", 20L);
        start(null).recordings(1, 0);
        answer(1, "{\"ok\":false,\"error\":\"no_folder\"}");
        b.pickRecordingsFolder();
        Intent req = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, req.getAction());
        result(req, new Intent().setData(tree));
        assertEquals("try{window.__avPick&&window.__avPick(\"folder\",{\"ok\":true,\"name\":\"Rec\"})}catch(e){}", page());
        assertEquals(tree.toString(), CallsHelper.getCallRecPrefs(a).getString("tree", ""));
        b.recordings(2, 1000);
        String ua = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Rec/a.mp3").toString();
        String ub = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Rec/d/b.M4A").toString();
        answer(2, "{\"ok\":true,\"files\":[{\"uri\":\"" + ub.replace("/", "\\/") + "\",\"name\":\"b.M4A\",\"size\":20,\"mod\":3000},"
            + "{\"uri\":\"" + ua.replace("/", "\\/") + "\",\"name\":\"a.mp3\",\"size\":10,\"mod\":2000}]}");
        b.deleteRecording(3, DocumentsContract.buildDocumentUri("rec.docs", "primary:Rec/old.mp3").toString());
        answer(3, "false");
        b.deleteRecording(4, ua);
        answer(4, "true");
        assertEquals(4, fp.rows.size());
        assertFalse(fp.rows.stream().anyMatch(r -> "a.mp3".equals(r.get("_display_name"))));
        b.playRecording(5, "file:///x.mp3");
        answer(5, "false");
        CallsHelper.player = new MediaPlayer();
        b.stopRecording();
        assertNull(CallsHelper.player);
    }

    @Test public void pickAudioAnswersPickedFile() throws Exception {
        FakeProvider.install("aud.docs").row("_display_name", "talk.mp3", "_size", 1234L, "last_modified", 5500_000L);
        start(null).pickAudio();
        Intent req = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
        assertEquals("audio/*", req.getType());
        result(req, new Intent().setData(Uri.parse("content://aud.docs/document/7")));
        assertEquals("try{window.__avPick&&window.__avPick(\"file\",{\"uri\":\"content:\\/\\/aud.docs\\/document\\/7\",\"name\":\"talk.mp3\",\"size\":1234,\"mod\":5500})}catch(e){}", page());
    }

    @Test public void callPromptsSavedAndCallsStateReadsOpenAndResultsOnce() throws Exception {
        start(new Intent().putExtra("openCid", "c1"));
        String quick = "[{\"k\":\"a\",\"l\":\"A\"},{\"k\":\"b\",\"l\":\"B\"}]";
        b.setCallPrompts(false, quick);
        SharedPreferences p = CallsHelper.getCallsBgPrefs(a);
        assertFalse(p.getBoolean("notify", true));
        assertEquals(quick, p.getString("quick", ""));
        p.edit().putString("results", "[{\"cid\":\"c1\",\"k\":\"a\"}]").putString("events", "[{\"id\":\"e\"}]").putString("keyError", "key_revoked").commit();
        b.callsState(1);
        answer(1, "{\"open\":\"c1\",\"results\":[{\"cid\":\"c1\",\"k\":\"a\"}],\"events\":[{\"id\":\"e\"}],\"keyError\":\"key_revoked\"}");
        b.callsState(2);
        answer(2, "{\"open\":\"\",\"results\":[],\"events\":[{\"id\":\"e\"}],\"keyError\":\"key_revoked\"}");
    }
}
