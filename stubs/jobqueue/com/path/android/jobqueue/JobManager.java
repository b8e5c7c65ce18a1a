// Replacement for Path's priority job queue, 1.3-style API (only 1.1.2 is served, which lacks it).
// Jobs run on two worker threads, the highest priority first (first come first within a priority);
// a job that requires the network waits while the device reports none; a failed run is retried as
// the job answers (after a growing pause), otherwise the job is cancelled. Persistent jobs are
// serialized to files while pending and queued again when a new JobManager starts.
package com.path.android.jobqueue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * addJob stores a persistent job to a file, calls onAdded, then queues the job with a sequence
 * number that orders equal priorities. Two daemon workers take entries, put network jobs back
 * after a one-second sleep while offline, and run them. Success or cancellation deletes the stored
 * file. A failure schedules a re-queue on the timer. The constructor restores stored files into
 * the queue before the workers start.
 */
public class JobManager {
    private static final String TAG = "JobManager";
    private static final int WORKERS = 2;

    private final Context context;
    private final File folder;
    private final AtomicLong sequence = new AtomicLong();
    private final Timer timer = new Timer("job-retries", true);
    private final PriorityBlockingQueue<Entry> queue = new PriorityBlockingQueue<>(11, new Comparator<Entry>() {
        @Override
        public int compare(Entry a, Entry b) {
            int byPriority = Integer.compare(b.job.getPriority(), a.job.getPriority());
            return byPriority != 0 ? byPriority : Long.compare(a.order, b.order);
        }
    });

    private static class Entry {
        final Job job;
        final long order;

        Entry(Job job, long order) {
            this.job = job;
            this.order = order;
        }
    }

    public JobManager(Context context) {
        this.context = context.getApplicationContext();
        folder = new File(this.context.getFilesDir(), "jobs");
        folder.mkdirs();
        restore();
        for (int i = 0; i < WORKERS; i++) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "job-worker-" + i);
            worker.setDaemon(true);
            worker.start();
        }
    }

    public void addJob(Job job) {
        if (job.isPersistent()) {
            store(job);
        }
        job.onAdded();
        queue.add(new Entry(job, sequence.incrementAndGet()));
    }

    public void addJobInBackground(final Job job) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                addJob(job);
            }
        }).start();
    }

    private void work() {
        while (true) {
            Entry entry;
            try {
                entry = queue.take();
                if (entry.job.requiresNetwork() && !isConnected()) {
                    TimeUnit.SECONDS.sleep(1);
                    queue.add(entry);
                    continue;
                }
            } catch (InterruptedException e) {
                return;
            }
            run(entry.job);
        }
    }

    private void run(Job job) {
        try {
            job.onRun();
            forget(job);
        } catch (Throwable throwable) {
            job.runCount++;
            Log.w(TAG, job.getClass().getSimpleName() + " failed, run " + job.runCount, throwable);
            // The limit is fixed at DEFAULT_RETRY_LIMIT here, whereas the library asks the job's
            // getRetryLimit().
            if (job.shouldReRunOnThrowable(throwable, job.runCount, Job.DEFAULT_RETRY_LIMIT).shouldRetry()) {
                // Queued again after a pause that grows with each run; the worker goes on meanwhile.
                final Job retry = job;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        queue.add(new Entry(retry, sequence.incrementAndGet()));
                    }
                }, Math.min(job.runCount, 10) * 500L);
            } else {
                forget(job);
                job.onCancel();
            }
        }
    }

    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void store(Job job) {
        job.file = UUID.randomUUID().toString();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, job.file)))) {
            out.writeObject(job);
        } catch (Exception e) {
            Log.w(TAG, "could not store " + job.getClass().getSimpleName(), e);
            job.file = null;
        }
    }

    private void forget(Job job) {
        if (job.file != null) {
            new File(folder, job.file).delete();
        }
    }

    private void restore() {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                Job job = (Job) in.readObject();
                job.file = file.getName();
                queue.add(new Entry(job, sequence.incrementAndGet()));
            } catch (Exception e) {
                Log.w(TAG, "dropping unreadable job " + file.getName(), e);
                file.delete();
            }
        }
    }
}
