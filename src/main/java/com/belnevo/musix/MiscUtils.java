/*
 * Stateless static helpers: duration and size strings for display, conversions between dp, sp and
 * pixels from the display metrics, a byte copy of the media database file to external storage, and
 * a breadth-first directory count. getScanDelay maps a directory count, such as countDirectories
 * returns, onto one of four delay values.
 */
package com.belnevo.musix;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

public class MiscUtils {
		
		public static String formatDuration(long duration)  {
		    return formatDuration(duration, ":", ":", "");
		}

		/**
		 * Splits milliseconds into whole hours, minutes and seconds, dropping the leftover
		 * milliseconds. Hours show only when nonzero and are not padded; minutes and seconds are
		 * padded to two digits. Example: 3725000 gives 1, 2 and 5, so "1:02:05" with the default
		 * dividers, while 65000 gives "01:05".
		 */
		public static String formatDuration(long duration, String divider1, String divider2, String add)  {
	        int hours = (int) (duration / (3600 * 1000));
	        int left =  (int) (duration % (3600 * 1000));
	        int minutes = (int) (left / (60 * 1000));
	        left = (int)(left % (60*1000));
	        int seconds = (int) (left/1000);	        			        		        		
	        String videoTimeString = (hours > 0 ? (hours+divider1) : "") +		                        
							        (minutes < 10 ? "0"+minutes : ""+minutes) +
							        divider2 +
							        (seconds < 10 ? "0"+seconds : ""+seconds) +
							        add;
			return videoTimeString;
		}
		
		public static String formatSize(long size)  {
			// Bytes are divided by 1024 twice to get megabytes, then formatted with grouping and
			// at most two decimals in the default locale: 1572864 gives "1.5" and 5242880 gives
			// "5".
			DecimalFormat df2 = new DecimalFormat( "###,###.##" );
			double dd = size / 1024.;
			dd = dd/1024.;
			String dds3 = df2.format(dd);			
			return dds3;
			
		}
		
		public static int getMenuWidth(Activity act) {
			Display display = act.getWindowManager().getDefaultDisplay(); 
	    	int playerViewWidth = display.getWidth()-MainActivity.leftPanel.getWidth()*3;
	    	// Only the menu_width dimension decides the result, converted to pixels by
	    	// getDimension and truncated by the cast.
	    	int width = (int) act.getResources().getDimension(ResourceHelper.getDimenId("menu_width"));
    		return width;    			

		}
		
		 /**
		  * Copies the database file byte for byte to test.db on external storage, replacing any
		  * earlier copy, and does nothing when the source is absent. I/O errors are printed rather
		  * than thrown, so the caller cannot tell whether the copy happened.
		  */
		 static public void backupDatabase()
		    {
		        Log.e("Databasehealper", "********************************");
		        try
		        {
	            	File internalDb = new File("/data/data/com.belnevo.musix/databases/media_db");
                	if (internalDb.exists()) {
	                    Log.e("Databasehealper", "" + Environment.getExternalStorageDirectory());
	                    File backupDB = new File(Environment.getExternalStorageDirectory() + "/test.db");
	                   
	                    backupDB.createNewFile();
	                    InputStream in = new FileInputStream(internalDb);
	                    try {
	                    OutputStream out = new FileOutputStream(backupDB);
	                    try {
	                    byte[] buf = new byte[1024];
	                    int len;
	                    while ((len = in.read(buf)) > 0) {
	                            out.write(buf, 0, len);
	                    }
	                    } finally {
	                    out.close();
	                    }
	                    } finally {
	                    in.close();
	                    }
	                }	                	
		        }
		        catch (FileNotFoundException e){
		                System.out.println(e.getMessage() + " in the specified directory.");
		                e.printStackTrace();
		        }
		        catch (IOException e)
		        {
		                e.printStackTrace();
		                System.out.println(e.getMessage());
		        }
		        Log.e("Databasehealper", "********************************");
		    }
		 
		 public static float dpToPx(float dpValue, Context context)
		    {
		        // The scale is densityDpi over the 160 dpi baseline: at 480 dpi it is 3, so 10 dp
		        // gives 30 px, and pxToDp divides by the same factor.
		        float logicalDensity = context.getResources().getDisplayMetrics().densityDpi / 160f;
		        float result = dpValue * logicalDensity;
		        return result;
		    }
		    
		    public static float pxToDp(float pxValue, Context context)
		    {
		        float logicalDensity = context.getResources().getDisplayMetrics().densityDpi / 160f;
		        float result = pxValue / logicalDensity;
		        return result;
		    }
		    
		    public static float spToPx(float spValue, Context context)
		    {
		        // applyDimension with COMPLEX_UNIT_SP also applies the user's font scale, unlike
		        // dpToPx.
		        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics());
		    }
		    
		    
		    protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
			
			/**
			 * Counts every existing root directory and each subdirectory beneath it through a
			 * queue; plain files are queued but skipped when polled. Roots A and B, with three
			 * subfolders inside A, give 5. Null or empty input gives 0, and a root listed twice
			 * counts twice.
			 */
			public static int countDirectories(List<String> paths) {
				int names = 0;			
				if (paths==null || paths.size()==0)
					return names;
				ArrayDeque<File> directories = new ArrayDeque<File>();
				for (String path : paths) {
					File f = new File(path);
					if (f.exists() && f.isDirectory())
						directories.add(f);
				}
				while(!directories.isEmpty()) {
					File f = (File)directories.poll();
					if(f.exists() && f.isDirectory()) {
						names++;
						File[] children = f.listFiles();
						// listFiles() returns null for unreadable directories
						if (children != null)
							directories.addAll(Arrays.asList(children));
					}
				}
				return names;
			}
			
			public static int getScanDelay(int directoriesCount) {				
				// Counts up to 20 give 2500, 21 to 40 give 5000, 41 to 60 give 15000 and above 60
				// give 30000; for example 45 gives 15000.
				return directoriesCount>20 && directoriesCount<=40 ? 5000 : directoriesCount>40 && directoriesCount<=60 ? 15000 : directoriesCount>60 ? 30000 : 2500;
			}
			
	
}
