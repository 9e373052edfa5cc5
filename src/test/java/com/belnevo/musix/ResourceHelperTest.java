/*
 * Checks ResourceHelper's name-to-id lookups, its change-listener notifications and how it picks
 * the source of resources. setUp initialises it with the application before each test. tearDown
 * removes the counting listener and resets the remote source to null, so no test sees another
 * test's source. Each notification of the listener adds one to told, and the expected counts show
 * which calls notify.
 */
package com.belnevo.musix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceHelperTest {

    private Context context;
    /**
     * Number of times the listener below has been notified within the current test.
     */
    private int told;
    private final ResourceHelper.ChangeListener listener = new ResourceHelper.ChangeListener() {
        @Override
        public void getPositiveButton() {
            told++;
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ResourceHelper.init(context);
    }

    @After
    public void tearDown() {
        ResourceHelper.removeChangeListener(listener);
        // Resets the source back to null for the next test.
        ResourceHelper.setRemoteSource(null, null);
    }

    @Test
    public void bothNamesFindTheAppsResourcesByName() {
        assertEquals("OK", context.getString(ResourceIds.getStringId("alert_dialog_ok")));
        assertNotEquals(0, ResourceHelper.getLayoutId("main_lite"));
        // Both helpers resolve a name to the same view id.
        assertEquals(ResourceHelper.getViewId("main_container"), ResourceIds.getViewId("main_container"));
        // For styleables, a known name yields 0 and an unknown one yields -1, so a miss here is
        // -1, not 0.
        assertEquals(0, ResourceHelper.getStyleableId("PullToRefresh_ptrShowIndicator"));
        assertEquals(-1, ResourceHelper.getStyleableId("NoSuchStyleable_attr"));
    }

    @Test
    public void listenersAreToldWhenTheSkinChangesUntilRemoved() {
        // After registerListener and addChangeListener, a source change notifies the listener
        // exactly once.
        ResourceHelper.registerListener(listener);
        ResourceHelper.addChangeListener(listener);
        ResourceHelper.setRemoteSource(context.getPackageName(), null);
        assertEquals(1, told);

        // Once unregistered, a later source change leaves the count at 1.
        ResourceHelper.unregisterListener(listener);
        ResourceHelper.setRemoteSource(null, null);
        assertEquals(1, told);

        // A view coming back to its window is registered again; it is told at once only on request.
        ResourceHelper.notifyChangeListener(listener, false);
        assertEquals(1, told);
        // With true, the listener is notified at once, and it is registered again: the next source
        // change raises the count to 3.
        ResourceHelper.notifyChangeListener(listener, true);
        assertEquals(2, told);
        ResourceHelper.setRemoteSource(null, null);
        assertEquals(3, told);
    }

    @Test
    public void theAppsOwnPackageIsTheDefaultSource() throws Exception {
        ResourceHelper.setRemoteSource(context.getPackageName(), null);
        assertEquals(context.getPackageName(), ResourceHelper.getRemotePackage());
        // For the app's own package, the active Resources object is the context's own instance.
        assertSame(context.getResources(), ResourceHelper.getActiveResources());
    }

    @Test
    public void aSkinThatIsNotInstalledFailsAndLookupsFallBackToTheApp() {
        // An uninstalled package name is still stored, but asking for its resources throws
        // NameNotFoundException.
        ResourceHelper.setRemoteSource("com.example.missing.skin", null);
        assertEquals("com.example.missing.skin", ResourceHelper.getRemotePackage());
        try {
            ResourceHelper.getActiveResources();
            fail("an absent skin package has no resources");
        } catch (PackageManager.NameNotFoundException expected) {
        }
        // Lookups then fall back to the app, giving the same ids as the FromPackage variants.
        assertEquals(ResourceHelper.getViewIdFromPackage("main_container"), ResourceHelper.getViewId("main_container"));
        assertEquals(ResourceHelper.getDrawableIdFromPackage("logo"), ResourceHelper.getDrawableId("logo"));
    }
}
