/*
 * Keeps named wave visualizer presets in CachedSettings, using a newline-terminated name list
 * under "mwav_vis_list" and per-preset keys made of a prefix plus the preset name. The wave colors
 * of a preset are packed into one semicolon-terminated string, which loadPreset unpacks into
 * separate slots of a thirteen-element string array. savePreset registers the name in the list
 * before writing the fields; removePreset rewrites the list and nulls the field keys.
 * addBuiltInPresets writes the bundled set through savePreset, and every writing method commits
 * before returning.
 */
package com.belnevo.musix.player;

import android.content.Context;
import android.graphics.Color;

import com.belnevo.musix.preference.CachedSettings;

public class WaveVisualizerPresets {
	
	/**
	 * Used only to fetch the shared CachedSettings on each call.
	 */
	private Context context;

	public WaveVisualizerPresets(Context context) {
		this.context = context;
	}
	
	public String[] getPresetNames() {
		return getPresetNames(CachedSettings.getInstance(context));
	}
	
	public String[] getPresetNames(CachedSettings settings) {
		String split = settings.getString("mwav_vis_list", "Default\n");
		// A trailing newline yields no empty entry because String.split drops trailing empty
		// strings. "Default\nUser 1\n" gives ["Default", "User 1"], and an empty list string gives
		// [""].
		return split.split("\\r?\\n");
	}
	
