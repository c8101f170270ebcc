package io.fabric.sdk.android;

/** Stand-in for a kit of the Fabric crash-reporting SDK (a crash service not reachable here). */
public abstract class Kit {
}
