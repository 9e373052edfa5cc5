/*
 * Builds a themed dialog from the "base_dialog" layout. The Builder's setters only store text, an
 * icon, listeners and views, and create() reads them once. create() inflates the layout, applies
 * theme backgrounds and fonts through ThemeBinder, fills or hides the header, buttons, message and
 * custom area, and wires each button to its stored listener. Setters called after create() do not
 * change a dialog that is already built. show() builds the dialog on its first call and shows that
 * same instance on later calls.
 */
package com.belnevo.musix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;

/**
 * The dialog class only passes the context and theme to Dialog; all layout work happens in
 * Builder.create().
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		protected Context context;
		private String negativeText;
		private String positiveText;
		private String title;
		private String message;
		private Drawable icon;
		/**
		 * Both flags default to true: the header stays visible, and a button click dismisses the
		 * dialog after its listener runs.
		 */
		private boolean showHeader = true;
		private boolean dismissOnClick = true;

		/**
		 * When this is null, create() keeps the header children that the layout defines; otherwise
		 * they are replaced by this view.
		 */
		private View contentView = null;
		private View customView;
		/**
		 * Assigned by create() and checked by show() to decide whether a build is still needed;
		 * the button handlers pass it to the listeners.
		 */
		protected BaseDialog dialog;

		LinearLayout topPanel;
		LinearLayout backgroundLayout;
		private Button positiveButton;
		private Button negativeButton;

		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Returns void, so it cannot be chained. The click handlers read the flag when a button is
		 * pressed, so changing it after create() still affects later clicks.
		 */
		public void setDismissOnClick(boolean ishis) {
			this.dismissOnClick = ishis;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * The drawable is looked up by name through ResourceIds when this is called. If the lookup
		 * gives null, create() leaves the icon view as the layout defines it.
		 */
		public Builder setIcon(String resName) {
		    this.icon = ResourceIds.getDrawable2(resName);
			return this;
		}

		/**
		 * The int overloads turn a resource id into text through context.getText and cast it to
		 * String. The resource must therefore be plain text, because styled text comes back as a
		 * CharSequence that is not a String.
		 */
		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		public Builder setShowHeader(boolean _showHeader) {
			this.showHeader = _showHeader;
			return this;
		}

		public Builder setTitle(int _title) {
			this.title = (String) context.getText(_title);
			return this;
		}

		public Builder setTitle(String _title) {
			this.title = _title;
			return this;
		}

		public Builder setCustomView(View v) {
			this.customView = v;
			return this;
		}

		/**
		 * Stores the label and listener. A null listener still shows the button but attaches no
		 * click handler, so tapping it neither calls back nor dismisses.
		 */
		public Builder setPositiveButton(int positiveButtonText,
				OnClickListener listener) {
			this.positiveText = (String) context.getText(positiveButtonText);
			this.positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				OnClickListener listener) {
			this.positiveText = positiveButtonText;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				OnClickListener listener) {
			this.negativeText = (String) context.getText(negativeButtonText);
			this.negativeListener = listener;
			return this;
		}

		/**
		 * Both getters return null until create() has run with that button's text set.
		 */
		public Button getPositiveButton() {
			return positiveButton;
		}

		public Button getNegativeButton() {
			return negativeButton;
		}
		
		// replaces the contents of the header panel
		public void setContentView(View view){
			contentView = view; 
		}

		public BaseDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each call builds a new dialog and overwrites the field, so calling create() again
            // gives a separate instance.
            dialog = new BaseDialog(context, ResourceIds.getStyleId("DialogCustom1"));
			View layout = inflater.inflate(ResourceIds.getLayoutId("base_dialog"), null);
			
			dialog.setContentView(layout);

            backgroundLayout = (LinearLayout) layout
                    .findViewById(ResourceIds.getViewId("llDialogBg"));
            ThemeBinder.bindBackgroundDrawable(backgroundLayout, "dialog_bg");

			topPanel = (LinearLayout) layout.findViewById(ResourceIds.getViewId("topPanel"));

            // The custom header is swapped in before the visibility check, so setShowHeader(false)
            // hides it together with the rest of the panel.
            if (contentView != null){
            	topPanel.removeAllViews();
            	topPanel.addView(contentView);
            }
            
			if (!showHeader) {
				topPanel.setVisibility(View.GONE);
			}else{
				ThemeBinder.bindBackgroundDrawable(topPanel, "dialog_header");
			}

			FontTextView textView = ((FontTextView) layout.findViewById(ResourceIds.getViewId("alertTitle")));
			textView.setText(title);
			ThemeBinder.bindFontTextView(textView, "DialogHeadText");

			// The negative button uses the "button1" view and reports BUTTON2 to its listener. The
			// positive button uses "button2" and reports BUTTON1.
			if (negativeText != null) {
				negativeButton = ((Button) layout.findViewById(ResourceIds.getViewId("button1")));
				ThemeBinder.bindTextColor(negativeButton, "pref_button_selector");
				ThemeBinder.bindBackgroundDrawable((View)negativeButton, "dialog_btn_selector");
				negativeButton.setText(negativeText);
				if (negativeListener != null) {
					((Button) layout.findViewById(ResourceIds.getViewId("button1")))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// The listener runs first, and only then is the dialog
									// dismissed, so the listener still sees an open dialog.
									negativeListener.onClick(dialog, DialogInterface.BUTTON2);
									if (dismissOnClick)
										dialog.dismiss();
								}
							});
				}
			} else {
				layout.findViewById(ResourceIds.getViewId("button1")).setVisibility(View.GONE);
			}

			if (positiveText != null) {
				positiveButton = ((Button) layout.findViewById(ResourceIds.getViewId("button2")));
				ThemeBinder.bindBackgroundDrawable((View)positiveButton, "dialog_btn_selector");
				ThemeBinder.bindTextColor(positiveButton, "pref_button_selector");
				positiveButton.setText(positiveText);
				if (positiveListener != null) {
					((Button) layout.findViewById(ResourceIds.getViewId("button2")))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									positiveListener.onClick(dialog, DialogInterface.BUTTON1);
									if (dismissOnClick)
										dialog.dismiss();
								}
							});
				}
			} else {
				layout.findViewById(ResourceIds.getViewId("button2")).setVisibility(View.GONE);
			}

			// The spacer between the buttons stays only when both labels are set; with one button
			// or none it is removed from the layout.
			if (positiveText == null || negativeText == null) {
				layout.findViewById(ResourceIds.getViewId("middle_spacer")).setVisibility(
						View.GONE);
			}

			// A message takes precedence: if both a message and a custom view are set, the custom
			// panel is hidden and the custom view is never added. If neither is set, both panels
			// stay as the layout defines them.
			if (message != null) {
				FontTextView messageView = ((FontTextView) layout.findViewById(ResourceIds.getViewId("message")));
				messageView.setText(message);
				ThemeBinder.bindFontTextView(messageView, "DialogNormalText");
				((FrameLayout) layout.findViewById(ResourceIds.getViewId("customPanel"))).setVisibility(View.GONE);
			} else if (customView != null) {
				((LinearLayout) layout.findViewById(ResourceIds.getViewId("contentPanel")))
						.setVisibility(View.GONE);
				((FrameLayout) layout.findViewById(ResourceIds.getViewId("custom"))).removeAllViews();
				((FrameLayout) layout.findViewById(ResourceIds.getViewId("custom"))).addView(
						customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			// The icon view is only made visible when an icon resolved; otherwise it keeps the
			// layout's own visibility.
			if (icon != null) {
				((ImageView) layout.findViewById(ResourceIds.getViewId("icon"))).setImageDrawable(icon);
				((ImageView) layout.findViewById(ResourceIds.getViewId("icon"))).setVisibility(View.VISIBLE);
			}
			
			return dialog;
		}

		/**
		 * Builds the dialog lazily, so builder settings must be complete before the first show()
		 * or create().
		 */
		public void show(){
			if (dialog == null){
				create();
			}
			dialog.show();
		}
	}
}
