/*
 * Checks that the visualizer settings fragment opens on the saved visualizer tab and saves the tab
 * it is left on when it is removed. The test first sets player-service state, then adds the
 * fragment and drives its tab strip, then reads the saved tab back from the same service. The
 * fragment must be added and removed synchronously for the assertions to see its effects.
 */
package com.belnevo.musix.visualizator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.lite.billing.StubComponent;
import com.belnevo.musix.player.FragmentPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/**
 * The visualizer settings (tag mVisualizerSettingsActivity): one tab per visualizer style, opened
 * on the style in use; the tab they are closed on becomes the style the player's visualizer shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VisualizerSettingsTabsTest {

    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // The host activity is created before the static fields below are set, and those fields
        // stay set for the rest of the test.
        activity = AppHost.hostScreen();
        MainActivity.backgroundLoader = new StubComponent();
        FragmentPlayer.pendingFlag = true;
    }

    @Test
    public void theTabClosedOnBecomesTheVisualizerStyle() throws Exception {
        // As MainActivity does on binding, the service gets the trial expiry; then the waveform
        // (style 1) is put on.
        MainActivity.playerService.setExpiryToken(Base64.encodeToString(
                String.valueOf(System.currentTimeMillis() + 86400000L).getBytes(), Base64.DEFAULT));
        // Tab 1 is saved before the fragment exists, so the pager's starting item can only come
        // from this saved value.
        MainActivity.playerService.saveVisualizerTab(1);
        VisualizerSettingsFragment3 settings = VisualizerSettingsFragment3.newInstance();
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, settings, "mVisualizerSettingsActivity").commit();
        // Runs the commit at once, so getView() further down is already non-null.
        activity.getFragmentManager().executePendingTransactions();
        // Advances the main looper by 500 ms so that posted work, such as the pager moving to its
        // first item, has run before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        ViewPager pager = (ViewPager) settings.getView().findViewById(ResourceHelper.getViewId("viewpager"));
        SlidingTabLayout tabs = (SlidingTabLayout) settings.getView().findViewById(ResourceHelper.getViewId("sliding_tabs"));
        // The tab layout's first child is the strip that holds one child view per tab, in pager
        // order.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);

        assertEquals(1, pager.getCurrentItem());
        // Three tabs give pager items 0 to 2, so index 2 is the last one.
        assertEquals(3, strip.getChildCount());
        assertEquals(activity.getString(ResourceHelper.getStringId("visualizer_settings_tab3_title")),
                ((TextView) strip.getChildAt(2).findViewById(ResourceHelper.getViewId("textView"))).getText().toString());

        // A click on the strip's third child selects pager item 2 once the looper has run.
        strip.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(2, pager.getCurrentItem());

        // The saved value is read only after this removal, so the fragment must store the tab
        // while it is being removed and not when the tab is clicked.
        activity.getFragmentManager().beginTransaction().remove(settings).commit();
        activity.getFragmentManager().executePendingTransactions();

        // Tab 1 was saved at the start and tab 2 was picked, so reading 2 here proves that the
        // value was written again when the fragment was removed.
        assertEquals(2, MainActivity.playerService.loadVisualizerTab());
    }
}
