/*
 * Keeps views in step with the app's theme resources. Each bind method wraps a view and a resource
 * key name in a ResourceHelper.ChangeListener, whose getPositiveButton re-reads that key through
 * ResourceHelper (getDrawable2, getColor2, a style id) and applies it to the view. The method then
 * registers the handler with ResourceHelper.addChangeListener and ties it to the view's window
 * attachment through bindWindowListener. The apply methods do the same work once, synchronously,
 * and the nested ViewBinding subclasses apply or set the value before binding so the view is
 * styled immediately. Style-based methods build a theme on ResourceHelper's active resources, and
 * some fall back to the app package's own style or a fixed default when an attribute is absent.
 */
package com.belnevo.musix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevo.musix.i.ViewBinding;
import com.belnevo.musix.visualizator.SlidingTabLayout;

import java.lang.reflect.Field;

public class ThemeBinder {

    /**
     * Detaching the view removes the handler from ResourceHelper, and attaching passes it to
     * notifyChangeListener with true. addOnAttachStateChangeListener does not fire for the current
     * state, so an already attached view gets no attach callback until it detaches and attaches
     * again. The returned listener is what a caller needs for removeOnAttachStateChangeListener.
     */
    public static View.OnAttachStateChangeListener bindWindowListener(View output, final ResourceHelper.ChangeListener handler){
        View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            ResourceHelper.ChangeListener target = handler;

            @Override
            public void onViewAttachedToWindow(View v) {
                ResourceHelper.notifyChangeListener(target, true);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                ResourceHelper.removeChangeListener(target);
            }
        };

