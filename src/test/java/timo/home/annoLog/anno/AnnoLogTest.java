/*
 * Robolectric tests that open AnnoLog and then build AnnoService from the exact intent the
 * activity started. They check the foreground notification, the wake lock, the log file's header
 * and annotation lines, the Exit action and the content intent. openApp must run before each test
 * because it fills the activity and service controllers that every test reads. The service writes
 * the file off the main thread, so tests poll it through waitForLines. Clicks go through a
 * broadcast that only arrives once the main looper is idled.
 */
package timo.home.annoLog.anno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import timo.home.annoLog.AnnoLog;
import timo.home.annoLog.R;

/** Runs the app as it joins itself: AnnoLog opens, and AnnoService runs from the intent it started. */
@RunWith(RobolectricTestRunner.class)
public class AnnoLogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every test expects exactly one log file in this folder.
     */
    private final File logDir = new File(Environment.getExternalStorageDirectory(), "dataLogger/AnnoLog");
    private ActivityController<AnnoLog> activity;
    private ServiceController<AnnoService> service;

    @Before
    public void openApp() {
        activity = Robolectric.buildActivity(AnnoLog.class).setup();
        // getNextStartedService returns the intent AnnoLog.onCreate passed to
        // startForegroundService, so the service receives the START_SERVICE action with start id
        // 1.
        service = Robolectric.buildService(AnnoService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void openingShowsNotificationHoldsWakeLockAndWritesHeader() throws Exception {
        // The service must call startForeground with notification id 114.
        assertEquals(114, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = notification();
        assertEquals("Anno Logger", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, notification.actions.length);
        assertEquals("Exit", notification.actions[0].title.toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The header is "TStamp " plus the default zone id, then tab-separated column names, e.g.
        // "TStamp UTC\tTimeString\tAnnotation" in UTC.
        assertEquals(List.of("TStamp " + TimeZone.getDefault().getID() + "\tTimeString\tAnnotation"),
                waitForLines(1));
        // The file name is Anno_, then a date, an underscore, a six-digit time and .txt.
        assertTrue(logDir.listFiles()[0].getName().matches("Anno_\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.txt"));
    }

    @Test
    public void openingAgainKeepsOneNotificationAndOneFile() throws Exception {
        waitForLines(1);
        // A second activity starts the service again, and start id 2 hands that repeated
        // START_SERVICE to the same instance. That must not add a notification or open a second
        // file.
        Robolectric.buildActivity(AnnoLog.class).setup();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(1, notificationManager().size());
        assertEquals(1, logDir.listFiles().length);
    }

    @Test
    public void logAppendsTimedLinesInOrderUnderTheHeader() throws Exception {
        waitForLines(1);
        logAnnotation("first");
        // Waiting for the first line before the second click keeps the two lines in click order.
        waitForLines(2);
        logAnnotation("second");
        List<String> lines = waitForLines(3);
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("TStamp "));
        for (int i = 1; i < 3; i++) {
            String[] fields = lines.get(i).split("\t");
            assertEquals(3, fields.length);
            // The time string is the annotation's own time, not the start time.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date(Long.parseLong(fields[0]))),
                    fields[1]);
            assertEquals(i == 1 ? "first" : "second", fields[2]);
        }
    }

    @Test
    public void exitStopsServiceAndClosesApp() throws Exception {
        // Sending the Exit PendingIntent only records a STOP_SERVICE start in Robolectric, so the
        // test delivers it by hand with start id 2.
        notification().actions[0].actionIntent.send();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("timo.home.annoLog.STOP_SERVICE", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        // Idling lets the stop broadcast reach AnnoLog's receiver, which calls finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notificationManager().size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(activity.get().isFinishing());
        // The wake lock is checked only after destroy, so releasing it in onDestroy also passes.
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void tappingNotificationOpensApp() throws Exception {
        notification().contentIntent.send();
        assertEquals(AnnoLog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void binderHandsBackRunningService() {
        // A blank intent is enough here; the returned LocalBinder must give back this same service
        // instance.
        AnnoService.LocalBinder binder = (AnnoService.LocalBinder) service.get().onBind(new Intent());
        assertSame(service.get(), binder.getService());
    }

    private Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private ShadowNotificationManager notificationManager() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private void logAnnotation(String text) {
        ((EditText) activity.get().findViewById(R.id.annotation)).setText(text);
        activity.get().findViewById(R.id.log).performClick();
        // Idling the main looper delivers the logAnnotation broadcast before the caller starts
        // polling the file.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The log file is written on background threads: waits, within a bound, for it to hold count lines. */
    private List<String> waitForLines(int count) throws Exception {
        // Makes up to 251 tries, 20 ms apart, about 5 s in all. On the last try it returns
        // whatever lines exist, so the caller's asserts report a short file, but it throws if
        // there is still not exactly one file.
        for (int tries = 0; ; tries++) {
            File[] files = logDir.listFiles();
            if (files != null && files.length == 1) {
                List<String> lines = Files.readAllLines(files[0].toPath());
                // The check is >= rather than ==, so a file that already holds more lines returns
                // at once.
                if (lines.size() >= count || tries == 250) {
                    return lines;
                }
            } else if (tries == 250) {
                throw new AssertionError("no single log file in " + logDir);
            }
            Thread.sleep(20);
        }
    }
}
