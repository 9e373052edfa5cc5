/*
 * Runs a countdown sleep timer whose real state lives in the player service reached through
 * MainActivity.playerService. The dialog mirrors that state: the hour and minute pickers show the
 * time, and a one-second tick loop on handler counts remainingSeconds down. Quick-add labels
 * either add minutes to a running timer or pick a preset. restoreTimerState is posted after the
 * view is built, so a timer that is already running resumes on open. Events from the service come
 * in through MainActivity.eventHandler and tickCallback until onDismiss clears them.
 */
package com.belnevo.musix.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.NumberPicker;
import com.belnevo.musix.NumberPickerAdapter;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class TimerDialogFragment extends DialogFragment {

    public static String TAG = TimerDialogFragment.class.getSimpleName();

	private FontTextView timerSecondsText;

    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    private NumberPickerAdapter<Integer> hourAdapter;
    private NumberPickerAdapter<Integer> minuteAdapter;

    private RadioButton startRadio;
    private RadioButton stopRadio;

    private FontTextView plus1Text;
    private FontTextView plus5Text;
    private FontTextView plus10Text;
    private FontTextView plus15Text;

    private ImageView minuteHash;
    private ImageView hourHash;

	private BaseDialog.Builder dialogBuilder;
    private int titleRes = ResourceHelper.getStringId("dialog_timer_title");
	
	/**
	 * Seconds left in the dialog's countdown; -1 means no value is held, so startTimer reads the
	 * pickers instead. Scroll changes, preset taps and stopTimer reset it to -1. restoreTimerState
	 * and service event 21 fill it from the service.
	 */
	private int remainingSeconds = -1;
	/**
	 * Non-null only while the countdown runs: startTimer creates it, and stopTimer, the close
	 * button and onDestroy null it. The plus listener uses it to tell a running timer from an idle
	 * one.
	 */
	private Handler handler = null;
	/**
	 * Runs once a second on handler and shows remainingSeconds on the pickers and the seconds
	 * label, then counts down by one. It reschedules itself while the count stays at zero or
	 * above, and calls stopTimer when it runs out or once handler is gone.
	 */
	private Runnable tickRunnable = new Runnable() {

		@Override
		public void run() {
			if (handler != null) {
                // The service is asked on every tick; a negative end time means it holds no
                // running timer, so the dialog returns to its idle state at once.
                if (MainActivity.playerService != null) {
                    long timerTime = 0;
                    try {
                        timerTime = MainActivity.playerService.getSleepTimerTime();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        MainActivity.reconnectService();
                    }
                    if (timerTime < 0) {
                        stopTimer();
                        return;
                    }
                }
                // Splits the count into fields: 3725 s gives hour 1, min (3725 - 3600) / 60 = 2,
                // and sec 3725 - 3720 = 5.
                int hour = (int) (remainingSeconds / 3600);
                int min = (int) ((remainingSeconds - 3600 * hour) / 60);
                int sec = (int) (remainingSeconds - (hour * 3600 + min * 60));
                if (timerSecondsText != null) {
                    timerSecondsText.setText(String.format("%02d", sec) + getResources().getString(ResourceHelper.getStringId("timer_seconds")));
                }
                if (hourPicker != null) {
                    // Throughout this class the selected value is the item at first visible
                    // position + 1; positionOf gets that position along with the wanted value, and
                    // setCurrentNum moves the picker to the result.
                    hourPicker.setCurrentNum(hourAdapter.positionOf(hour, hourPicker.getFirstVisiblePosition() + 1));
                }
                if (minutePicker != null) {
                    minutePicker.setCurrentNum(minuteAdapter.positionOf(min, minutePicker.getFirstVisiblePosition() + 1));
                }
				// The decrement comes after the display, so a count of 0 is shown once before
				// stopTimer runs.
				remainingSeconds--;
				if (remainingSeconds >= 0) {
                    if (handler != null) {
                        handler.postDelayed(this, 1000);
                    }
                } else {
                    stopTimer();
                }
			}
		}
    };

    @Override
    public void onDestroy() {
        // Drops any pending tick so the runnable does not touch views after the fragment is gone;
        // nulling handler also keeps a tick already running from rescheduling.
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
        handler = null;
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Builds and themes the view, wires the pickers and buttons, and returns the dialog; the
		// service's timer is applied later by restoreTimerState.
		View content = getActivity().getLayoutInflater().inflate(ResourceHelper.getLayoutId("dialog_timer"), null, false);


        FontTextView[] markerTexts = new FontTextView[2];
        markerTexts[0] = (FontTextView) content.findViewById(ResourceHelper.getViewId("timer_hours_marker"));
        markerTexts[1] = (FontTextView) content.findViewById(ResourceHelper.getViewId("timer_minutes_marker"));
        ThemeBinder.bindFontTextViews(markerTexts, "DialogTimerMarkerText", content);

        FontTextView[] radioTexts = new FontTextView[2];
        radioTexts[0] = (FontTextView) content.findViewById(ResourceHelper.getViewId("tvRadio1"));
        radioTexts[1] = (FontTextView) content.findViewById(ResourceHelper.getViewId("tvRadio2"));
        ThemeBinder.bindFontTextViews(radioTexts, "DialogTimerRadioText", content);

        FontTextView dividerText = (FontTextView) content.findViewById(ResourceHelper.getViewId("timer_hour_divider"));
        ThemeBinder.bindFontTextView(dividerText, "DialogTimerDividerText");

        FontTextView tvEnd = (FontTextView) content.findViewById(ResourceHelper.getViewId("tvEnd"));
        ThemeBinder.bindFontTextView(tvEnd, "DialogTimerOnEndText");

        setCancelable(true);
		
		hourPicker = (NumberPicker) content.findViewById(ResourceHelper.getViewId("timer_hour_picker"));
		minutePicker = (NumberPicker) content.findViewById(ResourceHelper.getViewId("timer_minute_picker"));
        timerSecondsText = (FontTextView) content.findViewById(ResourceHelper.getViewId("timer_seconds"));
        ThemeBinder.bindFontTextView(timerSecondsText, "DialogTimerSecondsText");
        startRadio = (RadioButton) content.findViewById(ResourceHelper.getViewId("timer_start"));
        ThemeBinder.bindRadioButtonTheme(getContext(),startRadio, "RadioButtonStyle");
        stopRadio = (RadioButton) content.findViewById(ResourceHelper.getViewId("timer_stop"));
        ThemeBinder.bindRadioButtonTheme(getContext(), stopRadio, "RadioButtonStyle");
        // The on-end choice starts from the service; if no service is bound, both radios keep
        // their layout defaults.
        if (MainActivity.playerService != null) {
            try {
                if (!MainActivity.playerService.isSleepTimerPlay()) {
                    startRadio.setChecked(false);
                    stopRadio.setChecked(true);
                } else {
                    startRadio.setChecked(true);
                    stopRadio.setChecked(false);
                }
            } catch (RemoteException e) {
                // On a remote failure the trace is printed and the service connection is requested
                // again; every service call in this class follows the same pattern.
                e.printStackTrace();
                MainActivity.reconnectService();
            }
        }
        minuteHash = (ImageView) content.findViewById(ResourceHelper.getViewId("timer_minute_picker_hash"));
        hourHash = (ImageView) content.findViewById(ResourceHelper.getViewId("timer_hour_picker_hash"));

        ThemeBinder.bindBackgroundColor(minuteHash, "timer_picker_under");
        ThemeBinder.bindBackgroundColor(hourHash, "timer_picker_under");


        plus1Text = (FontTextView) content.findViewById(ResourceHelper.getViewId("timer_plus_1"));
        plus5Text = (FontTextView) content.findViewById(ResourceHelper.getViewId("timer_plus_5"));
        plus10Text = (FontTextView) content.findViewById(ResourceHelper.getViewId("timer_plus_10"));
        plus15Text = (FontTextView) content.findViewById(ResourceHelper.getViewId("timer_plus_15"));
        ThemeBinder.bindFontTextViews(new FontTextView[]{plus1Text, plus5Text, plus10Text, plus15Text}, "DialogTimerAdditionText", content);

        // Shared by the four quick-add labels, which are told apart by identity. While the
        // countdown runs they add minutes to the timer; otherwise they select a preset duration.
        View.OnClickListener plusListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hourPicker != null && minutePicker != null && hourAdapter != null && minuteAdapter != null) {
                    // Taps are ignored mid-scroll because the value at first visible + 1 has not
                    // settled yet.
                    if (hourPicker.isScrolling || minutePicker.isScrolling) {
                        return;
                    }
                    int hour, min;
                    if (handler != null) {
                        hour = hourAdapter.getItem(hourPicker.getFirstVisiblePosition() + 1);
                        min = minuteAdapter.getItem(minutePicker.getFirstVisiblePosition() + 1);
                        int plus = 0;
                        if (v == plus1Text) {
                            plus = 1;
                        } else if (v == plus5Text) {
                            plus = 5;
                        } else if (v == plus10Text) {
                            plus = 10;
                        } else if (v == plus15Text) {
                            plus = 15;
                        } else {
                            return;
                        }
                        // Minutes carry into hours: 0:55 plus 10 gives min 65, so hour 1 and min
                        // 5. Past 23 hours the display is clamped: 23:50 plus 15 becomes 24:05 and
                        // then 23:59, though the full plus minutes are still added below.
                        min += plus;
                        if (min > 59) {
                            hour += min / 60;
                            min = min % 60;
                        }
                        if (hour > 23) {
                            hour = 23;
                            min = 59;
                        }
                        hourPicker.setCurrentNum(hourAdapter.positionOf(hour, hourPicker.getFirstVisiblePosition() + 1));
                        minutePicker.setCurrentNum(minuteAdapter.positionOf(min, minutePicker.getFirstVisiblePosition() + 1));
                        // The local count and the service both move forward by the same number of
                        // seconds; without a service, only the pickers change.
                        if (MainActivity.playerService != null) {
                            remainingSeconds += plus * 60;
                            try {
                                MainActivity.playerService.extendSleepTimer(plus * 60);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                MainActivity.reconnectService();
                            }
                        }
                    } else {
                        // Idle case: the labels, which stopTimer set to their preset texts, pick
                        // 5, 10, 20 or 30 minutes with zero hours.
                        if (v == plus1Text) {
                            hourPicker.setCurrentNum(hourAdapter.positionOf(0, hourPicker.getFirstVisiblePosition() + 1));
                            minutePicker.setCurrentNum(minuteAdapter.positionOf(5, minutePicker.getFirstVisiblePosition() + 1));
                        } else if (v == plus5Text) {
                            hourPicker.setCurrentNum(hourAdapter.positionOf(0, hourPicker.getFirstVisiblePosition() + 1));
                            minutePicker.setCurrentNum(minuteAdapter.positionOf(10, minutePicker.getFirstVisiblePosition() + 1));
                        } else if (v == plus10Text) {
                            hourPicker.setCurrentNum(hourAdapter.positionOf(0, hourPicker.getFirstVisiblePosition() + 1));
                            minutePicker.setCurrentNum(minuteAdapter.positionOf(20, minutePicker.getFirstVisiblePosition() + 1));
                        } else if (v == plus15Text) {
                            hourPicker.setCurrentNum(hourAdapter.positionOf(0, hourPicker.getFirstVisiblePosition() + 1));
                            minutePicker.setCurrentNum(minuteAdapter.positionOf(30, minutePicker.getFirstVisiblePosition() + 1));
                        } else {
                            return;
                        }
                        // Clears any held count so the next start reads the preset just placed on
                        // the pickers.
                        remainingSeconds = -1;
                    }
                }
            }
        };
        plus1Text.setOnClickListener(plusListener);
        plus5Text.setOnClickListener(plusListener);
        plus10Text.setOnClickListener(plusListener);
        plus15Text.setOnClickListener(plusListener);

        // Hour values run 0 to 23 and minute values 0 to 59; the adapters are built on these
        // arrays.
        Integer[] hourValues = new Integer[24];
        for (int i = 0; i < 24; i++) {
            hourValues[i] = Integer.valueOf(i);
        }
        Integer[] minuteValues = new Integer[60];
        for (int i = 0; i < 60; i++) {
            minuteValues[i] = Integer.valueOf(i);
        }

        hourAdapter = new NumberPickerAdapter<Integer>(getActivity(), false, ResourceHelper.getLayoutId("number_picker_item"), hourValues);
        hourPicker.setAdapter(hourAdapter);
        minuteAdapter = new NumberPickerAdapter<Integer>(getActivity(), true, ResourceHelper.getLayoutId("number_picker_item"), minuteValues);
        minutePicker.setAdapter(minuteAdapter);

        // start far inside the repeating hour and minute lists
        hourPicker.setSelectionFromTop(8759, 0);
        // Putting position 8759 at the top puts 8760 in the selected slot. 8760 is a multiple of
        // 24 and 60000 a multiple of 60, so in the repeating lists both pickers open at 0.
        // stopTimer and restoreTimerState reuse these offsets to place a value.
        minutePicker.setSelectionFromTop(59999, 0);

		// Any scroll state change discards the held count, so on the next start a manual pick
		// always wins over a restored duration.
		NumberPicker.ScrollListener scrollListener = new NumberPicker.ScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
                remainingSeconds = -1;
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
        };
        hourPicker.setMyScrollListener(scrollListener);
        minutePicker.setMyScrollListener(scrollListener);

		dialogBuilder = new BaseDialog.Builder(getActivity());
        // Buttons do not close the dialog by themselves, so the start/stop button can toggle in
        // place; the close button dismisses explicitly.
        dialogBuilder.setDismissOnClick(false);
		dialogBuilder.setTitle(titleRes);
        dialogBuilder.setCustomView(content);
        dialogBuilder.setIcon("menu_ic_timer");
		dialogBuilder.setNegativeButton(ResourceHelper.getStringId("timer_close"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
                // Closing goes through the player controller when one exists; otherwise the
                // fragment dismisses itself. Only the local countdown stops: the service timer is
                // not cancelled, and restoreTimerState resumes it on the next open.
                if (MainActivity.playerController != null) {
                    MainActivity.playerController.dismissTimerDialog();
                } else {
                    TimerDialogFragment.this.dismiss();
                }
                if (handler != null) {
                    handler.removeCallbacks(tickRunnable);
                    handler = null;
                }
			}
		});

		dialogBuilder.setPositiveButton(ResourceHelper.getStringId("timer_start"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

                // The button label doubles as state. It holds the start text while idle and the
                // stop text while running, as set by stopTimer and startTimer.
                if (dialogBuilder.getPositiveButton().getText().equals(getResources().getString(ResourceHelper.getStringId("timer_start")))) {
                    startTimer();
				} else {
					// Stopping resets the dialog first and then cancels the timer in the service.
					stopTimer();
                    if (MainActivity.playerService != null) {
                        try {
                            MainActivity.playerService.clearSleepTimer();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            MainActivity.reconnectService();
                        }
                    }
				}
			}
		});

        // restore the service's timer state once the view is posted
        content.post(new Runnable() {
            public void run() {
                restoreTimerState();
            }
        });


        // Service events reach this dialog through the static MainActivity.eventHandler, routed to
        // tickCallback; onDismiss clears it.
        MainActivity.eventHandler = new Handler(tickCallback);
		
		return dialogBuilder.create();
	}

    /**
     * Starts or resumes the countdown. It uses remainingSeconds if a value is held; otherwise it
     * reads the pickers, so 1 h 30 min gives 3600 + 1800 = 5400 s. A zero duration is refused and
     * leaves the dialog idle.
     */
    private void startTimer() {
        if (remainingSeconds < 0) {
            timerSecondsText.setText("00" + getResources().getString(ResourceHelper.getStringId("timer_seconds")));
            remainingSeconds = hourAdapter.getItem(hourPicker.getFirstVisiblePosition() + 1) * 3600;
            remainingSeconds += minuteAdapter.getItem(minutePicker.getFirstVisiblePosition() + 1) * 60;
        }
        if (remainingSeconds == 0) {
            remainingSeconds = -1;
            return;
        }

        // While counting, the pickers are locked and the labels show their add-time texts.
        dialogBuilder.getPositiveButton().setText(ResourceHelper.getStringId("timer_stop"));
        hourPicker.setEnabled(false);
        minutePicker.setEnabled(false);

        plus1Text.setText(getResources().getString(ResourceHelper.getStringId("timer_plus_1")));
        plus5Text.setText(getResources().getString(ResourceHelper.getStringId("timer_plus_5")));
        plus10Text.setText(getResources().getString(ResourceHelper.getStringId("timer_plus_10")));
        plus15Text.setText(getResources().getString(ResourceHelper.getStringId("timer_plus_15")));


        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), ResourceHelper.getAnimId("fade_out"));
        minuteHash.startAnimation(fadeOut);
        hourHash.startAnimation(fadeOut);
        minuteHash.setVisibility(View.INVISIBLE);
        hourHash.setVisibility(View.INVISIBLE);

        // Clears the fade animation after its expected duration so the views rest at their final
        // visibility.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                minuteHash.clearAnimation();
                hourHash.clearAnimation();
            }
        }, fadeOut.computeDurationHint());


        timerSecondsText.setVisibility(View.VISIBLE);

        // Any earlier tick loop is removed before a fresh handler starts one, so calling
        // startTimer twice never runs two loops.
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
        handler = new Handler();
        handler.post(tickRunnable);

        startRadio.setEnabled(false);
        stopRadio.setEnabled(false);
        // The service is told to start only when it has no timer (negative end time). When a
        // running timer is restored, this call is skipped. The start radio decides the flag passed
        // along.
        if (MainActivity.playerService != null) {
            try {
                if (MainActivity.playerService.getSleepTimerTime() < 0) {
                    MainActivity.playerService.startSleepTimer(remainingSeconds, startRadio.isChecked());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                MainActivity.reconnectService();
            }
        }
    }

    /**
     * Returns the dialog to idle: unlocks the pickers and radios, swaps the labels to preset
     * texts, hides the seconds text and ends the tick loop. It does not cancel the service timer;
     * callers do that where needed.
     */
    private void stopTimer() {

        dialogBuilder.getPositiveButton().setText(ResourceHelper.getStringId("timer_start"));
        hourPicker.setEnabled(true);
        minutePicker.setEnabled(true);
        plus1Text.setText(getResources().getString(ResourceHelper.getStringId("timer_plus_1_preset")));
        plus5Text.setText(getResources().getString(ResourceHelper.getStringId("timer_plus_5_preset")));
        plus10Text.setText(getResources().getString(ResourceHelper.getStringId("timer_plus_10_preset")));
        plus15Text.setText(getResources().getString(ResourceHelper.getStringId("timer_plus_15_preset")));


        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), ResourceHelper.getAnimId("fade_in"));
        minuteHash.startAnimation(fadeIn);
        hourHash.startAnimation(fadeIn);
        minuteHash.setVisibility(View.VISIBLE);
        hourHash.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                minuteHash.clearAnimation();
                hourHash.clearAnimation();
            }
        }, fadeIn.computeDurationHint());

        // After 300 ms the pickers move to the service's stored duration: 5400 s gives hour 1 and
        // min 30, at positions 8761 and 60030.
        remainingSeconds = -1;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.playerService != null) {
                    try {
                        int sec = MainActivity.playerService.getSleepTimerLast();
                        int hour = (int) (sec / 3600);
                        int min = (int) ((sec - 3600 * hour) / 60);
                        if (timerSecondsText != null) {
                            timerSecondsText.setText("00" + getResources().getString(ResourceHelper.getStringId("timer_seconds")));
                        }
                        if (hourPicker != null) {
                            hourPicker.setCurrentNum(hour + 8760);
                        }
                        if (minutePicker != null) {
                            minutePicker.setCurrentNum(min + 60000);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        MainActivity.reconnectService();
                    }
                }
            }
        }, 300);



        timerSecondsText.setVisibility(View.INVISIBLE);
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
        handler = null;
        startRadio.setEnabled(true);
        stopRadio.setEnabled(true);
    }

    /**
     * Handles events posted to MainActivity.eventHandler; msg.obj must be an Integer array whose
     * first entry is the event code. Returning false lets the Handler's own handleMessage run as
     * well.
     */
    Handler.Callback tickCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Integer[] data = (Integer[]) msg.obj;
            int event = data[0];
            switch (event) {
                // the service reports that the timer was created
                case 21:
                    if (MainActivity.playerService != null) {
                        try {
                            long timeEnd = MainActivity.playerService.getSleepTimerTime();
                            // Syncs the local count with the service end time in whole seconds,
                            // rounded down; a negative end time returns the dialog to idle.
                            if (timeEnd > System.currentTimeMillis()) {
                                remainingSeconds = (int) ((timeEnd - System.currentTimeMillis()) / 1000);
                            }
                            if (timeEnd < 0) {
                                stopTimer();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            MainActivity.reconnectService();
                        }
                    } else if (MainActivity.eventHandler != null) {
                        Message newMsg = new Message();
                        newMsg.obj = new Integer[]{21};
                        MainActivity.eventHandler.sendMessageDelayed(newMsg, 200);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Runs after the view is posted so the pickers can be positioned. A future end time resumes
     * the countdown from the remaining seconds; otherwise the last duration, if any, is shown on
     * the pickers and held in remainingSeconds.
     */
    private void restoreTimerState() {
        long timerTime = -1;
        int timerRemaining = -1;
        boolean started = false;
        if (MainActivity.playerService != null) {
            try {
                timerTime = MainActivity.playerService.getSleepTimerTime();
                timerRemaining = MainActivity.playerService.getSleepTimerLast();
                started = MainActivity.playerService.isSleepTimerPlay();
            } catch (RemoteException e) {
                e.printStackTrace();
                MainActivity.reconnectService();
            }
            if (timerTime > 0 && timerTime > System.currentTimeMillis()) {
                remainingSeconds = (int) ((timerTime - System.currentTimeMillis()) / 1000);
                // remainingSeconds is already set, so startTimer keeps it; since the service
                // already has a timer, no second one is started.
                startTimer();
                if (stopRadio != null && startRadio != null) {
                    if (started) {
                        // Here the radios follow isSleepTimerPlay, overriding the choice made
                        // from the same call in onCreateDialog.
                        stopRadio.setChecked(false);
                        startRadio.setChecked(true);
                    } else {
                        stopRadio.setChecked(true);
                        startRadio.setChecked(false);
                    }
                }
            } else {
                if (timerRemaining >= 0) {
                    // Holding the duration lets start reuse it if the pickers are not touched. For
                    // example, 600 s puts positions 8759 and 60009 at the top, so the selected
                    // slots show hour 0 and min 10.
                    remainingSeconds = timerRemaining;
                    int hour = (int) (timerRemaining / 3600);
                    int min = (int) ((timerRemaining - 3600 * hour) / 60);
                    if (timerSecondsText != null) {
                        timerSecondsText.setText(String.format("%02d", 0) + getResources().getString(ResourceHelper.getStringId("timer_seconds")));
                    }
                    if (hourPicker != null) {
                        hourPicker.setSelectionFromTop(hour + 8760 - 1, 0);
                    }
                    if (minutePicker != null) {
                        minutePicker.setSelectionFromTop(min + 60000 - 1, 0);
                    }
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
	    // Stops service events from reaching this dialog once it is gone.
	    MainActivity.eventHandler = null;
	    super.onDismiss(dialog);
    }

}
