/*
 * Stand-in for the Android system around the app (Robolectric is the host here): it answers the
 * binds the app makes to the terminal's device services with the stand-ins of stubs/, launches
 * the activities the app starts, pauses and resumes them as a phone would, hands results back to
 * the caller, and is the person's screen and touch: it shows what is on the screen (texts,
 * buttons, fields, lists, dialogs, toasts) and taps, types, picks and presses back.
 * The console (Console) and the tests drive the app through it.
 */
package com.braletec.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elrero.psdk.SmartServiceManager;
import com.vellerel.print.service.VellerelPrinterService;
import com.zacloud.deviceservice.DeviceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Host {
    /** How long the app may stay busy (background threads, hosts) before a step counts as settled. */
    private static final long QUIET_MS = 100;
    private static final long SETTLE_MAX_MS = 60_000;
    private static final long TAP_GAP_MS = 500;

    private final Application app;
    private final List<Entry> stack = new ArrayList<>();
    private final PrintStream out;
    /** Other apps on the terminal: their activities, played by stand-ins. */
    private final java.util.Map<ComponentName, Class<? extends Activity>> others = new java.util.HashMap<>();
    private int toastsSeen;
    private long downloadsSeen = -1;  // the last download handled (they are numbered from 0)
    private long lastTap;

    /** The terminal's Bluetooth service as Android up to 11 had it. */
    public interface Bluetooth {
        String ADDRESS = "00:1B:10:A5:3C:7E";

        String getAddress();
    }

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        /** Another app that started this screen for a result: it gets the result. */
        java.util.function.BiConsumer<Integer, Intent> caller;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private Host(PrintStream out) {
        this.out = out;
        app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the host around the app that Robolectric has just created (MyApplication.onCreate
     * has run and its binds wait on the main looper): the device services answer, and activity
     * starts are checked against the installed apps as on a phone.
     */
    public static Host boot(PrintStream out) {
        Object instrumentation = instrumentationShadow();
        Class<?>[] types = {Intent.class, ComponentName.class, android.os.IBinder.class};
        invoke(instrumentation, "setComponentNameAndServiceForBindServiceForIntent", types,
                new Intent().setAction(DeviceService.ACTION).setPackage(DeviceService.PACKAGE),
                new ComponentName(DeviceService.PACKAGE, DeviceService.class.getName()),
                DeviceService.getBinder());
        invoke(instrumentation, "setComponentNameAndServiceForBindServiceForIntent", types,
                new Intent().setAction("com.vellerel.print.service.landiprinterservice")
                        .setPackage("com.vellerel.print.service"),
                new ComponentName("com.vellerel.print.service", VellerelPrinterService.class.getName()),
                new VellerelPrinterService());
        invoke(instrumentation, "setComponentNameAndServiceForBindServiceForIntent", types,
                new Intent().setPackage("com.elrero.psdk"),
                new ComponentName("com.elrero.psdk", SmartServiceManager.class.getName()),
                new SmartServiceManager());
        // the app's process has an id of its own
        org.robolectric.shadows.ShadowProcess.setPid(1000 + new java.util.Random().nextInt(30000));
        // the terminal is on: the app starts (robolectric.lazyApplication=ON defers it to here)
        Host host = new Host(out);
        Application app = host.app;
        try {
            // a terminal whose installer granted the app what its manifest asks for
            String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        invoke(instrumentationShadow(), "checkActivities", new Class<?>[]{boolean.class}, true);
        host.toastsSeen = shadowOf(app).getShownToasts().size();
        // what the app logs goes to the terminal's log buffer, which the logcat stand-in
        // (stubs/bin/logcat) prints (ANDROID_LOG, set by the pom)
        if (System.getenv("ANDROID_LOG") != null) {
            try {
                org.robolectric.shadows.ShadowLog.stream =
                        new LogBuffer(System.getenv("ANDROID_LOG"), android.os.Process.myPid());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // the terminal's Bluetooth service, which tells its address as on the Android versions the
        // app was written for (IBluetooth.getAddress(), read by BlueToothUtils through reflection)
        try {
            java.lang.reflect.Field service = android.bluetooth.BluetoothAdapter.class.getDeclaredField("mService");
            service.setAccessible(true);
            service.set(android.bluetooth.BluetoothAdapter.getDefaultAdapter(), java.lang.reflect.Proxy.newProxyInstance(
                    Host.class.getClassLoader(), new Class<?>[]{android.bluetooth.IBluetooth.class, Bluetooth.class},
                    (proxy, method, args) -> method.getName().equals("getAddress") ? Bluetooth.ADDRESS
                            : method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                            ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(method.getReturnType(), 1), 0)
                            : null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // the system's package installer, which the app may use for its updates ("unknown
        // sources" on) and to uninstall itself
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setCanRequestPackageInstalls(true);
        ComponentName installer = new ComponentName("com.android.packageinstaller",
                "com.android.packageinstaller.InstallStart");
        pm.addActivityIfNotPresent(installer);
        try {
            android.content.IntentFilter install = new android.content.IntentFilter(Intent.ACTION_VIEW,
                    "application/vnd.android.package-archive");
            install.addCategory(Intent.CATEGORY_DEFAULT);
            install.addDataScheme("content");
            install.addDataScheme("file");
            pm.addIntentFilterForActivity(installer, install);
            android.content.IntentFilter uninstall = new android.content.IntentFilter(Intent.ACTION_DELETE);
            uninstall.addCategory(Intent.CATEGORY_DEFAULT);
            uninstall.addDataScheme("package");
            pm.addIntentFilterForActivity(installer, uninstall);
            // the system's Bluetooth (on), whose prompt to switch it on the person accepts (push)
            shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            ComponentName bluetooth = new ComponentName("com.android.settings",
                    "com.android.settings.bluetooth.RequestPermissionActivity");
            pm.addActivityIfNotPresent(bluetooth);
            android.content.IntentFilter enable = new android.content.IntentFilter(
                    android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enable.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(bluetooth, enable);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // the Vanke terminal's print service
        app.registerReceiver(new com.braletec.cashier.device.vanke.VankePosPrinter(),
                new android.content.IntentFilter(com.braletec.cashier.device.vanke.VankePosPrinter.ACTION),
                android.content.Context.RECEIVER_EXPORTED);
        host.pointAddressesHere();
        return host;
    }

    public static Host boot() {
        return boot(System.out);
    }

    /** Starts the launcher activity, as a tap on the app's icon does, and settles. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        // again after the first start has written the app's own defaults
        pointAddressesHere();
        return activity;
    }

    /** Runs reach the fixed addresses the code names on this machine (README, "Addresses"). */
    private void pointAddressesHere() {
        app.getSharedPreferences("myAppParam", 0).edit()
                .putString("mqttUrl", "tcp://127.0.0.1:1883")
                .putString("precardUrl", "http://127.0.0.1:9000/bmps-cwgc")
                .putString("elecInvoiceUrl", "http://127.0.0.1:8181/pos-A-INV/api/submitPosInfo")
                .commit();
    }

    /** Installs another app on the terminal: its activity, played by the stand-in class. */
    public void install(ComponentName component, Class<? extends Activity> cls) {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        others.put(component, cls);
    }

    /** Starts an activity from outside the app (another app, the launcher) and settles. */
    public Activity start(Intent intent) {
        push(intent, -1);
        settle();
        return current();
    }

    /**
     * Another app starts an activity of this app for a result (as Android lets it: only an
     * exported one), settles, and gets the result when that activity ends.
     */
    public Activity call(Intent intent, java.util.function.BiConsumer<Integer, Intent> answer) {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        try {
            if (component == null || !app.getPackageManager().getActivityInfo(component, 0).exported) {
                out.println("[host] Permission Denial: not exported from " + app.getPackageName() + ": " + intent);
                return current();
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int size = stack.size();
        push(intent, -1);
        if (stack.size() > size) {
            stack.get(size).caller = answer;
        }
        settle();
        return current();
    }

    /**
     * The terminal is switched on: the system tells the app's receivers that it has booted
     * (BOOT_COMPLETED) and starts the services they ask for, with no activity on the screen.
     */
    public Activity powerOn() {
        stack.clear();
        while (shadowOf(app).getNextStartedService() != null) {
            // what the app started before, in its last run
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = service.getComponent();
            if (component != null && app.getPackageName().equals(component.getPackageName())) {
                try {
                    Class<? extends android.app.Service> cls =
                            Class.forName(component.getClassName()).asSubclass(android.app.Service.class);
                    Robolectric.buildService(cls, service).create().startCommand(0, 1);
                    out.println("[host] service started: " + component.getShortClassName());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        settle();
        return current();
    }

    /** The app's process ends without a word (power off) and the person starts it again. */
    public Activity restart() {
        stack.clear();
        return launch();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    public Application app() {
        return app;
    }

    // ---------------------------------------------------------------- the phone's part

    /**
     * Runs the app until it is quiet: the main looper's due work, the activities it starts and
     * finishes, the results it hands back, and the background threads it waits on.
     */
    public void settle() {
        long start = System.currentTimeMillis();
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < SETTLE_MAX_MS) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = startPending() | finishDone() | download();
            if (changed || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
                continue;
            }
            if (System.currentTimeMillis() - quietSince >= QUIET_MS) {
                break;
            }
            sleep(20);
        }
        printNewToasts();
    }

    /**
     * Settles until the condition holds, as a person waits for the terminal (a host's answer
     * arriving, a screen opening); false when it does not within maxMs of real time.
     */
    public boolean until(java.util.function.BooleanSupplier condition, long maxMs) {
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() - start > maxMs) {
                return false;
            }
            sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            startPending();
            finishDone();
        }
        settle();
        return true;
    }

    /** Lets time pass on the app's clock (delays, timeouts), then settles. */
    public void waitFor(long ms) {
        long step = 100;
        for (long t = 0; t < ms; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, ms - t)));
            startPending();
            finishDone();
        }
        settle();
    }

    /**
     * The system's DownloadManager: fetches each download the app has queued to its destination,
     * marks it done and announces it (DOWNLOAD_COMPLETE with its id).
     */
    private boolean download() {
        android.app.DownloadManager dm =
                (android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager shadow = Shadow.extract(dm);
        boolean changed = false;
        for (long id = downloadsSeen + 1; id <= downloadsSeen + shadow.getRequestCount(); id++) {
            android.app.DownloadManager.Request request = shadow.getRequest(id);
            if (request == null) {
                continue;
            }
            org.robolectric.shadows.ShadowDownloadManager.ShadowRequest r = Shadow.extract(request);
            downloadsSeen = id;
            try (java.io.InputStream in = new java.net.URL(r.getUri().toString()).openStream()) {
                java.io.File file = new java.io.File(r.getDestination().getPath());
                file.getParentFile().mkdirs();
                long size = java.nio.file.Files.copy(in, file.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                r.setTotalSize(size);
                r.setBytesSoFar(size);
                r.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
                out.println("[host] downloaded " + r.getUri() + " to " + file);
            } catch (java.io.IOException e) {
                r.setStatus(android.app.DownloadManager.STATUS_FAILED);
                out.println("[host] download failed: " + r.getUri() + " " + e);
            }
            app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName())
                    .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
            changed = true;
        }
        return changed;
    }

    private boolean startPending() {
        boolean changed = false;
        Object ifr;
        while ((ifr = invoke(instrumentationShadow(), "getNextStartedActivityForResult", new Class<?>[0])) != null) {
            shadowOf(app).getNextStartedActivity();
            Intent intent = (Intent) field(ifr, "intent");
            int requestCode = (Integer) field(ifr, "requestCode");
            push(intent, requestCode);
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        if (android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            out.println("[host] Bluetooth switched on");
            return;
        }
        if (component == null || (!app.getPackageName().equals(component.getPackageName()) && !others.containsKey(component))) {
            out.println(component == null ? "[host] no app on this terminal handles " + intent
                    : "[host] " + component.getPackageName() + " takes " + intent);
            return;
        }
        Class<? extends Activity> cls = others.get(component);
        try {
            cls = cls != null ? cls : (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Intent launched = new Intent(intent).setComponent(component);
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.activity().isFinishing()) {
            below.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launched);
        stack.add(new Entry(controller, intent, requestCode));
        controller.setup();
        if (below != null && !below.activity().isFinishing()) {
            below.controller.stop();
        }
    }

    private boolean finishDone() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.activity().isFinishing() && !e.activity().isDestroyed()) {
                continue;
            }
            changed = true;
            boolean top = i == stack.size() - 1;
            stack.remove(i);
            Entry caller = i > 0 ? stack.get(i - 1) : null;
            if (top && caller != null) {
                caller.controller.restart();
                if (e.requestCode >= 0) {
                    shadowOf(caller.activity()).receiveResult(e.intent,
                            shadowOf(e.activity()).getResultCode(), shadowOf(e.activity()).getResultIntent());
                }
                caller.controller.resume();
            } else if (caller != null && e.requestCode >= 0) {
                shadowOf(caller.activity()).receiveResult(e.intent,
                        shadowOf(e.activity()).getResultCode(), shadowOf(e.activity()).getResultIntent());
            }
            if (e.caller != null) {
                e.caller.accept(shadowOf(e.activity()).getResultCode(), shadowOf(e.activity()).getResultIntent());
            }
            if (!e.activity().isDestroyed()) {
                if (top) {
                    e.controller.pause().stop();
                }
                e.controller.destroy();
            }
        }
        return changed;
    }

    // ---------------------------------------------------------------- the person's part

    /** The window on top: a popup, else a dialog, else the activity. */
    public View screen() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        Dialog dialog = topDialog();
        if (popup != null && popup.isShowing() && (dialog == null
                || opened(popup.getContentView().getRootView()) >= opened(dialog.getWindow().getDecorView()))) {
            return popup.getContentView();
        }
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        Activity activity = current();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    /** The order in which a window was opened (its place in the window manager's list). */
    @SuppressWarnings("unchecked")
    private static int opened(View window) {
        return ((List<View>) field(android.view.WindowManagerGlobal.getInstance(), "mViews")).indexOf(window);
    }

    private Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** A person's taps are some time apart (the app ignores taps within 500 ms of each other). */
    private void keepTapsApart() {
        sleep(lastTap + TAP_GAP_MS - System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TAP_GAP_MS));
        settle();
        lastTap = System.currentTimeMillis();
    }

    /** Taps the view showing this text (or content description, hint or id name). */
    public void tap(String what) {
        keepTapsApart();
        View v = find(screen(), what);
        if (v == null) {
            v = scrollTo(screen(), what);
        }
        if (v == null) {
            throw new IllegalArgumentException("nothing on the screen shows \"" + what + "\"");
        }
        AdapterView<?> list = adapterViewOf(v);
        View own = v;
        while (list != null && !own.isClickable() && own.getParent() != list && own.getParent() instanceof View) {
            own = (View) own.getParent();
        }
        if (list != null && own.isClickable() && own.getParent() != list) {
            own.performClick();  // a button inside a list row
        } else if (list != null) {
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            View target = v;
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            (target.isClickable() ? target : v).performClick();
        }
        settle();
    }

    /**
     * A finger's tap on the view showing this: down and up at its middle, through its window as
     * the phone delivers them. Fails when the view is 0 px, lies off the screen (or outside the
     * part its scrolling parent shows), or the touch lands on another view (one lying over it).
     */
    public void touch(String what) {
        keepTapsApart();
        View v = find(screen(), what);
        if (v == null) {
            throw new IllegalArgumentException("nothing on the screen shows \"" + what + "\"");
        }
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            throw new IllegalStateException("\"" + what + "\" is " + v.getWidth() + "x" + v.getHeight() + " px");
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int x = at[0] + v.getWidth() / 2;
        int y = at[1] + v.getHeight() / 2;
        android.graphics.Rect shown = new android.graphics.Rect();
        if (!v.getGlobalVisibleRect(shown) || !shown.contains(x, y)) {
            throw new IllegalStateException("\"" + what + "\" at " + x + "," + y + " is off the screen (shown: " + shown + ")");
        }
        // the views from this one up to the window: the one the phone reports clicked must be among them
        java.util.Map<View, View.AccessibilityDelegate> path = new java.util.LinkedHashMap<>();
        final View[] clicked = new View[1];
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            path.put(p, p.getAccessibilityDelegate());
            p.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void sendAccessibilityEvent(View host, int eventType) {
                    if (eventType == android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED && clicked[0] == null) {
                        clicked[0] = host;
                    }
                }
            });
        }
        View window = v.getRootView();
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        window.dispatchTouchEvent(down);
        window.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        path.forEach(View::setAccessibilityDelegate);
        if (clicked[0] == null) {
            throw new IllegalStateException("a touch at " + x + "," + y + " does not reach \"" + what + "\"");
        }
        settle();
    }

    /** A finger pulls the view showing this down by 200 px and lets go (pull to refresh). */
    public void pull(String what) {
        View v = find(screen(), what);
        if (v == null) {
            throw new IllegalArgumentException("nothing on the screen shows \"" + what + "\"");
        }
        long t = android.os.SystemClock.uptimeMillis();
        float[] ys = {10, 60, 210};
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + 100 * i, actions[i], 50, ys[i], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        settle();
    }

    /**
     * Types into the field with this id name, hint or current text ("": the field that has the
     * focus, else the first field), replacing what is there.
     */
    public void type(String field, String text) {
        View focus = screen() == null ? null : screen().findFocus();
        View v = !field.isEmpty() ? find(screen(), field) : focus instanceof EditText ? focus : firstField(screen());
        if (!(v instanceof EditText)) {
            throw new IllegalArgumentException("no field \"" + field + "\" on the screen");
        }
        v.requestFocus();
        ((EditText) v).setText(text);
        settle();
    }

    public void back() {
        Dialog dialog = topDialog();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        } else if (dialog != null) {
            dialog.onBackPressed();
        } else if (current() != null) {
            current().onBackPressed();
        }
        settle();
    }

    /** The texts on the screen, one line each, as the console prints them. */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        Activity activity = current();
        View screen = screen();
        if (screen == null) {
            lines.add("(no screen)");
            return lines;
        }
        lines.add("== " + (activity == null ? "" : activity.getClass().getSimpleName())
                + (screen == (activity == null ? null : activity.getWindow().getDecorView()) ? "" : " [dialog]") + " ==");
        describe(screen, lines, "  ");
        return lines;
    }

    public void show() {
        for (String line : lines()) {
            out.println(line);
        }
    }

    /** True when some visible view on the screen shows this text. */
    public boolean shows(String text) {
        return find(screen(), text) != null;
    }

    public String textOf(String id) {
        View v = find(screen(), id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast t : shadowOf(app).getShownToasts()) {
            Object text = field(Shadow.extract(t), "text");
            if (text == null && t.getView() != null) {
                // a toast with a view of the app's own: its texts
                List<String> lines = new ArrayList<>();
                describe(t.getView(), lines, "");
                text = String.join(" ", lines);
            }
            texts.add(String.valueOf(text));
        }
        return texts;
    }

    private void printNewToasts() {
        List<String> all = toasts();
        for (int i = toastsSeen; i < all.size(); i++) {
            out.println("[toast] " + all.get(i));
        }
        toastsSeen = all.size();
    }

    private void describe(View v, List<String> lines, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v);
        String tag = id == null ? "" : " #" + id;
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            lines.add(indent + "[field" + tag + "] " + e.getText()
                    + (e.getHint() == null ? "" : "  (" + e.getHint() + ")"));
        } else if (v instanceof Checkable && v instanceof TextView) {
            lines.add(indent + "[" + (((Checkable) v).isChecked() ? "x" : " ") + tag + "] " + ((TextView) v).getText());
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                lines.add(indent + (v.isClickable() ? "[button" + tag + "] " : "") + text);
            } else if (v.isClickable() && id != null) {
                lines.add(indent + "[button" + tag + "]");
            }
        } else if (v instanceof ImageView && v.isClickable()) {
            lines.add(indent + "[button" + tag + "] " + (v.getContentDescription() == null ? "" : v.getContentDescription()));
        } else if (!(v instanceof ViewGroup) && v.isClickable() && v.getContentDescription() != null) {
            lines.add(indent + "[button" + tag + "] " + v.getContentDescription());
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getChildCount() == 0) {
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                lines.add(indent + "[item " + i + "] " + adapter.getItem(i));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            boolean clickableGroup = g.isClickable() && g.getContentDescription() != null;
            if (clickableGroup) {
                lines.add(indent + "[button" + tag + "] " + g.getContentDescription());
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), lines, v instanceof AbsListView ? indent + "- " : indent);
            }
        }
    }

    private View find(View root, String what) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (matches(root, what)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls the lists on the screen row by row, as a finger would, to the row that shows this. */
    private View scrollTo(View root, String what) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof AbsListView && ((AbsListView) root).getAdapter() != null) {
            AbsListView list = (AbsListView) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                list.setSelection(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                View found = find(list, what);
                if (found != null) {
                    return found;
                }
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = scrollTo(((ViewGroup) root).getChildAt(i), what);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View firstField(View root) {
        if (root instanceof EditText && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = firstField(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean matches(View v, String what) {
        if (what.equals(idName(v))) {
            return true;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (what.contentEquals(t.getText()) || (t.getHint() != null && what.contentEquals(t.getHint()))) {
                return true;
            }
        }
        return v.getContentDescription() != null && what.contentEquals(v.getContentDescription());
    }

    private AdapterView<?> adapterViewOf(View v) {
        View child = v;
        while (child.getParent() instanceof View) {
            View parent = (View) child.getParent();
            if (parent instanceof AdapterView) {
                return (AdapterView<?>) parent;
            }
            child = parent;
        }
        return null;
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0x01) {
            return null;
        }
        try {
            return app.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Object instrumentationShadow() {
        return Shadow.extract(InstrumentationRegistry.getInstrumentation());
    }

    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(target, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no method " + name);
    }

    private static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) {
        if (ms <= 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
