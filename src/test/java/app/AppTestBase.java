/*
 * Common setup for Robolectric tests that run the real MainActivity against a simulated
 * TouchFrame, with ShadowTouchFrameConnection in place of the USB connection. Before each test it
 * clears the communicator singleton and the device data and creates a TouchFrame on the test's
 * Application. start plugs the frame in if asked and launches the activity, and page switches
 * pages. idle and waitFor advance the main looper in 10 ms steps while real time passes for
 * background threads. After each test the signal page's reading thread is interrupted.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.melveren.jrttouchtest.ui.activitys.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.calibrate.SignalCheckFragment;
import app.usb.UsbCommunicator;
import device.DeviceDataHolder;
import touchframe.ShadowTouchFrameConnection;
import touchframe.Start;
import touchframe.TouchFrame;

/**
 * Starts MainActivity as Android would, with the stand-in touch frame plugged in or not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTouchFrameConnection.class)
public abstract class AppTestBase {
    protected Application app;
    protected TouchFrame frame;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpFrame() {
        // The app's singletons outlive one test's Application.
        UsbCommunicator.instance = null;
        // The static signal buffers would otherwise carry one test's samples into the next.
        DeviceDataHolder.reset();
        app = RuntimeEnvironment.getApplication();
        frame = new TouchFrame(app);
    }

    /** The signal page's reading thread outlives the test unless stopped. */
    @After
    public void stopReading() {
        // fragmentMap is static, so this test's signal page is still reachable after the test body
        // ends.
        SignalCheckFragment signalPage = (SignalCheckFragment) MainActivity.fragmentMap.get(1);
        if (signalPage != null && signalPage.refreshThread != null) {
            signalPage.refreshThread.interrupt();
        }
    }

    protected MainActivity start(boolean plugged) {
        if (plugged) {
            // Plugging in before setup lets the activity find the frame attached on its first
            // connect.
            frame.plug();
        }
        // setup() drives create, start, resume and visible, as a real launch does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Started plugged in, driven through the start's own commands. */
    protected Start startByHand() {
        Start hand = new Start();
        hand.app = app;
        hand.frame = frame;
        hand.activity = start(true);
        return hand;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T page(int position) {
        // The page is switched through the pager and the looper run, so its page-change work is
        // done before it is returned.
        activity.viewPager.setCurrentItem(position);
        idle();
        return (T) MainActivity.fragmentMap.get(position);
    }

    /** Runs the main looper, with a little real time for the app's threads. */
    protected void idle() {
        // A condition that never holds makes waitFor run the full 100 ms, ten steps of 10 ms.
        waitFor(() -> false, 100);
    }

    protected void waitFor(BooleanSupplier condition, long ms) {
        // Each step advances the looper clock 10 ms and sleeps 10 ms of real time so threads
        // outside the looper progress. It stops early once the condition holds; any ms from 1 to
        // 10 gives one step.
        for (long done = 0; done < ms && !condition.getAsBoolean(); done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