        output.addOnAttachStateChangeListener(listener);
        return listener;
    }


    /**
     * Nothing is set here; ImageViewBinder.createBinding sets the drawable itself before binding. Returns
     * {handler, listener} so a caller can undo both registrations.
     */
    public static Object[] bindImageDrawable(final ImageView output, final String name){
        // The anonymous handler holds the view and key name, so the view stays reachable for as
        // long as the handler is referenced.
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            ImageView target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                target.setImageDrawable(ResourceHelper.getDrawable2(keyName));
            }
        };

        View.OnAttachStateChangeListener listener = bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
        return new Object[]{handler, listener};
    }
    /**
     * Same pattern as bindImageDrawable, with the drawable becoming the list's item selector.
     */
    public static Object[] bindSelectorDrawable(final AbsListView output, final String name){
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            AbsListView target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                target.setSelector(ResourceHelper.getDrawable2(keyName));
            }
        };

        View.OnAttachStateChangeListener listener = bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
        return new Object[]{handler, listener};
    }

    /**
     * Replaces the determinate progress drawable on each change.
     */
    public static Object[] bindProgressDrawable(final ProgressBar output, final String name){
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            ProgressBar target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                target.setProgressDrawable(ResourceHelper.getDrawable2(keyName));
            }
        };

        View.OnAttachStateChangeListener listener = bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
        return new Object[]{handler, listener};
    }

    /**
     * Replaces only the indeterminate drawable, leaving the progress drawable alone.
     */
    public static Object[] bindIndeterminateDrawable(final ProgressBar output, final String name){
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            ProgressBar target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                target.setIndeterminateDrawable(ResourceHelper.getDrawable2(keyName));
            }
        };

        View.OnAttachStateChangeListener listener = bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
        return new Object[]{handler, listener};
    }

    /**
     * setProgressDrawableTiled exists only from API 21, so on older devices the handler is
     * registered but changes nothing.
     */
    public static Object[] bindRatingTiledDrawable(final RatingBar output, final String name){
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            RatingBar target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                if(Build.VERSION.SDK_INT >= 21){
                    target.setProgressDrawableTiled(ResourceHelper.getDrawable2(keyName));
                }
            }
        };

        View.OnAttachStateChangeListener listener = bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
        return new Object[]{handler, listener};
    }

    /**
     * The value comes from getColor2 rather than a drawable lookup and is passed straight to
     * setSelectedIndicatorColors.
     */
    public static Object[] bindIndicatorColors(final SlidingTabLayout output, final String name){
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            SlidingTabLayout target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                target.setSelectedIndicatorColors(ResourceHelper.getColor2(keyName));
            }
        };

        View.OnAttachStateChangeListener listener = bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
        return new Object[]{handler, listener};
    }

    /**
     * Unlike bindBackgroundColor below, this returns the handle pair, so this binding can be
     * undone by the caller.
     */
    public static Object[] bindBackgroundDrawable(final View output, final String name){
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            View target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                target.setBackgroundDrawable(ResourceHelper.getDrawable2(keyName));
            }
        };

        View.OnAttachStateChangeListener listener = bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
        return new Object[]{handler, listener};
    }

    /**
     * Returns nothing, so the caller cannot remove this handler; it leaves ResourceHelper only
     * through the detach callback.
     */
    public static void bindBackgroundColor(final View output, final String name){
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            View target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                target.setBackgroundColor(ResourceHelper.getColor2(keyName));
            }
        };
        bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
    }


    /**
     * Only the left compound drawable is themed, and top, right and bottom are cleared to null on
     * every change; intrinsic bounds size the drawable to its own dimensions.
     */
    public static void bindCompoundDrawables(final TextView output, final String name){
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            TextView target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                target.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawable2(keyName), null, null, null);
            }
        };
        bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
    }


    /**
     * A ColorStateList keeps the theme's per-state colors (pressed, disabled and so on) instead of
     * a single color.
     */
    public static void bindTextColor(final TextView output, final String name){
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            TextView target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                target.setTextColor(ResourceHelper.getColorStateList2(keyName));
            }
        };
        bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
    }


    /**
     * On every change this builds a theme from the style named by the key and pushes text color,
     * highlight, background, cursor and selection handles into the EditText.
     */
    public static void bindEditTextTheme(final Context context, final EditText output, final String name){
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            Context targetContext = context;
            EditText targetEditText = output;
            String keyName = name;

            @Override
            @SuppressLint("ResourceType")
            public void getPositiveButton() {
                // Read by position: 0 text color, 1 cursor, 2 highlight, 3 background, 4 to 6 the
                // center, left and right handles. Colors come from the active style, else from the
                // app package's style for the same key, else opaque black; example: an active
                // style without textColor and an app style with one gives the app value.
                int[] styleAttrs = new int[] {android.R.attr.textColor, android.R.attr.textCursorDrawable, android.R.attr.textColorHighlight, android.R.attr.background, android.R.attr.textSelectHandle, android.R.attr.textSelectHandleLeft, android.R.attr.textSelectHandleRight};

                Resources activeResources;
                try {
                    // If the active resources cannot be resolved, the rest of the method works
                    // from the context's own resources.
                    activeResources = ResourceHelper.getActiveResources();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    activeResources = targetContext.getResources();
                }

                // The fallback source: the same attributes read through the context's theme from
                // the style id the app package gives this key.
                TypedArray arrayAppRes = targetContext.obtainStyledAttributes(ResourceHelper.getStyleIdFromPackage(keyName), styleAttrs);

                Resources.Theme newTheme = activeResources.newTheme();
                newTheme.applyStyle(ResourceHelper.getStyleId(keyName), true);
                TypedArray array = newTheme.obtainStyledAttributes(ResourceHelper.getStyleId(keyName), styleAttrs);

                targetEditText.setTextColor(array.getColor(0, arrayAppRes.getColor(0, 0xff000000)));
                targetEditText.setHighlightColor(array.getColor(2, arrayAppRes.getColor(2, 0xff000000)));

                // getDrawable(3) is null when the style defines no background, which leaves the
                // EditText with no background.
                targetEditText.setBackgroundDrawable(array.getDrawable(3));


                // the cursor and selection handles live in the private Editor, so they are replaced via reflection
                try {
                    Field editorField = TextView.class.getDeclaredField("mEditor");
                    TextView.class.getDeclaredFields();
                    editorField.setAccessible(true);
                    Object editor = editorField.get(targetEditText);
                    // If mEditor is null, getClass throws and the outer catch skips all four
                    // drawables, while the colors and background set above stay applied.
                    Class editorClass = editor.getClass();
                    try{
                        // Each field has its own try, so a missing field skips only that drawable;
                        // the cursor is stored as a one-element Drawable array.
                        Field drawableForCursor = editorClass.getDeclaredField("mCursorDrawable");
                        drawableForCursor.setAccessible(true);
                        drawableForCursor.set(editor, new Drawable[] {array.getDrawable(1)});
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                    try{
                        Field handleCenter = editorClass.getDeclaredField("mSelectHandleCenter");
                        handleCenter.setAccessible(true);
                        handleCenter.set(editor, array.getDrawable(4));
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                    try{
                        Field handleLeft = editorClass.getDeclaredField("mSelectHandleLeft");
                        handleLeft.setAccessible(true);
                        handleLeft.set(editor, array.getDrawable(5));
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                    try{
                        Field handleRight = editorClass.getDeclaredField("mSelectHandleRight");
                        handleRight.setAccessible(true);
                        handleRight.set(editor, array.getDrawable(6));
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The reflection block catches every exception, so both arrays are recycled
                // whether or not the private fields exist.
                array.recycle();
                arrayAppRes.recycle();
            }
        };
        bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
    }


    /**
     * Reads android:button from the style named by the key and clears the background, so only the
     * themed button drawable shows; a style without button leaves the radio with no button
     * drawable.
     */
    public static void applyRadioButtonTheme(Context context, RadioButton output, String keyName){
        int[] styleAttrs = new int[] {android.R.attr.button};
        Resources activeResources;
        try {
            activeResources = ResourceHelper.getActiveResources();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            activeResources = context.getResources();
        }

        Resources.Theme newTheme = activeResources.newTheme();
        newTheme.applyStyle(ResourceHelper.getStyleId(keyName), true);
        TypedArray array = newTheme.obtainStyledAttributes(ResourceHelper.getStyleId(keyName), styleAttrs);

        output.setButtonDrawable(array.getDrawable(0));
        output.setBackgroundDrawable(null);

        array.recycle();
    }

    /**
     * Repeats applyRadioButtonTheme on every change; unlike bindEditTextTheme there is no
     * app-package fallback for missing attributes.
     */
    public static void bindRadioButtonTheme(final Context context, final RadioButton output, final String name){
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            Context targetContext = context;
            RadioButton target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                applyRadioButtonTheme(targetContext, target, keyName);
            }
        };

        bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
    }

    /**
     * Replaces the check button drawable itself rather than a compound drawable.
     */
    public static void bindCheckBoxButtonDrawable(final CheckBox output, final String name) {
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            CheckBox target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                target.setButtonDrawable(ResourceHelper.getDrawable2(keyName));
            }
        };

        bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
    }
    /**
     * Puts the themed drawable on the right, clears the other three sides and leaves the check
     * button drawable untouched.
     */
    public static void bindCheckBoxCompoundDrawable(final CheckBox output, final String name) {
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            CheckBox target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                target.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourceHelper.getDrawable2(keyName), null);
            }
        };

        bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
    }

    /**
     * Any exception is caught and printed, so the list is unchanged when the scroller or a field
     * is absent. Example: if fast scrolling was never enabled, the field read yields null, setting
     * an instance field on null throws, and nothing is changed.
     */
    public static void applyFastScrollerThumb(AbsListView output, String keyName) {
        try {
            Field fScrollField;

            // the private fast scroller field has a different name from API 21 on
            if(Build.VERSION.SDK_INT >= 21) {
                fScrollField = AbsListView.class.getDeclaredField("mFastScroll");
            } else {
                fScrollField = AbsListView.class.getDeclaredField("mFastScroller");
            }
            fScrollField.setAccessible(true);

            Object fastScroller = fScrollField.get(output);

            // From API 19 the scroller also holds an ImageView for the thumb, so both the stored
            // drawable and that view are updated, each with its own getDrawable2 call.
            if(Build.VERSION.SDK_INT >= 19) {
                // Fields are looked up on the declared type of the scroller field, not on the
                // runtime class of the stored object.
                Field thumb = fScrollField.getType().getDeclaredField("mThumbDrawable");
                thumb.setAccessible(true);
                thumb.set(fastScroller, ResourceHelper.getDrawable2(keyName));

                Field thumbImage = fScrollField.getType().getDeclaredField("mThumbImage");
                thumbImage.setAccessible(true);
                ((ImageView) thumbImage.get(fastScroller)).setImageDrawable(ResourceHelper.getDrawable2(keyName));

            } else {
                // Below API 19 only the stored thumb drawable is replaced.
                Field thumb = fScrollField.getType().getDeclaredField("mThumbDrawable");
                thumb.setAccessible(true);
                Drawable drawable = (Drawable) thumb.get(fastScroller);

                thumb.set(fastScroller, ResourceHelper.getDrawable2(keyName));
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Changes go through applyFastScrollerThumb, so they reach the list only when that reflection
     * succeeds.
     */
    public static Object[] bindFastScrollerThumb(final AbsListView output, final String name){
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            AbsListView target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                applyFastScrollerThumb(target, keyName);
            }
        };

        View.OnAttachStateChangeListener listener = bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
        return new Object[]{handler, listener};
    }

    public static void bindDividerDrawable(final ListView output, final String name){
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            ListView target = output;
            String keyName = name;

            @Override
            public void getPositiveButton() {
                target.setDivider(ResourceHelper.getDrawable2(keyName));
            }
        };

        bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
    }

    /**
     * Reads progressDrawable (index 0) and thumb (index 1) from the style named by the key; either
     * becomes null when the style lacks it, because there is no app-package fallback here.
     */
    public static void bindSeekBarTheme(final Context context, final SeekBar output, final String name){
        ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            Context targetContext = context;
            SeekBar targetSeekBar = output;
            String keyName = name;

            @Override
            @SuppressLint("ResourceType")
            public void getPositiveButton() {
                Resources activeResources;
                try {
                    activeResources = ResourceHelper.getActiveResources();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    activeResources = targetContext.getResources();
                }

                Resources.Theme newTheme = activeResources.newTheme();
                newTheme.applyStyle(ResourceHelper.getStyleId(keyName), true);
                TypedArray array = newTheme.obtainStyledAttributes(ResourceHelper.getStyleId(keyName), new int[]{android.R.attr.progressDrawable, android.R.attr.thumb});

                targetSeekBar.setProgressDrawable(array.getDrawable(0));
                targetSeekBar.setThumb(array.getDrawable(1));

                array.recycle();
            }
        };
        bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
    }

    /**
     * Drawable-only variant: the progress drawable comes from getDrawable2 and the thumb is left
     * as it is.
     */
    public static void bindSeekBarProgressDrawable(final SeekBar output, final String name){
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            SeekBar target = output;
            String keyName = name;

            @Override
            @SuppressLint("ResourceType")
            public void getPositiveButton() {
                target.setProgressDrawable(ResourceHelper.getDrawable2(keyName));
            }
        };
        bindWindowListener(output, handler);
        ResourceHelper.addChangeListener(handler);
    }

    /**
     * The single view also serves as the root whose attachment controls the binding; a null view
     * makes the result null.
     */
    public static Object[] bindFontTextView(FontTextView output, String keyName) {
        return bindFontTextViews(new FontTextView[]{ output }, keyName, output);
    }

    /**
     * Empty arrays or arrays of only nulls register nothing and return null; example: {null, tv}
     * counts one real view and binds. The shallow clone keeps later edits to the caller's array
     * from changing which views are themed, and the attach listener sits on rootView, so the whole
     * group unregisters when that root detaches.
     */
    public static Object[] bindFontTextViews(final FontTextView [] output, final String name, View rootView) {
        int realViews = 0;
        for(FontTextView item : output) {
            if(item != null) {
                realViews++;
            }
        }
        if(realViews == 0) {
            return null;
        }
        final ResourceHelper.ChangeListener handler = new ResourceHelper.ChangeListener() {
            FontTextView[] target = output.clone();
            String keyName = name;

            @Override
            @SuppressLint("ResourceType")
            public void getPositiveButton() {
                applyFontTextViews(target, keyName);
            }
        };
        View.OnAttachStateChangeListener listener = bindWindowListener(rootView, handler);
        ResourceHelper.addChangeListener(handler);
        return new Object[]{handler, listener};
    }

    public static void applyFontTextView(FontTextView output, String keyName) {
        applyFontTextViews(new FontTextView[]{ output }, keyName);
    }

    /**
     * Unlike the EditText binder, this returns without touching any view when the active resources
     * are unavailable. Each attribute comes from the active style, else from the app's own style
     * for the key, else a fixed default.
     */
    public static void applyFontTextViews(FontTextView[] output, String keyName) {
        Resources activeResources;
        try {
            activeResources = ResourceHelper.getActiveResources();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // Read by position: 0 font family, 1 text style, 2 color, 3 size, 4 shadow color, 5 and 6
        // shadow offsets, 7 shadow radius.
        int[] styleAttrs = new int[] { android.R.attr.fontFamily, android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.textSize, android.R.attr.shadowColor, android.R.attr.shadowDx, android.R.attr.shadowDy, android.R.attr.shadowRadius };

        // The app-package style is read through ResourceHelper.appContext, so that context must be
        // set before any call.
        Resources.Theme newThemeApp = ResourceHelper.appContext.getResources().newTheme();
        newThemeApp.applyStyle(ResourceHelper.getStyleIdFromPackage(keyName), true);
        TypedArray arrayApp = newThemeApp.obtainStyledAttributes(ResourceHelper.getStyleIdFromPackage(keyName), styleAttrs);

        Resources.Theme newTheme = activeResources.newTheme();
        newTheme.applyStyle(ResourceHelper.getStyleId(keyName), true);
        TypedArray array = newTheme.obtainStyledAttributes(ResourceHelper.getStyleId(keyName), styleAttrs);

        for(FontTextView item : output) {
            if(item != null) {
                // The font falls back from the active style to the app style, and finally to
                // "sans-serif".
                String font = array.getString(0);
                if(font == null) {
                    font = arrayApp.getString(0);
                }
                if(font == null) {
                    font = "sans-serif";
                }
                // setShadowLayer takes radius, dx, dy and color, hence the index order 7, 5, 6, 4;
                // when neither style defines them, all are 0, and a radius of 0 removes the
                // shadow.
                item.setShadowLayer(array.getFloat(7, arrayApp.getFloat(7, 0f)), array.getFloat(5, arrayApp.getFloat(5, 0f)), array.getFloat(6, arrayApp.getFloat(6, 0f)), array.getInt(4, arrayApp.getInt(4, 0)));
                item.setFont(font, array.getInt(1, arrayApp.getInt(1, 0)));
                int textColor = array.getColor(2, arrayApp.getColor(2, 0));
                // A color of 0 means neither style gave one, so the view keeps its current color;
                // a style asking for fully transparent 0 is skipped the same way.
                if(textColor != 0) {
                    item.setTextColor(textColor);
                }
                // getDimension already converts to pixels, so the size is set in PX to avoid
                // scaling twice; example: 16sp at a scaled density of 2 gives 32, applied as 32
                // px.
                item.setTextSize(TypedValue.COMPLEX_UNIT_PX, array.getDimension(3, arrayApp.getDimension(3, ResourceHelper.defaultTextSize)));
            }
        }

        array.recycle();
        arrayApp.recycle();
    }

    public static void applyFontCheckedTextView(FontCheckedTextView output, String keyName) {
        applyFontCheckedTextViews(new FontCheckedTextView[]{ output }, keyName);
    }

    /**
     * Same lookup as applyFontTextViews over four attributes only (font family, style, color,
     * size), so no shadow is set.
     */
    public static void applyFontCheckedTextViews(FontCheckedTextView[] output, String keyName) {
        Resources activeResources;
        try {
            activeResources = ResourceHelper.getActiveResources();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        int[] styleAttrs = new int[] { android.R.attr.fontFamily, android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.textSize };

        Resources.Theme newThemeApp = ResourceHelper.appContext.getResources().newTheme();
        newThemeApp.applyStyle(ResourceHelper.getStyleIdFromPackage(keyName), true);
        TypedArray arrayApp = newThemeApp.obtainStyledAttributes(ResourceHelper.getStyleIdFromPackage(keyName), styleAttrs);

        Resources.Theme newTheme = activeResources.newTheme();
        newTheme.applyStyle(ResourceHelper.getStyleId(keyName), true);
        TypedArray array = newTheme.obtainStyledAttributes(ResourceHelper.getStyleId(keyName), styleAttrs);

        for(FontCheckedTextView item : output) {
            if(item != null) {
                String font = array.getString(0);
                if(font == null) {
                    font = arrayApp.getString(0);
                }
                if(font == null) {
                    font = "sans-serif";
                }
                item.setFont(font, array.getInt(1, arrayApp.getInt(1, 0)));
                int textColor = array.getColor(2, arrayApp.getColor(2, 0));
                if(textColor != 0) {
                    item.setTextColor(textColor);
                }
                item.setTextSize(TypedValue.COMPLEX_UNIT_PX, array.getDimension(3, arrayApp.getDimension(3, ResourceHelper.defaultTextSize)));
            }
        }

        array.recycle();
        arrayApp.recycle();
    }


    /**
     * createBinding sets the current font at once, then binds, so the view is styled before any change
     * notification arrives.
     */
    public static class FontTextViewBinder extends ViewBinding<FontTextView> {
        public FontTextViewBinder(FontTextView view, String keyName) {
            super(view, keyName);
        }

        public FontTextViewBinder(FontTextView view) {
            super(view);
        }

        @Override
        public Object[] createBinding(FontTextView view, String keyName) {
            // A null view gets no binding: the apply step skips null items, and bindFontTextView
            // returns null, which createBinding passes on.
            applyFontTextView(view, keyName);
            return bindFontTextView(view, keyName);
        }
    }

    /**
     * createBinding sets the current thumb at once, then binds it for later changes.
     */
    public static class AbsListViewBinder extends ViewBinding<AbsListView> {
        public AbsListViewBinder(AbsListView view, String keyName) {
            super(view, keyName);
        }

        @Override
        public Object[] createBinding(AbsListView view, String keyName) {
            // If the reflection fails the thumb stays as it was, but the handler is still bound
            // and retries on each change.
            applyFastScrollerThumb(view, keyName);
            return bindFastScrollerThumb(view, keyName);
        }
    }

    /**
     * createBinding sets the drawable at once, because bindImageDrawable itself sets nothing.
     */
    public static class ImageViewBinder extends ViewBinding<ImageView> {
        public ImageViewBinder(ImageView view, String keyName) {
            super(view, keyName);
        }

        public ImageViewBinder(ImageView view) {
            super(view);
        }

        @Override
        public Object[] createBinding(ImageView view, String keyName) {
            view.setImageDrawable(ResourceHelper.getDrawable2(keyName));
            return bindImageDrawable(view, keyName);
        }
    }

    /**
     * Keeps an icon (a sidebar button, a header icon) showing the theme's drawable of the name
     * last bound: bind(name) changes the icon, unbind() stops following the theme.
     */
    public static class ThemeIconHelper extends ImageViewBinder {
        public ThemeIconHelper(ImageView view, String keyName) {
            super(view, keyName);
        }

        public ThemeIconHelper(ImageView view) {
            super(view);
        }
    }
}
