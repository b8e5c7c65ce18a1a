// Stand-in for Facebook's app-event analytics (not rebuilt): nothing is reported.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void deactivateApp(Context context) {
    }
}
