/*
 * Runs the calls sync for one scheduled job, using the id and startId it was given, and then
 * reports the job done.
 */
package app.callbacks;

import android.app.job.JobParameters;

import ir.brimebex.app.CallsBg.Job;

public final class JobRunnable implements Runnable {
    public final Job job;
    public final int id, startId;
    public final JobParameters params;
    public JobRunnable(Job job, int id, int startId, JobParameters params) {
        this.job = job; this.id = id; this.startId = startId; this.params = params;
    }
    @Override public final void run() {
        try {
            CallsHelper.notifyRecentCalls(job.getApplicationContext(), this.id, this.startId);
        } catch (Throwable ignore) {}
        // This line is reached even when the sync throws, because every Throwable is swallowed.
        // Passing false asks the system not to reschedule the job.
        job.jobFinished(params, false);
    }
}
