// Stand-in for Fabric (crash reporting and analytics, a service that is not rebuilt).
package io.fabric.sdk.android;

public abstract class Kit {
}
