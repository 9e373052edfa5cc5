package com.belnevo.musix;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;

/**
 * Re-decodes tag text in the encoding chosen in the settings. The media store decodes 8-bit tags
 * as ISO-8859-1; text written in another single- or double-byte encoding then shows as Latin-1
 * characters, which are turned back into their bytes and decoded in the chosen encoding.
 */
public class CharsetFixer {

	/** The encoding used when none is chosen; text in it needs no fixing. */
	public static final String DEFAULT_ENCODING = "ISO-8859-1";

	/** Charset name and the label the settings list shows, in list order. */
	private static final String[][] ENCODINGS = {
			{ "ISO-8859-1", "Western European (ISO-8859-1)" },
			{ "windows-1250", "Central European (Windows-1250)" },
			{ "windows-1251", "Cyrillic (Windows-1251)" },
			{ "KOI8-R", "Cyrillic (KOI8-R)" },
			{ "KOI8-U", "Ukrainian (KOI8-U)" },
			{ "windows-1252", "Western European (Windows-1252)" },
			{ "windows-1253", "Greek (Windows-1253)" },
			{ "windows-1254", "Turkish (Windows-1254)" },
			{ "windows-1255", "Hebrew (Windows-1255)" },
			{ "windows-1256", "Arabic (Windows-1256)" },
			{ "windows-1257", "Baltic (Windows-1257)" },
			{ "windows-1258", "Vietnamese (Windows-1258)" },
			{ "ISO-8859-2", "Central European (ISO-8859-2)" },
			{ "ISO-8859-5", "Cyrillic (ISO-8859-5)" },
			{ "ISO-8859-7", "Greek (ISO-8859-7)" },
			{ "Shift_JIS", "Japanese (Shift_JIS)" },
			{ "EUC-JP", "Japanese (EUC-JP)" },
			{ "GBK", "Chinese Simplified (GBK)" },
			{ "Big5", "Chinese Traditional (Big5)" },
			{ "EUC-KR", "Korean (EUC-KR)" } };

	private final Charset charset;

	public CharsetFixer(Context context) {
		String name = context.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
				.getString(AppConstants.encodingPrefKey, DEFAULT_ENCODING);
		Charset chosen = null;
		try {
			if (!DEFAULT_ENCODING.equals(name)) {
				chosen = Charset.forName(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		charset = chosen;
	}

	/**
	 * Returns text decoded in the chosen encoding. Text is left as it is when no other encoding is
	 * chosen, when it holds only ASCII, or when it has a character outside ISO-8859-1 (then it
	 * was decoded properly already).
	 */
	public String fixEncoding(String text) {
		if (text == null || charset == null) {
			return text;
		}
		boolean eightBit = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch > 0xFF) {
				return text;
			}
			if (ch >= 0x80) {
				eightBit = true;
			}
		}
		if (!eightBit) {
			return text;
		}
		return new String(text.getBytes(Charset.forName(DEFAULT_ENCODING)), charset);
	}

	/** Charset name to label, for the encodings this device supports, in list order. */
	public static LinkedHashMap<String, String> getEncodingMap(Context context) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (String[] encoding : ENCODINGS) {
			if (Charset.isSupported(encoding[0])) {
				map.put(encoding[0], encoding[1]);
			}
		}
		return map;
	}
}
