/*
 * main hands the command-line taps to the single JUnit test through a system property, and run
 * then opens the launch intent and, for every tap, calls step, settle and print in that order. The
 * activity stack, the service map, the start-id counter and the counts of toasts and notifications
 * already printed are fields that these methods share for the whole run. settle turns a tap's side
 * effects into visible state, so find and print only look at the screen after it has run. roots,
 * find, print and saveScreen all treat the top activity's window plus its showing dialogs as the
 * screen.
 */
package root.com.voe.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host: runs the app under Robolectric the way its users do. It starts the Application
 * and the launcher activity from the manifest, then taps each view named on the command line: an
 * id name, else a view showing that text. "!alarm" fires the scheduled alarms, "!notification"
 * opens the latest notification and "!referrer" sends the store's INSTALL_REFERRER broadcast.
 * After each step it follows the activities and services that the app starts, waits for its
 * background work and delayed messages, and prints the screen; the last one is saved as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Put into Settings.Secure.ANDROID_ID before the app starts, so every run reports the same
     * device id.
     */
    private static final String DEVICE_ID = "5f1c2a7e9b3d4c61";

    /**
     * Controllers of the app's open activities, bottom first; the last entry is the screen that
     * find, print and settle work on, and settle never pops the bottom one.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Started services keyed by the service class name from the manifest, so a repeated start
     * reaches the instance that was created first.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start id handed to onStartCommand; it is pre-incremented, so the first start gets 1 and ids
     * keep growing across all services.
     */
    private int startId;
    private Application app;
    /**
     * Number of toasts already shown at the last print, so only a newer toast is printed.
     */
    private int toastsShown;
    /**
     * Index of the next notification to print, so each posted notification is printed once.
     */
    private int notificationsShown;
    /**
     * Bitmap reused by drawFrame while the screen keeps the same size.
     */
    private Bitmap frame;

    public static void main(String[] args) {
        // Taps are joined with newlines because JUnitCore passes no arguments to the test; run
        // splits them again. With no arguments the property is empty and run taps nothing.
        System.setProperty("host.taps", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 1 when the test failed, for example when find matched nothing, after the
        // failure traces were printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before the launcher opens, so the app reads the fixed id from its very first query.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        print("start");
        // Each tap is followed by settle and print, so the next tap is looked up on the screen
        // that the previous one led to.
        for (String tap : System.getProperty("host.taps", "").split("\n")) {
            // Empty entries come from a run with no arguments or from blank arguments.
            if (tap.isEmpty()) {
                continue;
            }
            step(tap);
            settle();
            print(tap);
        }
        // The path is relative to the working directory, and the target directory must already
        // exist for FileOutputStream to open the file.
        saveScreen(new File("target/screen.png"));
    }

    private void step(String tap) throws Exception {
        if (tap.equals("!alarm")) {
            android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                // Cancelling first takes the alarm off the schedule, so a later "!alarm" does not
                // fire it again.
                alarms.cancel(alarm.operation);
                // The broadcast the alarm would send goes straight to the manifest receivers, at
                // once and whatever the alarm's trigger time.
                deliver(shadowOf(alarm.operation).getSavedIntent());
            }
        } else if (tap.equals("!notification")) {
            List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            // The last posted notification is the latest one; with none posted, get(-1) throws and
            // the run fails.
            PendingIntent content = posted.get(posted.size() - 1).contentIntent;
            // Opened like any other intent, so a content intent for a component outside the app is
            // only reported.
            open(shadowOf(content).getSavedIntent());
        } else if (tap.equals("!referrer")) {
            // Addressed to the app's own package, so only its receivers match.
            deliver(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                    .putExtra("referrer", "utm_source=host"));
        } else {
            // find throws when nothing matches, which fails the run.
            tap(find(tap));
        }
    }

    /** Delivers a broadcast to the receivers that the manifest declares for it. */
    private void deliver(Intent intent) throws Exception {
        // Receivers are matched by the manifest's intent filters for this intent; when none match,
        // nothing happens.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            // Each receiver is a fresh instance made with its no-argument constructor and called
            // on the test thread with the application as its context.
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
        }
    }

    private View find(String name) {
        List<View> roots = roots();
        // The app's ids win over framework ids of the same name; the second pass lets a tap name
        // framework ids that the app's layouts or dialogs use.
        for (String pkg : new String[]{app.getPackageName(), "android"}) {
            // getIdentifier returns 0 for an unknown name, which skips the loop below.
            int id = app.getResources().getIdentifier(name, "id", pkg);
            // Goes from the last root, the topmost dialog, down to the activity's window, so a
            // dialog's view shadows a view with the same id beneath it.
            for (int i = roots.size() - 1; id != 0 && i >= 0; i--) {
                View view = roots.get(i).findViewById(id);
                // A view that exists but is hidden is passed over, and the search goes on in the
                // lower roots.
                if (view != null && view.isShown()) {
                    return view;
                }
            }
        }
        // Text matching runs only when no shown view had the id.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = findText(roots.get(i), name);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("Nothing to tap on this screen: " + name);
    }

    private View findText(View view, String text) {
        // An invisible view hides its whole subtree, so its children are not searched.
        if (!visible(view)) {
            return null;
        }
        // The whole text must be equal, so a Button labelled "OK" matches "OK" but not "O"; the
        // search is depth-first with children in order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A list row is tapped through its list; any other view through itself or the nearest clickable parent. */
    private void tap(View view) {
        // Climbs from the view through its parents until a parent is no longer a View, such as the
        // view root.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // Checked before clickable, so even a clickable row goes through the list's item click
            // with its position and id.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                // The row's position within the adapter, which also gives the id passed on.
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        // Reached only when neither the view nor any ancestor is clickable or a list row.
        view.performClick();
    }

    private void open(Intent intent) {
        // Resolves the intent against the manifest; the result is null when nothing handles it.
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        // Intents for other apps, or with no handler, are only printed, and the stack stays as it
        // was.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("leaves the app: action " + intent.getAction() + ", data " + intent.getDataString());
            return;
        }
        if (!stack.isEmpty()) {
            // The screen underneath is paused and stopped, as when a new activity covers it,
            // before the new one is created.
            top().pause().stop();
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            // setup takes the new activity through create, start and resume and makes it visible;
            // the intent is given the resolved component so the activity receives an explicit
            // intent.
            stack.add(Robolectric.buildActivity(type, intent.setComponent(component)).setup());
        } catch (ClassNotFoundException e) {
            // A manifest entry whose class isn't on the classpath stops the run.
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> top() {
        // Throws on an empty stack, which happens only if the launch intent opened no activity.
        return stack.get(stack.size() - 1);
    }

    /** Runs what the app started until nothing is left: activities, services, messages, tasks. */
    private void settle() throws InterruptedException {
        // AsyncTask's shared pool runs its work on real threads, which the loop can only wait for.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The loop ends after three rounds in a row with nothing to do, or after 500 rounds; with
        // the 10 ms sleep, a run that never calms down still stops after at least about 5 seconds.
        for (int quiet = 0, round = 0; quiet < 3 && round < 500; round++) {
            boolean busy = false;
            ShadowActivity.IntentForResult forResult;
            // Robolectric records plain startActivity calls here too, so every activity the top
            // one started is taken, in start order.
            while ((forResult = shadowOf(top().get()).getNextStartedActivityForResult()) != null) {
                busy = true;
                Activity caller = top().get();
                open(forResult.intent);
                // The caller is still on top only when open left the app; a real request code then
                // gets RESULT_CANCELED, while plain starts carry a negative code and get nothing.
                if (caller == top().get() && forResult.requestCode >= 0) {
                    shadowOf(caller).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
                }
            }
            Intent started;
            // Each start runs its onStartCommand at once; work that it posts runs later in this
            // round or the next.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                runService(started);
            }
            // Finished activities are popped newest first, but the bottom one stays, so top()
            // always has a screen.
            while (stack.size() > 1 && top().get().isFinishing()) {
                busy = true;
                top().pause().stop().destroy();
                stack.remove(stack.size() - 1);
                // The activity underneath comes back through restart and resume, as when the one
                // above it finishes.
                top().restart().resume();
            }
            // Other loopers, such as threads with their own looper that the app started, run the
            // messages due for them now.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
            // Delayed messages count too: runToEndOfTasks moves the clock forward through them, so
            // a 500 ms step like RootingDialog's runs without waiting 500 ms of real time.
            if (!main.isIdle() || !main.getNextScheduledTaskTime().isZero()) {
                busy = true;
                main.runToEndOfTasks();
            }
            // Busy pool threads only mark the round as busy; the sleep gives them time, and their
            // results reach the main looper in a later round.
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                busy = true;
            }
            drawFrame();
            // Any work resets the count of quiet rounds to zero.
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    /** Draws the screen as a device does each frame, which lets scrolls and animations move on. */
    private void drawFrame() {
        List<View> roots = roots();
        View screen = roots.get(0);
        // Before the first layout the window has no size, and a bitmap with 0 pixels can't be
        // made.
        if (screen.getWidth() == 0 || screen.getHeight() == 0) {
            return;
        }
        // The bitmap is kept between calls and replaced only when the screen's size differs from
        // it.
        if (frame == null || frame.getWidth() != screen.getWidth() || frame.getHeight() != screen.getHeight()) {
            frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(frame);
        // Dialogs are drawn over the activity at the canvas origin; only saveScreen centres them.
        for (View root : roots) {
            root.draw(canvas);
        }
    }

    /** As the system does, the first start command creates the service and later ones go to that instance. */
    private void runService(Intent intent) {
        // The manifest entry matching the intent gives the class name, which is also the key in
        // services.
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        // withIntent sets the intent that onStartCommand then receives, with flags 0.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        // Index 0 is always the top activity's window; dialogs follow in the order ShadowDialog
        // gives them.
        roots.add(top().get().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs that are still showing count as roots.
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private void print(String step) {
        // The heading line names the step and the top activity's class.
        System.out.println("== " + step + ": " + top().get().getClass().getSimpleName());
        List<View> roots = roots();
        printTexts(roots.get(0), "  ");
        for (View dialog : roots.subList(1, roots.size())) {
            System.out.println("  dialog:");
            printTexts(dialog, "    ");
        }
        // The toast count is compared with the total shown so far, so a toast appears only in the
        // output of the step that showed it.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Prints only the notifications posted since the last print, in posting order.
        for (; notificationsShown < posted.size(); notificationsShown++) {
            Notification n = posted.get(notificationsShown);
            // A missing title or text prints as "null" through string concatenation.
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private boolean visible(View view) {
        // A shown view with no part inside the window, such as a row scrolled out of a list,
        // counts as not visible.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private void printTexts(View view, String indent) {
        if (!visible(view)) {
            return;
        }
        // Only non-empty texts print, and a clickable TextView is shown in brackets, so "[OK]"
        // marks something that a tap can name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks become " / ", so each view takes one output line.
            String text = ((TextView) view).getText().toString().replace("\n", " / ");
            System.out.println(indent + (view.isClickable() ? "[" + text + "]" : text));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private void saveScreen(File file) throws Exception {
        List<View> roots = roots();
        View screen = roots.get(0);
        // A fresh bitmap the size of the activity's window; creating it fails if that window has
        // no size yet.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (View dialog : roots.subList(1, roots.size())) {
            // save and restore keep each dialog's translation from adding up across dialogs.
            canvas.save();
            // Each dialog is centred on the screen: for a 1080x1920 screen and a 900x600 dialog
            // the offset is (90, 660).
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("last screen: " + file.getPath());
    }
}
