package com.dalbetor.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class LibboxNativeBridge implements Closeable {
    private static final String TAG = "LibboxNativeBridge";
    /**
     * Upper bound for waitUntilStarted, which polls every 80 ms; its timeout message quotes the
     * same 35 seconds, so both must change together.
     */
    private static final long TUN_ESTABLISH_TIMEOUT_MS = 35_000L;

    /**
     * Notified from CommandServerHandler.serviceStop when libbox reports that its service stopped
     * while this bridge is not closing.
     */
    public interface UnexpectedStopListener {
        void onUnexpectedServiceStop();
    }

    private final DalbeTorVpnService vpnService;
    /**
     * Private copy made in the constructor, in insertion order with duplicates dropped, so later
     * changes to the caller's set do not reach openTun.
     */
    private final Set<String> excludedPackages;
    /**
     * Guards every read and swap of tunFd, since openTun runs on a libbox callback thread while
     * closeTun can run from close or serviceStop on other threads.
     */
    private final Object tunLock = new Object();
    /**
     * Holds the direct box service, or the command server in fallback mode; close reads and clears
     * it once, so a second close finds null and only releases threads and the tunnel.
     */
    private Object boxService;
    /**
     * Chooses which shutdown calls close makes; true only after start took the command server
     * path.
     */
    private boolean commandServerMode;
    /**
     * Makes setupLibbox run at most once per bridge, even if start is called again.
     */
    private boolean setupDone;
    /**
     * Keeps the descriptor object open for as long as libbox uses the raw fd number returned by
     * openTun; closing it tears the tunnel down.
     */
    private ParcelFileDescriptor tunFd;
    /**
     * Set by close before anything is shut down; lifecycle threads and callbacks check it, so
     * errors and stops caused by the shutdown itself are ignored.
     */
    private volatile boolean closing;
    /**
     * Decided from the config text in start; when false, waitUntilStarted may return as soon as
     * the lifecycle call returns, without any tunnel.
     */
    private volatile boolean expectsTun;
    /**
     * Set in the finally block of lifecycleCall, so it turns true whether the lifecycle call
     * succeeded or failed.
     */
    private volatile boolean lifecycleReturned;
    /**
     * Holds only the first unwrapped failure of a lifecycle call; waitUntilStarted rethrows it to
     * the caller of start.
     */
    private AtomicReference<Throwable> asyncError;
    /**
     * A fresh one-count latch per start, released by openTun once the tunnel descriptor is stored.
     */
    private CountDownLatch tunReady;
    /**
     * Kept so that close can interrupt them; both are started as daemon threads.
     */
    private Thread serviceThread;
    private Thread commandServerThread;
    private volatile UnexpectedStopListener unexpectedStopListener;
    /**
     * The libbox listener handed to startDefaultInterfaceMonitor; resetDefaultInterfaceMonitor
     * resends the current network to it, and stopping the monitor or closing the bridge clears it.
     */
    private volatile Object defaultInterfaceListener;

    public LibboxNativeBridge(DalbeTorVpnService vpnService) {
        this(vpnService, null);
    }

    public LibboxNativeBridge(DalbeTorVpnService vpnService, Set<String> excludedPackages) {
        this.vpnService = vpnService;
        // A null set is treated as empty.
        this.excludedPackages = excludedPackages == null ? new LinkedHashSet<>() : new LinkedHashSet<>(excludedPackages);
    }

    /**
     * The field is volatile, so a listener set on one thread is seen by the callback thread that
     * fires it.
     */
    public void setUnexpectedStopListener(UnexpectedStopListener listener) {
        unexpectedStopListener = listener;
    }

    /**
     * Blocks the calling thread until the tunnel is open or the service started without one; it
     * throws on an empty config, on a config libbox rejects, on the first lifecycle error, on
     * cancellation by close, and after the timeout.
     */
    public void start(String configContent) throws Exception {
        if (configContent == null || configContent.trim().isEmpty()) {
            throw new IllegalArgumentException("empty sing-box config");
        }
        DebugLog.add("LibboxNativeBridge.start length=" + configContent.length());
        // Resets the per-start state before any thread is created, so values left by an earlier
        // start or close cannot end the new wait early.
        closing = false;
        expectsTun = looksLikeTunConfig(configContent);
        lifecycleReturned = false;
        tunReady = new CountDownLatch(1);
        asyncError = new AtomicReference<>();
        DebugLog.add("LibboxNativeBridge expectsTun=" + expectsTun);
        // Each candidate name is tried in order; findClass throws ClassNotFoundException without
        // declaring it when none of them loads.
        Class<?> libboxClass = findClass(
                "io.nekohasekai.libbox.Libbox",
                "libbox.Libbox",
                "net.clevervpn.libbox.Libbox",
                "net.clever_vpn.libbox.Libbox"
        );
        Class<?> platformInterface = findClass(
                "io.nekohasekai.libbox.PlatformInterface",
                "libbox.PlatformInterface",
                "net.clevervpn.libbox.PlatformInterface",
                "net.clever_vpn.libbox.PlatformInterface"
        );
        // Setup runs before checkConfig so the library has its paths, locale and stderr file
        // before it parses anything.
        setupLibbox(libboxClass);
        // Validates synchronously so a bad config fails start on this thread rather than later on
        // a background thread.
        checkConfig(libboxClass, configContent);
        DebugLog.add("libbox checkConfig ok");

        // One proxy object serves every PlatformInterface method through PlatformHandler; the same
        // instance goes to either the direct service or the command server.
        Object platform = Proxy.newProxyInstance(
                platformInterface.getClassLoader(),
                new Class<?>[]{platformInterface},
                new PlatformHandler()
        );
        // Returns null when no factory matched or every call failed, which selects the command
        // server branch below.
        boxService = createBoxService(libboxClass, configContent, platform, platformInterface);
        commandServerMode = false;
        if (boxService != null) {
            DebugLog.add("libbox direct service path");
            // The lifecycle runs on a daemon thread because libbox may block in it;
            // waitUntilStarted then watches the shared flags instead of the thread.
            runServiceLifecycleAsync(new ServiceStopCallback(this), "DalbeTorLibboxDirectService");
            waitUntilStarted();
        } else {
            // No direct service factory available: drive libbox through its CommandServer instead.
            Object commandServer = createCommandServer(libboxClass, platform, platformInterface);
            // Stored in boxService so close shuts the command server down with the calls chosen by
            // commandServerMode.
            boxService = commandServer;
            commandServerMode = true;
            DebugLog.add("libbox command server path");
            // The server loop gets its own thread before startOrReloadService is called.
            startCommandServerLoop(commandServer);
            // Looked up on the concrete class by name and two parameters; the config text and the
            // override options are passed in that order.
            Method startOrReload = findInstanceMethod(commandServer.getClass(), "startOrReloadService", 2);
            Object overrideOptions = createOverrideOptions();
            // The lambda reads boxService when the thread runs, not the local commandServer; if
            // close has cleared it by then, the invoke fails and the error is dropped because
            // closing is set.
            runServiceLifecycleAsync(() -> startOrReload.invoke(boxService, configContent, overrideOptions), "DalbeTorLibboxStartOrReloadService");
            waitUntilStarted();
        }
    }

    /**
     * Can run from any thread, also while start is still waiting; it sets closing first, which
     * turns the waiting start into an IllegalStateException, then clears boxService, stops the
     * service, interrupts both threads, forgets the default interface listener and closes the
     * tunnel last.
     */
    @Override
    public void close() {
        DebugLog.add("LibboxNativeBridge.close commandServerMode=" + commandServerMode);
        closing = true;
        // Taking and clearing the reference first means a repeated close does not stop the service
        // twice.
        Object service = boxService;
        boxService = null;
        if (service != null) {
            try {
                if (commandServerMode) {
                    // In command server mode the service inside the server is stopped first and
                    // its failure only logged, so the server itself is still closed by the next
                    // call.
                    try {
                        invokeFirstNoArgs(service, "closeService", "CloseService", "stopServiceEx", "StopServiceEx");
                    } catch (Throwable first) {
                        Log.w(TAG, "command server closeService failed", first);
                    }
                    invokeFirstNoArgs(service, "close", "Close");
                } else {
                    invokeFirstNoArgs(service, "close", "Close");
                }
            } catch (Throwable error) {
                Log.w(TAG, "box close failed", error);
            }
        }
        commandServerMode = false;
        // interrupt only sets the flag and wakes interruptible waits; a thread blocked inside
        // native code keeps running until libbox returns.
        interruptThread(serviceThread);
        interruptThread(commandServerThread);
        serviceThread = null;
        commandServerThread = null;
        defaultInterfaceListener = null;
        // Runs last so the descriptor outlives every service call that might still be using it.
        closeTun();
    }

    /**
     * Answers every PlatformInterface call from libbox on whatever thread libbox calls from;
     * methods not named in the switch get the zero value of their return type, so their calls
     * succeed without effect.
     */
    public final class PlatformHandler implements InvocationHandler {
        /**
         * The three Object methods are answered before the switch so the proxy can be logged,
         * hashed and compared on its own; equals is identity.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("toString".equals(name)) return "DalbeTorPlatformInterface";
            if ("hashCode".equals(name)) return System.identityHashCode(proxy);
            if ("equals".equals(name)) return proxy == (args == null ? null : args[0]);
            try {
                switch (name) {
                    case "openTun":
                        // The tunnel options object is read only by reflection; a call without
                        // arguments builds the tunnel from defaults.
                        return openTun(args == null || args.length == 0 ? null : args[0]);
                    // The socket fd is passed to VpnService.protect, which keeps that socket's
                    // traffic off the tunnel; the result is only logged and the method still
                    // returns the zero value.
                    case "autoDetectInterfaceControl":
                        if (args != null && args.length > 0 && args[0] instanceof Number) {
                            int fd = ((Number) args[0]).intValue();
                            DebugLog.add("autoDetectInterfaceControl fd=" + fd + " protected=" + vpnService.protect(fd));
                        }
                        return defaultValue(method.getReturnType());
                    case "clearDNSCache":
                        return defaultValue(method.getReturnType());
                    // Always reports true; socket protection itself is done in the
                    // autoDetectInterfaceControl case above.
                    case "usePlatformAutoDetectInterfaceControl":
                        return true;
                    case "useProcFS":
                        // Q is Android 10. From that level on, owner lookup
                        // goes through ConnectivityManager in findConnectionOwner instead of
                        // procfs.
                        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
                    // Both are reported false.
                    case "underNetworkExtension":
                    case "includeAllNetworks":
                        return false;
                    case "writeLog":
                        if (args != null && args.length > 0) Log.i(TAG, String.valueOf(args[0]));
                        return defaultValue(method.getReturnType());
                    // A missing or non-numeric uid becomes -1, which packageNameByUid turns into
                    // an empty string.
                    case "packageNameByUid":
                        return packageNameByUid(args != null && args.length > 0 && args[0] instanceof Number ? ((Number) args[0]).intValue() : -1);
                    case "findConnectionOwner":
                        return findConnectionOwner(method.getReturnType(), args);
                    // The listener is stored before the first update so a later reset reaches the
                    // same object; a missing argument stores null and the update only logs.
                    case "startDefaultInterfaceMonitor":
                        defaultInterfaceListener = args == null || args.length == 0 ? null : args[0];
                        updateDefaultInterface(defaultInterfaceListener);
                        return defaultValue(method.getReturnType());
                    // Both names clear the listener, so later resets only log.
                    case "closeDefaultInterfaceMonitor":
                    case "stopDefaultInterfaceMonitor":
                        defaultInterfaceListener = null;
                        DebugLog.add("default interface monitor closed");
                        return defaultValue(method.getReturnType());
                    case "resetDefaultInterfaceMonitor":
                        updateDefaultInterface(defaultInterfaceListener);
                        return defaultValue(method.getReturnType());
                    case "updateWIFIState":
                    case "sendNotification":
                    case "clearNotification":
                        return defaultValue(method.getReturnType());
                    // The method's declared return type tells networkInterfaces which iterator
                    // interface to implement.
                    case "getInterfaces":
                        return networkInterfaces(method.getReturnType());
                    // These get an empty value: an empty string, an exhausted proxy for interface
                    // types, or null.
                    case "localDNSTransport":
                    case "underlyingNetworks":
                    case "readWIFIState":
                        return defaultForObjectReturn(method.getReturnType());
                    case "systemCertificates":
                        return systemCertificates(method.getReturnType());
                    default:
                        return defaultValue(method.getReturnType());
                }
            } catch (Throwable error) {
                Log.e(TAG, "PlatformInterface." + name + " failed", error);
                throw error;
            }
        }
    }

    /**
     * Receives the command server's callbacks; only serviceStop and getSystemProxyStatus do real
     * work, and every other method returns the zero value of its return type.
     */
    public final class CommandServerHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("toString".equals(name)) return "DalbeTorCommandServerHandler";
            if ("hashCode".equals(name)) return System.identityHashCode(proxy);
            if ("equals".equals(name)) return proxy == (args == null ? null : args[0]);
            try {
                switch (name) {
                    case "serviceStop":
                        DebugLog.add("CommandServerHandler.serviceStop");
                        // The tunnel is closed on every stop, while the listener is only told when
                        // the stop was not caused by close.
                        closeTun();
                        if (!closing && unexpectedStopListener != null) {
                            unexpectedStopListener.onUnexpectedServiceStop();
                        }
                        return defaultValue(method.getReturnType());
                    case "serviceReload":
                    case "setSystemProxyEnabled":
                        return defaultValue(method.getReturnType());
                    case "getSystemProxyStatus":
                        // Proxy status is always reported as neither available nor enabled.
                        return newSystemProxyStatus(method.getReturnType());
                    case "writeDebugMessage":
                        if (args != null && args.length > 0) Log.d(TAG, String.valueOf(args[0]));
                        return defaultValue(method.getReturnType());
                    case "triggerNativeCrash":
                        return defaultValue(method.getReturnType());
                    default:
                        return defaultValue(method.getReturnType());
                }
            } catch (Throwable error) {
                Log.e(TAG, "CommandServerHandler." + name + " failed", error);
                throw error;
            }
        }
    }

    /**
     * Lower-cases the whole text and searches for substrings without parsing JSON; for example an
     * inbound typed tun, with or without a space after the colon, any quoted "tun" token, or the
     * text tun-in anywhere all make it true.
     */
    private boolean looksLikeTunConfig(String configContent) {
        String compact = configContent.toLowerCase(Locale.ROOT);
        return compact.contains("\"type\":\"tun\"")
                || compact.contains("\"type\": \"tun\"")
                || compact.contains("\"tun\"")
                || compact.contains("tun-in");
    }

    /**
     * Every step is optional: locale and stderr redirection ignore failures, and any failure while
     * building or passing SetupOptions is logged and start continues.
     */
    private void setupLibbox(Class<?> libboxClass) {
        if (setupDone) return;
        setupDone = true;
        // The locale tag is sent with underscores, for example en-US becomes en_US.
        tryInvokeStatic(libboxClass, "setLocale", Locale.getDefault().toLanguageTag().replace('-', '_'));
        // libbox's standard error goes to a file in the app's private files directory.
        tryInvokeStatic(libboxClass, "redirectStderr", new File(vpnService.getFilesDir(), "libbox-stderr.log").getAbsolutePath());
        try {
            Class<?> setupOptionsClass = findClass(
                    "io.nekohasekai.libbox.SetupOptions",
                    "libbox.SetupOptions",
                    "net.clevervpn.libbox.SetupOptions",
                    "net.clever_vpn.libbox.SetupOptions"
            );
            Object setupOptions = setupOptionsClass.getDeclaredConstructor().newInstance();
            // Base and working path share one directory under files, while cache and temp live
            // under the cache directory; all are created before libbox sees them, and the mkdirs
            // results are not checked.
            File base = new File(vpnService.getFilesDir(), "libbox");
            File cache = new File(vpnService.getCacheDir(), "libbox");
            File temp = new File(vpnService.getCacheDir(), "libbox-temp");
            base.mkdirs();
            cache.mkdirs();
            temp.mkdirs();
            setStringOption(setupOptions, "basePath", base.getAbsolutePath());
            setStringOption(setupOptions, "workingPath", base.getAbsolutePath());
            setStringOption(setupOptions, "cachePath", cache.getAbsolutePath());
            setStringOption(setupOptions, "tempPath", temp.getAbsolutePath());
            setBooleanOption(setupOptions, "fixAndroidStack", true);
            // Each option is set through its setter or public field; an option missing on this
            // SetupOptions class is skipped silently.
            setLongOption(setupOptions, "logMaxLines", 3000L);
            findMethod(libboxClass, "setup", 1).invoke(null, setupOptions);
        } catch (Throwable error) {
            Log.w(TAG, "libbox setup skipped/fallback: " + error.getMessage());
            DebugLog.add("libbox setup skipped/fallback", error);
        }
    }

    /**
     * libbox errors arrive wrapped in InvocationTargetException; unwrapping rethrows the library's
     * own exception, and a non-Exception throwable is wrapped in RuntimeException by asException.
     */
    private void checkConfig(Class<?> libboxClass, String configContent) throws Exception {
        try {
            findMethod(libboxClass, "checkConfig", 1).invoke(null, configContent);
        } catch (Throwable error) {
            DebugLog.add("libbox checkConfig failed", unwrapThrowable(error));
            throw asException(unwrapThrowable(error));
        }
    }

    /**
     * Searches Libbox for a static two-argument factory taking the config text and the platform
     * proxy: first by the four exact names in order, then any static two-argument method whose
     * name or return type mentions service. The first call that returns is used; failures are
     * remembered and the search goes on. A null result sends start down the command server path.
     */
    private Object createBoxService(Class<?> libboxClass, String configContent, Object platform, Class<?> platformInterface) {
        String[] names = new String[]{"newService", "NewService", "newBoxService", "NewBoxService"};
        Exception lastError = null;
        for (String name : names) {
            for (Method method : libboxClass.getMethods()) {
                // Overloads with another arity, and instance methods, are skipped.
                if (!method.getName().equals(name) || method.getParameterTypes().length != 2 || !Modifier.isStatic(method.getModifiers())) continue;
                Object[] args = buildServiceArgs(method, configContent, platform, platformInterface);
                // null means the parameter types could not take the config and the proxy.
                if (args == null) continue;
                try {
                    return method.invoke(null, args);
                } catch (Exception error) {
                    lastError = error;
                }
            }
        }
        // Fall back to any static two-argument factory that mentions "service".
        for (Method method : libboxClass.getMethods()) {
            String methodName = method.getName().toLowerCase(Locale.ROOT);
            String returnName = method.getReturnType().getName().toLowerCase(Locale.ROOT);
            // Methods already tried by name in the first loop can be tried again here.
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 2) continue;
            if (!methodName.contains("service") && !returnName.contains("service")) continue;
            Object[] args = buildServiceArgs(method, configContent, platform, platformInterface);
            if (args == null) continue;
            try {
                return method.invoke(null, args);
            } catch (Exception error) {
                lastError = error;
            }
        }
        // The log entry shows whether a factory existed but failed, or none matched; the second
        // case lists all service-like methods.
        if (lastError != null) {
            Log.w(TAG, "direct NewService path failed, falling back to CommandServer", lastError);
            DebugLog.add("direct NewService path failed", lastError);
        } else {
            Log.i(TAG, "direct NewService path unavailable, falling back to CommandServer. Candidates: " + describeServiceMethods(libboxClass));
            DebugLog.add("direct NewService path unavailable");
        }
        return null;
    }

    /**
     * Creates a command server whose two arguments are the CommandServerHandler proxy and the
     * platform proxy, trying public two-argument constructors first and then static
     * newCommandServer factories; it throws IllegalStateException carrying the last failure, or
     * NoSuchMethodException if nothing was even attempted.
     */
    private Object createCommandServer(Class<?> libboxClass, Object platform, Class<?> platformInterface) throws NoSuchMethodException {
        Class<?> commandServerClass = findClass(
                "io.nekohasekai.libbox.CommandServer",
                "libbox.CommandServer",
                "net.clevervpn.libbox.CommandServer",
                "net.clever_vpn.libbox.CommandServer"
        );
        Class<?> commandServerHandlerClass = findClass(
                "io.nekohasekai.libbox.CommandServerHandler",
                "libbox.CommandServerHandler",
                "net.clevervpn.libbox.CommandServerHandler",
                "net.clever_vpn.libbox.CommandServerHandler"
        );
        // One handler proxy is built per call and shared by every constructor and factory tried.
        Object commandServerHandler = Proxy.newProxyInstance(
                commandServerHandlerClass.getClassLoader(),
                new Class<?>[]{commandServerHandlerClass},
                new CommandServerHandler()
        );
        Throwable lastError = null;
        for (Constructor<?> constructor : commandServerClass.getConstructors()) {
            if (constructor.getParameterTypes().length != 2) continue;
            try {
                Object[] args = buildCommandServerArgs(constructor.getParameterTypes(), commandServerHandler, commandServerHandlerClass, platform, platformInterface);
                // A constructor whose parameters cannot take both proxies yields null and is
                // skipped without counting as an error.
                if (args != null) return constructor.newInstance(args);
            } catch (Exception error) {
                lastError = error;
            }
        }
        for (String name : new String[]{"newCommandServer", "NewCommandServer"}) {
            for (Method method : libboxClass.getMethods()) {
                if (!method.getName().equals(name) || method.getParameterTypes().length != 2 || !Modifier.isStatic(method.getModifiers())) continue;
                Object[] args = buildCommandServerArgs(method.getParameterTypes(), commandServerHandler, commandServerHandlerClass, platform, platformInterface);
                if (args == null) continue;
                try {
                    return method.invoke(null, args);
                } catch (Exception error) {
                    lastError = error;
                }
            }
        }
        String message = "No compatible libbox CommandServer constructor/newCommandServer. Available Libbox service candidates: " + describeServiceMethods(libboxClass);
        // The last error is attached as cause so its stack trace is kept.
        if (lastError != null) throw new IllegalStateException(message + ". Last error: " + lastError.getMessage(), lastError);
        throw new NoSuchMethodException(message);
    }

    /**
     * Creates the options passed to startOrReloadService with only autoRedirect turned off; every
     * other field keeps the library's default.
     */
    private Object createOverrideOptions() throws IllegalAccessException, InstantiationException, NoSuchMethodException, java.lang.reflect.InvocationTargetException {
        Class<?> overrideOptionsClass = findClass(
                "io.nekohasekai.libbox.OverrideOptions",
                "libbox.OverrideOptions",
                "net.clevervpn.libbox.OverrideOptions",
                "net.clever_vpn.libbox.OverrideOptions"
        );
        Object overrideOptions = overrideOptionsClass.getDeclaredConstructor().newInstance();
        setBooleanOption(overrideOptions, "autoRedirect", false);
        DebugLog.add("overrideOptions autoRedirect=false");
        return overrideOptions;
    }

    /**
     * Fills each parameter slot with the handler or the platform proxy, the handler first; every
     * slot must take one of them and each is used once. For example (Handler, Platform) and
     * (Platform, Handler) both match, while (Handler, String) returns null.
     */
    private Object[] buildCommandServerArgs(Class<?>[] parameterTypes, Object handler, Class<?> handlerClass, Object platform, Class<?> platformInterface) {
        Object[] args = new Object[parameterTypes.length];
        boolean handlerFilled = false;
        boolean platformFilled = false;
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> type = parameterTypes[i];
            // isInstance covers interfaces the proxy implements; isAssignableFrom also covers
            // parameter types that are supertypes of the interface.
            if (!handlerFilled && (type.isInstance(handler) || type.isAssignableFrom(handlerClass))) {
                args[i] = handler;
                handlerFilled = true;
            } else if (!platformFilled && (type.isInstance(platform) || type.isAssignableFrom(platformInterface))) {
                args[i] = platform;
                platformFilled = true;
            } else {
                return null;
            }
        }
        return handlerFilled && platformFilled ? args : null;
    }

    /**
     * The thread is a daemon and its reference is kept so close can interrupt it.
     */
    private void startCommandServerLoop(Object commandServer) {
        commandServerThread = new Thread(new TaskRunnable(this, commandServer, 3), "DalbeTorLibboxCommandServer");
        commandServerThread.setDaemon(true);
        commandServerThread.start();
    }

    /**
     * A failing start is only logged, and only when not closing; startOrReloadService still runs
     * afterwards.
     */
    private void startCommandServerCall(Object commandServer) {
        try {
            DebugLog.add("CommandServer.start begin");
            invokeFirstNoArgs(commandServer, "start", "Start");
            DebugLog.add("CommandServer.start returned");
        } catch (Throwable error) {
            if (!closing) {
                Log.w(TAG, "CommandServer.start returned/failed. Continuing with startOrReloadService path.", unwrapThrowable(error));
                DebugLog.add("CommandServer.start failed", unwrapThrowable(error));
            }
        }
    }

    /**
     * Uses whatever boxService holds at call time; the start or Start method is looked up by name.
     */
    private void startBoxCall() {
        invokeFirstNoArgs(boxService, "start", "Start");
    }

    /**
     * These package-level static entry points let code outside this class run the private
     * lifecycle calls on a given bridge.
     */
    static void startBoxService(LibboxNativeBridge bridge) {
        bridge.startBoxCall();
    }

    static void runServiceLifecycle(LibboxNativeBridge bridge, String name, ThrowingRunnable action) {
        bridge.lifecycleCall(name, action);
    }

    static void startCommandServerFrom(LibboxNativeBridge bridge, Object commandServer) {
        bridge.startCommandServerCall(commandServer);
    }

    /**
     * Runs one lifecycle call, recording only the first failure and only when the bridge is not
     * closing; lifecycleReturned is set in finally so waitUntilStarted sees the end of the call
     * either way.
     */
    private void lifecycleCall(String name, ThrowingRunnable action) {
        try {
            DebugLog.add(name + " begin");
            action.run();
            DebugLog.add(name + " returned");
        } catch (Throwable error) {
            if (!closing) {
                // compareAndSet keeps the earliest error; later failures are only logged.
                asyncError.compareAndSet(null, unwrapThrowable(error));
                DebugLog.add(name + " failed", unwrapThrowable(error));
            }
        } finally {
            lifecycleReturned = true;
        }
    }

    /**
     * Fills a factory's parameters: the first String or CharSequence slot gets the config, any
     * slot that accepts the platform proxy gets the proxy, and any other type rejects the method.
     * Both must be filled; for example (String, PlatformInterface) matches, while (String, String)
     * returns null because the second String slot cannot take the proxy.
     */
    private Object[] buildServiceArgs(Method method, String configContent, Object platform, Class<?> platformInterface) {
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean stringFilled = false;
        boolean platformFilled = false;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if ((type == String.class || type == CharSequence.class) && !stringFilled) {
                args[i] = configContent;
                stringFilled = true;
            } else if (type.isInstance(platform) || type.isAssignableFrom(platformInterface)) {
                args[i] = platform;
                platformFilled = true;
            } else {
                return null;
            }
        }
        return stringFilled && platformFilled ? args : null;
    }

    /**
     * Polls every 80 ms until one outcome applies; the checks run in a fixed order, so a recorded
     * error wins over cancellation, and both win over readiness in the same round.
     */
    private void waitUntilStarted() throws Exception {
        long deadline = System.currentTimeMillis() + TUN_ESTABLISH_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            Throwable error = asyncError == null ? null : asyncError.get();
            if (error != null) throw asException(error);
            // A close() from another thread ends the wait; its errors are no longer recorded.
            if (closing) throw new IllegalStateException("libbox start was cancelled by close()");
            // Read into a local so a concurrent start replacing the field cannot change the latch
            // between the null check and getCount.
            CountDownLatch latch = tunReady;
            if (latch != null && latch.getCount() == 0) {
                DebugLog.add("waitUntilStarted tunReady");
                return;
            }
            // Only configs without a tunnel may finish on a returned lifecycle call; with a tunnel
            // expected, the wait continues until openTun releases the latch or the timeout.
            if (!expectsTun && lifecycleReturned) {
                DebugLog.add("waitUntilStarted lifecycleReturned without tun");
                return;
            }
            TimeUnit.MILLISECONDS.sleep(80);
        }
        DebugLog.add("waitUntilStarted timeout expectsTun=" + expectsTun + " lifecycleReturned=" + lifecycleReturned);
        throw new IllegalStateException("libbox did not call PlatformInterface.openTun() within 35s");
    }

    /**
     * Exceptions pass unchanged; other throwables such as Errors are wrapped so start can throw
     * them as Exception.
     */
    private Exception asException(Throwable error) {
        if (error instanceof Exception) return (Exception) error;
        return new RuntimeException(error);
    }

    /**
     * Peels nested InvocationTargetException layers down to the first real cause; a layer without
     * a cause is returned as is.
     */
    private Throwable unwrapThrowable(Throwable error) {
        Throwable current = error;
        while (current instanceof java.lang.reflect.InvocationTargetException) {
            Throwable cause = ((java.lang.reflect.InvocationTargetException) current).getTargetException();
            if (cause == null) return current;
            current = cause;
        }
        return current;
    }

    /**
     * Lets reflective calls be passed as lambdas; the declared exceptions are the ones
     * Method.invoke throws.
     */
    public interface ThrowingRunnable {
        void run() throws IllegalAccessException, java.lang.reflect.InvocationTargetException;
    }

    /**
     * Reports the current physical default network to the libbox listener: an empty name with
     * index -1 when there is no usable network or no interface name, otherwise the interface name
     * with its kernel index. Failures are logged and not passed on to libbox.
     */
    private void updateDefaultInterface(Object listener) {
        if (listener == null) {
            DebugLog.add("default interface listener=null");
            return;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) vpnService.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = pickDefaultPhysicalNetwork(cm);
            if (cm == null || network == null) {
                invokeDefaultInterface(listener, "", -1);
                DebugLog.add("default interface update empty");
                return;
            }
            LinkProperties props = cm.getLinkProperties(network);
            String name = props == null ? null : props.getInterfaceName();
            if (name == null || name.trim().isEmpty()) {
                invokeDefaultInterface(listener, "", -1);
                DebugLog.add("default interface update missing name network=" + network);
                return;
            }
            NetworkInterface nativeInterface = NetworkInterface.getByName(name);
            // getByName returns null for an interface Java cannot see, in which case index -1 is
            // sent with the name.
            int index = nativeInterface == null ? -1 : nativeInterface.getIndex();
            invokeDefaultInterface(listener, name, index);
            DebugLog.add("default interface update name=" + name + " index=" + index + " network=" + network);
        } catch (Throwable error) {
            Log.w(TAG, "default interface update failed", error);
            DebugLog.add("default interface update failed", error);
        }
    }

    private void invokeDefaultInterface(Object listener, String name, int index) throws IllegalAccessException, NoSuchMethodException, java.lang.reflect.InvocationTargetException {
        // The listener's own four-argument updateDefaultInterface method is called; the two
        // trailing booleans are always false here.
        findInstanceMethod(listener.getClass(), "updateDefaultInterface", 4).invoke(listener, name == null ? "" : name, index, false, false);
    }

    /**
     * Prefers the active network if usable, then the first usable validated network, then the
     * first usable one in getAllNetworks order, else null. For example, with the tunnel active and
     * Wi-Fi and cellular both usable but only cellular validated, cellular is returned.
     */
    private Network pickDefaultPhysicalNetwork(ConnectivityManager cm) {
        if (cm == null) return null;
        Network active = cm.getActiveNetwork();
        if (isUsablePhysicalNetwork(cm, active)) return active;
        Network fallback = null;
        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            if (!isUsablePhysicalNetwork(cm, network)) continue;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return network;
            }
            if (fallback == null) fallback = network;
        }
        return fallback;
    }

    /**
     * A network qualifies only if it has capabilities, link properties and an interface name, is
     * not a VPN, which also rules out this app's own tunnel, has internet capability and runs over
     * Wi-Fi, cellular or Ethernet.
     */
    private boolean isUsablePhysicalNetwork(ConnectivityManager cm, Network network) {
        if (cm == null || network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        LinkProperties props = cm.getLinkProperties(network);
        if (caps == null || props == null || props.getInterfaceName() == null) return false;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false;
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    /**
     * Builds and establishes the Android tunnel from libbox's options object, read only through
     * reflection with defaults for anything missing, and returns the raw fd number for libbox. If
     * the full builder fails, one minimal IPv4-only builder is tried; if both fail, or close began
     * meanwhile, it throws.
     */
    private int openTun(Object options) {
        DebugLog.add("openTun begin options=" + (options == null ? "null" : options.getClass().getName()));
        try {
            // prepare returns an Intent while the user has not granted VPN consent to this app,
            // and null once consent exists.
            Intent prepare = VpnService.prepare(vpnService);
            if (prepare != null) {
                throw new IllegalStateException("android: missing vpn permission");
            }
        } catch (IllegalStateException error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("Android VpnService is unavailable or blocked by this firmware", error);
        }
        // Any earlier tunnel of this bridge is closed before a new one is built.
        closeTun();

        // Tries an mtu getter or field in turn; a missing value, or text such as auto, gives 1500.
        int mtu = readInt(options, 1500, "mtu", "getMtu", "getMTU");
        VpnService.Builder builder = vpnService.new Builder()
                .setSession("ShapeShift")
                .setMtu(mtu);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VpnApiCompat.disableMetered(builder);
        }

        // Each family's addresses are added separately; a family counts as present only if at
        // least one addAddress call succeeded.
        boolean hasIpv4 = addAddresses(builder, readObject(options, "inet4Address", "getInet4Address"));
        boolean hasIpv6 = addAddresses(builder, readObject(options, "inet6Address", "getInet6Address"));
        // With no usable address at all, a fixed IPv4 address with prefix 30 is used, so the
        // builder still has one address and the IPv4 default route below can apply.
        if (!hasIpv4 && !hasIpv6) {
            builder.addAddress("172.19.0.1", 30);
            DebugLog.add("openTun fallback address=172.19.0.1/30");
            hasIpv4 = true;
        }

        // The DNS value may be a string or an object with a value, address or string accessor; a
        // missing or blank value becomes the built-in default server.
        String dnsServer = readStringValue(readObject(
                options,
                "dnsServerAddress",
                "getDnsServerAddress",
                "getDNSServerAddress"
        ), "1.1.1.1");
        if (dnsServer == null || dnsServer.trim().isEmpty()) dnsServer = "1.1.1.1";
        builder.addDnsServer(dnsServer);
        DebugLog.add("openTun mtu=" + mtu + " dns=" + dnsServer + " hasInet4=" + hasIpv4 + " hasInet6=" + hasIpv6);

        // autoRoute defaults to true when the option is missing; when false, no routes or app
        // rules are added and the tunnel gets only its addresses and DNS.
        if (readBoolean(options, true, "autoRoute", "getAutoRoute", "isAutoRoute")) {
            // Explicit route addresses come first; the route range is consulted only if none of
            // them could be added.
            boolean addedRoute4 = addRoutes(builder, readObject(options, "inet4RouteAddress", "getInet4RouteAddress"), false);
            if (!addedRoute4) {
                addedRoute4 = addRoutes(builder, readObject(options, "inet4RouteRange", "getInet4RouteRange"), false);
            }
            // A catch-all route is added only for a family that has a tunnel address.
            if (!addedRoute4 && hasIpv4) {
                builder.addRoute("0.0.0.0", 0);
            }

            boolean addedRoute6 = addRoutes(builder, readObject(options, "inet6RouteAddress", "getInet6RouteAddress"), false);
            if (!addedRoute6) {
                addedRoute6 = addRoutes(builder, readObject(options, "inet6RouteRange", "getInet6RouteRange"), false);
            }
            if (!addedRoute6 && hasIpv6) {
                builder.addRoute("::", 0);
            }
            DebugLog.add("openTun autoRoute=true addedRoute4=" + addedRoute4 + " addedRoute6=" + addedRoute6);

            // Route exclusion exists only from Android 13 on; on older versions the exclude
            // options are not read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                addRoutes(builder, readObject(options, "inet4RouteExcludeAddress", "getInet4RouteExcludeAddress"), true);
                addRoutes(builder, readObject(options, "inet6RouteExcludeAddress", "getInet6RouteExcludeAddress"), true);
            }

            // An Android builder takes either allowed or disallowed apps, not both; each rejected
            // rule is logged per package and the rest still apply.
            boolean hasInclude = addPackages(builder, readObject(options, "includePackage", "getIncludePackage"), true);
            addPackages(builder, readObject(options, "excludePackage", "getExcludePackage"), false);
            addExcludedPackagesFromSettings(builder);
            // Without an include list this app is disallowed, so its own traffic does not enter
            // the tunnel; any failure is ignored.
            if (!hasInclude) {
                try {
                    builder.addDisallowedApplication(vpnService.getPackageName());
                } catch (Throwable ignored) {
                }
            }
        } else {
            DebugLog.add("openTun autoRoute=false");
        }

        // establish may return null as well as throw; both lead to the minimal fallback builder
        // below.
        ParcelFileDescriptor fd = null;
        try {
            fd = builder.establish();
        } catch (Throwable error) {
            Log.w(TAG, "VpnService.Builder.establish() threw exception, attempting resilient fallback for Tecno/HiOS", error);
            DebugLog.add("builder.establish() threw: " + error.getMessage() + ". Retrying with safe fallback builder...");
        }
        if (fd == null) {
            // Retry with a minimal IPv4-only builder when the full configuration could not be established.
            try {
                DebugLog.add("Attempting safe fallback VpnService.Builder for Tecno/HiOS...");
                VpnService.Builder fallbackBuilder = vpnService.new Builder()
                        .setSession("ShapeShift")
                        .setMtu(mtu > 0 ? Math.min(mtu, 1350) : 1280);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    VpnApiCompat.disableMetered(fallbackBuilder);
                }
                fallbackBuilder.addAddress("172.19.0.1", 30);
                fallbackBuilder.addDnsServer(dnsServer);
                fallbackBuilder.addRoute("0.0.0.0", 0);
                try {
                    fallbackBuilder.addDisallowedApplication(vpnService.getPackageName());
                } catch (Throwable ignored) {}
                // The fallback keeps this app's exclusion and the settings exclusions but drops
                // libbox's routes, IPv6 and include lists.
                addExcludedPackagesFromSettings(fallbackBuilder);
                fd = fallbackBuilder.establish();
                if (fd != null) {
                    DebugLog.add("Safe fallback VpnService.Builder established successfully! fd=" + fd.getFd());
                }
            } catch (Throwable error) {
                Log.e(TAG, "Safe fallback VpnService.Builder also failed", error);
                DebugLog.add("Safe fallback establish failed: " + error.getMessage());
            }
        }
        // Reached only when neither the full nor the fallback builder produced a descriptor.
        if (fd == null) {
            throw new IllegalStateException("Android VpnService.Builder.establish() returned null. On Tecno/HiOS check that ShapeShift has VPN permission and background running without battery saver.");
        }
        DebugLog.add("VpnService.Builder.establish fd=" + fd.getFd());
        // The swap and the closing check happen under one lock, so a close that started meanwhile
        // either closes the new fd in closeTun, or the new fd is discarded here and the earlier
        // one is put back.
        synchronized (tunLock) {
            ParcelFileDescriptor previous = tunFd;
            tunFd = fd;
            if (closing) {
                tunFd = previous;
                try {
                    fd.close();
                } catch (Throwable ignored) {
                }
                throw new IllegalStateException("VPN start was cancelled before TUN became ready");
            }
        }
        // Releasing the latch lets waitUntilStarted in start return.
        if (tunReady != null) tunReady.countDown();
        DebugLog.add("openTun ready fd=" + fd.getFd());
        // Only the int goes to libbox; the ParcelFileDescriptor stays in tunFd and must remain
        // open while libbox uses the number.
        return fd.getFd();
    }

    /**
     * Idempotent: closes the stored descriptor once and clears it, ignoring errors from close.
     */
    private void closeTun() {
        synchronized (tunLock) {
            if (tunFd != null) {
                try {
                    DebugLog.add("closeTun fd=" + tunFd.getFd());
                    tunFd.close();
                } catch (Throwable ignored) {
                }
                tunFd = null;
            }
        }
    }

    /**
     * Each element is converted with toIpPrefix and skipped if it cannot be parsed; returns true
     * if the builder accepted at least one address.
     */
    private boolean addAddresses(VpnService.Builder builder, Object raw) {
        boolean added = false;
        for (Object item : drainIterator(raw)) {
            IpPrefix prefix = toIpPrefix(item);
            if (prefix == null) continue;
            try {
                builder.addAddress(prefix.address, prefix.prefix);
                DebugLog.add("openTun addAddress " + prefix);
                added = true;
            } catch (Throwable error) {
                Log.w(TAG, "addAddress failed: " + prefix, error);
            }
        }
        return added;
    }

    /**
     * With exclude true, prefixes become android.net.IpPrefix objects for route exclusion on
     * Android 13 and later; with exclude false, plain routes are added. A rejected prefix is
     * logged and the rest are still processed.
     */
    private boolean addRoutes(VpnService.Builder builder, Object raw, boolean exclude) {
        boolean added = false;
        for (Object item : drainIterator(raw)) {
            IpPrefix prefix = toIpPrefix(item);
            if (prefix == null) continue;
            try {
                if (exclude && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The platform IpPrefix is built reflectively from text in address/length
                    // form.
                    android.net.IpPrefix excludePrefix = android.net.IpPrefix.class
                            .getConstructor(String.class)
                            .newInstance(prefix.address + "/" + prefix.prefix);
                    VpnRouteCompat.excludeRoute(builder, excludePrefix);
                    DebugLog.add("openTun excludeRoute " + prefix);
                } else if (!exclude) {
                    builder.addRoute(prefix.address, prefix.prefix);
                    DebugLog.add("openTun addRoute " + prefix);
                }
                added = true;
            } catch (Throwable error) {
                Log.w(TAG, (exclude ? "excludeRoute" : "addRoute") + " failed: " + prefix, error);
            }
        }
        return added;
    }

    /**
     * Trims each package name and skips blanks; include selects allowed apps, otherwise
     * disallowed. Returns true if at least one rule was accepted; a rejected name, for example a
     * package that is not installed, is logged and skipped.
     */
    private boolean addPackages(VpnService.Builder builder, Object raw, boolean include) {
        boolean added = false;
        for (Object item : drainIterator(raw)) {
            String packageName = item == null ? "" : String.valueOf(item).trim();
            if (packageName.isEmpty()) continue;
            try {
                if (include) {
                    builder.addAllowedApplication(packageName);
                } else {
                    builder.addDisallowedApplication(packageName);
                }
                added = true;
            } catch (Throwable error) {
                Log.w(TAG, "package rule failed: " + packageName, error);
            }
        }
        return added;
    }

    /**
     * Resolves which app owns a connection and returns it in whatever shape the libbox method
     * declares. The arguments are read as protocol, source host, source port, destination host and
     * destination port; the lookup needs Android 10 or later and at least five arguments,
     * otherwise the uid stays -1.
     */
    private Object findConnectionOwner(Class<?> returnType, Object[] args) {
        int ownerUid = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && args != null && args.length >= 5) {
            try {
                int protocol = args[0] instanceof Number ? ((Number) args[0]).intValue() : OsConstants.IPPROTO_TCP;
                ConnectivityManager cm = (ConnectivityManager) vpnService.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    // Hosts are given as text and resolved by InetSocketAddress; a non-numeric
                    // port becomes 0.
                    InetSocketAddress source = new InetSocketAddress(String.valueOf(args[1]), args[2] instanceof Number ? ((Number) args[2]).intValue() : 0);
                    InetSocketAddress destination = new InetSocketAddress(String.valueOf(args[3]), args[4] instanceof Number ? ((Number) args[4]).intValue() : 0);
                    ownerUid = cm.getConnectionOwnerUid(protocol, source, destination);
                }
            } catch (Throwable error) {
                Log.w(TAG, "getConnectionOwnerUid failed", error);
            }
        }
        // For example a uid of -1 or 0 yields an empty package name.
        String packageName = packageNameByUid(ownerUid);
        // Return shapes are tried in order: int, String, a two-argument constructor with uid and
        // package in either order, then a no-argument instance with its fields or setters filled.
        if (returnType == int.class || returnType == Integer.class) return ownerUid;
        if (returnType == String.class) return packageName;
        try {
            for (Constructor<?> constructor : returnType.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length == 2 && (params[0] == int.class || params[0] == Integer.class) && params[1] == String.class) {
                    return constructor.newInstance(ownerUid, packageName);
                }
                if (params.length == 2 && params[0] == String.class && (params[1] == int.class || params[1] == Integer.class)) {
                    return constructor.newInstance(packageName, ownerUid);
                }
            }
            // Names missing on the result type are skipped, so only the fields that exist get set.
            Object instance = returnType.getDeclaredConstructor().newInstance();
            setIntField(instance, "uid", ownerUid);
            setIntOption(instance, "userId", ownerUid);
            setStringOption(instance, "packageName", packageName);
            setStringOption(instance, "androidPackageName", packageName);
            return instance;
        } catch (Throwable error) {
            // Any failure while building the result yields the empty value for that type.
            return defaultForObjectReturn(returnType);
        }
    }

    /**
     * Returns the first package sharing the uid, or an empty string for uid 0 or below, an unknown
     * uid or any lookup failure.
     */
    private String packageNameByUid(int uid) {
        if (uid <= 0) return "";
        try {
            PackageManager packageManager = vpnService.getPackageManager();
            String[] packages = packageManager.getPackagesForUid(uid);
            if (packages != null && packages.length > 0) return packages[0];
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Drains an object that has hasNext and next into a list; a value without those methods
     * becomes a one-element list of the value itself, and null gives an empty list.
     */
    private List<Object> drainIterator(Object raw) {
        List<Object> values = new ArrayList<>();
        if (raw == null) return values;
        try {
            Method hasNext = findInstanceMethod(raw.getClass(), "hasNext", 0);
            Method next = findInstanceMethod(raw.getClass(), "next", 0);
            int guard = 0;
            // At most 4096 elements are taken, even from an iterator that never ends.
            while (Boolean.TRUE.equals(hasNext.invoke(raw)) && guard++ < 4096) {
                values.add(next.invoke(raw));
            }
        } catch (Throwable error) {
            // Not an iterator: treat the value itself as the single element.
            values.add(raw);
        }
        return values;
    }

    /**
     * Accepts a prefix as text or as an object: the address comes from the object's value, address
     * or string accessors or its toString, and the length from a prefix getter or field; when no
     * length is found, the object's text is parsed as a prefix. Returns null when either part is
     * missing.
     */
    private IpPrefix toIpPrefix(Object raw) {
        if (raw == null) return null;
        if (raw instanceof String) return parsePrefix((String) raw);
        String address = readStringValue(raw, null);
        int prefix = readInt(raw, -1, "prefix", "getPrefix");
        if (address == null || address.trim().isEmpty()) {
            address = readStringValue(readObject(raw, "address", "getAddress"), null);
        }
        if (prefix < 0) {
            IpPrefix parsed = parsePrefix(String.valueOf(raw));
            if (parsed != null) return parsed;
        }
        if (address == null || address.trim().isEmpty() || prefix < 0) return null;
        return new IpPrefix(address.trim(), prefix);
    }

    /**
     * Text with a slash after its first character is split into address and length, a bad length
     * giving null; text without a slash becomes a host prefix, 128 if it has a colon and 32 if it
     * is only digits and dots. For example x/24 gives 24, an IPv6 host gives 128, and a bare name
     * gives null.
     */
    private IpPrefix parsePrefix(String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return null;
        int slash = trimmed.indexOf('/');
        if (slash > 0) {
            try {
                return new IpPrefix(trimmed.substring(0, slash), Integer.parseInt(trimmed.substring(slash + 1)));
            } catch (Throwable ignored) {
                return null;
            }
        }
        if (trimmed.contains(":")) return new IpPrefix(trimmed, 128);
        if (trimmed.matches("^[0-9.]+$")) return new IpPrefix(trimmed, 32);
        return null;
    }

    /**
     * Builds libbox NetworkInterface objects for every Android network whose named interface Java
     * can also find, and wraps them in an iterator proxy of the requested type; a failure keeps
     * the interfaces built so far, possibly none.
     */
    private Object networkInterfaces(Class<?> iteratorType) {
        List<Object> nativeInterfaces = new ArrayList<>();
        try {
            Class<?> networkInterfaceType = findClass(
                    "io.nekohasekai.libbox.NetworkInterface",
                    "libbox.NetworkInterface",
                    "net.clevervpn.libbox.NetworkInterface",
                    "net.clever_vpn.libbox.NetworkInterface"
            );
            Class<?> stringIteratorType = findClass(
                    "io.nekohasekai.libbox.StringIterator",
                    "libbox.StringIterator",
                    "net.clevervpn.libbox.StringIterator",
                    "net.clever_vpn.libbox.StringIterator"
            );
            ConnectivityManager cm = (ConnectivityManager) vpnService.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network[] networks = cm.getAllNetworks();
                for (Network network : networks) {
                    LinkProperties props = cm.getLinkProperties(network);
                    if (props == null || props.getInterfaceName() == null || props.getInterfaceName().trim().isEmpty()) continue;
                    NetworkInterface javaInterface = NetworkInterface.getByName(props.getInterfaceName());
                    if (javaInterface == null) continue;
                    NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    nativeInterfaces.add(toLibboxNetworkInterface(networkInterfaceType, stringIteratorType, javaInterface, props, caps));
                }
            }
        } catch (Throwable error) {
            Log.w(TAG, "getInterfaces failed; auto_detect_interface will use fallback", error);
            DebugLog.add("getInterfaces failed", error);
        }
        DebugLog.add("getInterfaces count=" + nativeInterfaces.size());
        return newObjectIterator(iteratorType, nativeInterfaces);
    }

    /**
     * Fills a new libbox interface object through setters or public fields; names this class lacks
     * are skipped.
     */
    private Object toLibboxNetworkInterface(Class<?> type, Class<?> stringIteratorType, NetworkInterface javaInterface, LinkProperties props, NetworkCapabilities caps) throws IllegalAccessException, InstantiationException, NoSuchMethodException, java.lang.reflect.InvocationTargetException {
        Object nativeInterface = type.getDeclaredConstructor().newInstance();
        setIntOption(nativeInterface, "index", javaInterface.getIndex());
        setIntOption(nativeInterface, "MTU", safeMtu(javaInterface));
        setStringOption(nativeInterface, "name", javaInterface.getName());
        setIntOption(nativeInterface, "flags", networkFlags(javaInterface, caps));
        setIntOption(nativeInterface, "type", networkType(caps));
        // Counts as metered unless the network reports NOT_METERED, and also when capabilities are
        // missing.
        setBooleanOption(nativeInterface, "metered", caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        setObjectOption(nativeInterface, "addresses", newStringIterator(stringIteratorType, interfaceAddresses(javaInterface)));
        setObjectOption(nativeInterface, "DNSServer", newStringIterator(stringIteratorType, dnsServers(props)));
        return nativeInterface;
    }

    /**
     * Falls back to 1500 when the MTU cannot be read.
     */
    private int safeMtu(NetworkInterface javaInterface) {
        try {
            return javaInterface.getMTU();
        } catch (Throwable ignored) {
            return 1500;
        }
    }

    /**
     * Builds the Linux interface flag bits; UP and RUNNING are set if Java sees the interface up
     * or Android reports internet capability. Any failure returns the flags gathered so far.
     */
    private int networkFlags(NetworkInterface javaInterface, NetworkCapabilities caps) {
        int flags = 0;
        try {
            if (javaInterface.isUp() || (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))) {
                flags |= OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
            }
            if (javaInterface.isLoopback()) flags |= OsConstants.IFF_LOOPBACK;
            if (javaInterface.isPointToPoint()) flags |= OsConstants.IFF_POINTOPOINT;
            if (javaInterface.supportsMulticast()) flags |= OsConstants.IFF_MULTICAST;
        } catch (Throwable ignored) {
        }
        return flags;
    }

    /**
     * Maps Android transports to libbox interface type constants, checked in the order Wi-Fi,
     * cellular, Ethernet; missing capabilities give 0.
     */
    private int networkType(NetworkCapabilities caps) {
        if (caps == null) return 0;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return readLibboxIntConstant("InterfaceTypeWIFI", 1);
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return readLibboxIntConstant("InterfaceTypeCellular", 2);
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return readLibboxIntConstant("InterfaceTypeEthernet", 3);
        }
        return readLibboxIntConstant("InterfaceTypeOther", 0);
    }

    /**
     * Reads a public static int from the Libbox class, using the given fallback when the class or
     * field is missing.
     */
    private int readLibboxIntConstant(String name, int fallback) {
        try {
            Class<?> libbox = findClass(
                    "io.nekohasekai.libbox.Libbox",
                    "libbox.Libbox",
                    "net.clevervpn.libbox.Libbox",
                    "net.clever_vpn.libbox.Libbox"
            );
            return libbox.getField(name).getInt(null);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Each address is rendered as host/prefixLength; a read failure returns what was gathered so
     * far.
     */
    private List<String> interfaceAddresses(NetworkInterface javaInterface) {
        List<String> result = new ArrayList<>();
        try {
            for (InterfaceAddress address : javaInterface.getInterfaceAddresses()) {
                InetAddress inet = address.getAddress();
                if (inet == null || inet.getHostAddress() == null) continue;
                String host = inet.getHostAddress();
                // Strip the IPv6 scope id suffix.
                int zone = host.indexOf('%');
                if (zone >= 0) host = host.substring(0, zone);
                result.add(host + "/" + address.getNetworkPrefixLength());
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Only host addresses are listed, in the order LinkProperties reports them; a failure keeps
     * those already read.
     */
    private List<String> dnsServers(LinkProperties props) {
        List<String> result = new ArrayList<>();
        try {
            for (InetAddress address : props.getDnsServers()) {
                if (address == null || address.getHostAddress() == null) continue;
                result.add(address.getHostAddress());
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Non-interface types cannot be proxied and get the empty value instead; an interface type
     * gets a proxy handed the list and one iterator over it.
     */
    private Object newObjectIterator(Class<?> iteratorType, List<Object> values) {
        if (iteratorType == null || !iteratorType.isInterface()) {
            return defaultForObjectReturn(iteratorType);
        }
        final Iterator<Object> iterator = values.iterator();
        return Proxy.newProxyInstance(
                iteratorType.getClassLoader(),
                new Class<?>[]{iteratorType},
                new BridgeInvocationHandler(this, iterator, values, 1)
        );
    }

    /**
     * Serves one object-iterator call: hasNext and next advance the shared Java iterator, next
     * returns null once drained, and len, length and size report the full list size rather than
     * the remaining count.
     */
    static Object invokeObjectIteratorHandler(LibboxNativeBridge bridge, Iterator iterator, List values, Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if ("hasNext".equals(name)) return iterator.hasNext();
        if ("next".equals(name)) return iterator.hasNext() ? iterator.next() : null;
        if ("len".equals(name) || "length".equals(name) || "size".equals(name)) return values.size();
        if ("toString".equals(name)) return "DalbeTorObjectIterator(" + values.size() + ")";
        if ("hashCode".equals(name)) return System.identityHashCode(proxy);
        if ("equals".equals(name)) return proxy == (args == null ? null : args[0]);
        return bridge.defaultValue(method.getReturnType());
    }

    private Object newStringIterator(Class<?> iteratorType, List<String> values) {
        if (iteratorType == null || !iteratorType.isInterface()) {
            return defaultForObjectReturn(iteratorType);
        }
        final Iterator<String> iterator = values.iterator();
        return Proxy.newProxyInstance(
                iteratorType.getClassLoader(),
                new Class<?>[]{iteratorType},
                new BridgeInvocationHandler(this, iterator, values, 0)
        );
    }

    /**
     * Same as the object version, except that next returns an empty string once the iterator is
     * drained.
     */
    static Object invokeStringIteratorHandler(LibboxNativeBridge bridge, Iterator iterator, List values, Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if ("hasNext".equals(name)) return iterator.hasNext();
        if ("next".equals(name)) return iterator.hasNext() ? iterator.next() : "";
        if ("len".equals(name) || "length".equals(name) || "size".equals(name)) return values.size();
        if ("toString".equals(name)) return "DalbeTorStringIterator(" + values.size() + ")";
        if ("hashCode".equals(name)) return System.identityHashCode(proxy);
        if ("equals".equals(name)) return proxy == (args == null ? null : args[0]);
        return bridge.defaultValue(method.getReturnType());
    }

    /**
     * Exports every certificate in the AndroidCAStore key store, which holds system and
     * user-installed CAs, as PEM text, one entry per certificate; a failure keeps those converted
     * so far.
     */
    private Object systemCertificates(Class<?> iteratorType) {
        List<String> certificates = new ArrayList<>();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null, null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                Certificate certificate = keyStore.getCertificate(aliases.nextElement());
                if (certificate == null) continue;
                // MIME encoding with 64-character lines and newline separators gives standard PEM
                // body lines.
                String encoded = Base64.getMimeEncoder(64, new byte[]{'\n'})
                        .encodeToString(certificate.getEncoded());
                certificates.add("-----BEGIN CERTIFICATE-----\n" + encoded + "\n-----END CERTIFICATE-----");
            }
        } catch (Throwable error) {
            Log.w(TAG, "system certificate export failed", error);
        }
        return newStringIterator(iteratorType, certificates);
    }

    /**
     * Primitive or void types get their zero value; otherwise a new instance reports the proxy as
     * neither available nor enabled, or null if it cannot be created.
     */
    private Object newSystemProxyStatus(Class<?> type) {
        if (type == null || type == Void.TYPE || type.isPrimitive()) {
            return defaultValue(type);
        }
        try {
            Object value = type.getDeclaredConstructor().newInstance();
            setBooleanOption(value, "available", false);
            setBooleanOption(value, "enabled", false);
            return value;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Primitive return types need a boxed zero, because a proxy that returns null for a primitive
     * return type throws NullPointerException; object types get null.
     */
    private Object defaultValue(Class<?> type) {
        if (type == null || type == Void.TYPE) return null;
        if (!type.isPrimitive()) return null;
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0F;
        if (type == double.class) return 0D;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        if (type == char.class) return (char) 0;
        return null;
    }

    /**
     * Gives an empty value for object types: an empty string for String, an exhausted proxy for
     * interfaces, and null for classes.
     */
    private Object defaultForObjectReturn(Class<?> type) {
        if (type == null || type == Void.TYPE || type.isPrimitive()) {
            return defaultValue(type);
        }
        if (type == String.class) return "";
        if (type.isInterface()) {
            // Empty stand-in that behaves like an exhausted iterator.
            return Proxy.newProxyInstance(
                    type.getClassLoader(),
                    new Class<?>[]{type},
                    (proxy, method, args) -> {
                        String name = method.getName();
                        if ("hasNext".equals(name)) return false;
                        if ("len".equals(name) || "length".equals(name) || "size".equals(name)) return 0;
                        if ("next".equals(name)) return null;
                        return defaultValue(method.getReturnType());
                    }
            );
        }
        return null;
    }

    /**
     * Reads text from a string, then from a nested value, address or string accessor in that
     * order, then from toString.
     */
    private String readStringValue(Object raw, String defaultValue) {
        if (raw == null) return defaultValue;
        if (raw instanceof String) return (String) raw;
        Object nested = readObject(raw, "value", "getValue", "address", "getAddress", "string", "getString");
        if (nested != null) return String.valueOf(nested);
        String text = String.valueOf(raw);
        // Skip default Object.toString() output such as "Type@1a2b3c".
        if (!text.contains("@")) return text;
        return defaultValue;
    }

    /**
     * Accepts numbers or numeric text; for example the number 1400 or the text 1400 gives 1400,
     * while text such as auto gives the default.
     */
    private int readInt(Object raw, int defaultValue, String... names) {
        Object value = readObject(raw, names);
        if (value instanceof Number) return ((Number) value).intValue();
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /**
     * Besides Boolean values, accepts true, 1, yes and false, 0, no in any letter case; anything
     * else gives the default.
     */
    private boolean readBoolean(Object raw, boolean defaultValue, String... names) {
        Object value = readObject(raw, names);
        if (value instanceof Boolean) return (Boolean) value;
        if (value == null) return defaultValue;
        String text = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        if ("true".equals(text) || "1".equals(text) || "yes".equals(text)) return true;
        if ("false".equals(text) || "0".equals(text) || "no".equals(text)) return false;
        return defaultValue;
    }

    /**
     * For each name in order, tries a public zero-argument method, then a public field; the first
     * that succeeds wins even when it returns null, so later names are not tried.
     */
    private Object readObject(Object raw, String... names) {
        if (raw == null) return null;
        for (String name : names) {
            try {
                return findInstanceMethod(raw.getClass(), name, 0).invoke(raw);
            } catch (Throwable ignored) {
            }
            try {
                return raw.getClass().getField(name).get(raw);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Calls the first of the named zero-argument methods that exists; an exception from the called
     * method arrives wrapped in InvocationTargetException and is rethrown at once, and only if no
     * name exists is the last NoSuchMethodException thrown, both without being declared.
     */
    private void invokeFirstNoArgs(Object target, String... names) {
        NoSuchMethodException lastError = null;
        for (String name : names) {
            try {
                findInstanceMethod(target.getClass(), name, 0).invoke(target);
                return;
            } catch (NoSuchMethodException error) {
                lastError = error;
            } catch (Throwable error) {
                throw sneakyThrow(error);
            }
        }
        if (lastError == null) lastError = new NoSuchMethodException(target.getClass().getName() + " no lifecycle method");
        throw sneakyThrow(lastError);
    }

    /**
     * Searches public methods, inherited ones included, by name and parameter count; with several
     * matches the one getMethods lists first is used, and that order is unspecified.
     */
    private Method findInstanceMethod(Class<?> type, String name, int parameterCount) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "(" + parameterCount + ")");
    }

    /**
     * Same search, used for static methods that are invoked with a null target.
     */
    private Method findMethod(Class<?> type, String name, int parameterCount) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "(" + parameterCount + ")");
    }

    // Tries each candidate libbox package in turn and returns the first class that loads.
    private Class<?> findClass(String... names) {
        ClassNotFoundException last = null;
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException error) {
                last = error;
            }
        }
        // Throws the last lookup failure; only an empty name list reaches the synthesized
        // exception.
        throw sneakyThrow(last == null ? new ClassNotFoundException("missing class") : last);
    }

    /**
     * Any failure, a missing method included, is ignored.
     */
    private void tryInvokeStatic(Class<?> type, String method, String value) {
        try {
            findMethod(type, method, 1).invoke(null, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The setter name is built by capitalising the first letter, for example logMaxLines becomes
     * setLogMaxLines; if no such setter takes a long, a public field of that name is set, and
     * failures are ignored.
     */
    private void setLongOption(Object target, String name, long value) {
        String method = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            target.getClass().getMethod(method, long.class).invoke(target, value);
            return;
        } catch (Throwable ignored) {
        }
        try {
            target.getClass().getField(name).setLong(target, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tries a setter taking a primitive boolean, then one taking Boolean, then a public field.
     */
    private void setBooleanOption(Object target, String name, boolean value) {
        String method = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            target.getClass().getMethod(method, boolean.class).invoke(target, value);
            return;
        } catch (Throwable ignored) {
        }
        try {
            target.getClass().getMethod(method, Boolean.class).invoke(target, value);
            return;
        } catch (Throwable ignored) {
        }
        try {
            target.getClass().getField(name).setBoolean(target, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same lookup as the long setter, for int values.
     */
    private void setIntOption(Object target, String name, int value) {
        String method = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            target.getClass().getMethod(method, int.class).invoke(target, value);
            return;
        } catch (Throwable ignored) {
        }
        try {
            target.getClass().getField(name).setInt(target, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets only a public field, with no setter attempt.
     */
    private void setIntField(Object target, String name, int value) {
        try {
            target.getClass().getField(name).setInt(target, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tries a setter taking String, then a public field.
     */
    private void setStringOption(Object target, String name, String value) {
        String method = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            target.getClass().getMethod(method, String.class).invoke(target, value);
            return;
        } catch (Throwable ignored) {
        }
        try {
            target.getClass().getField(name).set(target, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the first one-argument setter of that name whatever its parameter type; if that call
     * fails, the field is tried as well.
     */
    private void setObjectOption(Object target, String name, Object value) {
        String method = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterTypes().length == 1) {
                    candidate.invoke(target, value);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            target.getClass().getField(name).set(target, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The thread is a daemon so it does not keep the process alive, and its reference lets close
     * interrupt it; a second lifecycle start overwrites the reference.
     */
    private void runServiceLifecycleAsync(ThrowingRunnable action, String threadName) {
        serviceThread = new Thread(new DispatchRunnable(this, threadName, action, 1), threadName);
        serviceThread.setDaemon(true);
        serviceThread.start();
    }

    private void interruptThread(Thread thread) {
        if (thread == null) return;
        try {
            thread.interrupt();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Lists every Libbox method whose name or return type mentions service, as name(Param, Param)
     * -> Return separated by semicolons, or none; used only in logs and error messages.
     */
    private String describeServiceMethods(Class<?> libboxClass) {
        StringBuilder builder = new StringBuilder();
        for (Method method : libboxClass.getMethods()) {
            String name = method.getName().toLowerCase(Locale.ROOT);
            String returnName = method.getReturnType().getName().toLowerCase(Locale.ROOT);
            if (!name.contains("service") && !returnName.contains("service")) continue;
            if (builder.length() > 0) builder.append("; ");
            builder.append(method.getName()).append('(');
            Class<?>[] parameters = method.getParameterTypes();
            for (int i = 0; i < parameters.length; i++) {
                if (i > 0) builder.append(", ");
                builder.append(parameters[i].getSimpleName());
            }
            builder.append(") -> ").append(method.getReturnType().getSimpleName());
        }
        return builder.length() == 0 ? "none" : builder.toString();
    }

    /**
     * Applies the constructor's excluded packages as disallowed apps after trimming; a failing
     * package is logged and the rest still apply.
     */
    private void addExcludedPackagesFromSettings(VpnService.Builder builder) {
        for (String packageName : excludedPackages) {
            if (packageName == null || packageName.trim().isEmpty()) continue;
            try {
                builder.addDisallowedApplication(packageName.trim());
                DebugLog.add("openTun exclude app from settings " + packageName.trim());
            } catch (Throwable error) {
                Log.w(TAG, "settings package exclude failed: " + packageName, error);
                DebugLog.add("settings package exclude failed: " + packageName + " " + error.getMessage());
            }
        }
    }

    /**
     * An address text with its prefix length; toString gives the address/prefix form used in logs
     * and by route exclusion.
     */
    public static final class IpPrefix {
        final String address;
        final int prefix;

        public IpPrefix(String address, int prefix) {
            this.address = address;
            this.prefix = prefix;
        }

        @Override
        public String toString() {
            return address + "/" + prefix;
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        // The cast to T is erased, so any throwable passes without a checked-exception
        // declaration; the RuntimeException return type lets callers write throw sneakyThrow(...),
        // which satisfies the compiler's flow analysis.
        throw (T) error;
    }
}
