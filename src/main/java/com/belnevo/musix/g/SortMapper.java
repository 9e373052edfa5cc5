/*
 * Converts between sort menu string resource ids and integer sort codes, with toResourceId the
 * inverse of toSortCode for each code 1 to 12 and 15 to 17. Codes 13 and 14 have no entry, so
 * either direction yields -1 for them and for any unknown input. Both methods resolve the resource
 * ids by name through ResourceHelper on every call.
 */
package com.belnevo.musix.g;

import com.belnevo.musix.ResourceHelper;

/**
 * Maps sort menu string resources to sort codes and back.
 */
public class SortMapper {
	
	/**
	 * Returns the sort code for a sort menu string resource id, or -1 if there is none.
	 */
	public static int toSortCode(int resId) {
		// Compared in order; the first resource whose id equals resId decides the code. Example:
		// the id of submenu_sort_album gives 15, and toResourceId(15) gives that id back.
		return resId == ResourceHelper.getStringId("submenu_sort_artist") ?
				1 :
				resId == ResourceHelper.getStringId("submenu_sort_track_name") ?
				2 :
				resId == ResourceHelper.getStringId("submenu_sort_track_number") ?
				3 :
				resId == ResourceHelper.getStringId("submenu_sort_file_name") ?
				4 :
				resId == ResourceHelper.getStringId("submenu_sort_date_added") ?
				5 : 
				resId == ResourceHelper.getStringId("submenu_sort_file_date") ?
				6 :
				resId == ResourceHelper.getStringId("submenu_sort_duration") ?
				7 : 
				resId == ResourceHelper.getStringId("submenu_sort_year") ?
				8 : 
				resId == ResourceHelper.getStringId("submenu_sort_manual") ?
				9 :
				resId == ResourceHelper.getStringId("submenu_sort_track_count") ?
				10 :
				resId == ResourceHelper.getStringId("submenu_sort_genres") ?
				11 :
				resId == ResourceHelper.getStringId("submenu_sort_folders_file_size") ?
				12 :
				resId == ResourceHelper.getStringId("submenu_sort_album") ?
				15 :
				resId == ResourceHelper.getStringId("submenu_sort_order_a_z") ?
				16 :
				resId == ResourceHelper.getStringId("submenu_sort_order_z_a") ?
				17 :
				-1;
	}
	
	/**
	 * Returns the sort menu string resource id for a sort code, or -1 if there is none.
	 */
	public static int toResourceId(int sortCode) {
		switch (sortCode) {
		case 1 : return ResourceHelper.getStringId("submenu_sort_artist");
		case 2 : return ResourceHelper.getStringId("submenu_sort_track_name");
		case 3 : return ResourceHelper.getStringId("submenu_sort_track_number");
		case 4 : return ResourceHelper.getStringId("submenu_sort_file_name");
		case 5 : return ResourceHelper.getStringId("submenu_sort_date_added");
		case 6 : return ResourceHelper.getStringId("submenu_sort_file_date");
		case 7 : return ResourceHelper.getStringId("submenu_sort_duration");
		case 8 : return ResourceHelper.getStringId("submenu_sort_year");
		case 9 : return ResourceHelper.getStringId("submenu_sort_manual");
		case 10 : return ResourceHelper.getStringId("submenu_sort_track_count");
		case 11 : return ResourceHelper.getStringId("submenu_sort_genres");
		case 12 : return ResourceHelper.getStringId("submenu_sort_folders_file_size");
		case 15 : return ResourceHelper.getStringId("submenu_sort_album");
		case 16 : return ResourceHelper.getStringId("submenu_sort_order_a_z");
		case 17 : return ResourceHelper.getStringId("submenu_sort_order_z_a");
		// toSortCode also returns -1 for an unmatched id, so both methods share the same not-found
		// value.
		default: return -1;
		}
	}
}
