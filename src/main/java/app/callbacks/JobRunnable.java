/*
 * Runs the calls sync for one scheduled job, with the mode and attempt from its extras, and then
 * reports the job done.
 */
package app.callbacks;

import android.app.job.JobParameters;

import ir.brimebex.app.CallsBg.Job;

public final class JobRunnable implements Runnable {
    public final Job job;
    public final int mode, attempt;
    public final JobParameters params;
    public JobRunnable(Job job, int mode, int attempt, JobParameters params) {
        this.job = job; this.mode = mode; this.attempt = attempt; this.params = params;
    }
    @Override public final void run() {
        try {
            CallsHelper.notifyRecentCalls(job.getApplicationContext(), this.mode, this.attempt);
        } catch (Throwable ignore) {}
        // This line is reached even when the sync throws, because every Throwable is swallowed.
        // Passing false asks the system not to reschedule the job.
        job.jobFinished(params, false);
    }
}
