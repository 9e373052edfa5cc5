/*
 * Keeps named oscilloscope visualizer presets in CachedSettings. The preset names form a
 * newline-terminated list under "osc_vis_list". Each field of a preset is stored under a fixed
 * prefix with the preset name appended, so "User 1" keeps its color under "osc_vis_colorUser 1".
 * savePreset adds the name to the list when it is absent and then writes all fields; loadPreset
 * reads them back with built-in fallbacks; removePreset rewrites the list and nulls the field
 * keys. Every writing method commits before returning.
 */
package com.belnevo.musix.player;

import android.content.Context;

import com.belnevo.musix.preference.CachedSettings;

public class OscilloscopePresets {
	
	/**
	 * Used only to fetch the shared CachedSettings on each call; no settings object is held here.
	 */
	private Context context;

	public OscilloscopePresets(Context context) {
		this.context = context;
	}
	
	public String[] getPresetNames() {
		return getPresetNames(CachedSettings.getInstance(context));
	}
	
	public String[] getPresetNames(CachedSettings settings) {
		String split = settings.getString("osc_vis_list", "Default\n");
		// String.split drops trailing empty strings, so "Default\nUser 1\n" gives two names, while
		// an empty list string still gives one empty name. When the key was never written, the
		// list reads as just "Default".
		return split.split("\\r?\\n");
	}
	
	public boolean containsPreset(String name, CachedSettings settings) {
		boolean result = false;
		String[] presets = getPresetNames(settings);
		for (String preset : presets) {
			// Matching is exact and case-sensitive.
			if (preset.equals(name)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public void addPreset(String name, CachedSettings settings) {
		// There is no duplicate check here; savePreset calls containsPreset first. On fresh
		// settings the "Default\n" fallback becomes the base, so adding "X" stores "Default\nX\n".
		String currentPresetsList = settings.getString("osc_vis_list", "Default\n");
		currentPresetsList += name + "\n";
		settings.putString("osc_vis_list", currentPresetsList);
		settings.commit();
	}
	
	public void removePreset(String preset) {
		CachedSettings settings = CachedSettings.getInstance(context);
		String[] presets = getPresetNames(settings);
		String newPresetsList = "";
		// Every entry equal to the name is dropped. An unknown name leaves the list as it was,
		// rewritten with one newline after each name.
		for (String prev : presets) {
			if (!prev.equals(preset))
				newPresetsList += prev + "\n";
		}
		settings.putString("osc_vis_list", newPresetsList);
		// Each field key gets null through putString, including keys that savePreset stores as int
		// or boolean.
		settings.putString("osc_vis_name" + preset, null);
		settings.putString("osc_vis_color" + preset, null);
		settings.putString("osc_vis_shadow" + preset, null);
		settings.putString("osc_vis_transparency" + preset, null);
		settings.putString("osc_vis_graph_step" + preset, null);
		settings.putString("osc_vis_has_shadow" + preset, null);
		settings.putString("osc_vis_filled" + preset, null);
		settings.putString("osc_vis_has_echo" + preset, null);
		settings.putString("osc_vis_darken_art" + preset, null);
		settings.commit();
	}
	
	public void savePreset(String preset, int color, int shadow, boolean hasShadow, boolean filled, int transparency,
			int graphStep, boolean hasEcho, boolean darkenArt) {
		CachedSettings settings = CachedSettings.getInstance(context);
		// addPreset commits the list on its own, so the name is committed before the fields are
		// written.
		if (!containsPreset(preset, settings))
			addPreset(preset, settings);
		settings.putString("osc_vis_name" + preset, preset);
		settings.putInt("osc_vis_color" + preset, color);
		settings.putInt("osc_vis_shadow" + preset, shadow);
		settings.putInt("osc_vis_transparency" + preset, transparency);
		settings.putInt("osc_vis_graph_step" + preset, graphStep);
		settings.putBoolean("osc_vis_has_shadow" + preset, hasShadow);
		settings.putBoolean("osc_vis_filled" + preset, filled);
		settings.putBoolean("osc_vis_has_echo" + preset, hasEcho);
		settings.putBoolean("osc_vis_darken_art" + preset, darkenArt);
		settings.commit();
	}
	
	public String[] loadPreset(String preset) {
		// Slot layout: 0 name, 1 color, 2 shadow color, 3 transparency, 4 graph step, 5 has
		// shadow, 6 filled, 7 has echo, 8 darken art. Numbers become signed decimal text, so the
		// fallback color 0xFFFFEB00 reads as "-5376".
		String[] result = new String[9];		
		CachedSettings settings = CachedSettings.getInstance(context);
		result[0] = settings.getString("osc_vis_name" + preset, "Default");
		result[1] = "" + settings.getInt("osc_vis_color" + preset, 0xFFFFEB00);
		result[2] = "" + settings.getInt("osc_vis_shadow" + preset, 0xFFFF7900);
		result[3] = "" + settings.getInt("osc_vis_transparency" + preset, 230);
		result[4] = "" + settings.getInt("osc_vis_graph_step" + preset, 45);
		result[5] = "" + settings.getBoolean("osc_vis_has_shadow" + preset, true);
		result[6] = "" + settings.getBoolean("osc_vis_filled" + preset, false);
		result[7] = "" + settings.getBoolean("osc_vis_has_echo" + preset, false);
		result[8] = "" + settings.getBoolean("osc_vis_darken_art" + preset, true);
		return result;
	}
	
	/**
	 * On fresh settings "Default" is already in the fallback list, so it is not appended. The list
	 * is first stored when "Manual" is added, as "Default\nManual\n". Each savePreset call commits
	 * separately.
	 */
	public void addBuiltInPresets() {
		savePreset("Default", 0xFFFFEB00, 0xFFFF7900, true, false, 230, 45, false, true);
		savePreset("Manual", 0xFFFFEB00, 0xFFFF7900, true, false, 230, 45, false, true);
		savePreset("User 1", 0xFFFF0000, 0xFFFF0000, true, false, 230, 45, false, true);
		savePreset("User 2", 0xFF0AFF00, 0xFF00FF0A, true, false, 230, 45, false, true);
		savePreset("User 3", 0xFF00FFAA, 0xFF00DEFF, true, false, 230, 45, false, true);
		savePreset("User 4", 0xFF00D0FF, 0xFF1800FF, true, false, 230, 45, false, true);
		savePreset("User 5", 0xFFF600FF, 0xFFA100FF, true, false, 230, 45, false, true);
		savePreset("User 6", 0xFFFFFFFF, 0xFFFFFFFF, true, false, 230, 45, false, true);
	}

}
