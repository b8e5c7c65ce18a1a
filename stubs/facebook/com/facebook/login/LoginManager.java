// Stand-in for Facebook's sign-in service (not rebuilt): signing in gives the identity named by the
// system properties facebook.id, facebook.firstName, facebook.lastName and facebook.email; with no
// facebook.id set the sign-in answers cancelled.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * A single shared manager keeps the last registered callback. On a later main-thread turn it
 * either cancels or sets the current token and reports success. The activity, permissions and
 * callback manager are ignored.
 */
public final class LoginManager {
    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public static String setting(String name) {
        return System.getProperty("facebook." + name);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String id = setting("id");
                if (callback == null) {
                    return;
                }
                if (id == null || id.isEmpty()) {
                    callback.onCancel();
                } else {
                    AccessToken.setCurrentAccessToken(new AccessToken(id));
                    callback.onSuccess(new LoginResult());
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
