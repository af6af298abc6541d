package com.calnorio.testsupport;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;

/** Robolectric, with the replacement servers under stubs/ (package {@code stubs}) left to the plain JVM,
 *  so that one copy of them, on real time, serves every sandbox. */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        // MainActivity installs a process-wide crash handler that ends the process; in tests that is the whole
        // run, so its exit is refused (the crash is already printed) and the other tests go on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getMethodName().equals("handleUncaughtException")) {
                        throw new SecurityException("the app's crash handler may not end the test run");
                    }
                }
            }
        });
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.")
                .build();
    }

    /** A stopped communication's handler threads still run the work posted before their stop; let them
     *  finish while the test's application is alive, not in the next test (where the app's crash handler,
     *  installed by MainActivity, would end the whole run). */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("com.calnorio.webrtc.Util.LooperExecutor")) {
                try {
                    Field running = thread.getClass().getDeclaredField("running");
                    running.setAccessible(true);
                    if (!running.getBoolean(thread)) {
                        thread.join(2000);
                    }
                } catch (ReflectiveOperationException | InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        super.afterTest(method, bootstrappedMethod);
    }
}
