/*
 * Coordinates the app's pop-up dialog fragments so that only compatible ones appear together and
 * none is shown while the activity is paused. Every show and dismiss method posts a Runnable to a
 * Handler bound to the calling thread's Looper. The Runnable checks MainActivity.resumed and,
 * while it is false, reposts itself every 200 ms. Dialogs are shown and looked up through the
 * static MainActivity.fragmentManager under fixed tags, and those lookups decide which dialog
 * blocks or replaces another. Fields keep the last instance each show method created, so the
 * matching dismiss method can close it, falling back to a tag lookup when the field is null.
 */
package com.belnevo.musix.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Base64;
import android.widget.SeekBar;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.preference.TopButtonsPreference;

import java.io.UnsupportedEncodingException;

public class DialogManager
{
	/**
	 * Static, so every DialogManager shares it: showEndDialog, dismissEndDialog and the two thanks
	 * methods all read and write this one reference.
	 */
	private static EndDialog endDialog = null;
	/**
	 * These hold the last dialog the matching show method created. Each dismiss Runnable sets its
	 * field back to null, so a later dismiss has to find the dialog by tag instead.
	 */
	FeedbackDialog rateDialog = null;
	ThanksDialog thanksBuyDialog = null;
	RemindDialog remindDialog = null;
	ThanksDialog internetDialog = null;
	TimerDialogFragment timerDialog = null;
	CrossfadeDialog crossfadeDialog = null;

	/**
	 * If this is set before showCrossfadeDialog runs, the bar is handed to the new crossfade
	 * dialog; if it is null, the dialog gets no bar.
	 */
	public SeekBar seekBar = null;
	
	private Activity activity;

	public DialogManager(Activity activity)
	{
		this.activity = activity;
	
		/** Initialise all the dialogs **/
		rateDialog = null;
		thanksBuyDialog = null;
		remindDialog = null;
		internetDialog = null;
	}

