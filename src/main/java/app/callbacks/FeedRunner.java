/*
 * Runnable behind the feed's background work, chosen by mode. Mode 0 polls the feed for the feed
 * job and then reports the job done. Mode 1 is the live service's tick on the main thread: it stops
 * the service when the token is gone or the notify or instant setting is off, else hands a poll to
 * the service's executor and comes back in 30 seconds. Any other mode polls once.
 */
package app.callbacks;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;

import ir.brimebex.app.Feed;

public final class FeedRunner implements Runnable {
    public final Service service;
    public final JobParameters params;
    private final int mode;
    public FeedRunner(Service service, JobParameters params, int mode) { this.mode = mode; this.service = service; this.params = params; }
    @Override public final void run() {
        switch (mode) {
            case 0:
                try {
                    CallsHelper.pollFeedNotifications(service);
                } catch (Throwable ignore) {}
                ((JobService) service).jobFinished(params, false);
                return;
            case 1: {
                Feed.LiveService live = (Feed.LiveService) service;
                SharedPreferences sp = live.getSharedPreferences("brimebex", Context.MODE_PRIVATE);
                if (sp.getString("token", "").isEmpty() || !sp.getBoolean("notify", true) || !sp.getBoolean("instant", true)) {
                    live.stopSelf();
                    return;
                }
                live.executor.execute(new FeedRunner(live, null, 2));
                live.handler.postDelayed(this, 30000L);
                return;
            }
            default:
                CallsHelper.pollFeedNotifications(service);
        }
    }
}
