/*
 * Shows a text asset in a dialog with an OK button. The asset's first line becomes the title and
 * the remaining lines become the body. setAssetFileName must be called before the dialog is shown.
 * If opening or reading fails, the stack trace is printed and the dialog still opens, with the
 * titleRes title and whatever text had been set.
 */
package com.belnevo.musix.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BigTextDialog extends DialogFragment{
	
	private String assetFileName="";
	/**
	 * Fallback title, kept only when the asset cannot be opened or fails before its first line is
	 * read.
	 */
	private int titleRes = ResourceIds.getStringId("dialog_thanks_title");
		
	public void setTitleRes(int titleRes) {
		this.titleRes = titleRes;
	}

	public void setAssetFileName(String assetFileName)
	{
		this.assetFileName = assetFileName;
	}
	
	@Override
    @TargetApi(12)
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View view = inflater.inflate(ResourceIds.getLayoutId("dialog_big_text"), null, false);
		FontTextView tv = (FontTextView) view.findViewById(ResourceIds.getViewId("dialog_big_text_tv_data"));
		ThemeBinder.bindFontTextView(tv, "DialogBigText");

		InputStream is = null;
		BufferedReader br;
		String line, title = getString(titleRes);

		try {
			is = getActivity().getAssets().open(assetFileName);
			br = new BufferedReader(new InputStreamReader(is));
			StringBuilder text = new StringBuilder();
			// the first line of the asset is the title
			title = br.readLine();
			while((line = br.readLine()) != null){
				// Every line gets a newline back, including the last one. For example, an asset
				// "T\nA\nB" gives the title "T" and the body "A\nB\n".
				text.append(line).append("\n");
			}
			tv.setText(text);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Only the InputStream is closed; the reader wrapping it is never closed separately.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The dialog can also be closed with back or an outside tap, not only with OK.
		setCancelable(true);
		
		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setCustomView(view);
		builder.setPositiveButton(ResourceIds.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

}
