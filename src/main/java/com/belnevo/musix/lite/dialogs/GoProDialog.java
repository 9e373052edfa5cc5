/*
 * Builds the upgrade dialog. onCreateDialog inflates a themed layout with a logo, a banner, a
 * heading, a subheading and three image captions. It makes one row open the full app's store page
 * and wraps the layout in a BaseDialog with a close button. setTitle and setCancelableOption store
 * their values in fields, so they are called before the dialog is shown.
 */
package com.belnevo.musix.lite.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.dialogs.BaseDialog;

public class GoProDialog extends DialogFragment {
	
	/**
	 * Defaults to the full-version title resource until setTitle replaces it.
	 */
	private int title = ResourceIds.getStringId("dialog_go_full_title");
	private boolean cancelable = true;
	
    public GoProDialog() {
    }
    
    public void setTitle(int title){
    	// Negative ids are ignored and the previous title is kept, so setTitle(-1) leaves the
    	// default in place.
    	if(title>=0){
    		this.title = title;
    	}
    }
    
    public void setCancelableOption(boolean cancelable){
    	this.cancelable = cancelable;
    }
    
    int pendingAction = 0;
    
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		View goFullLayout = null;
		
			// It is inflated with a null parent and no attachment, so the root's layout params are
			// not applied here, and the builder places the view as its custom content.
			goFullLayout = getActivity().getLayoutInflater().inflate(ResourceIds.getLayoutId("dialog_go_full"), null, false);
			ImageView logo = (ImageView)goFullLayout.findViewById(ResourceIds.getViewId("logo"));
			ThemeBinder.bindImageDrawable(logo, "lite_dialog_logo_pro");
			logo = (ImageView)goFullLayout.findViewById(ResourceIds.getViewId("ivBanner"));
			ThemeBinder.bindImageDrawable(logo, "lite_dialog_banner_pro");
			
			FontTextView fontText = (FontTextView)goFullLayout.findViewById(ResourceIds.getViewId("tvHead"));
			ThemeBinder.bindFontTextView(fontText, "DialogGoFullHeadText");
			fontText = (FontTextView)goFullLayout.findViewById(ResourceIds.getViewId("tvSub"));
			ThemeBinder.bindFontTextView(fontText, "DialogGoFullSubText");
			
			// The three captions are gathered into one array so they can be bound together under a
			// single text style.
			FontTextView[] imgTexts = new FontTextView[3];
			imgTexts[0] = (FontTextView)goFullLayout.findViewById(ResourceIds.getViewId("tvImg1"));
			imgTexts[1] = (FontTextView)goFullLayout.findViewById(ResourceIds.getViewId("tvImg2"));
			imgTexts[2] = (FontTextView)goFullLayout.findViewById(ResourceIds.getViewId("tvImg3"));
			ThemeBinder.bindFontTextViews(imgTexts, "DialogGoFullImgText",goFullLayout);
        
        
        
        LinearLayout goPro = (LinearLayout)goFullLayout.findViewById(ResourceIds.getViewId("go_pro_do_go"));
        	goPro.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the store listing through the market scheme. If no app handles it, the
					// exception is printed and the dialog still closes.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belnevo.musix"));
					try{
					startActivity(intent);
					}catch(ActivityNotFoundException e){
						e.printStackTrace();
					}
					dismiss();
				}
			});
        
        

        View rootView = goFullLayout;

        // pendingAction is reset to 0 each time the dialog is built.
        pendingAction = 0;
        
        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setCustomView(rootView);
        // The negative button only dismisses the dialog, and no positive button is added.
        builder.setNegativeButton(ResourceIds.getStringId("shop_close"), new DialogInterface.OnClickListener() {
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
