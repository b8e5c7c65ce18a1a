/*
 * Shows a welcome screen with the current user's full name for two seconds, then closes itself.
 * The layout depends on whether the user is a driver. With no current user the activity finishes
 * at once and sets no layout.
 */
package cr.ole.appxi.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;

import cr.ole.appxi.R;
import cr.ole.appxi.db.User;

import io.fabric.sdk.android.Fabric;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before the screen finishes: 2000 ms, two seconds.
     */
    private static final int SPLASH_TIME_OUT = 2000;

    @Bind(R.id.usernameTxt)
    TextView usernameTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        User user = User.getCurrentUser();
        if (user != null) {
            if (user.isDriver()) {
                setContentView(R.layout.activity_welcome_driver);
            } else {
                setContentView(R.layout.activity_welcome_user);
            }
            // Binding runs after setContentView in either branch, because usernameTxt must come
            // from whichever layout was chosen.
            ButterKnife.bind(this);
            usernameTxt.setText(user.getFullName());
        } else {
            finish();
        }

        // The delayed finish is posted in both cases, including after finish has already been
        // called for a missing user.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, SPLASH_TIME_OUT);


    }
}
