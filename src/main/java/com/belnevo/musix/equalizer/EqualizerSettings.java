/*
 * Saves thirteen equalizer values under fixed CachedPrefs keys and reads them back. restore puts
 * twelve of them into the public fields and returns the saved position, which has no field. Power
 * is stored with an offset of 500, and restore undoes it.
 */
package com.belnevo.musix.equalizer;

import android.content.Context;
import android.util.Log;

import com.belnevo.musix.preference.CachedPrefs;

public class EqualizerSettings
{
    public int power;
    public int band1;
    public int band2;
    public int band3;
    public int band4;
    public int band5;
    public int band6;
    public int band7;
    public int band8;
    public int bass;
    public int height;
    public int balance;

	/**
	 * All values are put first and flush is called once at the end. The position is stored under
	 * "Position" alongside the levels.
	 */
	public void save(Context context, int pPower, int pBand1, int pBand2,
			int pBand3, int pBand4, int pBand5, int pBand6, int pBand7,
			int pBand8, int pBass, int pHeight, int pBalans, int pPosition)
	{
		CachedPrefs preferences = CachedPrefs.getInstance(context);

		// The value is stored 500 lower, and restore adds the 500 back: 700 is saved as 200 and
		// read back as 700.
		preferences.putInt("Power", pPower - 500);
		preferences.putInt("EQ_1", pBand1);
		preferences.putInt("EQ_2", pBand2);
		preferences.putInt("EQ_3", pBand3);
		preferences.putInt("EQ_4", pBand4);
		preferences.putInt("EQ_5", pBand5);
		preferences.putInt("EQ_6", pBand6);
		preferences.putInt("EQ_7", pBand7);
		preferences.putInt("EQ_8", pBand8);
		preferences.putInt("Bass", pBass);
		preferences.putInt("Height", pHeight);
		preferences.putInt("Balans", pBalans);
		preferences.putInt("Position", pPosition);

		preferences.flush();
	}

	public int restore(Context context)
	{
		CachedPrefs preferences = CachedPrefs.getInstance(context);

		// When nothing has been saved, the default -500 plus 500 gives a power of 0.
		power = preferences.getInt("Power", -500) + 500;
		band1 = preferences.getInt("EQ_1", 0);
		band2 = preferences.getInt("EQ_2", 0);
		band3 = preferences.getInt("EQ_3", 0);
		band4 = preferences.getInt("EQ_4", 0);
		band5 = preferences.getInt("EQ_5", 0);
		band6 = preferences.getInt("EQ_6", 0);
		band7 = preferences.getInt("EQ_7", 0);
		band8 = preferences.getInt("EQ_8", 0);
		bass = preferences.getInt("Bass", 0);
		height = preferences.getInt("Height", 0);
		// Balance defaults to 5 and the other levels default to 0.
		balance = preferences.getInt("Balans", 5);

        Log.i("eq", "restore::pBalans = " + balance);

		// The saved position is returned to the caller and not kept on this object, and it
		// defaults to 1.
		return preferences.getInt("Position", 1);
	}
}
