/*
 * Robolectric tests that launch the SleepUp activity and drive it the way a user would, through
 * its play/pause control, timer dialog, back and menu keys and the alarm it schedules. Each test
 * starts from a fresh activity built in the @Before method, and then checks the state the activity
 * leaves in its static mediaPlayer and alarmManager, the wake lock, the default shared preferences
 * and the drawables it shows. Clicks and broadcasts queue work on the main looper, so the helpers
 * call idle() after each action before anything is asserted.
 */
package cn.zenlerio.sleepup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/**
 * Each feature of SleepUp, started as the launcher starts it and driven through its buttons, dialogs,
 * keys and alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepUpTest {

	/**
	 * Milliseconds in one minute, used to turn a timer length in minutes into an alarm delay.
	 */
	private static final long MINUTE = 60 * 1000;

	/**
	 * The controller is kept so that a test can drive the later lifecycle steps itself, as the
	 * destroy test does.
	 */
	private ActivityController<SleepUp> controller;
	private SleepUp activity;

	@Before
	public void start() {
		// Robolectric's player stand-in knows a source only once it is told of it.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://cn.zenlerio.sleepup/" + R.raw.alpha),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Registered before launch so the audio source is already known whenever the activity
		// hands it to the player.
		launch();
	}

	private void launch() {
		// setup() takes the activity through create, start and resume, so the help dialog and wake
		// lock already exist when each test begins. launch() can be called again to create a
		// second activity on the same preferences.
		controller = Robolectric.buildActivity(SleepUp.class).setup();
		activity = controller.get();
	}

	/**
	 * Runs every task queued on the main looper, so state that a click or broadcast changes is
	 * visible to the next assertion.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tapControl() {
		activity.findViewById(R.id.control).performClick();
		idle();
	}

	/**
	 * Returns the resource id that the view's background was inflated from, so a test can tell
	 * which image is on screen.
	 */
	private int shownImage(int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Returns null when nothing is scheduled, and assertPaused relies on that.
	 */
	private ScheduledAlarm alarm() {
		return shadowOf(SleepUp.alarmManager).getNextScheduledAlarm();
	}

	private void playAndAssertAlarmAhead(long minutes) {
		// The clock is read before the tap, so the alarm time minus this value can never be
		// shorter than the timer. For 15 minutes the check accepts a delay from 900000 up to, but
		// not including, 960000 ms.
		long before = System.currentTimeMillis();
		tapControl();
		long delay = alarm().triggerAtTime - before;
		assertTrue(delay >= minutes * MINUTE && delay < (minutes + 1) * MINUTE);
	}

	private void assertPaused() {
		assertFalse(SleepUp.mediaPlayer.isPlaying());
		assertNull(alarm());
		assertEquals(R.drawable.play, shownImage(R.id.control));
	}

	/**
	 * The back and menu keys both open the same confirmation dialog. This checks that the dialog
	 * is showing with the exit message and returns it so a test can press one of its buttons.
	 */
	private AlertDialog press(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getText(R.string.exit_confirm), shadowOf(dialog).getMessage());
		return dialog;
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	private AlertDialog openTimer() {
		activity.findViewById(R.id.timer).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getText(R.string.timer), shadowOf(dialog).getTitle());
		return dialog;
	}

	private String shownDelay(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.timeDisplay)).getText().toString();
	}

	@Test
	public void startShowsHelpMainScreenAndPlayButton() {
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals(activity.getText(R.string.app_name), shadowOf(help).getTitle());
		// The help layout's fourth child holds the explanatory text.
		ViewGroup helpView = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(activity.getText(R.string.how_it_work_text), ((TextView) helpView.getChildAt(3)).getText());

		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(R.drawable.bg_320_480, shownImage(R.id.layout));
		assertEquals(R.drawable.play, shownImage(R.id.control));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	@Config(qualifiers = "w480dp-h854dp")
	public void widerScreenGetsLargerBackground() {
		assertEquals(R.drawable.bg_480_854, shownImage(R.id.layout));
	}

	@Test
	public void playLoopsTrackAndSetsAlarmFifteenMinutesAhead() {
		playAndAssertAlarmAhead(15);
		assertTrue(SleepUp.mediaPlayer.isPlaying());
		assertTrue(SleepUp.mediaPlayer.isLooping());
		assertEquals(R.drawable.pause, shownImage(R.id.control));
	}

	@Test
	public void secondTapPauses() {
		tapControl();
		tapControl();
		assertPaused();
	}

	@Test
	public void alarmBroadcastPausesThroughReceiver() throws Exception {
		tapControl();
		// Sending the alarm's PendingIntent delivers the broadcast, and idle() lets the receiver
		// run before the pause is checked.
		alarm().operation.send();
		idle();
		assertPaused();
	}

	@Test
	public void timerDialogSavesPickedDelayForNextPlayAndLaunch() {
		AlertDialog dialog = openTimer();
		TimePicker picker = dialog.findViewById(R.id.timePicker);
		assertTrue(picker.is24HourView());
		assertEquals(0, (int) picker.getCurrentHour());
		assertEquals(15, (int) picker.getCurrentMinute());
		// The label shows hours and minutes, each followed by a trailing space.
		assertEquals("0 hour 15 minute ", shownDelay(dialog));

		picker.setCurrentHour(1);
		picker.setCurrentMinute(30);
		assertEquals("1 hour 30 minute ", shownDelay(dialog));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(1, settings.getInt("Hour", -1));
		assertEquals(30, settings.getInt("Minute", -1));

		// 1 hour 30 minutes saved above is 90 minutes, so the alarm must fall 90 to 91 minutes
		// ahead.
		playAndAssertAlarmAhead(90);

		// A new activity must read the saved values back into the picker.
		launch();
		picker = openTimer().findViewById(R.id.timePicker);
		assertEquals(1, (int) picker.getCurrentHour());
		assertEquals(30, (int) picker.getCurrentMinute());
	}

	@Test
	public void cancelledTimerDialogSavesNothing() {
		AlertDialog dialog = openTimer();
		((TimePicker) dialog.findViewById(R.id.timePicker)).setCurrentHour(2);
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		assertFalse(settings.contains("Hour"));
		assertFalse(settings.contains("Minute"));
	}

	@Test
	public void backAsksAndCancelKeepsPlaying() {
		tapControl();
		click(press(KeyEvent.KEYCODE_BACK), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(SleepUp.mediaPlayer.isPlaying());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void menuAsksAndOkReleasesEverythingAndFinishes() {
		tapControl();
		click(press(KeyEvent.KEYCODE_MENU), DialogInterface.BUTTON_POSITIVE);
		// END is the player state after it has been released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(SleepUp.mediaPlayer).getState());
		assertNull(alarm());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyCancelsPendingAlarmAndReleasesPlayerAndWakeLock() {
		tapControl();
		// The instance is held so that its state can be read after destroy, whatever the static
		// field holds by then.
		MediaPlayer player = SleepUp.mediaPlayer;
		controller.pause().stop().destroy();
		assertNull(alarm());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
