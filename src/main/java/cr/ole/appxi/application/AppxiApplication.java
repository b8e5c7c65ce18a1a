package cr.ole.appxi.application;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.Crashlytics;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.path.android.jobqueue.JobManager;

import cr.ole.appxi.R;

import io.fabric.sdk.android.Fabric;

/**
 * Starts what the rest of the app takes as ready: the database, crash reporting, Parse pushes and
 * the job queue. Reachable from anywhere, a push receiver in a cold process included.
 */
public class AppxiApplication extends Application {

    private static AppxiApplication instance;

    private JobManager jobManager;

    private Boolean appInBackground = false;

    public static AppxiApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ActiveAndroid.initialize(this);
        Fabric.with(this, new Crashlytics());
        Parse.initialize(this, getString(R.string.parse_application_id), getString(R.string.parse_client_key));
        ParseInstallation.getCurrentInstallation().saveInBackground();
        jobManager = new JobManager(this);
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    public Boolean getAppInBackground() {
        return appInBackground;
    }

    public void setAppInBackground(Boolean appInBackground) {
        this.appInBackground = appInBackground;
    }
}
