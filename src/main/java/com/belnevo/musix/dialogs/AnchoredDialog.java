/*
 * Shows an arbitrary view inside a themed popup dialog that can be pinned to a screen rectangle.
 * showAnchored builds a second AnchoredDialog from the context stored by the one-argument
 * constructor and wraps the view in the spinner_dialog layout. When all four anchor fields are
 * set, it also sizes the window to the anchor's width and 200 dp high, placed at the anchor's left
 * edge. show and dismissAnchored act on that inner dialog once it exists, so callers set the
 * anchors, call showAnchored and then show.
 */
package com.belnevo.musix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class AnchoredDialog extends Dialog {
	/**
	 * Screen-pixel bounds of the anchor; any value below zero means unanchored, which picks the
	 * DialogCustom1 style and skips window placement.
	 */
	int anchorTop = -1, anchorBottom = -1, anchorLeft = -1, anchorRight = -1;
	private Context context;
	/**
	 * Inner dialog that showAnchored creates on each call and that show and dismissAnchored
	 * delegate to.
	 */
	private AnchoredDialog dialog;
	
	public AnchoredDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Leaves the context field null, so showAnchored needs an instance made with the one-argument
	 * constructor.
	 */
	public AnchoredDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
	
	public AnchoredDialog showAnchored(View v) {		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (anchorTop < 0 || anchorBottom < 0 || anchorLeft < 0 || anchorRight < 0) {
        	dialog = new AnchoredDialog(context, ResourceHelper.getStyleId("DialogCustom1"));
        } else {
        	dialog = new AnchoredDialog(context, ResourceHelper.getStyleId("DialogCustom2"));
        }
        View gameView = inflater.inflate(ResourceHelper.getLayoutId("spinner_dialog"), null);        
        dialog.setContentView(gameView);
        
        FrameLayout flParent = (FrameLayout)gameView.findViewById(ResourceHelper.getViewId("listView"));
        // Clears whatever the layout's frame already holds, so only the caller's view fills it.
        flParent.removeAllViews();
        flParent.addView(v, new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT
        		, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        
        LinearLayout mLayout = (LinearLayout)gameView.findViewById(ResourceHelper.getViewId("dialog_layout"));
        ThemeBinder.bindBackgroundDrawable(mLayout, "dialog_bg");
        
        if (anchorTop >= 0 && anchorBottom >= 0 && anchorLeft >= 0 && anchorRight >= 0) {
        	int minHeight = (int)MiscUtils.dpToPx(200, context);
            
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mLayout.getLayoutParams();
            params.height = minHeight;
            params.width = anchorRight - anchorLeft;
            mLayout.setLayoutParams(params);
            
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
        	
            // Open above the anchor when there is not enough room below it
        	int anchorY = anchorBottom;
            // Example: screen height 1920, anchorBottom 1800 and minHeight 600 px leave only 120
            // px below, so the window's top edge becomes anchorTop - 600.
            if (size.y - anchorBottom < minHeight) {
            	anchorY = anchorTop - minHeight;
            }
        	
        	WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

            // TOP|LEFT gravity makes x and y absolute offsets from the screen's top-left corner,
            // matching the anchor coordinates.
            wmlp.gravity = Gravity.TOP | Gravity.LEFT;
            wmlp.height = minHeight;
            wmlp.y = anchorY;
            wmlp.x = anchorLeft;
            wmlp.width = anchorRight - anchorLeft;
            dialog.getWindow().setAttributes(wmlp);
        }
        
        return dialog;
	}
	
	@Override
	public void show() {
		// Before showAnchored has run, this falls back to showing this dialog itself.
		if (dialog != null)
			dialog.show();
		else
			super.show();
	}
	
	public void dismissAnchored() {
		if (dialog != null)
			dialog.dismiss();
	}
}
