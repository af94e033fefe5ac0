/*
 * Static helpers that tie the app's background work together: job scheduling, notification
 * channels, a Keystore-encrypted server key, call-log reading and audio-file discovery. The
 * periodic calls job (extras mode 0) and its short retry job (mode 1) both end up in
 * notifyRecentCalls. That method reads new call-log rows through getCallLogJson and posts result
 * prompts with quick-action buttons. In mode 0 it also merges contact events fetched by
 * fetchContactsJson. Progress carries from one run to the next only through SharedPreferences
 * markers such as lastNotifyS, evLastTs and lastId. Feed polling runs under the shared lock, while
 * playback state lives in the static player fields.
 */
package app.callbacks;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PersistableBundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import ir.brimebex.app.CallsBg;
import ir.brimebex.app.Feed;
import ir.brimebex.app.MainActivity;
import ir.brimebex.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract with only static members, so all state below is shared across the whole process rather
 * than held per instance.
 */
public abstract class CallsHelper {

  /**
   * The current MediaPlayer, or null when nothing plays; stopPlayback stops it, releases it and
   * clears it together with playingItem.
   */
  public static MediaPlayer player;
  /**
   * Reset to the empty string, not null, whenever stopPlayback runs.
   */
  public static String playingItem = "";
  /**
   * Monitor held by pollFeedNotifications for its whole run, so two overlapping polls cannot read
   * the same lastId and post the same messages twice; stopPlayback locks the class instead.
   */
  public static final Object lock = new Object();

  public static String sanitizeBaseUrl(String raw) {
    if (raw == null) return null;
    raw = raw.trim();
    if (raw.length() > 200) return null;
    if (!raw.toLowerCase().startsWith("http")) raw = "https://" + raw;
    try {
      URL u = new URL(raw);
      if (!"https".equalsIgnoreCase(u.getProtocol())) return null;  // فقط https
      String host = u.getHost();
      if (host == null || host.isEmpty()) return null;
      if (u.getUserInfo() != null) return null;                     // اطلاعات کاربر در آدرس ممنوع
      // getPort returns -1 when the URL names no port, hence the > 0 test before appending it.
      return "https://" + host.toLowerCase() + (u.getPort() > 0 && u.getPort() != 443 ? ":" + u.getPort() : "");
    } catch (Exception e) { return null; }
  }

  /**
   * Registers the default-importance channel used by showMessageNotification and a
   * minimum-importance channel for a persistent notification; registering an existing id does not
   * duplicate it, so this is called before every message post.
   */
  public static void createNotificationChannels(Context ctx) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel msg = new NotificationChannel("brimebex_msg", "اعلان‌های Company", NotificationManager.IMPORTANCE_DEFAULT);
    msg.setDescription("سفارش، یادآوری، تخصیص و اعلان‌های کسب‌وکار");
    nm.createNotificationChannel(msg);

