/*
 * The business's messages as notifications. FeedJob is the periodic job (7101) that
 * CallsHelper.scheduleFeedJob schedules; LiveService is the "instant notifications" foreground
 * service that MainActivity.updateNotifications starts. Both poll through
 * CallsHelper.pollFeedNotifications off the main thread.
 */
package ir.brimebex.app;

import android.app.Notification;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.callbacks.CallsHelper;
import app.callbacks.FeedRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Feed {

    public static final class FeedJob extends JobService {
        @Override public boolean onStartJob(JobParameters params) {
            new Thread(new FeedRunner(this, params, 0)).start();
            return true;
        }

        @Override public boolean onStopJob(JobParameters params) {
            return false;
        }
    }

    /**
     * Goes to the foreground with a small ongoing notification on channel brimebex_live, then
     * polls every 30 seconds until stopped; stopService ends the polling in onDestroy.
     */
    public static final class LiveService extends Service {
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final ExecutorService executor = Executors.newSingleThreadExecutor();
        public final FeedRunner tick = new FeedRunner(this, null, 1);

        @Override public int onStartCommand(Intent intent, int flags, int startId) {
            CallsHelper.createNotificationChannels(this);
            this.startForeground(1, new Notification.Builder(this, "brimebex_live")
                .setSmallIcon(R.drawable.ic_launcher_fg)
                .setContentTitle("\u0627\u0639\u0644\u0627\u0646 \u0641\u0648\u0631\u06cc \u0641\u0639\u0627\u0644 \u0627\u0633\u062a")
                .setOngoing(true)
                .build());
            this.handler.removeCallbacks(this.tick);
            this.tick.run();
            return START_STICKY;
        }

        @Override public void onDestroy() {
            this.handler.removeCallbacks(this.tick);
            this.executor.shutdownNow();
            super.onDestroy();
        }

        @Override public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
