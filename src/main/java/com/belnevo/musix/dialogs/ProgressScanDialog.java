/*
 * Shows the progress of a scan in a dialog that cannot be cancelled: a percentage bar, the current
 * track, a counter, and running totals of added and removed tracks. onCreateDialog builds the view
 * through BaseDialog.Builder and keeps its child views in fields. The update methods write to
 * those fields, so they can run only after the dialog has been created. setIndeterminate and
 * setCurrentTrack are read only while the dialog is built, so they must be called before that. The
 * OK button starts disabled. enableOk turns it on and stores a context, and closeDialog later
 * finishes that context as a FolderPickerActivity.
 */
package com.belnevo.musix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.equalizer.ProgressScanSeekBar;
import com.belnevo.musix.folderstree.FolderPickerActivity;

public class ProgressScanDialog extends DialogFragment
{
    private FontTextView trackText;
    private FontTextView percentText;
		private FontTextView counterText;
		private FontTextView addedText;
		private FontTextView removedText;
    private ProgressScanSeekBar progressBar;
    private Dialog dialog;
    private Context context = null;
    private boolean indeterminate = false;
    private String currentTrack = "";
    private Button okButton;
    private ProgressBar spinner;
		
		/**
		 * Running totals. addAdded and addRemoved add to them, while setAddedCount and
		 * setRemovedCount overwrite them.
		 */
		private  int addedCount;
		private  int removedCount;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
		
