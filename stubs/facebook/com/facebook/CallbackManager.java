// Stand-in for Facebook's sign-in service (not rebuilt): the sign-in answers without an activity
// result, so there is nothing to hand on here.
package com.facebook;

import android.content.Intent;

public final class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
