package io.fabric.sdk.android;

/**
 * Plain stand-in for Fabric's Kit, the base of the services Fabric starts (crash reporting is a
 * service that is not rebuilt here).
 */
public abstract class Kit {
}
