/*
 * Runs the app's MainActivity under Robolectric in a single JUnit test and drives it from lines
 * read on standard input. main runs that test through JUnitCore, prints each failure's trace and
 * exits with 0 on success, otherwise 1. session adds a non-removable storage volume at
 * target/storage, leaves all-files access at its default mode and starts the activity. It then
 * passes each line's words to run: a RuntimeException from a command is printed as an error and
 * the loop goes on, and the loop ends at end of input, at quit, or once the app's process is
 * marked killed. Touch commands reach both TouchFrame and the activity as MotionEvents; move
 * records lastX and lastY so that release lifts the finger at the last point. Most commands end in
 * settle, which ten times idles the main looper for 80 ms, redraws the window into the shared
 * screen bitmap, collects any new toast text and sleeps 10 ms so the app's threads can run; show
 * prints that toast text and then empties it.
 */
package touchframe;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melveren.jrttouchtest.R;
import com.melveren.jrttouchtest.ui.activitys.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: runs the app under Robolectric, the host here in place of an Android device, with
 * the stand-in touch frame (TouchFrame, unplugged at first), and takes commands from standard
 * input, one a line: tap ID, check ID, uncheck ID, seek ID N, touch X Y, release, hold X Y SECONDS,
 * swipe X1 Y1 X2 Y2, wait MS, plug, unplug, mount DIR, unmount, grant, deny, show, shot FILE, quit.
 * The app's storage is one non-removable volume at target/storage. When the app kills its own
 * process, the start ends, as Android would end it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTouchFrameConnection.class, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static final File STORAGE = new File("target/storage").getAbsoluteFile();

    public Application app;
    public MainActivity activity;
    public TouchFrame frame;
    public int toastsSeen;
    public StringBuilder toasts = new StringBuilder();
    public ShadowActivity.PermissionsRequest answered;
    public Uri mounted;
    /** What the window last drew, one bitmap for every frame. */
    public Bitmap screen;
    public float lastX;
    public float lastY;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        app = RuntimeEnvironment.getApplication();
        frame = new TouchFrame(app);
        STORAGE.mkdirs();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("internal", STORAGE,
                STORAGE, "Internal storage", true, false, false, false, false, 0, Process.myUserHandle(), null,
                null, Environment.MEDIA_MOUNTED));
        ShadowEnvironment.addExternalDir(STORAGE.getPath());
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        // All-files access starts as Android leaves it: not granted until the settings screen grants it.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        System.out.println("started; storage at " + STORAGE + "; commands: tap, check, uncheck, seek, touch, release,"
                + " hold, swipe, wait, plug, unplug, mount, unmount, grant, deny, show, shot, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            if (words[0].equals("quit")) {
                return;
            }
            try {
                System.out.println(run(words));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            if (ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("the app killed its process: the start ends");
                return;
            }
        }
    }

    public String run(String[] w) throws Exception {
        switch (w[0]) {
            case "tap":
                view(w[1]).performClick();
                break;
            case "check":
            case "uncheck":
                CompoundButton button = (CompoundButton) view(w[1]);
                button.setPressed(true);
                if (button.isChecked() != w[0].equals("check")) {
                    button.performClick();
                }
                button.setPressed(false);
                break;
            case "seek":
                SeekBar bar = (SeekBar) view(w[1]);
                int[] at = new int[2];
                bar.getLocationInWindow(at);
                int available = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
                float x = at[0] + bar.getPaddingLeft() + available * Integer.parseInt(w[2]) / (float) bar.getMax();
                float y = at[1] + bar.getHeight() / 2f;
                press(MotionEvent.ACTION_DOWN, x, y);
                press(MotionEvent.ACTION_UP, x, y);
                break;
            case "touch":
                touch(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                break;
            case "release":
                release();
                break;
            case "hold":
                touch(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                advance((long) (Double.parseDouble(w[3]) * 1000));
                release();
                break;
            case "swipe":
                swipe(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
                break;
            case "wait":
                advance(Long.parseLong(w[1]));
                break;
            case "plug":
                frame.plug();
                break;
            case "unplug":
                frame.unplug();
                break;
            case "mount":
                mounted = Uri.fromFile(new File(w[1]).getAbsoluteFile());
                mediaBroadcast(Intent.ACTION_MEDIA_MOUNTED);
                break;
            case "unmount":
                mediaBroadcast(Intent.ACTION_MEDIA_UNMOUNTED);
                break;
            case "grant":
            case "deny":
                return answer(w[0].equals("grant"));
            case "show":
                settle();
                StringBuilder out = new StringBuilder();
                describe(activity.getWindow().getDecorView(), out);
                out.append(toasts);
                toasts.setLength(0);
                return out.toString().trim();
            case "shot":
                settle();
                try (OutputStream file = new FileOutputStream(w[1])) {
                    draw().compress(Bitmap.CompressFormat.PNG, 100, file);
                }
                return "wrote " + w[1];
            default:
                return "unknown command: " + w[0];
        }
        settle();
        return "ok";
    }

    /**
     * As the system sends a media broadcast: to each receiver that the manifest declares for it
     * (Robolectric delivers no implicit broadcast to manifest receivers).
     */
    public void mediaBroadcast(String action) {
        Intent intent = new Intent(action, mounted);
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            app.sendBroadcast(new Intent(intent).setClassName(app, receiver.activityInfo.name));
        }
    }

    public View view(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + name);
        }
        return view;
    }

    public void press(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger down, and the moves a resting finger reports. */
    public void touch(float x, float y) {
        move(MotionEvent.ACTION_DOWN, x, y);
        press(MotionEvent.ACTION_MOVE, x, y);
    }

    /** The finger at (x, y): on the frame, and in the event dispatched to the activity. */
    public void move(int action, float x, float y) {
        View root = activity.getWindow().getDecorView();
        frame.touch(x, y, root.getWidth(), root.getHeight());
        lastX = x;
        lastY = y;
        press(action, x, y);
    }

    /** A finger down at the first point, moving to the second in ten steps 10 ms apart, and up there. */
    public void swipe(float x1, float y1, float x2, float y2) {
        touch(x1, y1);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            move(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        release();
    }

    public void release() {
        frame.release();
        press(MotionEvent.ACTION_UP, lastX, lastY);
    }

    /** The pending all-files access screen, or else the pending permission request. */
    public String answer(boolean grant) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        Intent started = shadow.peekNextStartedActivity();
        if (started != null && Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(started.getAction())) {
            shadow.getNextStartedActivity();
            if (grant) {
                shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            }
            settle();
            return (grant ? "granted" : "denied") + " all-files access";
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request == null || request == answered) {
            return "nothing to answer";
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? 0 : -1;
        }
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
        return (grant ? "granted " : "denied ") + String.join(", ", request.requestedPermissions);
    }

    /** The visible views: the pager shows only its current page. */
    public void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : null;
        String line = null;
        if (view instanceof TextView && (name != null || ((TextView) view).length() > 0)) {
            TextView text = (TextView) view;
            line = text.getText().toString().replace('\n', ' ');
            if (view instanceof CompoundButton) {
                line = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + line;
            }
            int colour = text.getCurrentTextColor();
            if (colour == app.getColor(R.color.page_signal_check_result_pass_color)) {
                line += " (pass colour)";
            } else if (colour == app.getColor(R.color.page_signal_check_result_unpass_color)) {
                line += " (fail colour)";
            }
            if (view.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) view.getBackground()).getColor() == app.getColor(R.color.file_selected_color)) {
                line += " (highlighted)";
            }
        } else if (view instanceof ProgressBar) {
            line = ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        } else if (name != null && (view instanceof ImageView || !(view instanceof ViewGroup))) {
            line = "";
        }
        if (line != null && name == null) {
            // A row without an id (a list row): where to touch it.
            int[] at = new int[2];
            view.getLocationInWindow(at);
            line += " @" + (at[0] + view.getWidth() / 2) + "," + (at[1] + view.getHeight() / 2);
        }
        if (line != null) {
            out.append(name == null ? "-" : name).append(": ").append(line)
                    .append(view.isSelected() ? " (selected)" : "").append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (name != null && view.getId() == R.id.view_checkresult_ng) {
            out.append(name).append(": NG panel shown\n");
        }
        if (view == activity.viewPager) {
            View page = MainActivity.fragmentMap.get(activity.viewPager.getCurrentItem()).getView();
            out.append("page ").append(activity.viewPager.getCurrentItem()).append(":\n");
            describe(page, out);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Runs what is posted to the main looper for 800 ms of its clock (a page change scrolls for up
     * to 600 ms), with a little real time for the app's threads.
     */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
            draw();
            noteToasts();
            Thread.sleep(10);
        }
    }

    /** Real time passes, and the main looper's clock with it. */
    public void advance(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            draw();
            noteToasts();
            Thread.sleep(10);
        }
        settle();
    }

    /** The screen: draws the window, which also moves what scrolls (the pager). */
    public Bitmap draw() {
        View root = activity.getWindow().getDecorView();
        root.jumpDrawablesToCurrentState();
        if (screen == null) {
            screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        screen.eraseColor(0);
        root.draw(new Canvas(screen));
        return screen;
    }

    public void noteToasts() {
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            toasts.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
    }
}
