// Stand-in for the Fabric SDK (not served by any registry; its repository is gone): a plain one
// that keeps the kits it was started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits;
    private final boolean debuggable;

    private Fabric(List<Kit> kits, boolean debuggable) {
        this.kits = kits;
        this.debuggable = debuggable;
    }

    public static synchronized Fabric with(Fabric fabric) {
        if (singleton == null) {
            // This only keeps the first instance and logs it; unlike the library's Fabric.with, it
            // never initializes the kits.
            singleton = fabric;
            Log.d("Fabric", "started with " + fabric.kits.size() + " kit(s), debuggable " + fabric.debuggable);
        }
        return singleton;
    }

    public static class Builder {
        private List<Kit> kits = Collections.emptyList();
        private boolean debuggable;

        public Builder(Context context) {
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Builder kits(Kit... kits) {
            this.kits = Arrays.asList(kits);
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, debuggable);
        }
    }
}
