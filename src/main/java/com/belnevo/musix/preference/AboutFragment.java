/*
 * Builds an about screen whose layout, view ids, strings and animations are all looked up by name
 * through ResourceHelper, then styled through ThemeBinder and TopBarStyler. onCreate caches the
 * hosting activity, and both onCreateView and the touch listener use that cached value for the
 * package-info lookup and for loading animations, so onCreate must run before either of them. The
 * top bar shares the pressedGlow field with PressGlowListener to show a press glow, and a click on
 * it goes back. The other rows open a license dialog, a browser, or a rate dialog, each reached
 * through static fields of MainActivity.
 */
package com.belnevo.musix.preference;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.dialogs.BigTextDialog;
import com.belnevo.musix.i.TopBarStyler;

public class AboutFragment extends Fragment {

    /**
     * Glow image drawn over the top bar. onCreateView assigns it and PressGlowListener shows and
     * hides it, so touch handling only works once the view has been created.
     */
    ImageView pressedGlow;
    /**
     * Set in onCreate and null before that. PressGlowListener and the version lookup in
     * onCreateView both dereference it.
     */
    Activity activity;

    /**
     * The arguments bundle stays empty, and nothing in this class reads it back.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot set to false, because the Fragment framework attaches the
        // returned view to the container itself.
        View aboutView = inflater.inflate(ResourceHelper.getLayoutId("fragment_about"), container, false);
        ViewGroup topBar = (ViewGroup) aboutView.findViewById(ResourceHelper.getViewId("about_topbar"));
        TopBarStyler.styleTopBar(topBar, "top_bar_settings");
        ThemeBinder.bindBackgroundDrawable(aboutView.findViewById(ResourceHelper.getViewId("llBackground")), "background");
        ThemeBinder.bindImageDrawable((ImageView) aboutView.findViewById(ResourceHelper.getViewId("ivDivider1")), "menu_divider");
        ThemeBinder.bindImageDrawable((ImageView) aboutView.findViewById(ResourceHelper.getViewId("ivDivider2")), "menu_divider");
        ThemeBinder.bindImageDrawable((ImageView) aboutView.findViewById(ResourceHelper.getViewId("ivDivider3")), "menu_divider");
        ThemeBinder.bindImageDrawable((ImageView) aboutView.findViewById(ResourceHelper.getViewId("ivDivider4")), "menu_divider");
        ThemeBinder.bindImageDrawable((ImageView) aboutView.findViewById(ResourceHelper.getViewId("ivDivider5")), "menu_divider");
        ThemeBinder.bindFontTextView((FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tv_about_name")), "AboutNameText");
        ThemeBinder.bindFontTextView((FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvCopyright")), "AboutCopyrightText");

        // Five views share the header style. One of them is about_license_text, which is also the
        // clickable license row wired further down, so a style change here affects that row too.
        ThemeBinder.bindFontTextViews(new FontTextView[]{
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvHead1")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvHead2")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvHead3")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("about_license_text")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvHead5"))}, "AboutHeaderText", aboutView);

        // The seven language labels and the seven translator names that follow are each bound as
        // one group, with one style per group.
        ThemeBinder.bindFontTextViews(new FontTextView[]{
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvTransLang1")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvTransLang2")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvTransLang3")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvTransLang4")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvTransLang5")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvTransLang6")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvTransLang7"))}, "AboutTranslateLangText", aboutView);

        ThemeBinder.bindFontTextViews(new FontTextView[]{
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvTransPerson1")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvTransPerson2")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvTransPerson3")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvTransPerson4")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvTransPerson5")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvTransPerson6")),
                (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tvTransPerson7"))}, "AboutTranslatePersonText", aboutView);
		((FontTextView) aboutView.findViewById(ResourceHelper.getViewId("topbar_tv_title"))).setText(getResources().getString(ResourceHelper.getStringId("about_topbar_title")));


        // The whole top bar layout is the touch and click target, not just the glow image inside
        // it.
        RelativeLayout upperPanel = (RelativeLayout) aboutView.findViewById(ResourceHelper.getViewId("topbar_layout"));
        pressedGlow = (ImageView) aboutView.findViewById(ResourceHelper.getViewId("topbar_pressed_glow"));
        // This listener returns false, so the same tap still reaches the click listener set next,
        // and both run on one press.
        upperPanel.setOnTouchListener(new PressGlowListener());
        upperPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap on the top bar behaves like the system back button, so whatever back
                // handling the host activity has also applies here.
                getActivity().onBackPressed();

            }
        });
        FontTextView fonttv2 = (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tv_about_site"));
        SpannableString content1 = new SpannableString(getString(ResourceHelper.getStringId("about_site_adress")));
        // The underline covers the whole string, from index 0 to its length. An empty string gives
        // a zero-length span, which draws nothing.
        content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
        fonttv2.setText(content1);

        FontTextView fonttv3 = (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("tv_about_contact"));
        // Both link lines get the same style. fonttv2 already has its text at this point, and
        // fonttv3 gets its text right after.
        ThemeBinder.bindFontTextViews(new FontTextView[]{fonttv2, fonttv3}, "AboutSubText", aboutView);
        SpannableString content2 = new SpannableString(getString(ResourceHelper.getStringId("about_contact_adress")));
        content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
        fonttv3.setText(content2);

        FontTextView versionTV = (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("about_version_text"));
        ThemeBinder.bindFontTextView(versionTV, "AboutVersionText");
        try {
            // Appends the version to the text from the layout. For example, a label "Version" with
            // versionName "2.1" and versionCode 45 becomes "Version 2.1 (45)". The package info is
            // fetched twice for the same package name. If NameNotFoundException is thrown, the
            // label keeps its layout text.
            versionTV.setText(versionTV.getText()+" "+activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName+" ("+activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionCode+")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        FontTextView aboutProMarker = (FontTextView) aboutView.findViewById(ResourceHelper.getViewId("about_pro_marker"));
        ThemeBinder.bindFontTextView(aboutProMarker, "AboutProText");
        // The pro marker is hidden only when the loader exists and reports pro as locked. If
        // backgroundLoader is null, the marker stays visible.
        if(MainActivity.backgroundLoader!=null) {
            if (!MainActivity.backgroundLoader.isProUnlocked()) {
                aboutProMarker.setVisibility(View.GONE);
            }
        }

        TextView licText = (TextView)aboutView.findViewById(ResourceHelper.getViewId("about_license_text"));
        licText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the bundled license.txt asset under the library-license title, through
                // MainActivity's shared fragment manager.
                BigTextDialog tp = new BigTextDialog();
                tp.setTitleRes(ResourceHelper.getStringId("about_lib_license"));
                tp.setAssetFileName("license.txt");
                tp.show(MainActivity.fragmentManager, "tag_thanks_buy_dialog");
            }
        });
        LinearLayout aboutSiteAdress = (LinearLayout) aboutView.findViewById(ResourceHelper.getViewId("ll_about_site"));
        aboutSiteAdress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the fixed site address in whatever app handles ACTION_VIEW. If no app
                // handles it, startActivity throws ActivityNotFoundException, and nothing here
                // catches that.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://www.vendor.example"));
                startActivity(browserIntent);

            }
        });

        LinearLayout aboutPolicySiteAdress = (LinearLayout) aboutView.findViewById(ResourceHelper.getViewId("ll_about_policy"));
        aboutPolicySiteAdress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern as the site row, but with the privacy-policy address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://vendor.example/player-privacy-policy"));
                startActivity(browserIntent);

            }
        });
        LinearLayout aboutMailAdress = (LinearLayout) aboutView.findViewById(ResourceHelper.getViewId("ll_about_mail"));
        aboutMailAdress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mail row opens the rate dialog with both flags false, which is the same call
                // the support button makes in TopButtonsPreference. It does nothing while
                // playerController is null.
                if (MainActivity.playerController != null) {
                    MainActivity.playerController.showRateDialog(false, false);
                }

            }
        });
        return aboutView;
    }

    /**
     * Static, so it can be called without an instance. Its only effect is to clear
     * MainActivity.aboutShown.
     */
    public static void clearMainFlag() {
        MainActivity.aboutShown = false;
    }

    /**
     * Fades the glow in on press and fades it out on release or cancel, working through the outer
     * fragment's pressedGlow and activity fields.
     */
    private class PressGlowListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // The animation is loaded fresh on every touch-down, using the activity cached
                    // in onCreate.
                    Animation anim = AnimationUtils.loadAnimation(activity,
                            ResourceHelper.getAnimId("fast_fade_in"));
                    pressedGlow.setVisibility(ImageView.VISIBLE);
                    pressedGlow.startAnimation(anim);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    Animation anim = AnimationUtils.loadAnimation(activity,
                            ResourceHelper.getAnimId("fast_fade_out"));
                    pressedGlow.startAnimation(anim);
                    // After a view animation ends, the view reverts to its normal, fully visible
                    // state. The delayed task therefore hides the glow once the fade-out's
                    // duration hint has passed. For example, a 200 ms fade hides the glow after
                    // about 200 ms. Without it, the glow would snap back to visible. The Handler
                    // posts to the thread that handles the touch.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        public void run() {
                            pressedGlow.setVisibility(ImageView.INVISIBLE);
                        }
                    }, anim.computeDurationHint());
                    break;

                }
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the top bar's click listener still
            // receives the tap.
            return false;
        }
    }

}
