/*
 * Robolectric tests that drive the DisplayPowerOn activity and DisplayPowerOnService the way a
 * user would, then check the widgets, the toasts, the scheduled alarms and the wake lock. The
 * helpers start the app from its launcher intent, click controls and then drain the main looper,
 * read the shadow AlarmManager's alarm list, and answer the back-key dialog. clockAt moves the
 * local clock by installing a fake default time zone, and restoreZone puts the real zone back
 * after every test. The tests cover first-run defaults, the finish-time picker, the start, stop,
 * finish and back paths, the service's timed screen wake-up, saved choices, first-alarm rounding
 * and moving the finish time to the next day.
 */
package jp.co.jaltetix.displaypoweron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of DisplayPowerOn, each started as Android starts the app: from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class DisplayPowerOnTest {
    /**
     * Read once when the class loads, before any test swaps the zone, so it holds the real zone to
     * restore.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    /**
     * A minute in milliseconds; tests multiply it to get hour and day lengths.
     */
    private static final long MINUTE = 60 * 1000;

    /**
     * clockAt replaces the JVM-wide default zone, so it must be reset or later tests would see the
     * fake clock.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    /** Resolves the manifest's launcher entry and starts that activity through setup. */
    @SuppressWarnings("unchecked")
    static DisplayPowerOn launch() throws ClassNotFoundException {
        // The application context gives access to the package manager and the alarm service
        // without an activity.
        Context context = RuntimeEnvironment.getApplication();
        // Starting from the launcher intent means the manifest's launcher entry, not a hard-coded
        // class, chooses which activity opens.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<DisplayPowerOn> main = (Class<DisplayPowerOn>) Class.forName(intent.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible, so its views are
        // laid out and ready to click.
        return Robolectric.buildActivity(main, intent).setup().get();
    }

    /** Makes the local clock read the current UTC hour at the given minute and milliseconds; returns the local hour's start. */
    static long clockAt(int minute, int millis) {
        long now = System.currentTimeMillis();
        // Epoch milliseconds modulo 3,600,000 gives the start of the current UTC hour, whatever
        // the zone.
        long hourStart = now - now % (60 * MINUTE);
        // Example: 20 min into the hour, clockAt(29, 5000) gives an offset of 9 min 5 s, so local
        // time reads hh:29:05; the offset is fixed once here while the real clock keeps running.
        int offset = (int) (hourStart + minute * MINUTE + millis - now);
        TimeZone.setDefault(new SimpleTimeZone(offset, "test"));
        // The instant whose local time is the top of the hour, so callers can subtract it from an
        // epoch time to get minutes into the local hour.
        return hourStart - offset;
    }

    static void click(DisplayPowerOn app, int id) {
        // Checking enabled first makes a click on a locked control fail the test, because a
        // disabled view would otherwise ignore the click without any error.
        assertTrue(app.findViewById(id).isEnabled());
        app.findViewById(id).performClick();
        // Running the posted main-thread work lets the click's effects (dialogs, toasts, alarms)
        // appear before the test's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    static AlertDialog pressBack(DisplayPowerOn app) {
        // Both the down and the up event are sent, which is the full key press the activity reacts
        // to.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Whatever dialog the back key opened is returned for the caller to answer.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int which, String word) {
        Button button = dialog.getButton(which);
        // The label check makes sure the test presses the intended choice, since the which
        // constants alone do not show what each button is.
        assertEquals(word, button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensMainScreenWithFirstRunChoices() throws Exception {
        DisplayPowerOn app = launch();
        // First-run defaults: the 15-minute interval (see repeatIntervalFollowsChosenInterval),
        // time_id_10, dim brightness and auto-finish off.
        assertEquals(R.id.on_id_03, ((RadioGroup) app.findViewById(R.id.radiogroup_id_on)).getCheckedRadioButtonId());
        assertEquals(R.id.time_id_10, ((RadioGroup) app.findViewById(R.id.radiogroup_id_time)).getCheckedRadioButtonId());
        assertEquals(R.id.bright_id_dim, ((RadioGroup) app.findViewById(R.id.radiogroup_id_bright)).getCheckedRadioButtonId());
        assertFalse(((CheckBox) app.findViewById(R.id.chk_id_auto)).isChecked());
        Button finishTime = app.findViewById(R.id.time_button);
        assertEquals("00:00", finishTime.getText().toString());
        // The finish-time button stays locked until auto-finish is checked.
        assertFalse(finishTime.isEnabled());
        assertTrue(app.findViewById(R.id.start_button).isEnabled());
        assertFalse(app.findViewById(R.id.end_button).isEnabled());
        assertTrue(app.findViewById(R.id.appFin_button).isEnabled());
        for (int id : new int[] {R.id.on_id_01, R.id.on_id_02, R.id.on_id_04, R.id.time_id_05, R.id.time_id_15, R.id.bright_id_full}) {
            assertNotNull(app.findViewById(id));
        }
    }

    @Test
    public void autoFinishCheckBoxEnablesFinishTime() throws Exception {
        DisplayPowerOn app = launch();
        click(app, R.id.chk_id_auto);
        assertTrue(app.findViewById(R.id.time_button).isEnabled());
        click(app, R.id.chk_id_auto);
        assertFalse(app.findViewById(R.id.time_button).isEnabled());
    }

    @Test
    public void finishTimePickerStartsAtButtonTextAndWritesBack() throws Exception {
        DisplayPowerOn app = launch();
        click(app, R.id.chk_id_auto);
        Button finishTime = app.findViewById(R.id.time_button);
        // With empty text the picker is expected to open at 00:00.
        finishTime.setText("");
        click(app, R.id.time_button);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ShadowTimePickerDialog shadow = shadowOf(picker);
        assertTrue(shadow.getIs24HourView());
        assertEquals(0, shadow.getHourOfDay());
        assertEquals(0, shadow.getMinute());
        // Picking 7:05 should be written back zero-padded as "07:05".
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07:05", finishTime.getText().toString());

        // Reopening the picker checks that it now reads its start time from the button text.
        click(app, R.id.time_button);
        shadow = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
        assertEquals(7, shadow.getHourOfDay());
        assertEquals(5, shadow.getMinute());
    }

    @Test
    public void startSetsRepeatingAlarmAndFinishesAtFinishTime() throws Exception {
        DisplayPowerOn app = launch();
        click(app, R.id.time_id_05);
        click(app, R.id.bright_id_full);
        click(app, R.id.chk_id_auto);
        Calendar finish = Calendar.getInstance();
        finish.add(Calendar.HOUR_OF_DAY, 2);
        // %<t reuses the same Calendar, giving local "HH:mm" two hours ahead.
        String finishText = String.format("%tH:%<tM", finish);
        ((Button) app.findViewById(R.id.time_button)).setText(finishText);
        // Taken before start is pressed so it can bound the first trigger time and the finish
        // wait.
        long now = System.currentTimeMillis();
        click(app, R.id.start_button);

        assertFalse(app.findViewById(R.id.start_button).isEnabled());
        assertTrue(app.findViewById(R.id.end_button).isEnabled());
        assertFalse(app.findViewById(R.id.on_id_01).isEnabled());
        assertFalse(app.findViewById(R.id.chk_id_auto).isEnabled());
        assertFalse(app.findViewById(R.id.time_button).isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("自動終了時刻は"));

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 15 minutes because the default interval choice, on_id_03, was left as it was.
        assertEquals(15 * MINUTE, alarm.interval);
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(alarm.triggerAtTime);
        // The first trigger falls on a quarter-hour mark at zero seconds.
        assertEquals(0, first.get(Calendar.MINUTE) % 15);
        assertEquals(0, first.get(Calendar.SECOND));
        // More than a minute away and at most 17 minutes away, which fits skipping a boundary that
        // is less than a minute ahead.
        assertTrue(alarm.triggerAtTime > now + MINUTE && alarm.triggerAtTime <= now + 17 * MINUTE);
        assertTrue(ShadowToast.showedToast(String.format("自動で画面電源ONの開始時刻は %d/%d/%d %tH:%<tM です",
                first.get(Calendar.YEAR), first.get(Calendar.MONTH) + 1, first.get(Calendar.DAY_OF_MONTH), first)));

        // The alarm's pending intent targets the service, and its extras carry the chosen show
        // time, brightness and finish settings.
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DisplayPowerOnService.class.getName(), service.getComponent().getClassName());
        assertEquals(5, service.getIntExtra("showTime", 0));
        assertEquals("FULL", service.getStringExtra("showBright"));
        assertTrue(service.getBooleanExtra("autoFin", false));
        assertEquals(finishText, service.getStringExtra("timeFin"));
        long finishAt = service.getLongExtra("timeFinLong", 0);
        // The finish instant has to format back to the same local HH:mm the user entered.
        assertEquals(finishText, String.format("%tH:%<tM", finishAt));

        // Advancing the looper clock to the finish instant runs the activity's scheduled finish,
        // which also cancels the repeating alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(finishAt - now));
        assertTrue(app.isFinishing());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void stopCancelsAlarmAndUnlocksChoices() throws Exception {
        DisplayPowerOn app = launch();
        click(app, R.id.chk_id_auto);
        click(app, R.id.start_button);
        assertEquals(1, alarms().size());
        click(app, R.id.end_button);
        // Idling a whole day shows that stopping also dropped the pending auto-finish, because the
        // activity is still not finishing afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        assertTrue(alarms().isEmpty());
        assertTrue(app.findViewById(R.id.start_button).isEnabled());
        assertFalse(app.findViewById(R.id.end_button).isEnabled());
        assertTrue(app.findViewById(R.id.on_id_01).isEnabled());
        assertTrue(app.findViewById(R.id.chk_id_auto).isEnabled());
        assertFalse(app.isFinishing());
    }

    @Test
    public void finishButtonStopsAndCloses() throws Exception {
        DisplayPowerOn app = launch();
        click(app, R.id.start_button);
        // The finish button cancels the running alarm and closes the activity.
        click(app, R.id.appFin_button);
        assertTrue(alarms().isEmpty());
        assertTrue(app.isFinishing());
    }

    @Test
    public void backKeyAsksBeforeClosing() throws Exception {
        DisplayPowerOn app = launch();
        click(app, R.id.start_button);

        // "No" only closes the dialog: the app and its alarm keep running.
        press(pressBack(app), DialogInterface.BUTTON_NEUTRAL, "いいえ");
        assertFalse(app.isFinishing());
        assertEquals(1, alarms().size());

        // "Home" starts the home screen and leaves the alarm running.
        press(pressBack(app), DialogInterface.BUTTON_NEGATIVE, "ホーム");
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(app.isFinishing());
        assertEquals(1, alarms().size());

        // "Yes" closes the app and cancels its alarm.
        press(pressBack(app), DialogInterface.BUTTON_POSITIVE, "はい");
        assertTrue(app.isFinishing());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void alarmLightsScreenAndEndsAfterFinishTime() throws Exception {
        DisplayPowerOn app = launch();
        click(app, R.id.time_id_05);
        click(app, R.id.bright_id_full);
        click(app, R.id.start_button);
        Intent intent = shadowOf(alarms().get(0).operation).getSavedIntent();

        long before = System.currentTimeMillis();
        // onHandleIntent is called directly on the test thread and blocks while the screen is held
        // on, so wall time measures the hold: 5000 to 9000 ms for the 5-second choice.
        Robolectric.buildService(DisplayPowerOnService.class, intent).create().get().onHandleIntent(intent);
        long held = System.currentTimeMillis() - before;
        assertTrue(held >= 5000 && held < 9000);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Reading the flags by reflection checks that a bright screen lock was used, one that
        // wakes the device and keeps the screen on briefly after release.
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                (int) ReflectionHelpers.getField(lock, "mFlags"));
        // The lock is taken exactly once and released before the method returns.
        assertEquals(1, shadowOf(lock).getTimesHeld());
        assertFalse(lock.isHeld());
        // A run before the finish time leaves the repeating alarm set and the process alive.
        assertEquals(1, alarms().size());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // A finish instant one second in the past makes the next run the final one, even though
        // auto-finish was never checked here.
        intent.putExtra("timeFinLong", System.currentTimeMillis() - 1000);
        Robolectric.buildService(DisplayPowerOnService.class, intent).create().get().onHandleIntent(intent);
        assertTrue(alarms().isEmpty());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void savedChoicesComeBackOnNextLaunch() throws Exception {
        DisplayPowerOn app = launch();
        click(app, R.id.on_id_04);
        click(app, R.id.time_id_15);
        click(app, R.id.bright_id_full);
        click(app, R.id.chk_id_auto);
        ((Button) app.findViewById(R.id.time_button)).setText("21:45");
        click(app, R.id.start_button);

        // A second launch has to restore the choices saved when start was pressed.
        DisplayPowerOn next = launch();
        assertEquals(R.id.on_id_04, ((RadioGroup) next.findViewById(R.id.radiogroup_id_on)).getCheckedRadioButtonId());
        assertEquals(R.id.time_id_15, ((RadioGroup) next.findViewById(R.id.radiogroup_id_time)).getCheckedRadioButtonId());
        assertEquals(R.id.bright_id_full, ((RadioGroup) next.findViewById(R.id.radiogroup_id_bright)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) next.findViewById(R.id.chk_id_auto)).isChecked());
        assertEquals("21:45", ((Button) next.findViewById(R.id.time_button)).getText().toString());
        assertTrue(next.findViewById(R.id.time_button).isEnabled());
    }

    /** Interval button, local minute now, minutes from the hour's start to the first alarm. */
    @Test
    public void firstAlarmIsNextBoundarySkippingOneJustAhead() throws Exception {
        // Case {on_id_03, 14, 30}: at local 14:05 the 15 boundary is only 55 s ahead and is
        // skipped, so 30 is expected; at 13:05 the 15 boundary, 1 min 55 s ahead, is kept.
        int[][] cases = {
            {R.id.on_id_01, 0, 60}, {R.id.on_id_01, 59, 120},
            {R.id.on_id_02, 28, 30}, {R.id.on_id_02, 29, 60}, {R.id.on_id_02, 59, 90},
            {R.id.on_id_03, 13, 15}, {R.id.on_id_03, 14, 30}, {R.id.on_id_03, 43, 45},
            {R.id.on_id_03, 44, 60}, {R.id.on_id_03, 59, 75},
            {R.id.on_id_04, 8, 10}, {R.id.on_id_04, 9, 20}, {R.id.on_id_04, 38, 40},
            {R.id.on_id_04, 58, 60}, {R.id.on_id_04, 59, 70},
        };
        DisplayPowerOn app = launch();
        for (int[] c : cases) {
            click(app, c[0]);
            // 5000 ms puts the local clock 5 seconds past the listed minute.
            long hourStart = clockAt(c[1], 5000);
            long next = app.getNextTimeNew() - hourStart;
            assertEquals("interval " + c[0] + " at minute " + c[1], c[2], next / MINUTE);
            // The alarm must land on the whole minute, allowing under a second of slack.
            assertTrue(next % MINUTE < 1000);
        }
    }

    @Test
    public void repeatIntervalFollowsChosenInterval() throws Exception {
        DisplayPowerOn app = launch();
        int[][] cases = {{R.id.on_id_01, 60}, {R.id.on_id_02, 30}, {R.id.on_id_03, 15}, {R.id.on_id_04, 10}};
        for (int[] c : cases) {
            click(app, c[0]);
            // The repeat interval is the chosen number of minutes in milliseconds: 60, 30, 15 or
            // 10.
            assertEquals(c[1] * MINUTE, app.getRepeatInterval());
        }
    }

    /** A finish time not later than the time start is pressed is taken for tomorrow, though the screen opened earlier. */
    @Test
    public void finishTimeNotAfterStartMovesToTomorrow() throws Exception {
        DisplayPowerOn app = launch();
        // The clock reads hh:29:59.900, and the 200 ms sleep carries it past hh:30:00 before start
        // is pressed.
        long hourStart = clockAt(29, 59900);
        Thread.sleep(200);
        String hour = String.format("%tH", hourStart + 30 * MINUTE);
        // hh:30 is already past when start is pressed, so it moves to tomorrow (1 day); hh:31 is
        // still ahead and stays today (0 days).
        String[][] cases = {{hour + ":30", "1"}, {hour + ":31", "0"}};
        click(app, R.id.chk_id_auto);
        for (String[] c : cases) {
            ((Button) app.findViewById(R.id.time_button)).setText(c[0]);
            click(app, R.id.start_button);
            long finishAt = shadowOf(alarms().get(0).operation).getSavedIntent().getLongExtra("timeFinLong", 0);
            int minute = Integer.parseInt(c[0].substring(3));
            // Example: for hh:30 tomorrow the difference is exactly 24 hours, which divides to 1
            // day.
            long days = (finishAt - hourStart - minute * MINUTE) / (24 * 60 * MINUTE);
            assertEquals(c[0], Long.parseLong(c[1]), days);
            assertFalse(app.isFinishing());
            // Stopping unlocks start and the finish-time button for the next case.
            click(app, R.id.end_button);
        }
    }
}
