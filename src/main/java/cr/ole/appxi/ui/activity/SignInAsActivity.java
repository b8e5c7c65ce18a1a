/*
 * Lets the user choose between a rider account and a driver account, then starts SignInActivity
 * with that choice. It also copies whichever of the Facebook id, first name, last name and email
 * extras it was given. The result flag means SignInActivity replies to whoever started this
 * screen. That is why this activity finishes as soon as it has started SignInActivity.
 */
package cr.ole.appxi.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cr.ole.appxi.R;

/**
 * Asks whether the new account is a rider's or a driver's, then hands over to SignInActivity with
 * what LoginActivity already knows. SignInActivity's result goes straight back to LoginActivity.
 */
public class SignInAsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The extras copied unchanged to SignInActivity, each only when it is present.
     */
    private static final String[] EXTRAS = {SignInActivity.FACEBOOK_ID, SignInActivity.FIRST_NAME,
            SignInActivity.LAST_NAME, SignInActivity.EMAIL};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_as);
        setTitle(R.string.sign_up);
        findViewById(R.id.riderBtn).setOnClickListener(this);
        findViewById(R.id.driverBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, SignInActivity.class);
        // Forwarding only reaches the caller because this activity finishes right after starting
        // SignInActivity. It must not set a result of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        for (String extra : EXTRAS) {
            // Copying only the extras that are present means a missing extra stays missing for
            // SignInActivity, rather than arriving as null.
            if (getIntent().hasExtra(extra)) {
                intent.putExtra(extra, getIntent().getStringExtra(extra));
            }
        }
        // The driver button selects AS_DRIVER. Any other clicked view, which here can only be the
        // rider button, selects AS_CUSTOMER.
        int signInAs = v.getId() == R.id.driverBtn ? SignInActivity.AS_DRIVER : SignInActivity.AS_CUSTOMER;
        intent.putExtra(SignInActivity.SIGN_IN_AS, signInAs);
        startActivity(intent);
        finish();
    }
}
