package com.calnorio.testsupport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Handler;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Robolectric, with the replacement servers under stubs/ (package {@code stubs}) left to the plain JVM,
 *  so that one copy of them, on real time, serves every sandbox; and a host that acts as a device where
 *  Robolectric does not: back pops the fragment back stack, the connectivity broadcast is held sticky,
 *  a receiver gets the context that registered it (an activity, not its ContextImpl), and a camera serves
 *  one client at a time. */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        // Each activity gets its own ContextImpl whose outer context it is, as on a device.
        System.setProperty("robolectric.createActivityContexts", "true");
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

    /** Back as on a device: Robolectric's activity only finishes, the platform first pops the
     *  fragment back stack, which the onboarding, settings and photo screens rely on. */
    @Implements(Activity.class)
    public static class DeviceBack extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        protected void onBackPressed() {
            reflector(PlatformActivity.class, activity).onBackPressed();
        }
    }

    @ForType(Activity.class)
    interface PlatformActivity {
        @Direct
        void onBackPressed();
    }

    /** A receiver registers on the context that its ContextImpl stands for (the activity, with the property set
     *  above, or the application), which a device hands to each onReceive; Robolectric hands on the sender's. */
    @Implements(className = "android.app.ContextImpl")
    public static class DeviceReceiverContext extends ShadowContextImpl {
        @RealObject private Context context;

        @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            return registerReceiver(receiver, filter, null, null, 0);
        }

        @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
            return registerReceiver(receiver, filter, null, null, flags);
        }

        @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler) {
            return registerReceiver(receiver, filter, permission, handler, 0);
        }

        @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int flags) {
            Context outer = reflector(ContextImplOuter.class, context).getOuterContext();
            if (receiver != null) {
                ((DeviceReceiver) Shadow.extract(receiver)).registeredOn = outer;
            }
            return reflector(Receivers.class, Shadow.extract(ShadowInstrumentation.getInstrumentation()))
                    .registerReceiver(receiver, filter, permission, handler, flags, outer);
        }
    }

    @Implements(BroadcastReceiver.class)
    public static class DeviceReceiver extends ShadowBroadcastReceiver {
        private Context registeredOn;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            super.onReceive(registeredOn != null ? registeredOn : context, intent, abort);
        }
    }

    @ForType(className = "android.app.ContextImpl")
    interface ContextImplOuter {
        Context getOuterContext();
    }

    @ForType(ShadowInstrumentation.class)
    interface Receivers {
        Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int flags, Context context);
    }

    /** Opening a camera that is open and not released throws, as on a device; Robolectric opens it again. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        private static final Set<Integer> inUse = new HashSet<>();
        private int cameraId;

        @Implementation
        protected static Camera open(int cameraId) {
            if (!inUse.add(cameraId)) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            Camera camera = ShadowCamera.open(cameraId);
            ((DeviceCamera) Shadow.extract(camera)).cameraId = cameraId;
            return camera;
        }

        @Implementation
        protected void release() {
            super.release();
            inUse.remove(cameraId);
        }
    }

    /** Runs in the sandbox once the application is up. */
    public static class Device {
        /** The system holds the connectivity broadcast sticky from boot and hands it to each receiver of it. */
        public static void holdConnectivity() {
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        /** A new start finds no camera in use. */
        public static void freeCameras() {
            DeviceCamera.inUse.clear();
        }
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        List<Class<?>> shadows = new ArrayList<>(Arrays.asList(super.getExtraShadows(method)));
        shadows.add(DeviceBack.class);
        shadows.add(DeviceReceiverContext.class);
        shadows.add(DeviceReceiver.class);
        shadows.add(DeviceCamera.class);
        return shadows.toArray(new Class<?>[0]);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        sandbox.bootstrappedClass(Device.class).getMethod("holdConnectivity").invoke(null);
        sandbox.bootstrappedClass(Device.class).getMethod("freeCameras").invoke(null);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.")
                .build();
    }

    /** A stopped communication's handler threads still run the work posted before their stop, and a back-end
     *  reply may still be on its way to a screen the test has closed; let them finish while the test's
     *  application is alive, not in the next test (where the app's crash handler, installed by MainActivity,
     *  would end the whole run), as a new start on a device is a new process. */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            Field client = bootstrappedMethod.getDeclaringClass().getClassLoader()
                    .loadClass("com.calnorio.data.NetworkTools").getDeclaredField("client");
            client.setAccessible(true);
            Object dispatcher = client.getType().getMethod("dispatcher").invoke(client.get(null));
            Method running = dispatcher.getClass().getMethod("runningCallsCount");
            for (long end = System.currentTimeMillis() + 5000; (int) running.invoke(dispatcher) > 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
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
