/*
 * Shows a two-stage feedback dialog. The first stage is a star rating form: 4 or 5 stars open the
 * market listing, and 1 to 3 stars switch to a mail form in the same dialog, where a theme and
 * text are sent as a support email with a device report. One inflated view holds both forms, and
 * showMailForm and showRateForm switch which views are visible and what the buttons say. The
 * button listeners decide the next step from rateMode, whether the rating bar is enabled, and the
 * current rating. Static fields keep the host activity and the "show again" checkbox for the
 * static preference helpers, and onDestroy clears them when they still belong to this instance.
 */
package com.belnevo.musix.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.belnevo.musix.AppConstants;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MusixApplication;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.preference.CachedPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class FeedbackDialog extends DialogFragment {
	public final int mode = 1;
	/**
	 * Stays at -1 unless set, so the > 0 check in onCreateDialog fails and a random message from
	 * dialog_please_rate_message is shown instead.
	 */
	private int messageResId = -1;
	private int titleResId = ResourceIds.getStringId("dialog_please_rate_title");

	/**
	 * Static so the static rememberChoice can read the checkbox state. It is shared by every
	 * instance and cleared in onDestroy only when it belongs to this dialog's view.
	 */
	private static CheckBox showAgainBox;
	private static Activity hostActivity;
	private long startTime;
	private Button positiveButton = null;
	private Button negativeButton = null;
	private EditText mailBodyEdit;
	private Spinner themeSpinner;
	private int themeIndex = 0;
	private FontTextView themeText;
	private FontTextView ratingText;
	private FontTextView mailBodyText;
	/**
	 * -1 means no preset rating. A value above 0 makes the posted runnable label the buttons for
	 * the mail form. A value of 0 or more, together with prefilledBody, opens the dialog directly
	 * on the mail form.
	 */
	private int initialRating = -1;
	String prefilledBody = null;
	private LinearLayout mailThemeLayout;
	private RelativeLayout showCheckboxLayout;
	private boolean showCheckbox = true;
	/**
	 * True starts on the rating form. False starts on the mail form under the support title, with
	 * the rating bar disabled and hidden.
	 */
	private boolean rateMode = true;

	/**
	 * The index is used both in rating_array_mail_themes for the label and in mail_themes_send for
	 * the email subject, so it must be valid in both arrays. The label updates immediately only
	 * once the view exists.
	 */
	public void setThemeIndex(int index) {
		themeIndex = index;
		if (themeText != null) {
			themeText.setText(getResources().getStringArray(ResourceIds.getArrayId("rating_array_mail_themes"))[themeIndex]);
		}
	}

	public void setInitialRating(int rating) {
		this.initialRating = rating;
	}

	public void setPrefilledBody(String mail) {
		prefilledBody = mail;
	}

	public void setShowCheckbox(boolean setting) {
		showCheckbox = setting;
	}

	public void setRateMode(boolean setting) {
		rateMode = setting;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Kept statically because the static helpers rememberChoice and getSimCountry need an
		// activity.
		hostActivity = getActivity();
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View checkBoxView = layoutInflater.inflate(ResourceIds.getLayoutId("dialog_rate"),
				null, false);


		FontTextView tvCheckBox = (FontTextView) checkBoxView.findViewById(ResourceIds.getViewId("tvCheckBox"));
		ThemeBinder.bindFontTextView(tvCheckBox, "DialogSupportCheckboxText");

		String message;
		if(messageResId > 0) {
			message = getResources().getString(messageResId);
		} else {
			String[] randomMsgArray = getResources().getStringArray(ResourceIds.getArrayId("dialog_please_rate_message"));
			// Picks any entry with equal chance, so the message can differ each time the dialog is
			// built.
			message = randomMsgArray[new Random().nextInt(randomMsgArray.length)];
		}

		ratingText = (FontTextView) checkBoxView.findViewById(ResourceIds.getViewId("dialog_yes_no_tv_data"));
		ThemeBinder.bindFontTextView(ratingText, "DialogNormalText");


		mailBodyText = (FontTextView) checkBoxView.findViewById(ResourceIds.getViewId("tv_mail_body"));
		ThemeBinder.bindFontTextView(mailBodyText, "DialogSupportBodyText");
		if(themeIndex == 4) {
			// the translation theme has its own default body hint
			mailBodyText.setText(ResourceIds.getStringId("mail_body_default_translate"));
		}
		if(rateMode) {
			// The hint belongs to the mail form, and rate mode opens on the rating form.
			mailBodyText.setVisibility(View.GONE);
		}

		mailBodyEdit = (EditText) checkBoxView.findViewById(ResourceIds.getViewId("et_mail_body"));
		ThemeBinder.bindEditTextTheme(getContext(), mailBodyEdit, "EditText");
		mailBodyEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			                          int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
			}

			// In support mode Send is enabled only above 10 characters, so 10 characters keeps it
			// disabled and 11 enables it. In both modes the hint shows only while the field is
			// empty.
			@Override
			public void afterTextChanged(Editable s) {
				if(!rateMode && positiveButton != null) {
					if(mailBodyEdit.getText().length() > 10) {
						positiveButton.setEnabled(true);
					} else {
						positiveButton.setEnabled(false);
					}
				}
				if(s.length() == 0) {
					mailBodyText.setVisibility(View.VISIBLE);
				} else {
					mailBodyText.setVisibility(View.GONE);
				}
			}
		});

		mailThemeLayout = (LinearLayout) checkBoxView.findViewById(ResourceIds.getViewId("ll_mail_theme"));
		themeSpinner = (Spinner) checkBoxView.findViewById(ResourceIds.getViewId("sp_mail_theme"));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			themeSpinner.setPopupBackgroundDrawable(ResourceIds.getDrawable2("dialog_bg"));
		}

		MenuArrayAdapter<CharSequence> adapter = MenuArrayAdapter.createFromResource(getActivity(),
				ResourceIds.getArrayId("rating_array_mail_themes"), ResourceIds.getLayoutId("simple_spinner_dropdown_item"));
		adapter.setDropDownViewResource(ResourceIds.getLayoutId("simple_spinner_dropdown_item"));
		themeSpinner.setAdapter(adapter);

		themeText = (FontTextView) checkBoxView.findViewById(ResourceIds.getViewId("tv_mail_theme"));
		ThemeBinder.bindFontTextView(themeText, "DialogSupportThemeText");
		// Starts the spinner at the preset theme, so the label and the theme used in the subject
		// agree from the start.
		themeSpinner.setSelection(themeIndex);

		ThemeBinder.bindImageDrawable((ImageView) checkBoxView.findViewById(ResourceIds.getViewId("iv_mail_theme")),
				"spinner_ic_open");

		LinearLayout theme = (LinearLayout) checkBoxView.findViewById(ResourceIds.getViewId("ll_mail_theme"));
		theme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap anywhere on the theme row opens the spinner popup.
				themeSpinner.performClick();
			}
		});
		themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Stores the chosen position for sendFeedbackEmail, which reads the same index
				// from mail_themes_send.
				themeIndex = position;
				themeText.setText(getResources().getStringArray(ResourceIds.getArrayId("rating_array_mail_themes"))[themeIndex]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		showAgainBox = (CheckBox)checkBoxView.findViewById(ResourceIds.getViewId("dialog_yes_no_cb_newer"));
		ThemeBinder.bindCheckBoxButtonDrawable(showAgainBox, "checkbox_selector");

		ratingBar = (RatingBar) checkBoxView.findViewById(ResourceIds.getViewId("rating_bar"));
		ThemeBinder.bindRatingTiledDrawable(ratingBar, "rating_selector");
		// With a step of 1 and 5 stars, ratings are whole numbers from 0 to 5, so the int cast in
		// the listener loses nothing.
		ratingBar.setStepSize(1);
		ratingBar.setMax(5);
		ratingBar.setProgress(0);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Send is enabled only while at least one star is selected.
				FeedbackDialog.this.rating = (int) rating;
				if(positiveButton != null) {
					if(FeedbackDialog.this.rating == 0) {
						positiveButton.setEnabled(false);
					} else {
						positiveButton.setEnabled(true);
					}
				}
			}
		});

		showCheckboxLayout = (RelativeLayout) checkBoxView.findViewById(ResourceIds.getViewId("rlShowCb"));

		if(!showCheckbox) {
			showCheckboxLayout.setVisibility(View.GONE);
		}

		ratingText.setText(message);

		if(!rateMode) {
			//start-off with mail form
			this.ratingBar.setEnabled(false);
			this.ratingBar.setVisibility(View.GONE);
			this.ratingText.setVisibility(View.GONE);
			this.mailBodyEdit.setVisibility(View.VISIBLE);
			this.mailThemeLayout.setVisibility(View.VISIBLE);
			titleResId = ResourceIds.getStringId("dialog_support_title");
		}

		final BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
		// Buttons do not close the dialog on their own, so the listeners can switch forms. Every
		// closing path calls dismiss or the controller itself.
		builder.setDismissOnClick(false);
		builder.setTitle(titleResId);
		builder.setCustomView(checkBoxView);
		builder.setPositiveButton(rateMode?ResourceIds.getStringId("preference_title_rate"):ResourceIds.getStringId("dialog_send"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Java reads this as (a bar exists and has stars) or (support mode). So in rate
				// mode, pressing with 0 stars does nothing.
				if(ratingBar != null && ratingBar.getProgress() != 0 || !rateMode) {
					// An enabled, visible bar means the rating form is shown, because showMailForm
					// disables the bar and support mode hides it.
					if (ratingBar.isEnabled() && ratingBar.getVisibility() == View.VISIBLE) {
						if(rating > 3) {
							//we gonna redirect from here
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ hostActivity.getApplicationInfo().packageName));
							try {
								startActivity(intent);
								// Only reached when the market activity started without throwing.
								MainActivity.lastTrackId = System.currentTimeMillis();
							} catch (ActivityNotFoundException anfe) {
								anfe.printStackTrace();
							}
							dismiss();
						} else if(rating > 0 && positiveButton != null){
							//rating from 1 to 3, will show email form
							showMailForm();
						} else if(rating == 0 && positiveButton != null && !rateMode) {
							positiveButton.setEnabled(false);
						}
					} else {
						// In rate mode, mail text under 10 characters leads to a confirmation
						// dialog instead of sending.
						if(rateMode && mailBodyEdit.getText().length() < 10) {
							if (MainActivity.playerController != null) {
								MainActivity.playerController.dismissRateDialog();
							}
							// The rate dialog is closed through the controller first. The
							// confirmation's positive button carries the "back" label and its
							// negative button the "send" label.
							DeletePlaylistDialog confirm = new DeletePlaylistDialog();
							confirm.setMessageRes(ResourceIds.getStringId("mail_you_sure"));
							confirm.setTitleRes(ResourceIds.getStringId("mail_you_sure_head"));
							confirm.setNegativeTextRes(ResourceIds.getStringId("dialog_send"));
							// This button carries the dialog_send label. It logs the rating,
							// closes the dialog and shows the thanks dialog 200 ms later, without
							// opening a mail client.
							confirm.setNegativeListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									Map<String, String> params = new HashMap();
									// Maps stars to a label by index. For example, 2 stars reads
									// ratingLabels[1], and a rating beyond the array length is
									// logged as "Unknown N".
									if(AppConstants.ratingLabels.length >= rating) {
										params.put("low_rating", AppConstants.ratingLabels[rating - 1]);
									} else {
										params.put("low_rating", "Unknown " + rating);
									}
									FlurryAgent.logEvent("rating", params);

									dismiss();
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											if(MainActivity.playerController != null) {
												MainActivity.playerController.showThanksRateDialog();
											}
										}
									}, 200);
								}
							});
							confirm.setPositiveTextRes(ResourceIds.getStringId("dialog_back"));
							confirm.setPositiveListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (MainActivity.playerController != null) {
										// Reopens the rate dialog through the controller, passing
										// the current star count and the typed text so the user
										// can continue writing.
										MainActivity.playerController.showRateDialog(false, true, (int)ratingBar.getRating(), mailBodyEdit.getText().toString(), 0);
									}
								}
							});
							confirm.show(MainActivity.fragmentManager, "tag_confirm_dialog");
						} else {
							//we are in mail form person pressed send, will send mail and close the dialog
							sendFeedbackEmail();
							dismiss();
						}
					}

				}
			}
		});

		// Deferred with post so it runs after this method has returned and builder.create() has
		// run, which is when the builder can hand out its buttons.
		checkBoxView.post(new Runnable() {
			@Override public void run() {
				positiveButton = builder.getPositiveButton();
				negativeButton = builder.getNegativeButton();
				// A preset rating means the user is returning to the mail form, so Send starts
				// enabled and the negative button reads "back".
				if(initialRating > 0) {
					if(positiveButton != null) {
						positiveButton.setText(ResourceIds.getStringId("dialog_send"));
						positiveButton.setEnabled(true);
					}
					if(negativeButton != null) {
						negativeButton.setText(ResourceIds.getStringId("dialog_back"));
					}
				} else {
					// Otherwise Send stays disabled until a star is chosen or, in support mode,
					// the text grows past 10 characters.
					positiveButton.setEnabled(false);
				}
			}
		});

		builder.setNegativeButton(rateMode?ResourceIds.getStringId("dialog_please_rate_later"):ResourceIds.getStringId("timer_close"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// In rate mode a disabled bar means the mail form is showing, so this button
				// returns to the rating form instead of closing.
				if(!ratingBar.isEnabled() && rateMode) {
					showRateForm();
				} else {
					if(rateMode) {
						// Stores the current time as the last-shown date unless the checkbox is
						// checked; see rememberChoice.
						rememberChoice(false);
					}
					if(MainActivity.playerController != null) {
						MainActivity.playerController.dismissRateDialog();
					} else {
						dismiss();
					}
				}
			}
		});

		// The dialog cannot be closed with Back or by tapping outside, so only the two buttons
		// decide how it closes.
		setCancelable(false);

		dialog = builder.create();
		// Restores the mail form with a preset rating and text, as passed back from the
		// confirmation's back button.
		if(initialRating >= 0 && prefilledBody != null) {
			ratingBar.setRating(initialRating);
			mailBodyEdit.setText(prefilledBody);
			showMailForm();
		}
		return dialog;
	}

	Dialog dialog;
	RatingBar  ratingBar;

	/**
	 * Switches the shared view to the mail form. The bar is disabled rather than hidden, and the
	 * button listeners use that to tell which form is active.
	 */
	private void showMailForm() {
		ratingBar.setEnabled(false);
		ratingText.setVisibility(View.GONE);
		mailBodyEdit.setVisibility(View.VISIBLE);
		mailThemeLayout.setVisibility(View.VISIBLE);
		if(mailBodyEdit.getText().length() == 0) {
			mailBodyText.setVisibility(View.VISIBLE);
		} else {
			mailBodyText.setVisibility(View.GONE);
		}

		if(showCheckboxLayout.getVisibility() == View.VISIBLE) {
			showCheckboxLayout.setVisibility(View.GONE);
		}
		if(positiveButton != null) {
			positiveButton.setText(ResourceIds.getStringId("dialog_send"));
		}
		if(negativeButton != null) {
			negativeButton.setText(ResourceIds.getStringId("dialog_back"));
		}
		// In support mode Send restarts disabled until the text watcher sees more than 10
		// characters.
		if(!rateMode && positiveButton != null) {
			positiveButton.setEnabled(false);
		}
	}

	/**
	 * Reverses showMailForm. The checkbox row comes back only if showCheckbox allows it, and the
	 * labels go back to the rate-mode or support texts.
	 */
	private void showRateForm() {
		ratingBar.setEnabled(true);
		ratingText.setVisibility(View.VISIBLE);
		mailBodyEdit.setVisibility(View.GONE);
		mailThemeLayout.setVisibility(View.GONE);
		mailBodyText.setVisibility(View.GONE);
		if(showCheckbox) {
			showCheckboxLayout.setVisibility(View.VISIBLE);
		}
		if(positiveButton != null) {
			if(rateMode) {
				positiveButton.setText(ResourceIds.getStringId("preference_title_rate"));
			}
		}
		if(negativeButton != null) {
			if(rateMode) {
				negativeButton.setText(ResourceIds.getStringId("dialog_please_rate_later"));
			} else {
				negativeButton.setText(ResourceIds.getStringId("timer_close"));
			}
		}
		if(!rateMode) {
			positiveButton.setEnabled(false);
		}
	}

	/**
	 * Set from the rating bar listener. Read by the positive button to pick a path, and by the
	 * email subject in rate mode.
	 */
	int rating = 0;
	private void sendFeedbackEmail() {
		// The message/rfc822 type narrows the matching activities to mail handlers for the query
		// below.
		Intent i = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});

		String prefix = "MusiX ";
		// The lite package gets its own subject prefix.
		if (hostActivity.getApplicationInfo().packageName.equals("com.belnevo.musix.lite")){
			prefix = "MusiX LITE ";
		}
		try {
			// The subject joins the prefix, version name, theme label and, in rate mode, a suffix
			// such as " (Rating 2)" for two stars.
			i.putExtra(Intent.EXTRA_SUBJECT, prefix + hostActivity.getPackageManager().getPackageInfo(hostActivity.getPackageName(), 0).versionName
					+ " " + getResources().getStringArray(ResourceIds.getArrayId("mail_themes_send"))[themeIndex] + (rateMode?" (Rating "+ rating +")":""));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Without a version name the subject keeps the prefix, theme and rating suffix.
			i.putExtra(Intent.EXTRA_SUBJECT, prefix + "" + getResources().getStringArray(ResourceIds.getArrayId("mail_themes_send"))[themeIndex] + (rateMode?" (Rating "+ rating +")":""));
		}



		// The typed text is followed by the device report built for the current activity.
		i.putExtra(Intent.EXTRA_TEXT, mailBodyEdit.getText() + buildDeviceInfo(MainActivity.currentActivity));
		List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(i, 0);
		ResolveInfo gmailResolveInfo = null;
		// The last resolver whose package ends with ".gm" or whose activity name contains "gmail"
		// is used, and the intent is sent straight to it.
		for (ResolveInfo resolveInfo : resInfo) {
			if (resolveInfo.activityInfo.packageName.endsWith(".gm")
					|| resolveInfo.activityInfo.name.toLowerCase().contains("gmail")) {
				gmailResolveInfo = resolveInfo;
			}
		}

		if (gmailResolveInfo != null) {
			i.setClassName(gmailResolveInfo.activityInfo.packageName, gmailResolveInfo.activityInfo.name);
		}
		try {
			// With no such resolver the user picks a mail app from a chooser.
			if (gmailResolveInfo == null) {
				MainActivity.currentActivity.startActivity(Intent.createChooser(i, "Choose an email client from..."));
			} else {
				MainActivity.currentActivity.startActivity(i);
			}
			if(rateMode) {
				MainActivity.lastTrackId = System.currentTimeMillis() - 5000;
			}
		} catch (ActivityNotFoundException ex) {}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 1, a return more than 5000 ms after startTime counts as permission to
		// show the dialog again. The dialog is then closed through the controller when one exists.
		if (requestCode == 1) {
			if (System.currentTimeMillis() - startTime > 5000L) {
				rememberChoice(true);
			} else {
				rememberChoice(false);
			}
			if(MainActivity.playerController != null) {
				MainActivity.playerController.dismissRateDialog();
			} else {
				dismiss();
			}
		}
	}

	/**
	 * Stores "show again" when the checkbox is checked or the caller allows it; otherwise it
	 * stores the current time.
	 */
	private static void rememberChoice(boolean allowAgain) {
		boolean doShow = showAgainBox.isChecked() || allowAgain;
		saveShowPreference(doShow, hostActivity);
	}

	/**
	 * Stores -1 when the dialog should show again and the current time otherwise. Once
	 * "show_date_id_100" holds -1, the check below skips the write, so that value is never
	 * replaced here.
	 */
	public static void saveShowPreference(boolean doShow, Activity activity) {
		long newStartDate;
		if(doShow) {
			newStartDate = -1;
		} else {
			newStartDate = System.currentTimeMillis();
		}

		CachedPrefs prefs = CachedPrefs.getInstance(activity);
		long remindAgain = prefs.getLong("show_date_id_100", 0);
		if(remindAgain != -1) {
			//only if never remind is not pressed save the new date
			prefs.putLong("show_date_id_100", newStartDate);
			prefs.flush();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static fields only when they still point at this dialog's view and activity,
		// so a newer instance's values are kept.
		if(showAgainBox != null && ratingBar != null && showAgainBox.getRootView() == ratingBar.getRootView()) {
			showAgainBox = null;
		}
		if(hostActivity == getActivity()) {
			hostActivity = null;
		}
	}

	/**
	 * Builds a plain-text report that is appended to the feedback mail. Any package lookup failure
	 * skips the whole concatenation and returns an empty string.
	 */
	public static String buildDeviceInfo(Activity act) {
		String body = new String();
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		try {
			SharedPreferences sp = act.getSharedPreferences(AppConstants.getPreferencesName(),Context.MODE_MULTI_PROCESS);
			int languageIndex = sp.getInt(AppConstants.languageNumPrefKey, 0);
			String code;
			// Index 0 uses the application locale. Any other index n reads language_codes[n - 1],
			// so index 1 maps to the first code.
			if(languageIndex == 0) {
				code = MusixApplication.locale;
			} else {
				String[] codes = act.getResources().getStringArray(ResourceIds.getArrayId("language_codes"));
				code = codes[languageIndex - 1];
			}

			// Divides the pixel width and height by their dpi to get inches, then takes the
			// hypotenuse as the screen diagonal.
			double diagonal = Math.sqrt(Math.pow(act.getResources().getDisplayMetrics().widthPixels/act.getResources().getDisplayMetrics().xdpi, 2)+ Math.pow(act.getResources().getDisplayMetrics().heightPixels/act.getResources().getDisplayMetrics().ydpi, 2));
			String shorter = "" + diagonal;
			// Keeps one decimal by cutting the string, without rounding: 5.4639 becomes "5.4".
			String diag = shorter.substring(0, shorter.indexOf(".") + 2);

			final String extStor = System.getenv("EXTERNAL_STORAGE");
			final String secStor = System.getenv("SECONDARY_STORAGE");
			final String emuStor = System.getenv("EMULATED_STORAGE_TARGET");

			String watchFolders = "";
			// Joins the watched folders with ":" and strips the leading separator, so {"/a", "/b"}
			// gives "/a:/b" and an empty list gives "".
			for(String folder : MediaDatabase.getInstance(act).getFolderList()) {
				watchFolders = watchFolders + ":" + folder;
			}
			if(watchFolders.length() > 0) {
				watchFolders = watchFolders.substring(1);
			}

			// Storage lines appear only for environment variables that are set, and total RAM only
			// on SDK 16 or later. "Key" is characters 50 to 80 of the first signature's string.
			// "PRO" is added only outside the lite package when the background loader reports the
			// unlock.
			body = body
					+ "\r\n\r\n---------Info--------\r\n"
					+ "Name: MusiX" + "\r\n"
					+ "Version: " + act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName + "\r\n"
					+ "Package: " + act.getPackageName() + "\r\n"
					+ "Locale: " + code + "\r\n"
					+ "Country: " + getSimCountry() + "\r\n"
					+ "Device: " + android.os.Build.BRAND + " " + android.os.Build.MODEL + "\r\n"
					+ "Android: " + android.os.Build.VERSION.RELEASE + "\r\n"
					+ "SDK: " + android.os.Build.VERSION.SDK_INT + "\r\n"
					+ "ROM: " + android.os.Build.DISPLAY + "\r\n"
					+ (extStor != null?"ExtStor: " + extStor + "\r\n":"")
					+ (secStor != null?"SecStor: " + secStor + "\r\n":"")
					+ (emuStor != null?"EmuStor: " + emuStor + "\r\n":"")
					+ "Watch: " + watchFolders + "\r\n"
					+ "Key: " + act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().subSequence(50, 80) + "\r\n"
					+ "Build: " + Build.VERSION.INCREMENTAL + "\r\n"
					+ "VerCode: " + act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode + "\r\n"
					+ "Device:" + android.os.Build.DEVICE + "\r\n"
					+ "Board:" + android.os.Build.BOARD + "\r\n"
					+ "Product:" + android.os.Build.PRODUCT + "\r\n"
					+ "Density: " + act.getResources().getDisplayMetrics().density + "\r\n"
					+ "Dpi: " + act.getResources().getDisplayMetrics().densityDpi + "\r\n"
					+ "Diagonal: " + diag + "\r\n"
					+ "Screen: " + act.getResources().getDisplayMetrics().widthPixels + "x" + act.getResources().getDisplayMetrics().heightPixels + "\r\n"
					+ ((android.os.Build.VERSION.SDK_INT >= 16)?("Total RAM: " + memoryInfo.totalMem + "\r\n"):(""))
					+ "Free RAM: " + memoryInfo.availMem + "\r\n"
					+ "Heap : " + Runtime.getRuntime().maxMemory() + "\r\n"
					+ "Device ID: " + Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID) + "\r\n"
					+ "UUID: " + UUID.randomUUID().toString() + "\r\n"
					+ (act.getApplicationInfo().packageName.equals("com.belnevo.musix.lite") ? ("") : (MainActivity.backgroundLoader != null && MainActivity.backgroundLoader.isProUnlocked() ? "PRO" : ("")));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Returns the SIM country ISO code in upper case, or "--" when it is empty or any exception
	 * occurs.
	 */
	private static String getSimCountry() {
		String localeOld = "--";
		try {
			localeOld = ((TelephonyManager)hostActivity.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
			if(localeOld == null || localeOld.length() == 0) {
				localeOld = "--";
			}
		} catch(Exception e) {
			localeOld = "--";
			e.printStackTrace();
		}
		return localeOld;
	}
}