	/** Dismiss the other dialogs and show the aaaargh dialog **/
	public void showAaarghDialog()
	{
		// A Handler built with no arguments binds to the calling thread's Looper, so this method
		// has to be called from a thread that has one, normally the main thread.
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Showing a DialogFragment commits a fragment transaction, and FragmentManager
				// rejects that after the activity state is saved. Waiting for MainActivity.resumed
				// keeps show() out of that window.
				if (MainActivity.resumed)
				{
					// Each dismiss call only posts a Runnable, and only when its dialog is found.
					// These dialogs therefore close in later Handler messages, not before the
					// aaargh dialog is shown below.
					dismissRateDialog();
					dismissEndDialog();
					dismissThanksBuyDialog();
					dismissRemindDialog();
					
					// No tag check guards this show, so two calls create two aaargh dialogs.
					new AaarghDialog().show(MainActivity.fragmentManager, "tag_aaargh_dialog");
				}
				else
				{
					/* check again inside 200 msec */
					handler.postDelayed(this, 200);
				}
			}
		});
	}

	/**
	 * If either argument is 0 or less, EndDialog keeps its default text, because the values are
	 * only passed on when they are positive.
	 */
	public void showEndDialog(int messageRes, int titleRes)
	{
		final int msgRes = messageRes;
		final int title = titleRes;
		
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// If an end dialog or a thanks-buy dialog is already attached, the request is
				// dropped rather than retried. Only a paused activity leads to the 200 ms repost.
				boolean dialogPresent = false;
				dialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_end_dialog") != null;
				boolean thanksDialogPresent = false;
				thanksDialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_thanks_buy_dialog") != null;
				
				/* Check that nothing else will be popped up straightaway */
				if (MainActivity.resumed && !dialogPresent && !thanksDialogPresent)
				{
					dismissRateDialog();
					dismissRemindDialog();

					// Kept in the static field so that dismissEndDialog and the thanks dialogs can
					// reach this instance.
					endDialog = new EndDialog();
					if (msgRes > 0)
						endDialog.setMessageRes(msgRes);
					if (title > 0)
						endDialog.setTitleRes(title);
					endDialog.show(MainActivity.fragmentManager, "tag_end_dialog");
				}
				else if (!MainActivity.resumed)
				{
					/* check again inside 200 msec */
					handler.postDelayed(this, 200);
				}
			}
		});
	}

	/**
	 * Nothing is posted when neither the static field nor the tag lookup finds an end dialog.
	 */
	public void dismissEndDialog()
	{
		if (endDialog == null)
			endDialog = (EndDialog) MainActivity.fragmentManager.findFragmentByTag("tag_end_dialog");
		if (endDialog != null)
		{
			final Handler handler = new Handler();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (MainActivity.resumed)
					{
						// Checked again because the field is shared. If two dismiss calls post two
						// Runnables, the first one clears the field and the second finds null.
						if (endDialog != null)
						{
							endDialog.setDismissible(true);
							endDialog.dismiss();
						}
						endDialog = null;
					}
					else
					{
						/* check again inside 200 msec */
						handler.postDelayed(this, 200);
					}
				}
			});
		}
	}

	/** Show and dismiss the internet dialog **/
	public void showInternetDialog()
	{
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (MainActivity.resumed)
				{
					boolean dialogPresent = false;
					dialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_internet_dialog") != null;
					
					// Once resumed, an internet dialog that is already attached ends the attempt
					// with no retry, so repeated calls while one is showing add nothing.
					if (MainActivity.fragmentManager.findFragmentByTag("tag_internet_dialog") == null && !dialogPresent)
					{
						internetDialog = new ThanksDialog();
						internetDialog.setBodyId(ResourceHelper.getStringId("dialog_internet_message"));
						internetDialog.setTitleId(ResourceHelper.getStringId("dialog_internet_title"));
						// Pressing OK goes through dismissInternetDialog, which clears the field
						// as well as closing the dialog.
						internetDialog.setOkListener(new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dismissInternetDialog();
							}
						});
						internetDialog.show(MainActivity.fragmentManager, "tag_internet_dialog");
					}
				}
				else
				{
					handler.postDelayed(this, 200);
				}
			}
		});
	}

	public void dismissInternetDialog()
	{
		// Falls back to the attached fragment when the field is null, for example after the OK
		// button has already cleared it.
		if (internetDialog == null)
			internetDialog = (ThanksDialog) MainActivity.fragmentManager.findFragmentByTag("tag_internet_dialog");
		if (internetDialog != null)
		{
			final Handler handler = new Handler();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (MainActivity.resumed)
					{
						if (internetDialog != null)
							internetDialog.dismiss();
						internetDialog = null;
					}
					else
					{
						handler.postDelayed(this, 200);
					}
				}
			});
		}
	}

	/** Show the remind dialog **/
	public void showRemindDialog()
	{
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// All three lookups run before the decode. A remind dialog that is already
				// attached ends the attempt with no retry.
				boolean dialogPresent = false;
				dialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_remind_dialog") != null;
				boolean dialogPresentRate = false;
				dialogPresentRate = MainActivity.fragmentManager.findFragmentByTag("tag_rate_dialog") != null;
				boolean dialogPresentEnd = false;
				dialogPresentEnd = MainActivity.fragmentManager.findFragmentByTag("tag_end_dialog") != null;
				
				if (!dialogPresent)
				{
					/* only prompt when the stored Base64 value decodes to something non-empty */
					byte[] dataDec = Base64.decode(MainActivity.encodedExpiry, Base64.DEFAULT);
					String decodedString = "0";
					try
					{
						// If UTF-8 were unsupported, the string would stay "0", which is
						// non-empty, so the prompt would still go ahead.
						decodedString = new String(dataDec, "UTF-8");
					}
					catch (UnsupportedEncodingException e1)
					{
						e1.printStackTrace();
					}
					
					// Unlike the other show methods, the else branch here also reposts while the
					// decoded text is empty. Polling goes on every 200 ms until the activity is
					// resumed and the text is non-empty.
					if (MainActivity.resumed && !decodedString.equals(""))
					{
						// A rate dialog gives way to the remind dialog, but dismissRateDialog only
						// closes it on a later Handler message.
						if (dialogPresentRate)
							dismissRateDialog();

						// An attached end dialog takes precedence, so the remind request is
						// dropped with no retry.
						if (!dialogPresentEnd)
						{
							remindDialog = new RemindDialog();
							remindDialog.show(MainActivity.fragmentManager, "tag_remind_dialog");
						}
					}
					else
					{
						handler.postDelayed(this, 200);
					}
				}
			}
		});
	}
	
	public void dismissRemindDialog()
	{
		if (remindDialog == null)
			remindDialog = (RemindDialog) MainActivity.fragmentManager.findFragmentByTag("tag_remind_dialog");
		if (remindDialog != null)
		{
			final Handler handler = new Handler();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (MainActivity.resumed)
					{
						if (remindDialog != null)
							remindDialog.dismiss();
						remindDialog = null;
					}
					else
					{
						handler.postDelayed(this, 200);
					}
				}
			});
		}
	}

	/** Show and dismiss the timer dialog **/
	public void showTimerDialog()
	{
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				boolean tdialogPresent = false;
				tdialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_timer_dialog") != null;
	
				boolean dialogPresent = false;
				dialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_end_dialog") != null;
				// An existing timer dialog ends the attempt. Once resumed, an attached end dialog
				// also drops the request without a retry.
				if (!tdialogPresent)
				{
					if (MainActivity.resumed)
					{
						if (!dialogPresent)
						{
							timerDialog = new TimerDialogFragment();
							timerDialog.show(MainActivity.fragmentManager, "tag_timer_dialog");
						}
					}
					else
					{
						handler.postDelayed(this, 200);
					}
				}
			}
		});
	}

	public void dismissTimerDialog()
	{
		if (timerDialog == null)
			timerDialog = (TimerDialogFragment) MainActivity.fragmentManager.findFragmentByTag("tag_timer_dialog");
		
		if (timerDialog != null)
		{
			final Handler handler = new Handler();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (MainActivity.resumed)
					{
						if (timerDialog != null)
							timerDialog.dismiss();
						timerDialog = null;
					}
					else
					{
						// check again inside 200 msec
						handler.postDelayed(this, 200);
					}
				}
			});
		}
	}

	/** Pops up the crossfade dialog **/
	public void showCrossfadeDialog()
	{
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				boolean cfadeDialogPresent = false;
				cfadeDialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_crossfade_dialog") != null;
	
				boolean dialogPresent = false;
				dialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_end_dialog") != null;
				// Follows the same rules as showTimerDialog: it skips if a crossfade dialog exists
				// and gives way to an end dialog without retrying.
				if (!cfadeDialogPresent)
				{
					if (MainActivity.resumed)
					{
						if (!dialogPresent)
						{
							crossfadeDialog = new CrossfadeDialog();
							if (seekBar != null)
								crossfadeDialog.setFadeBar(seekBar);
							crossfadeDialog.show(MainActivity.fragmentManager, "tag_crossfade_dialog");
						}
					}
					else
					{
						handler.postDelayed(this, 200);
					}
				}
			}
		});
	}

	public void dismissCrossfadeDialog()
	{
		if (crossfadeDialog == null)
			crossfadeDialog = (CrossfadeDialog) MainActivity.fragmentManager.findFragmentByTag("tag_crossfade_dialog");
		
		if (crossfadeDialog != null)
		{
			final Handler handler = new Handler();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (MainActivity.resumed)
					{
						if (crossfadeDialog != null)
							crossfadeDialog.dismiss();
						crossfadeDialog = null;
					}
					else
					{
						handler.postDelayed(this, 200);
					}
				}
			});
		}
	}

	public void showThanksBuyDialog()
	{
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				boolean baDialogPresent = false;
				baDialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_thanks_buy_dialog") != null;
				boolean rdialogPresent = false;
				rdialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_rate_dialog") != null;
				boolean edialogPresent = false;
				edialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_end_dialog") != null;
				
				// An attached thanks-buy dialog drops the call. The 200 ms retry happens only
				// while the activity is paused.
				if (MainActivity.resumed && !baDialogPresent)
				{
					// These close the dialogs directly instead of through the posted dismiss
					// methods, and only when both the tag lookup and the field find them. A rate
					// dialog that is attached but not held in rateDialog stays open. Neither field
					// is cleared here.
					if (edialogPresent && endDialog != null)
						endDialog.dismiss();
					if (rdialogPresent && rateDialog != null)
						rateDialog.dismiss();
					
					// The OK action runs the same purchase handler that EndDialog's buy button
					// calls.
					thanksBuyDialog = new ThanksDialog();
					thanksBuyDialog.setOkAction(new Runnable()
					{
						public void run()
						{
							TopButtonsPreference.onBuyClicked();
						}
					}); 
					thanksBuyDialog.show(MainActivity.fragmentManager, "tag_thanks_buy_dialog");
				}
				else if (!MainActivity.resumed)
				{
					/* check again inside 200 msec */
					handler.postDelayed(this, 200);
				}
			}
		});
	}

	public void dismissThanksBuyDialog()
	{
		if (thanksBuyDialog == null)
			thanksBuyDialog = (ThanksDialog) MainActivity.fragmentManager.findFragmentByTag("tag_thanks_buy_dialog");
		
		if (thanksBuyDialog != null)
		{
			final Handler handler = new Handler();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (MainActivity.resumed)
					{
						if (thanksBuyDialog != null)
							thanksBuyDialog.dismiss();
						thanksBuyDialog = null;
					}
					else
					{
						/* check again inside 200 msec */
						handler.postDelayed(this, 200);
					}
				}
			});
		}
	}

	/**
	 * Uses the thanks-buy tag and field, so this dialog and showThanksBuyDialog block each other,
	 * and dismissThanksBuyDialog closes either one. Only the body text differs.
	 */
	public void showThanksDonateDialog()
	{
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				boolean baDialogPresent = false;
				baDialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_thanks_buy_dialog") != null;
				boolean rdialogPresent = false;
				rdialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_rate_dialog") != null;
				boolean edialogPresent = false;
				edialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_end_dialog") != null;
				
				if (MainActivity.resumed && !baDialogPresent)
				{
					if (edialogPresent && endDialog != null)
						endDialog.dismiss();
					if (rdialogPresent && rateDialog != null)
						rateDialog.dismiss();
					
					thanksBuyDialog = new ThanksDialog();
					thanksBuyDialog.setBodyId(ResourceHelper.getStringId("dialog_donate_message"));
					thanksBuyDialog.setOkAction(new Runnable()
					{
						public void run()
						{
							TopButtonsPreference.onBuyClicked();
						}
					}); 
					thanksBuyDialog.show(MainActivity.fragmentManager, "tag_thanks_buy_dialog");
				}
				else if (!MainActivity.resumed)
				{
					/* check again inside 200 msec */
					handler.postDelayed(this, 200);
				}
			}
		});
	}

	/**
	 * There is no tag check and no field here, so each call adds a new dialog, and this class has
	 * no method that dismisses it.
	 */
	public void showThanksRateDialog()
	{
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (MainActivity.resumed)
				{
					ThanksDialog thanksRateDialog = new ThanksDialog();
					thanksRateDialog.setBodyId(ResourceHelper.getStringId("dialog_thanks_rate_message"));
					thanksRateDialog.show(MainActivity.fragmentManager, "tag_thanks_rate_dialog");
				}
				else
				{
					handler.postDelayed(this, 200);
				}
			}
		});
	}

	/**
	 * Delegates with a rating of -1, no prefilled body and theme index 0.
	 */
	public void showRateDialog(boolean checkbox, boolean checkboxTicked)
	{
		showRateDialog(checkbox, checkboxTicked, -1, null, 0);
	}

	public void showRateDialog(final boolean checkbox, final boolean checkboxTicked, final int rating, final String body, final int theme)
	{
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				boolean baDialogPresent = false;
				baDialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_thanks_buy_dialog") != null;
				boolean edialogPresent = false;
				edialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_end_dialog") != null;
				
				// The request is dropped, not retried, while an end dialog or a thanks-buy dialog
				// is attached.
				if (MainActivity.resumed && !edialogPresent && !baDialogPresent)
				{
					boolean rdialogPresent = false;
					rdialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_remind_dialog") != null;
					boolean sdialogPresent = false;
					sdialogPresent = MainActivity.fragmentManager.findFragmentByTag("tag_rate_dialog") != null;

					// An attached remind dialog, or a rate dialog that is already attached, also
					// drops the request.
					if ((!rdialogPresent && !sdialogPresent))
					{
						rateDialog = new FeedbackDialog();
						rateDialog.setShowCheckbox(checkbox);
						rateDialog.setRateMode(checkboxTicked);
						rateDialog.setInitialRating(rating);
						rateDialog.setPrefilledBody(body);
						rateDialog.setThemeIndex(theme);
						rateDialog.show(MainActivity.fragmentManager, "tag_rate_dialog");
					}
				}
				else if (!MainActivity.resumed)
				{
					/* check again inside 200 msec */
					handler.postDelayed(this, 200);
				}
			}
		});
	}
	
	/**
	 * Besides outside callers, showAaarghDialog, showEndDialog and showRemindDialog call this to
	 * clear the way for their own dialogs.
	 */
	public void dismissRateDialog()
	{
		if (rateDialog == null)
			rateDialog = (FeedbackDialog) MainActivity.fragmentManager.findFragmentByTag("tag_rate_dialog");
		
		if (rateDialog != null)
		{
			final Handler handler = new Handler();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (MainActivity.resumed)
					{
						if (rateDialog != null)
							rateDialog.dismiss();
						rateDialog = null;
					}
					else
					{
						/* check again inside 200 msec */
						handler.postDelayed(this, 200);
					}
				}
			});
		}
	}

	/**
	 * Shows a ThanksDialog with the shared pro-only title, its own body and its own tag. No
	 * duplicate check is made, just as in showEqualiserProDialog.
	 */
	public void showVisProDialog()
	{
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (MainActivity.resumed)
				{
					ThanksDialog visProDialog = new ThanksDialog();
					visProDialog.setBodyId(ResourceHelper.getStringId("dialog_pro_only_visualiser"));
					visProDialog.setTitleId(ResourceHelper.getStringId("dialog_pro_only_title"));
					visProDialog.show(MainActivity.fragmentManager, "tag_vis_pro_dialog");
				}
				else
				{
					handler.postDelayed(this, 200);
				}
			}
		});

	}

	public void showEqualiserProDialog()
	{
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (MainActivity.resumed)
				{
					ThanksDialog equalVisProDialog = new ThanksDialog();
					equalVisProDialog.setBodyId(ResourceHelper.getStringId("dialog_pro_only_equaliser"));
					equalVisProDialog.setTitleId(ResourceHelper.getStringId("dialog_pro_only_title"));
					equalVisProDialog.show(MainActivity.fragmentManager, "tag_equ_pro_dialog");
				}
				else
				{
					handler.postDelayed(this, 200);
				}
			}
		});
	}
}
