/*
 * Runs a full-screen activity that loops one sound and pauses it after a user-chosen delay.
 * Pressing the control button calls playSong, which sets a wake-up alarm for now plus the delay,
 * starts the player and posts a message to show the pause icon. pauseSong is static so that
 * AlarmReceiver can call it when the alarm fires, and it reverses all three steps. The player,
 * alarm manager, PendingIntent, control button and pause flag are static fields that onCreate
 * fills, so pauseSong relies on onCreate having run first. The timer dialog edits the delay and
 * saves it to default preferences, and back or menu opens an exit confirmation.
 */
package cn.zenlerio.sleepup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import java.util.Calendar;

public class SleepUp extends Activity {

	/**
	 * Delay before playback pauses, as hours and minutes. The time picker updates it, and
	 * preferences store it only when the timer dialog's OK is pressed.
	 */
	private int mHour;
	private int mMinute;

	/**
	 * True while the player is not playing; the control button's click toggles on it.
	 */
	static boolean isPause;
	
	/**
	 * Each message code names the icon to show: MSG_PLAY sets the play icon after a pause, and
	 * MSG_PAUSE sets the pause icon once playback starts.
	 */
	private static final int MSG_PLAY = 1;
	private static final int MSG_PAUSE = 2;

	private static final int DIALOG_EXIT = 1;
	private static final int DIALOG_TIME = 2;

	private WakeLock wakeLock;
	/**
	 * Static so that static pauseSong, called from AlarmReceiver, can reach these without an
	 * activity instance.
	 */
	static MediaPlayer mediaPlayer;
	static PendingIntent sender;
	private LinearLayout layout;
	private TextView mTimeDisplay;
	static Button btnControl;
	static Button btnTimer;
	
	static AlarmManager alarmManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		int sw = getApplicationContext()
				.getResources().getDisplayMetrics().widthPixels;
		layout = (LinearLayout) findViewById(R.id.layout);
		// Screens up to 320 pixels wide get the smaller background and all wider ones the larger.
		if (sw <= 320) {
			layout.setBackgroundResource(R.drawable.bg_320_480);
		} else {
			layout.setBackgroundResource(R.drawable.bg_480_854);
		}

		mediaPlayer = MediaPlayer.create(this, R.raw.alpha);
		// Looping keeps the sound going until pauseSong or stopSong halts it.
		mediaPlayer.setLooping(true);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Partial lock keeps the CPU running so playback continues with the screen off; it is held
		// from creation until exit is confirmed or the activity is destroyed.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"cn.zenlerio.sexdrive");
		wakeLock.acquire();
		
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		mHour = mSettings.getInt("Hour", 0);
		// Defaults of 0 hours and 15 minutes give a 15-minute timer before anything is saved.
		mMinute = mSettings.getInt("Minute", 15);
		
		alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE); 
		Intent intent = new Intent("cn.zenlerio.sleepup.Timer");
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this intent, so set and
		// cancel below always act on this one sender.
		sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		btnControl = (Button) findViewById(R.id.control);
		btnControl.setBackgroundResource(R.drawable.play);
		// Starts in the paused state to match the play icon just set.
		isPause = true;
		btnControl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isPause) {
					playSong();
				} else {
					pauseSong();
				}
			}
		});
		btnTimer = (Button) findViewById(R.id.timer);
		btnTimer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_TIME);
			}
		});

		Dialog mDialogHelp = new Dialog(this);
		mDialogHelp.setTitle(R.string.app_name);
		mDialogHelp.setContentView(R.layout.help);
		mDialogHelp.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending alarm so it cannot fire after the activity is gone, and releases the
		// player and the wake lock, which a recreated activity makes anew.
		alarmManager.cancel(sender);
		mediaPlayer.release();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		super.onDestroy();
	}

	// keydown event
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu and back both open the exit dialog and report the key as handled, so back does not
		// finish the activity directly.
		boolean isHandled = false;
		switch (keyCode) {
		// exit
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BACK:
			showDialog(DIALOG_EXIT);
			isHandled = true;
			break;
		default:
			isHandled = super.onKeyDown(keyCode, event);
			break;
		}
		return isHandled;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TIME:
			// Removing the managed time dialog makes the next showDialog build a new one through
			// onCreateDialog, so the picker starts from the current mHour and mMinute.
			removeDialog(DIALOG_TIME);
		}

	}

	private SharedPreferences mSettings;

	/**
	 * For 1 and 30 this shows "1 hour 30 minute ".
	 */
	private void updateDisplay(int hourOfDay, int minute) {
		mTimeDisplay.setText(new StringBuilder().append(hourOfDay)
				.append(" hour ").append(minute).append(" minute "));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_EXIT:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(getText(R.string.exit_confirm))
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// stopSong releases the player, and the wake lock is released
									// and nulled here so onDestroy's null check skips a second
									// release.
									stopSong();
									if (wakeLock != null) {
										wakeLock.release();
										wakeLock = null;
									}
									finish();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									return;
								}
							}).create();
			break;
		case DIALOG_TIME: {
			View dialogView = LayoutInflater.from(getBaseContext()).inflate(
					R.layout.timer, null);
			TimePicker timePicker = (TimePicker) dialogView
					.findViewById(R.id.timePicker);
			timePicker.setCurrentHour(mHour);
			timePicker.setCurrentMinute(mMinute);
			// The picker is shown in 24-hour view and is read as a duration, not a clock time.
			timePicker.setIs24HourView(true);
			mTimeDisplay = (TextView) dialogView.findViewById(R.id.timeDisplay);
			updateDisplay(mHour, mMinute);
			timePicker.setOnTimeChangedListener(new OnTimeChangedListener() {
				public void onTimeChanged(TimePicker view, int hourOfDay,
						int minute) {
					updateDisplay(hourOfDay, minute);
					// Copied on every change because playSong reads these fields when it sets the
					// alarm.
					mHour = hourOfDay;
					mMinute = minute;
				}
			});

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.timer)
					.setView(dialogView)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									SharedPreferences.Editor editor = mSettings
											.edit();
									editor.putInt("Hour", mHour);
									editor.putInt("Minute", mMinute);
									// commit writes synchronously, so the values are stored before
									// the dialog closes.
									editor.commit();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									return;
								}
							}).create();
			break;
		}
		default:
			break;
		}
		return dialog;
	}

	@SuppressLint("HandlerLeak")
	static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PLAY:
				btnControl.setBackgroundResource(R.drawable.play);
				break;
			case MSG_PAUSE:
				btnControl.setBackgroundResource(R.drawable.pause);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	private void playSong() {
		if (mediaPlayer != null) {
			// For 1 hour 30 minutes this gives 90, so 5400 seconds are added to now. A delay of 0
			// sets the alarm for the current time, so it fires at once.
			int delayMinutes = mHour * 60 + mMinute;
			Calendar calendar = Calendar.getInstance(); 
			calendar.setTimeInMillis(System.currentTimeMillis()); 
			calendar.add(Calendar.SECOND, delayMinutes * 60); 
			// RTC_WAKEUP fires even while the device sleeps, and setting the same sender again
			// replaces any earlier alarm.
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
			mediaPlayer.start();
			mHandler.sendMessage(mHandler.obtainMessage(MSG_PAUSE, 0, 0));
			isPause = false;
		}
	}

	/**
	 * Cancels the alarm so that a manual pause leaves no timer pending, and leaves the player able
	 * to start again.
	 */
	static void pauseSong() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			alarmManager.cancel(sender);
			mHandler.sendMessage(mHandler.obtainMessage(MSG_PLAY, 0, 0));
			isPause = true;
		}
	}

	private void stopSong() {
		if (mediaPlayer != null) {
			// After release the player cannot be reused; in the code shown this runs only from the
			// exit dialog, just before finish.
			mediaPlayer.stop();
			mediaPlayer.release();
			alarmManager.cancel(sender);
			mHandler.sendMessage(mHandler.obtainMessage(MSG_PLAY, 0, 0));
			isPause = true;
		}
	}

}
