// Replacement for Path's priority job queue, 1.3-style API (only 1.1.2 is served, which lacks it):
// what a job asks of the queue.
package com.path.android.jobqueue;

import java.io.Serializable;

public class Params implements Serializable {
    final int priority;
    boolean requiresNetwork;
    boolean persistent;

    public Params(int priority) {
        this.priority = priority;
    }

    public Params requireNetwork() {
        requiresNetwork = true;
        return this;
    }

    public Params persist() {
        persistent = true;
        return this;
    }
}
