// Stand-in for Crashlytics (crash reporting, a service that is not rebuilt).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
