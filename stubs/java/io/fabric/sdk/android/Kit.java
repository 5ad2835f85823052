// Stand-in for the crash-report service's SDK (Fabric), which no package registry serves: the
// base type of the kits handed to Fabric.with. It reports nothing anywhere.
package io.fabric.sdk.android;

/**
 * Unlike the SDK's generic Kit, this declares no abstract members, so a subclass has nothing to
 * implement.
 */
public abstract class Kit
{
}
