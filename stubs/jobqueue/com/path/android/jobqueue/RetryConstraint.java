// Replacement for Path's priority job queue, 1.3-style API (only 1.1.2 is served, which lacks it):
// a job's answer to a failed run.
package com.path.android.jobqueue;

public class RetryConstraint {
    public static final RetryConstraint RETRY = new RetryConstraint(true);
    public static final RetryConstraint CANCEL = new RetryConstraint(false);

    private final boolean retry;

    public RetryConstraint(boolean retry) {
        this.retry = retry;
    }

    public boolean shouldRetry() {
        return retry;
    }
}
