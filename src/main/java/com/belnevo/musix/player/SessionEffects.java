/*
 * Attaches audio effects to two session ids only when a stored on/off setting allows it.
 * isVisFixEnabled reads that setting from CachedSettings once and keeps it in a static field. When
 * nothing is stored, it defaults to whether the device matches knownModels. setVisFixEnabled
 * updates both the stored and the cached value. The constructor checks the setting before creating
 * any effect, and release() frees whatever was created.
 */
package com.belnevo.musix.player;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.preference.CachedSettings;

// Creates and releases session-bound Virtualizer, BassBoost and PresetReverb
// effects for two audio sessions
public class SessionEffects {

    private Virtualizer virtualizer;
    private Virtualizer virtualizerSecondary;
    private BassBoost bassBoost;
    private BassBoost bassBoostSecondary;
    private PresetReverb reverb;
    private PresetReverb reverbSecondary;
    /**
     * Null until first read; after that the stored preference is not read again while the process
     * lives, except through setVisFixEnabled.
     */
    private static Boolean cachedVisFix = null;
    /**
     * An entry matches when Build.VERSION.INCREMENTAL starts with it and Build.MODEL contains it.
     */
    private static String[] knownModels = { "N930", "G930", "G935",
            "N920", "G928", "G920", "G925",
            "N910", "N915", "G906", "G900", "N900",
            "I950",
            "N710", "I930" };
    Context appContext;
    public static Boolean isVisFixEnabled(Context context) {
        if (cachedVisFix == null) {
            cachedVisFix = CachedSettings.getInstance(context).
                    getBoolean(AppConstants.USE_VIS_FIX_PREF_KEY, isKnownModel());
        }
        return cachedVisFix;
    }

    public static void setVisFixEnabled(Context context, boolean enabled) {
        CachedSettings.getInstance(context).putBoolean(AppConstants.USE_VIS_FIX_PREF_KEY, enabled);
        cachedVisFix = enabled;
    }

    public SessionEffects(Context context, int mediaPlayerId, int mediaPlayerScId, boolean enabled) {
        appContext = context.getApplicationContext();
        // Called to fill cachedVisFix, which the next line unboxes.
        isVisFixEnabled(appContext);
        // With the setting off, no effect is created and release() finds only null fields.
        if (cachedVisFix) {
            setupEffects(mediaPlayerId, mediaPlayerScId, enabled);
        }
    }

    /**
     * Each effect uses priority 0 and gets the same enabled state. Each sits in its own try, so an
     * effect that fails to construct stays null while the rest are still tried.
     */
    private void setupEffects(int mediaPlayerId, int mediaPlayerScId, boolean enabled) {
        try {
            virtualizer = new Virtualizer(0, mediaPlayerId);
            virtualizer.setEnabled(enabled);
        } catch (Exception e) {}
        try {
            virtualizerSecondary = new Virtualizer(0, mediaPlayerScId);
            virtualizerSecondary.setEnabled(enabled);
        } catch (Exception e) {}
        try {
            bassBoost = new BassBoost(0, mediaPlayerId);
            bassBoost.setEnabled(enabled);
        } catch (Exception e) {}
        try {
            bassBoostSecondary = new BassBoost(0, mediaPlayerScId);
            bassBoostSecondary.setEnabled(enabled);
        } catch (Exception e) {}
        try {
            reverb = new PresetReverb(0, mediaPlayerId);
            reverb.setEnabled(enabled);
        } catch (Exception e) {}
        try {
            reverbSecondary = new PresetReverb(0, mediaPlayerScId);
            reverbSecondary.setEnabled(enabled);
        } catch (Exception e) {}
    }

    /**
     * Errors from each release are ignored so the remaining effects are still freed; nulling the
     * fields makes a second call do nothing.
     */
    public void release() {
        if (virtualizer != null) {
            try {
                virtualizer.release();
            } catch (Exception e) {}
        }
        if (virtualizerSecondary != null) {
            try {
                virtualizerSecondary.release();
            } catch (Exception e) {}
        }
        if (bassBoost != null) {
            try {
                bassBoost.release();
            } catch (Exception e) {}
        }
        if (bassBoostSecondary != null) {
            try {
                bassBoostSecondary.release();
            } catch (Exception e) {}
        }
        if (reverb != null) {
            try {
                reverb.release();
            } catch (Exception e) {}
        }
        if (reverbSecondary != null) {
            try {
                reverbSecondary.release();
            } catch (Exception e) {}
        }
        virtualizer = virtualizerSecondary = null;
        bassBoost = bassBoostSecondary = null;
        reverb = reverbSecondary = null;
    }

    private static boolean isKnownModel() {
        boolean isKnownModel = false;
        for (String model : knownModels) {
            // Both checks must hold for the same entry; the first match ends the loop.
            if (Build.VERSION.INCREMENTAL.startsWith(model)
                    && Build.MODEL.contains(model)) {
                isKnownModel = true;
                break;
            }
        }
        return isKnownModel;
    }
}