    NotificationChannel live = new NotificationChannel("brimebex_live", "اتصال اعلان فوری", NotificationManager.IMPORTANCE_MIN);
    live.setDescription("اعلان کوچکِ دائمی؛ برای رسیدنِ فوریِ اعلان‌ها. از تنظیماتِ اپ خاموش می‌شود.");
    nm.createNotificationChannel(live);
  }

  /** دریافت رویدادهای مخاطبان از سرور؛ خروجی همیشه JSON با ok و status است */
  public static String fetchContactsJson(Context ctx, long since) {
    // Every path returns this object serialized with ok and status; status is the HTTP code, or 0
    // when no response was read.
    JSONObject out = new JSONObject();
    String base = ctx.getSharedPreferences("brimebex_calls", Context.MODE_PRIVATE).getString("base", "");
    if (base.isEmpty() || !hasStoredKey(ctx)) {
      try { return out.put("ok", false).put("status", 0).put("error", "no_key").toString(); } catch (Exception e) { }
    }
    HttpURLConnection c = null;
    try {
      String key = loadApiKey(ctx);
      // since is clamped at 0 and at most 500 items are asked for per call; notifyRecentCalls
      // passes evLastTs minus 600.
      c = (HttpURLConnection) (new URL(base + "/wp-json/bazmara/v1/contacts?since=" + Math.max(0, since) + "&limit=500")).openConnection();
      // With redirects off, a 3xx reply falls into the non-2xx branch as error http, and the key
      // header is never sent to the redirect target.
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(15000);
      c.setReadTimeout(20000);
      c.setRequestProperty("X-Bazmara-Key", key);
      c.setRequestProperty("Accept", "application/json");
      c.setRequestProperty("User-Agent", "Company-Android");
      int st = c.getResponseCode();
      // 401 and 403 become key_revoked, which the background sync stores as keyError; other
      // failures are not persisted.
      if (st == 401 || st == 403) {
        return out.put("ok", false).put("status", st).put("error", "key_revoked").toString();
      }
      if (st < 200 || st >= 300) {
        return out.put("ok", false).put("status", st).put("error", "http").toString();
      }
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] bb = new byte[8192];
      int n;
      try (InputStream in = c.getInputStream()) {
        while ((n = in.read(bb)) > 0) {
          bo.write(bb, 0, n);
          // The body is read in 8 KiB chunks and dropped once it passes 2 MiB (2,097,152 bytes);
          // the check follows each write, so one extra chunk may be read.
          if (bo.size() > 2 * 1024 * 1024) {
            return out.put("ok", false).put("status", st).put("error", "too_large").toString();
          }
        }
      }
      try {
        // The body must be a JSON object; an array or invalid text becomes bad_json with the real
        // status kept.
        JSONObject body = new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
        return out.put("ok", true).put("status", st).put("body", body).toString();
      } catch (Exception e) {
        return out.put("ok", false).put("status", st).put("error", "bad_json").toString();
      }
    } catch (Exception e) {
      try {
        return out.put("ok", false).put("status", 0).put("error", "network").toString();
      } catch (Exception ignored) {
        return "{\"ok\":false,\"error\":\"network\"}";
      }
    } finally {
      // Runs on every path, including the early returns inside the try.
      if (c != null) c.disconnect();
    }
  }

  /**
   * Only checks that the stored value is non-empty; loadApiKey can still fail on a malformed or
   * undecryptable value.
   */
  public static boolean hasStoredKey(Context ctx) {
    return !ctx.getSharedPreferences("brimebex_calls", Context.MODE_PRIVATE).getString("key", "").isEmpty();
  }

  public static boolean hasCallLogPermission(Context ctx) {
    return ctx.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * A declared audio MIME type wins; otherwise the extension decides, lowercased with Locale.ROOT
   * so device language cannot change it. Note that .mp4 and .3gp are accepted too.
   */
  public static boolean isAudioFile(String name, String mime) {
    if (mime != null && mime.startsWith("audio/")) return true;
    name = name == null ? "" : name.toLowerCase(Locale.ROOT);
    return name.endsWith(".m4a") || name.endsWith(".mp3") || name.endsWith(".amr") ||
      name.endsWith(".aac") || name.endsWith(".3gp") || name.endsWith(".wav") ||
      name.endsWith(".ogg") || name.endsWith(".opus") || name.endsWith(".mp4");
  }

  /**
   * Keeps only digits, mapping Extended Arabic-Indic (U+06F0 to U+06F9) and Arabic-Indic (U+0660
   * to U+0669) digits to ASCII by subtracting each script's zero, so U+06F5 becomes 5. Input with
   * no digits gives the empty string.
   */
  public static String normalizePhoneNumber(String in) {
    if (in == null) return "";
    StringBuilder raw = new StringBuilder();
    for (int i = 0; i < in.length(); i++) {
      char ch = in.charAt(i);
      if (ch >= '0' && ch <= '9') raw.append(ch);
      else if (ch >= '۰' && ch <= '۹') raw.append((char) ('0' + (ch - 0x06F0)));
      else if (ch >= '٠' && ch <= '٩') raw.append((char) ('0' + (ch - 0x0660)));
    }
    String normalized = raw.toString();
    if (normalized.isEmpty()) return "";
    // A 0098 prefix becomes 0 at any length. 98 plus ten digits (12 in all) becomes 0 plus those
    // ten, and ten digits starting with 9 gain a leading 0. Anything else is returned as bare
    // digits.
    if (normalized.startsWith("0098")) return "0" + normalized.substring(4);
    if (normalized.startsWith("98") && normalized.length() == 12) return "0" + normalized.substring(2);
    if (normalized.startsWith("9") && normalized.length() == 10) return "0" + normalized;
    return normalized;
  }

  public static SharedPreferences getCallRecPrefs(Context ctx) {
    return ctx.getSharedPreferences("brimebex_callrec", Context.MODE_PRIVATE);
  }

  /**
   * Same file that notifyRecentCalls opens by name for notify, lastNotifyS, quick, events,
   * evLastTs and keyError.
   */
  public static SharedPreferences getCallsBgPrefs(Context ctx) {
    return ctx.getSharedPreferences("brimebex_calls_bg", Context.MODE_PRIVATE);
  }

  /** زمان‌بندی کار دوره‌ای تماس‌ها، اگر هنوز ثبت نشده باشد */
  public static void scheduleCallsSync(Context ctx) {
    // Without call-log access nothing is scheduled, so a later grant needs another call here.
    if (!hasCallLogPermission(ctx)) return;
    JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // Checks pending ids instead of calling schedule outright, because scheduling id 7102 again
    // would replace the periodic job and restart its period.
    for (JobInfo j : js.getAllPendingJobs()) {
      if (j.getId() == 7102) return;
    }
    PersistableBundle extras = new PersistableBundle();
    // mode 0 marks the periodic run, the only run that also syncs contact events in
    // notifyRecentCalls.
    extras.putInt("mode", 0);
    // 15 minutes is the platform minimum period; setPersisted keeps the job across reboots and
    // needs the boot-completed permission.
    js.schedule(new JobInfo.Builder(7102, new ComponentName(ctx, CallsBg.Job.class))
      .setPeriodic(15 * 60 * 1000L)
      .setPersisted(true)
      .setExtras(extras)
      .build());
  }

  /**
   * Keeps job 7101 in line with the token and notify flag in the main preferences: scheduled once
   * when both allow it, cancelled otherwise.
   */
  public static void scheduleFeedJob(Context ctx) {
    JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (!ctx.getSharedPreferences("brimebex", Context.MODE_PRIVATE).getString("token", "").isEmpty()
      && ctx.getSharedPreferences("brimebex", Context.MODE_PRIVATE).getBoolean("notify", true)) {
      for (JobInfo j : js.getAllPendingJobs()) {
        if (j.getId() == 7101) return;
      }
      js.schedule(new JobInfo.Builder(7101, new ComponentName(ctx, Feed.FeedJob.class))
        .setPeriodic(15 * 60 * 1000L)
        .setPersisted(true)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .build());
      return;
    }
    // Reached when the token is empty or notify is off; cancelling an id that is not scheduled
    // does nothing.
    js.cancel(7101);
  }

  /** اجرای دوباره‌ی بررسی تماس‌ها با تأخیری که با هر تلاش بیشتر می‌شود */
  public static void scheduleCallsRetry(Context ctx, int attempt) {
    // Id 7103 is separate from the periodic 7102, so a retry never replaces it, while a new retry
    // replaces any pending retry.
    JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    PersistableBundle extras = new PersistableBundle();
    // mode 1 makes notifyRecentCalls skip the contact sync and consider further retries.
    extras.putInt("mode", 1);
    extras.putInt("attempt", attempt);
    // Delay grows linearly: attempt 1 runs between 6.5 s and 26.5 s later, attempt 2 between 10.5
    // s and 30.5 s.
    long delay = attempt * 4000L;
    js.schedule(new JobInfo.Builder(7103, new ComponentName(ctx, CallsBg.Job.class))
      .setMinimumLatency(2500L + delay)
      .setOverrideDeadline(delay + 22500L)
      .setExtras(extras)
      .build());
  }

  /**
   * Returns the AES-256 key stored under a fixed alias in AndroidKeyStore, generating it on first
   * use; it allows only GCM without padding, which is what loadApiKey requests.
   */
  public static SecretKey getOrCreateSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // The AndroidKeyStore instance must be loaded before use; it takes no stream or password.
    keyStore.load(null);
    if (keyStore.containsAlias("brimebex_calls_key")) {
      return ((KeyStore.SecretKeyEntry) keyStore.getEntry("brimebex_calls_key", null)).getSecretKey();
    }
    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    keyGenerator.init(new KeyGenParameterSpec.Builder(
      "brimebex_calls_key",
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .build());
    return keyGenerator.generateKey();
  }

  /**
   * Expects base64(iv) + ":" + base64(ciphertext), both without line wraps, and decrypts with a
   * 128-bit GCM tag. A missing colon or one at index 0 throws IllegalStateException. If the
   * keystore entry was lost, a new key is generated and the tag check makes doFinal throw.
   */
  public static String loadApiKey(Context ctx) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    SharedPreferences sp = ctx.getSharedPreferences("brimebex_calls", Context.MODE_PRIVATE);
    String stored = sp.getString("key", "");
    int i = stored.indexOf(':');
    if (i < 1) throw new IllegalStateException("no_key");
    byte[] iv = Base64.decode(stored.substring(0, i), Base64.NO_WRAP);
    byte[] ct = Base64.decode(stored.substring(i + 1), Base64.NO_WRAP);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), new GCMParameterSpec(128, iv));
    return new String(cipher.doFinal(ct), StandardCharsets.UTF_8);
  }

  /**
   * Returns call-log rows newer than sinceSec seconds (0 or less means all), newest first and
   * capped at 3000. Each row carries id, normalized number n, call type t, start s in seconds and
   * duration d in seconds. Without permission or a cursor the result is an empty array.
   */
  public static String getCallLogJson(Context ctx, long sinceSec) throws JSONException {
    JSONArray out = new JSONArray();
    if (!hasCallLogPermission(ctx)) return out.toString();

    String sel = sinceSec > 0 ? CallLog.Calls.DATE + " > ?" : null;
    // DATE is stored in milliseconds, so seconds are multiplied by 1000; the comparison is strict,
    // so a call starting exactly at sinceSec is excluded.
    String[] args = sinceSec > 0 ? new String[]{String.valueOf(sinceSec * 1000L)} : null;
    try (Cursor cursor = ctx.getContentResolver().query(
      CallLog.Calls.CONTENT_URI,
      new String[]{
        CallLog.Calls._ID,
        CallLog.Calls.NUMBER,
        CallLog.Calls.TYPE,
        CallLog.Calls.DATE,
        CallLog.Calls.DURATION
      },
      sel,
      args,
      CallLog.Calls.DATE + " DESC")) {
      if (cursor == null) return out.toString();
      int count = 0;
      // Rows arrive newest first, so the 3000 cap drops the oldest.
      while (cursor.moveToNext() && count < 3000) {
        JSONObject row = new JSONObject();
        row.put("id", cursor.getLong(0));
        row.put("n", normalizePhoneNumber(cursor.getString(1)));
        row.put("t", cursor.getInt(2));
        // Truncated to whole seconds, the unit of lastNotifyS.
        row.put("s", cursor.getLong(3) / 1000L);
        row.put("d", cursor.getLong(4));
        out.put(row);
        count++;
      }
    }
    return out.toString();
  }

  /**
   * Posts a call-result prompt for recently connected calls and, in the periodic run, merges
   * contact events from the server. mode and attempt come from the job extras: 0 for the periodic
   * job, 1 with an attempt count for retries.
   */
  public static void notifyRecentCalls(Context ctx, int mode, int attempt) {
    if (!hasCallLogPermission(ctx)) {
      return;
    }
    SharedPreferences sp = ctx.getSharedPreferences("brimebex_calls_bg", Context.MODE_PRIVATE);
    // Defaults to true, so prompts are on unless notify was saved as false.
    if (sp.getBoolean("notify", true)) {
      SharedPreferences p = ctx.getSharedPreferences("brimebex_calls_bg", Context.MODE_PRIVATE);
      final long now = System.currentTimeMillis() / 1000;
      long last = p.getLong("lastNotifyS", 0);
      int sent = 0;
      // With no marker yet, the current time becomes the baseline and nothing is posted, so older
      // history never causes a burst.
      if (last <= 0) {
        p.edit().putLong("lastNotifyS", now).apply();   // نصب تازه: زمان فعلی مرجع می‌شود
      } else {
        JSONArray log;
        try {
          // Only rows strictly after last are read; a read or parse failure leaves log null,
          // skipping the batch without moving the marker.
          log = new JSONArray(getCallLogJson(ctx, last));
        } catch (Exception e) {
          log = null;
        }
        if (log != null) {
          long newest = last;
          // Walking backwards over newest-first rows handles calls oldest first, so with the cap
          // of 5 it is the five oldest qualifying calls that get prompts.
          for (int k = log.length() - 1; k >= 0; k--) {
            JSONObject c = log.optJSONObject(k);
            if (c == null) continue;
            long cs = c.optLong("s");
            if (cs <= last) continue;
            // newest tracks every row, including unanswered and capped ones, so once the marker
            // advances those are passed over for good.
            if (cs > newest) newest = cs;
            int t = c.optInt("t");
            long dur = c.optLong("d");
            // فقط تماس‌های واقعاً وصل‌شده، حداکثر ۵ اعلان نو در هر بار
            boolean answered = (t == CallLog.Calls.INCOMING_TYPE && dur > 0)
              || (t == CallLog.Calls.OUTGOING_TYPE && dur >= 5);
            // Incoming counts with any nonzero duration, outgoing only from 5 s; a 4 s outgoing
            // call is skipped, and missed or rejected types never qualify.
            if (!answered) continue;
            // Calls that started more than 3600 s before this run are not prompted for.
            if (cs < now - 3600) continue;
            if (sent >= 5) continue;

            String num = normalizePhoneNumber(c.optString("n"));
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel("brimebex_calls", "نتیجه‌ی تماس‌ها", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("بعد از هر تماس، یک اعلان برای ثبتِ سریعِ نتیجه‌ی تماس");
            nm.createNotificationChannel(ch);

            String cidEvt = cs + "-" + num + "-" + t;
            // The same call always gives the same cidEvt and so the same id, normally between 1000
            // and 1,000,999, so a repeat replaces the earlier notification.
            int nid = 1000 + (Math.abs(cidEvt.hashCode()) % 1000000);
            String dir = (t == CallLog.Calls.OUTGOING_TYPE) ? "خروجی" : "ورودی";
            String extra = "";
            // The name is looked up only with contacts permission and a non-empty number; names
            // over 60 characters are cut to 60, and any failure leaves extra empty.
            if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && num != null && !num.isEmpty()) {
              try (Cursor lookup = ctx.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
                if (lookup != null && lookup.moveToFirst()) {
                  String name = lookup.getString(0);
                  if (name != null) {
                    extra = name.length() > 60 ? name.substring(0, 60) : name;
                  }
                }
              } catch (Exception ignored) { }
            }
            String who = num.isEmpty() ? "شماره‌ی مخفی" : (extra.isEmpty() ? num : (extra + " (" + num + ")"));
            // Minutes round up with a floor of 1: 61 s gives (61+59)/60 = 2, and 0 s gives 1.
            String ask = dir + " · " + who + " · " + Math.max(1, (dur + 59) / 60) + " دقیقه";

            org.json.JSONArray qk;
            // quick holds a JSON array of {k, l} entries; missing or unreadable data becomes an
            // empty array.
            try { qk = new org.json.JSONArray(ctx.getSharedPreferences("brimebex_calls_bg", Context.MODE_PRIVATE).getString("quick", "")); } catch (Exception e) { qk = new org.json.JSONArray(); }
            // Fewer than two entries resets to the two built-in defaults, so two quick buttons are
            // always built; entries beyond two are ignored below.
            if (qk.length() < 2) {
              qk = new org.json.JSONArray();
              try { qk.put(new org.json.JSONObject().put("k", "booked").put("l", "رزرو شد"));
                    qk.put(new org.json.JSONObject().put("k", "proforma").put("l", "پیش‌فاکتور فرستادم")); } catch (Exception e) { }
            }

            String cid = cidEvt;
            Intent openMain = new Intent(ctx, MainActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
              .putExtra("openCid", cid);
            Notification.Builder b = new Notification.Builder(ctx, "brimebex_calls")
              .setSmallIcon(R.drawable.ic_launcher_fg)
              .setContentTitle("نتیجه‌ی تماس چه شد؟")
              .setContentText(ask)
              .setAutoCancel(true)
              .setContentIntent(PendingIntent.getActivity(ctx, nid, openMain,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // Entries that are not objects are skipped, which can leave fewer than two buttons.
            for (int qi = 0; qi < qk.length() && qi < 2; qi++) {
              JSONObject q = qk.optJSONObject(qi);
              if (q == null) continue;
              Intent bi = new Intent(ctx, CallsBg.Action.class)
                .putExtra("cid", cid).putExtra("k", q.optString("k"))
                .putExtra("l", q.optString("l")).putExtra("nid", nid).putExtra("body", ask);
              // The content intent uses request code nid, while the buttons use nid*4+1, nid*4+2
              // and nid*4+3, so no two PendingIntents of one notification share a code;
              // FLAG_UPDATE_CURRENT refreshes their extras on a repeat.
              b.addAction(0, q.optString("l"),
                PendingIntent.getBroadcast(ctx, nid * 4 + (qi + 1), bi,
                  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            // دکمه‌ی سوم: باز کردن اپ
            b.addAction(0, "بیشتر…", PendingIntent.getActivity(ctx, nid * 4 + 3, openMain,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // A refused post is swallowed but sent still increases, so it counts toward the cap
            // and suppresses the retry.
            try {
              ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(nid, b.build());
            } catch (SecurityException ignored) { }
            sent++;
          }
          // The marker moves only forward and only after a batch parsed.
          if (newest > last) {
            p.edit().putLong("lastNotifyS", newest).apply();
          }
        }
      }
      // A retry run that posted nothing schedules the next one: attempt 0 leads to 1, 1 leads to
      // 2, and 2 stops.
      if (sent == 0 && mode == 1 && attempt < 2) {
        scheduleCallsRetry(ctx, attempt + 1);
      }
    }
    // همگام‌سازی رویدادهای مخاطبان از سرور، فقط در اجرای دوره‌ای
    if (mode == 0 && hasStoredKey(ctx)) {
      SharedPreferences p = ctx.getSharedPreferences("brimebex_calls_bg", Context.MODE_PRIVATE);
      // Asking from ten minutes (600 s) before the newest stored event overlaps the last window;
      // repeats are filtered by id below. With no marker, since is 0.
      long since = Math.max(0, p.getLong("evLastTs", 0) - 600);
      try {
        JSONObject out = new JSONObject(fetchContactsJson(ctx, since));
        if (out.optBoolean("ok")) {
          // A missing body makes getJSONObject throw, ending the sync in the catch with nothing
          // saved.
          JSONArray items = out.getJSONObject("body").optJSONArray("items");
          if (items != null) {
            // events holds the accumulated events; only id, ts, event and page are kept from each
            // item.
            JSONArray acc = new JSONArray(p.getString("events", "[]"));
            HashSet<String> seen = new HashSet<>();
            for (int i = 0; i < acc.length(); i++) seen.add(acc.getJSONObject(i).optString("id"));
            long newest = p.getLong("evLastTs", 0);
            for (int i = 0; i < items.length(); i++) {
              JSONObject e = items.getJSONObject(i);
              String id = e.optString("id");
              long ts = e.optLong("ts");
              // Items need a non-empty id and positive ts; seen also grows during the loop, so
              // duplicates within one reply are dropped.
              if (!id.isEmpty() && ts > 0 && !seen.contains(id)) {
                acc.put(new JSONObject().put("id", e.opt("id")).put("ts", ts).put("event", e.optString("event")).put("page", e.optString("page")));
                seen.add(id);
                if (ts > newest) newest = ts;
              }
            }
            // Keeps the last 2000, i.e. most recently appended, entries; one pass suffices, e.g.
            // 2300 entries keep indexes 300 to 2299.
            while (acc.length() > 2000) {
              JSONArray rest = new JSONArray();
              for (int i = acc.length() - 2000; i < acc.length(); i++) rest.put(acc.get(i));
              acc = rest;
            }
            // Events and marker are written in one apply, and a successful fetch clears keyError.
            p.edit().putString("events", acc.toString()).putLong("evLastTs", newest).remove("keyError").apply();
          }
        } else if ("key_revoked".equals(out.optString("error"))) {
          p.edit().putString("keyError", "key_revoked").apply();
        }
      } catch (Exception ignored) { }
    }
  }

  /**
   * Polls the message feed with the bearer token and posts one notification per new item, using
   * lastId as the cursor.
   */
  public static void pollFeedNotifications(Context ctx) {
    synchronized (lock) {
      SharedPreferences sp = ctx.getSharedPreferences("brimebex", Context.MODE_PRIVATE);
      String token = sp.getString("token", "");
      if (token.isEmpty() || !sp.getBoolean("notify", true)) return;
      HttpURLConnection c = null;
      try {
        // -1 means the device has never polled; the first successful reply only records the
        // cursor.
        long after = sp.getLong("lastId", -1);
        c = (HttpURLConnection) (new URL("https://app.company.example/api/device_feed.php?after=" + after)).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(10000);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Accept", "application/json");
        int st = c.getResponseCode();
        // Dropping lastId as well means the next session again starts with a silent first poll.
        if (st == 401) {
          // نشست نامعتبر؛ توکن و نشانگر پاک می‌شوند
          sp.edit().remove("token").remove("lastId").apply();
          return;
        }
        // Any other non-200 status, and any exception, leaves lastId as is, so the same range is
        // asked for next time.
        if (st != 200) return;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
          byte[] buf = new byte[4096];
          int n;
          while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        }
        JSONObject o = new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
        if (!o.optBoolean("ok")) return;
        JSONArray items = o.optJSONArray("items");
        if (after >= 0 && items != null) {   // بار نخست هرگز اعلان ندهد، فقط نشانگر
          for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            // The item id, cast to int, is both notification id and request code, so a resent item
            // replaces its earlier notification.
            showMessageNotification(ctx, (int) it.optLong("id"), it.optString("title"), it.optString("body"));
          }
        }
        // A missing last defaults to after; only increases are saved, so a lower value cannot
        // rewind the cursor.
        long last = o.optLong("last", after);
        if (last > after) sp.edit().putLong("lastId", last).apply();
      } catch (Exception ignored) {
      } finally {
        if (c != null) c.disconnect();
      }
    }
  }

  public static void showMessageNotification(Context ctx, int msgId, String title, String body) {
    // Creating the channels first ensures the message channel exists even when this runs from a
    // background job.
    createNotificationChannels(ctx);
    // The request code keeps each message's PendingIntent distinct; the intent carries no extras,
    // so a tap just opens MainActivity.
    PendingIntent pi = PendingIntent.getActivity(ctx, msgId,
      new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification n = new Notification.Builder(ctx, "brimebex_msg")
      .setSmallIcon(R.drawable.ic_launcher_fg)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new Notification.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setContentIntent(pi)
      .build();
    try {
      ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(msgId, n);
    } catch (SecurityException ignored) {
      // اجازه‌ی اعلان رد شده
    }
  }

  /**
   * Locks the class, not lock. Stop and release failures are each swallowed, so the reset below
   * always runs, even when nothing is playing.
   */
  public static synchronized void stopPlayback() {
    MediaPlayer mp = player;
    if (mp != null) {
      try {
        mp.stop();
      } catch (Exception ignored) { }
      try {
        player.release();
      } catch (Exception ignored) { }
    }
    player = null;
    playingItem = "";
  }

  /** فایل‌های صوتی پوشه‌ی انتخاب‌شده را (تا یک سطح زیرپوشه) در فهرست جمع می‌کند */
  public static void collectAudioFiles(ContentResolver resolver, Uri treeUri, String parentDocId, long minModified, ArrayList<JSONObject> list, int depth) throws JSONException {
    // Lists children through the tree uri; the first call passes the root document id with depth
    // 0, subfolders there are walked with depth 1, and deeper ones are skipped.
    try (Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId),
      new String[]{"document_id", "_display_name", "mime_type", "last_modified", "_size"}, null, null, null)) {
      if (cursor == null) return;
      // The 2000-entry cap is shared across recursion through the same list, so a nested call that
      // fills it also stops the outer loop.
      while (cursor.moveToNext() && list.size() < 2000) {
        String docId = cursor.getString(0);
        String name = cursor.getString(1);
        String mime = cursor.getString(2);
        long modified = cursor.getLong(3);
        long size = cursor.getLong(4);
        if ("vnd.android.document/directory".equals(mime)) {
          if (depth >= 1) continue;
          collectAudioFiles(resolver, treeUri, docId, minModified, list, depth + 1);
        } else if (isAudioFile(name, mime) && modified >= minModified) {
          list.add(new JSONObject()
            .put("uri", DocumentsContract.buildDocumentUriUsingTree(treeUri, docId).toString())
            .put("name", name).put("size", size).put("mod", modified / 1000L));
        }
      }
    }
  }
}
