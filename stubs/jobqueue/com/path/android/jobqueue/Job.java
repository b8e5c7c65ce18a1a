// Replacement for Path's priority job queue, 1.3-style API (only 1.1.2 is served, which lacks it):
// a unit of background work, kept on disk while pending when its Params say persist().
package com.path.android.jobqueue;

import java.io.Serializable;

public abstract class Job implements Serializable {
    public static final int DEFAULT_RETRY_LIMIT = 20;

    final Params params;
    transient int runCount;
    transient String file;

    protected Job(Params params) {
        this.params = params;
    }

    public final int getPriority() {
        return params.priority;
    }

    public final boolean requiresNetwork() {
        return params.requiresNetwork;
    }

    public final boolean isPersistent() {
        return params.persistent;
    }

    /** Called once the job is queued (and stored, when persistent). */
    public abstract void onAdded();

    public abstract void onRun() throws Throwable;

    /** Called when the job is given up: it answered CANCEL after a failed run. */
    protected abstract void onCancel();

    /** Default: retry until the run limit is reached. */
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return runCount < maxRunCount ? RetryConstraint.RETRY : RetryConstraint.CANCEL;
    }
}
