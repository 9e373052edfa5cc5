/*
 * Builds a dialog fragment with a title, a message, an underlined tappable link, a buy button and
 * a later button. The title and message default to resource lookups, and
 * DialogManager.showEndDialog can replace them before show(). onCreateDialog reads them, calls
 * block() on the shared BootScheduler, inflates the layout and assembles everything with
 * BaseDialog.Builder. The buttons do not close the dialog by themselves.
 */
package com.belnevo.musix.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;

import com.belnevo.musix.BootScheduler;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.preference.TopButtonsPreference;

public class EndDialog extends DialogFragment
{
	/**
	 * Resolved when the instance is constructed. A positive id passed to setMessageRes replaces
	 * it.
	 */
	private int messageRes = ResourceHelper.getStringId("dialog_end_message");
	/**
	 * Used only when messageRes is 0 or less. Since setMessageRes rejects such values, that
	 * happens only if the default lookup returned one.
	 */
	private String messageText = "";
	private int titleRes = ResourceHelper.getStringId("dialog_end_title");
	private boolean dismissible = false;

	public EndDialog()
	{
	}

	public void setMessageRes(int messageRes)
	{
		// Ids of 0 or less are ignored and the default stays.
		if (messageRes > 0)
			this.messageRes = messageRes;
	}

	public void setTitleRes(int titleRes)
	{
		// Unlike setMessageRes, 0 is accepted here; only negative ids are ignored.
		if (titleRes >= 0)
			this.titleRes = titleRes;
	}

	public void setDismissible(boolean dismissible)
	{
		this.dismissible = dismissible;
	}

	@TargetApi(12)
	@Override
	public Dialog onCreateDialog(Bundle savedinstance)
	{
		LayoutInflater factory = getActivity().getLayoutInflater();
		// Called every time the dialog is built, which includes re-creation after a configuration
		// change.
		final BootScheduler bs = BootScheduler.getInstance(getContext());
		bs.block();
		// Inflated with no parent because the builder attaches the view as the dialog's custom
		// content.
		View v = factory.inflate(ResourceHelper.getLayoutId("dialog_end"), null, false);

		String endDialogText = "";

		if (messageRes > 0)
			endDialogText = getResources().getString(messageRes);
		else
			endDialogText = messageText;

		FontTextView textView = (FontTextView) v.findViewById(ResourceHelper.getViewId("dialog_yes_no_tv_data"));
		FontTextView liteView = (FontTextView) v.findViewById(ResourceHelper.getViewId("tvLite"));
		ThemeBinder.bindFontTextView(textView, "DialogNormalText");
		ThemeBinder.bindFontTextView(liteView, "AboutSubText");
		SpannableString spanString = new SpannableString(getString(ResourceHelper.getStringId("dialog_end_lite_link")));
		// The span runs from 0 to the full length, so the whole link text is underlined.
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
		liteView.setText(spanString);
		liteView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.lite"));
				try
				{
					// If no app can handle the view intent, startActivity throws. The catch then
					// sends MainActivity's update broadcast and finishes the current activity.
					startActivity(intent);
				}
				catch (Exception e2)
				{
					MainActivity.sendUpdateBroadcast();
					MainActivity.currentActivity.finish();
				}
			}
		});
		textView.setText(endDialogText);
		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
		// With dismiss-on-click off, the buy button leaves the dialog open, and the later button
		// has to call dismiss() itself.
		builder.setDismissOnClick(false);
		builder.setTitle(titleRes);
		builder.setCustomView(v);
		builder.setPositiveButton(ResourceHelper.getStringId("dialog_end_pro"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				TopButtonsPreference.onBuyClicked();
			}
		});
		builder.setNegativeButton(ResourceHelper.getStringId("dialog_please_rate_later"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dismiss();
			}
		});
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}
}
