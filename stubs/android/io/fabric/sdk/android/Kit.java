// Stand-in for Fabric (io.fabric.sdk.android:fabric), which no registry serves here.
// It holds only the members the app calls, written from those calls.
package io.fabric.sdk.android;

/**
 * A component started by Fabric.with.
 */
public abstract class Kit {
}
