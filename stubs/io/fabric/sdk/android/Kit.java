package io.fabric.sdk.android;

/** Stand-in for Fabric's Kit: a reporting kit handed to Fabric.with; the stand-in kits report nothing. */
public abstract class Kit {
}