	public boolean containsPreset(String name, CachedSettings settings) {
		boolean result = false;
		String[] presets = getPresetNames(settings);
		for (String preset : presets) {
			// Comparison is exact and case-sensitive, and the first hit ends the scan.
			if (preset.equals(name)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public void addPreset(String name, CachedSettings settings) {
		// Appends without a duplicate check, relying on callers such as savePreset to test
		// containsPreset first. With no stored list, the "Default\n" fallback is the base.
		String currentPresetsList = settings.getString("mwav_vis_list", "Default\n");
		currentPresetsList += name + "\n";
		settings.putString("mwav_vis_list", currentPresetsList);
		settings.commit();
	}
	
	public void removePreset(String preset) {
		CachedSettings settings = CachedSettings.getInstance(context);
		String[] presets = getPresetNames(settings);
		String newPresetsList = "";
		for (String prev : presets) {
			// Every entry equal to the name is dropped, so a name added twice disappears entirely.
			// An unknown name leaves the list unchanged.
			if (!prev.equals(preset))
				newPresetsList += prev + "\n";
		}
		settings.putString("mwav_vis_list", newPresetsList);
		// The name key is spelled "mvaw_vis_name" here, in savePreset and in loadPreset. All three
		// must stay identical, or the name written and the name read or cleared go to different
		// keys.
		settings.putString("mvaw_vis_name" + preset, null);
		// Every remaining per-preset key is set to null through putString, including ones that
		// savePreset stores as boolean or int.
		settings.putString("mwav_vis_colors" + preset, null);
		settings.putString("mwav_plum_enabled" + preset, null);
		settings.putString("mwav_plum_color" + preset, null);
		settings.putString("mwav_shadow_enabled" + preset, null);
		settings.putString("mwav_shadow_color" + preset, null);
		settings.putString("mwav_additional_lines" + preset, null);
		settings.putString("mwav_is_filled" + preset, null);
		settings.putString("mwav_darken_art" + preset, null);
		settings.commit();
	}
	
	public void savePreset(String preset, int[] colors, boolean plumEnabled, int plumColor, boolean shadowEnabled,
			int shadowColor, boolean additionalLines, boolean isFilled, boolean darkenArt) {
		CachedSettings settings = CachedSettings.getInstance(context);
		// addPreset commits the list by itself, so the name is stored before any field is written.
		if (!containsPreset(preset, settings))
			addPreset(preset, settings);
		settings.putString("mvaw_vis_name" + preset, preset);
		// Each color is written as signed decimal followed by ";", so {0xFFDAA100, 0xFFFFF100}
		// becomes "-2449152;-3840;". An empty array gives "".
		String colorsStr = "";
		for (int color : colors) {
			colorsStr += color + ";";
		}
		settings.putString("mwav_vis_colors" + preset, colorsStr);
		settings.putBoolean("mwav_plum_enabled" + preset, plumEnabled);
		settings.putInt("mwav_plum_color" + preset, plumColor);
		settings.putBoolean("mwav_shadow_enabled" + preset, shadowEnabled);
		settings.putInt("mwav_shadow_color" + preset, shadowColor);
		settings.putBoolean("mwav_additional_lines" + preset, additionalLines);
		settings.putBoolean("mwav_is_filled" + preset, isFilled);
		settings.putBoolean("mwav_darken_art" + preset, darkenArt);
		settings.commit();
	}
	
	public String[] loadPreset(String preset) {
		// Slot layout: 0 name, 1 to 5 colors, 6 plum enabled, 7 plum color, 8 shadow enabled, 9
		// shadow color, 10 additional lines, 11 filled, 12 darken art.
		String[] result = new String[13];		
		CachedSettings settings = CachedSettings.getInstance(context);
		result[0] = settings.getString("mvaw_vis_name" + preset, "Default");
		// The fallback is five opaque Color.rgb values in the same "n;" format that savePreset
		// writes.
		String colors = settings.getString(
				"mwav_vis_colors" + preset,
				Color.rgb(255, 222, 0) + ";" +
				Color.rgb(239, 190, 0) + ";" +
				Color.rgb(223, 174, 0) + ";" +
				Color.rgb(207, 158, 0) + ";" +
				Color.rgb(191, 142, 0) + ";");
		// The trailing ";" yields no empty element, so five stored colors give five strings for
		// slots 1 to 5. The layout needs exactly five: fewer leave later color slots null, and
		// more shift into slots 6 onward, which the lines below overwrite. An empty stored string
		// gives "" in slot 1.
		String[] colorStr = colors.split(";");
		for (int i = 0; i < colorStr.length; i++) {
			result [i + 1] = colorStr[i];
		}
		result[6] = "" + settings.getBoolean("mwav_plum_enabled" + preset, true);
		result[7] = "" + settings.getInt("mwav_plum_color" + preset, Color.rgb(240, 144, 0));
		result[8] = "" + settings.getBoolean("mwav_shadow_enabled" + preset, true);
		result[9] = "" + settings.getInt("mwav_shadow_color" + preset, Color.rgb(224, 64, 0));
		result[10] = "" + settings.getBoolean("mwav_additional_lines" + preset, true);
		result[11] = "" + settings.getBoolean("mwav_is_filled" + preset, false);
		result[12] = "" + settings.getBoolean("mwav_darken_art" + preset, true);
		return result;
	}
	
	/**
	 * Every built-in preset passes exactly five colors, matching the slots loadPreset fills, and
	 * "Default" and "Manual" carry the same values. Each of the twenty-two savePreset calls
	 * commits on its own, plus one list commit for each name not yet listed.
	 */
	public void addBuiltInPresets() {
		savePreset("Default", new int[]{0xFFDAA100, 0xFFFFF100, 0xFFFF5800, 0xFFFF8F00, 0xFFFFDA00},
				true, 0xFFFFC700, true, 0xFFFF0000, true, false, true);
		savePreset("Manual", new int[]{0xFFDAA100, 0xFFFFF100, 0xFFFF5800, 0xFFFF8F00, 0xFFFFDA00},
				true, 0xFFFFC700, true, 0xFFFF0000, true, false, true);
		savePreset("User 1", new int[]{0xFFFFD500, 0xFFFF5100, 0xFFFF5800, 0xFFFF8F00, 0xFFFFED00},
				false, 0xFFFF0000, false, 0xFFFF8E00, true, true, true);
		savePreset("User 2", new int[]{0xFFFFD500, 0xFFE3FF00, 0xFFF1FF00, 0xFFFFD500, 0xFFFFED00},
				false, 0xFFFF0000, true, 0xFFFF0000, true, true, true);
		savePreset("User 3", new int[]{0xFFFF0000, 0xFFFFDE00, 0xFFFF0000, 0xFFFFD500, 0xFFFF0000},
				false, 0xFFFFC200, true, 0xFFEDFF00, true, true, true);
		savePreset("User 4", new int[]{0xFFFFDE00, 0xFFFFDE00, 0xFFF1FF00, 0xFFFFD500, 0xFFFFBD00},
				true, 0xFFFFC200, true, 0xFFFFA100, true, false, true);
		savePreset("User 5", new int[]{0xFFFFDE00, 0xFFB9FF00, 0xFF98FF00, 0xFF00FF19, 0xFF00CB2D},
				true, 0xFF00FF43, false, 0xFFFBFF00, true, false, true);
		savePreset("User 6", new int[]{0xFFFFDE00, 0xFFB9FF00, 0xFF98FF00, 0xFF00FF19, 0xFF00CB2D},
				false, 0xFF00FF43, true, 0xFFFBFF00, true, true, true);
		savePreset("User 7", new int[]{0xFFFFDE00, 0xFFB9FF00, 0xFF98FF00, 0xFF00FF19, 0xFF00CB2D},
				true, 0xFFFDFF00, true, 0xFF00FFCE, true, false, true);
		savePreset("User 8", new int[]{0xFF00FFAF, 0xFF3E00FF, 0xFF00FFE8, 0xFF00DAFF, 0xFF0007CB},
				false, 0xFFFDFF00, true, 0xFF00FFFB, true, true, true);
		savePreset("User 9", new int[]{0xFF00FFAF, 0xFF00D0FF, 0xFF00FFE8, 0xFF00DAFF, 0xFF00CBA2},
				false, 0xFFFDFF00, true, 0xFF000FFF, true, true, true);
		savePreset("User 10", new int[]{0xFFFF9CEA, 0xFFFF00F1, 0xFFFF00FB, 0xFFFF00DA, 0xFFCB00AB},
				true, 0xFFDF74FF, true, 0xFFFF00C2, true, false, true);
		savePreset("User 11", new int[]{0xFFFF9CEA, 0xFFFF00F1, 0xFFFF00FB, 0xFFFF00DA, 0xFFCB00AB},
				true, 0xFFDF74FF, true, 0xFF5000FF, true, true, true);
		savePreset("User 12", new int[]{0xFFFAFF00, 0xFFFF8400, 0xFFFFED00, 0xFFFF0098, 0xFFFF00CD},
				false, 0xFFDF74FF, false, 0xFFFF0080, true, true, true);
		savePreset("User 13", new int[]{0xFFFBFF00, 0xFFFF0000, 0xFF00FF1C, 0xFF00FFE3, 0xFFFF00CD},
				false, 0xFFFFFFFF, false, 0xFFFFFFFF, true, true, true);
		savePreset("User 14", new int[]{0xFFFBFF00, 0xFFFF0000, 0xFF00FF1C, 0xFF00FFE3, 0xFFFF00CD},
				false, 0xFFFFFFFF, false, 0xFFFFFFFF, true, false, true);
		savePreset("User 15", new int[]{0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF},
				true, 0xFFFFFFFF, false, 0xFFFFF2F2, true, false, true);
		savePreset("User 16", new int[]{0xFFFF0000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF},
				false, 0xFFFFFFFF, true, 0xFF000000, true, true, true);
		savePreset("User 17", new int[]{0xFFFF0000, 0xFFFFDA00, 0xFF00FF1D, 0xFF003EFF, 0xFFFF00BF},
				false, 0xFFFFFFFF, true, 0xFF000000, true, true, true);
		savePreset("User 18", new int[]{0xFFFF0000, 0xFFFFDA00, 0xFF00FF1D, 0xFF003EFF, 0xFFFF00BF},
				false, 0xFFFFFFFF, true, 0xFFFFFFFF, true, true, true);
		savePreset("User 19", new int[]{0xFFFF0000, 0xFFFFDA00, 0xFF00FF1D, 0xFF003EFF, 0xFFFF00BF},
				true, 0xFFFFFFFF, false, 0xFFFFFFFF, true, false, true);
		savePreset("User 20", new int[]{0xFFFF0000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000},
				true, 0xFFFFFFFF, true, 0xFFFFFFFF, true, false, true);
	}

}
