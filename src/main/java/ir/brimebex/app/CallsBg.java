/*
 * The call-result prompts after phone calls. CallsBg itself receives the phone state and, when a
 * call ends, schedules the short retry job (7103) so the prompt comes soon after the call. Job is
 * the JobService of the periodic (7102) and retry (7103) jobs; Action receives a prompt's quick
 * button, keeps the chosen result for the page and replaces the prompt with one that no longer
 * asks.
 */
package ir.brimebex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.telephony.TelephonyManager;

import app.callbacks.CallsHelper;
import app.callbacks.JobRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CallsBg extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        // پایان تماس → بررسی کوتاه‌مدت برای اعلان نتیجه
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            CallsHelper.scheduleCallsRetry(context, 0);
        }
    }

    public static final class Job extends JobService {
        @Override public boolean onStartJob(JobParameters params) {
            PersistableBundle extras = params.getExtras();
            new Thread(new JobRunnable(this, extras.getInt("mode"), extras.getInt("attempt"), params)).start();
            return true;
        }

        @Override public boolean onStopJob(JobParameters params) {
            return false;
        }
    }

    public static final class Action extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String l = intent.getStringExtra("l");
            // نتیجه برای صفحه نگه داشته می‌شود (WebBridge.callsState یک بار می‌خواند)
            synchronized (CallsBg.class) {
                SharedPreferences p = CallsHelper.getCallsBgPrefs(context);
                try {
                    JSONArray results = new JSONArray(p.getString("results", "[]"));
                    results.put(new JSONObject().put("cid", intent.getStringExtra("cid")).put("k", intent.getStringExtra("k"))
                        .put("l", l).put("t", System.currentTimeMillis() / 1000));
                    p.edit().putString("results", results.toString()).commit();
                } catch (Exception ignored) { }
            }
            Notification done = new Notification.Builder(context, "brimebex_calls")
                .setSmallIcon(R.drawable.ic_launcher_fg)
                .setContentTitle(l)
                .setContentText(intent.getStringExtra("body"))
                .setAutoCancel(true)
                .build();
            try {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(intent.getIntExtra("nid", 0), done);
            } catch (SecurityException ignored) { }
        }
    }
}
