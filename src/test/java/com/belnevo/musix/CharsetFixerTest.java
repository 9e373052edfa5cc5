/*
 * Tests CharsetFixer, which reads the encoding saved under encodingPrefKey in the app's shared
 * preferences. chooseEncoding writes that setting and returns the context the fixer is built from.
 * asLatin1 produces the garbled text the fixer must undo. The last test checks that getEncodingMap
 * lists only charsets the JVM supports, with ISO-8859-1 first.
 */
package com.belnevo.musix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CharsetFixerTest {

    private static Context chooseEncoding(String encoding) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the fixer built right after this returns already sees
        // the new value.
        context.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
                .edit().putString(AppConstants.encodingPrefKey, encoding).commit();
        return context;
    }

    /** What the media store makes of an 8-bit tag: its bytes read as ISO-8859-1. */
    private static String asLatin1(String text, String encoding) {
        // ISO-8859-1 maps each byte to exactly one char, so no byte is lost; the tests expect
        // fixEncoding to turn the chars back into bytes and decode them in the chosen charset.
        return new String(text.getBytes(Charset.forName(encoding)), Charset.forName("ISO-8859-1"));
    }

    @Test
    public void tagTextIsDecodedInTheChosenEncoding() {
        CharsetFixer fixer = new CharsetFixer(chooseEncoding("windows-1251"));
        assertEquals("Кино - Группа крови", fixer.fixEncoding(asLatin1("Кино - Группа крови", "windows-1251")));
    }

    @Test
    public void textThatNeedsNoFixingIsKept() {
        CharsetFixer fixer = new CharsetFixer(chooseEncoding("windows-1251"));
        assertEquals("Plain ASCII", fixer.fixEncoding("Plain ASCII"));
        // already decoded properly: it holds characters beyond ISO-8859-1
        assertEquals("Кино é", fixer.fixEncoding("Кино é"));
        // Null in gives null out, not an exception.
        assertNull(fixer.fixEncoding(null));
    }

    @Test
    public void defaultEncodingLeavesLatin1Text() {
        Context context = RuntimeEnvironment.getApplication();
        // With the key removed, the fixer falls back to its default, and accented Latin text must
        // come through unchanged.
        context.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
                .edit().remove(AppConstants.encodingPrefKey).commit();
        assertEquals("Café Müller", new CharsetFixer(context).fixEncoding("Café Müller"));
    }

    @Test
    public void encodingMapListsSupportedCharsetsInOrder() {
        LinkedHashMap<String, String> map = CharsetFixer.getEncodingMap(RuntimeEnvironment.getApplication());
        ArrayList<String> keys = new ArrayList<>(map.keySet());
        assertEquals("ISO-8859-1", keys.get(0));
        assertTrue(keys.contains("windows-1251"));
        for (String name : keys) {
            // Each listed name must be usable with Charset.forName on this JVM.
            assertTrue(name, Charset.isSupported(name));
        }
    }
}
