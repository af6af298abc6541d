// Stand-in for the Fabric SDK's AsyncTask (not served by any registry; its repository is gone):
// runs a Runnable on a background thread.
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AsyncTask {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
