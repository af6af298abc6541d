// Stand-in for the Fabric SDK (not served by any registry; its repository is gone): a plain kit
// that Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