		LayoutInflater factory = (LayoutInflater) this.getActivity().getLayoutInflater();
		final View view = factory.inflate(ResourceHelper.getLayoutId("dialog_progress_scan"), null, false);
        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setTitle(getString(ResourceHelper.getStringId("progress_dialog_scan_title")));
        builder.setIcon("lib_icon_folder");
	    builder.setCustomView(view);
        builder.setPositiveButton(ResourceHelper.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                closeDialog();
            }
        });
        dialog = builder.create();
        // The button found in the created dialog gets the themed background. The field is then
        // reassigned from the builder's positive button, and that button is the one disabled
        // below.
        okButton = (Button) dialog.findViewById(ResourceHelper.getViewId("button1"));
        ThemeBinder.bindBackgroundDrawable((View) okButton, "dialog_btn_selector");
        // Both the fragment and its dialog refuse back-press and outside-touch cancels, so the OK
        // button, once enableOk has run, is the way out.
        setCancelable(false);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        okButton = builder.getPositiveButton();
		okButton.setEnabled(false);
        counterText = (FontTextView) view.findViewById(ResourceHelper.getViewId("dialog_scan_tv_counter"));
        percentText = (FontTextView) view.findViewById(ResourceHelper.getViewId("dialog_scan_tv_percents"));
				ThemeBinder.bindFontTextView(percentText, "DialogScanPercentText");
		trackText = (FontTextView) view.findViewById(ResourceHelper.getViewId("dialog_scan_tv_track"));
		// Applied only when setCurrentTrack supplied a non-empty name before creation; otherwise
		// the view keeps its layout visibility.
		if(currentTrack.length()>0){
			trackText.setText(currentTrack);
			trackText.setVisibility(View.VISIBLE);
		}
		addedText = (FontTextView) view.findViewById(ResourceHelper.getViewId(("dialog_scan_tv_added")));
		removedText = (FontTextView) view.findViewById(ResourceHelper.getViewId("dialog_scan_tv_removed"));	
		
		FontTextView[] textViews = {counterText, trackText, addedText, removedText};
		ThemeBinder.bindFontTextViews(textViews, "DialogScanText", view);
        progressBar = (ProgressScanSeekBar) view.findViewById(ResourceHelper.getViewId("dialog_scan_pb"));
		// The range 0 to 100 matches the integer percent strings that updatePercent passes in.
		progressBar.setMaximum(100);
        progressBar.setProgress(0);
        spinner = (ProgressBar) view.findViewById(ResourceHelper.getViewId("indeterminateProgressBar"));
		ThemeBinder.bindIndeterminateDrawable(spinner, "custom_spinner");
		// The spinner is shown at creation only if setIndeterminate(true) was called before.
		if(indeterminate){
			spinner.setVisibility(View.VISIBLE);			
		}
        return dialog;
    }

    /**
     * Takes an integer percent as a decimal string, or an empty string. For example, "42" moves
     * the bar to 42, shows "42 %" and hides the spinner. "100" fills the bar but keeps the spinner
     * visible. "" hides the bar and shows only the spinner. A non-numeric string makes parseInt
     * throw NumberFormatException.
     */
    public void updatePercent(String percent)
    {
        int iPercent = 0;

        if (percent.length() > 0) {
            iPercent = Integer.parseInt(percent);
        }


        if(percent.length()>0 && iPercent == 100){
            progressBar.setProgressAndThumb(iPercent);
            percentText.setText(percent+" %");
            progressBar.setVisibility(View.VISIBLE);
            percentText.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);

        }
        else if(percent.length()>0){
            progressBar.setProgressAndThumb(iPercent);
            percentText.setText(percent + " %");
            progressBar.setVisibility(View.VISIBLE);
            percentText.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);

        }else{
            progressBar.setVisibility(View.GONE);
            // INVISIBLE rather than GONE, so the percent label keeps its space in the layout.
            percentText.setVisibility(View.INVISIBLE);
            spinner.setVisibility(View.VISIBLE);

        }
    }
    public void setIndeterminate(boolean b)
    {
        indeterminate = b;
    }
    public void setCurrentTrack(String s)
    {
        currentTrack = s;
    }
		
		public void setSpinnerVisible(boolean visible){
			spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		
		public void setTrackText(String text){
			trackText.setText(text);
			trackText.setVisibility(text.length()==0 ? View.GONE : View.VISIBLE);
		}
		
		public void setCounterText(String text){
			counterText.setText(text);
			counterText.setVisibility(text.length()==0 ? View.GONE : View.VISIBLE);
		}		
		/**
		 * Adds n to the running total and redraws it through setAddedCount, so the label and the
		 * field stay in step.
		 */
		public void addAdded(int n, boolean hidden){
			addedCount+=n;
			setAddedCount(addedCount);
		}
		
		public void setAddedCount(int count){
			addedCount=count;
			String added = String.valueOf(count);
			addedText.setText(getString(ResourceHelper.getStringId("added_tracks"))+added);			
			// The label is hidden while the total is 0. For example, after addAdded(3, …) from 0
			// it shows the added_tracks string followed by "3".
			addedText.setVisibility(added.length()==0 || added.equals("0") ? View.GONE : View.VISIBLE);			
		}
		
		/**
		 * Adds n to the removed total and redraws it through setRemovedCount.
		 */
		public void addRemoved(int n, boolean hidden){
			removedCount+=n;
			setRemovedCount(removedCount);
		}
		
		public void setRemovedCount(int count){
			removedCount=count;
			String removed = String.valueOf(count);
			removedText.setText(getString(ResourceHelper.getStringId("removed_tracks"))+removed);			
			removedText.setVisibility(removed.length()==0 || removed.equals("0") ? View.GONE : View.VISIBLE);						
		}
    /**
     * Ends the busy state and stores the context that closeDialog will finish.
     */
    public void enableOk(Context context){
        spinner.setVisibility(View.GONE);
        okButton.setEnabled(true);
        this.context = context;
    }
    /**
     * Dismisses the dialog, then finishes the stored context. If that context is not a
     * FolderPickerActivity, the cast throws and the exception is only printed.
     */
    public void closeDialog()
    {
        if(dialog != null)dialog.dismiss();

        try{
            if(context != null){
                ((FolderPickerActivity)context).finish();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Cleared so that a second call skips the dismiss.
        dialog = null;
    }
}
