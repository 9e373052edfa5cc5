/*
 * Holds fixed lists of string resource ids for menus and turns any of them into MenuItem objects
 * in the same order. buildItems walks the given ids and asks isTopLevel whether each one is listed
 * in topLevelIds, which decides the constructor used for that item. Every array is filled by
 * ResourceHelper.getStringId calls while the class is initialized, so the lookups run once and
 * their results are then reused. The sort arrays share one shape: the sort title, a run of sort
 * fields, the sort-order title, then the two order choices.
 */
package com.belnevo.musix.g;

import com.belnevo.musix.ResourceHelper;

import java.util.ArrayList;

public class MenuBuilder{

    /**
     * Scans the seven entries of topLevelIds in turn and stops at the first match; an id not
     * listed there yields false.
     */
    private static boolean isTopLevel(int id){
        boolean res=false;
        for (int tl:topLevelIds){
            if (id==tl){
                res=true;
                break;
            }
        }
        return res;
    }

    /**
     * Keeps input order and length: one MenuItem per id, duplicates included, and an empty array
     * gives an empty list, while a null array throws NullPointerException in the for-each. Example
     * with sortTrackCountIds: the sort title and the sort-order title match topLevelIds, and
     * artist, track count, a-z and z-a do not, so the list holds six items with two top-level
     * ones.
     */
    public static ArrayList<MenuItem> buildItems(int[] ids){
        ArrayList<MenuItem> menuItems=new ArrayList<MenuItem>();
        for (int i:ids){
            // Top-level ids use the (id, selected) constructor, which leaves enabled at its false
            // default; the others use (id, reversed, enabled) with enabled true, reversed false
            // and selected left false.
            if (isTopLevel(i)){
                menuItems.add(new MenuItem(i, true));
            }else{
                menuItems.add(new MenuItem(i, false, true));
            }
        }
        return menuItems;
    }

    /**
     * Static fields initialize in textual order, and isTopLevel only reads this array from
     * buildItems, after class initialization has finished, so its place below the methods does not
     * matter.
     */
    private static final int[] topLevelIds={
            ResourceHelper.getStringId("menu_titles_main"),
            ResourceHelper.getStringId("menu_titles_playlist"),
            ResourceHelper.getStringId("menu_titles_selection"),
            ResourceHelper.getStringId("menu_titles_sort"),
            ResourceHelper.getStringId("menu_titles_sort_order"),
            ResourceHelper.getStringId("menu_titles_blank"),
            ResourceHelper.getStringId("menu_titles_search")
    };

    /**
     * Twelve entries: the sort title, eight sort fields, the sort-order title and the two order
     * choices; sortOrderIds and sortDefaultIds hold the same ids in the same order.
     */
    public static final int[] sortIds={
            ResourceHelper.getStringId("menu_titles_sort"),
            ResourceHelper.getStringId("submenu_sort_artist"),
            ResourceHelper.getStringId("submenu_sort_track_name"),
            ResourceHelper.getStringId("submenu_sort_track_number"),
            ResourceHelper.getStringId("submenu_sort_file_name"),
            ResourceHelper.getStringId("submenu_sort_date_added"),
            ResourceHelper.getStringId("submenu_sort_file_date"),
            ResourceHelper.getStringId("submenu_sort_duration"),
            ResourceHelper.getStringId("submenu_sort_year"),
            ResourceHelper.getStringId("menu_titles_sort_order"),
            ResourceHelper.getStringId("submenu_sort_order_a_z"),
            ResourceHelper.getStringId("submenu_sort_order_z_a")
    };

    /**
     * Search title followed by the three info-track dialog actions; only the first id is in
     * topLevelIds, so buildItems gives one top-level item and three enabled ones.
     */
    public static final int[] searchIds={
            ResourceHelper.getStringId("menu_titles_search"),
            ResourceHelper.getStringId("info_track_dialog_youtube"),
            ResourceHelper.getStringId("info_track_dialog_google"),
            ResourceHelper.getStringId("info_track_dialog_copy")
    };

    /**
     * The sortIds fields with submenu_sort_manual added after year, then the blank title, which is
     * top-level, and a queue shuffle entry, fifteen ids in all.
     */
    public static final int[] sortManualIds={
            ResourceHelper.getStringId("menu_titles_sort"),
            ResourceHelper.getStringId("submenu_sort_artist"),
            ResourceHelper.getStringId("submenu_sort_track_name"),
            ResourceHelper.getStringId("submenu_sort_track_number"),
            ResourceHelper.getStringId("submenu_sort_file_name"),
            ResourceHelper.getStringId("submenu_sort_date_added"),
            ResourceHelper.getStringId("submenu_sort_file_date"),
            ResourceHelper.getStringId("submenu_sort_duration"),
            ResourceHelper.getStringId("submenu_sort_year"),
            ResourceHelper.getStringId("submenu_sort_manual"),
            ResourceHelper.getStringId("menu_titles_sort_order"),
            ResourceHelper.getStringId("submenu_sort_order_a_z"),
            ResourceHelper.getStringId("submenu_sort_order_z_a"),
            ResourceHelper.getStringId("menu_titles_blank"),
            ResourceHelper.getStringId("menu_queue_shuffle")
    };

    /**
     * Same ids in the same order as sortIds.
     */
    public static final int[] sortOrderIds={
            ResourceHelper.getStringId("menu_titles_sort"),
            ResourceHelper.getStringId("submenu_sort_artist"),
            ResourceHelper.getStringId("submenu_sort_track_name"),
            ResourceHelper.getStringId("submenu_sort_track_number"),
            ResourceHelper.getStringId("submenu_sort_file_name"),
            ResourceHelper.getStringId("submenu_sort_date_added"),
            ResourceHelper.getStringId("submenu_sort_file_date"),
            ResourceHelper.getStringId("submenu_sort_duration"),
            ResourceHelper.getStringId("submenu_sort_year"),
            ResourceHelper.getStringId("menu_titles_sort_order"),
            ResourceHelper.getStringId("submenu_sort_order_a_z"),
            ResourceHelper.getStringId("submenu_sort_order_z_a")
    };

    /**
     * Six ids, with only artist and track count as sort fields between the two titles.
     */
    public static final int[] sortTrackCountIds={
            ResourceHelper.getStringId("menu_titles_sort"),
            ResourceHelper.getStringId("submenu_sort_artist"),
            ResourceHelper.getStringId("submenu_sort_track_count"),
            ResourceHelper.getStringId("menu_titles_sort_order"),
            ResourceHelper.getStringId("submenu_sort_order_a_z"),
            ResourceHelper.getStringId("submenu_sort_order_z_a")
    };

    /**
     * Four sort fields between the titles: artist, album, track count and year.
     */
    public static final int[] sortAlbumIds={
            ResourceHelper.getStringId("menu_titles_sort"),
            ResourceHelper.getStringId("submenu_sort_artist"),
            ResourceHelper.getStringId("submenu_sort_album"),
            ResourceHelper.getStringId("submenu_sort_track_count"),
            ResourceHelper.getStringId("submenu_sort_year"),
            ResourceHelper.getStringId("menu_titles_sort_order"),
            ResourceHelper.getStringId("submenu_sort_order_a_z"),
            ResourceHelper.getStringId("submenu_sort_order_z_a")
    };

    /**
     * Two sort fields between the titles: genres and track count.
     */
    public static final int[] sortGenreIds={
            ResourceHelper.getStringId("menu_titles_sort"),
            ResourceHelper.getStringId("submenu_sort_genres"),
            ResourceHelper.getStringId("submenu_sort_track_count"),
            ResourceHelper.getStringId("menu_titles_sort_order"),
            ResourceHelper.getStringId("submenu_sort_order_a_z"),
            ResourceHelper.getStringId("submenu_sort_order_z_a")
    };

    /**
     * File name comes first among the fields here, and folders file size takes the place that year
     * has in sortIds.
     */
    public static final int[] sortFolderIds={
            ResourceHelper.getStringId("menu_titles_sort"),
            ResourceHelper.getStringId("submenu_sort_file_name"),
            ResourceHelper.getStringId("submenu_sort_artist"),
            ResourceHelper.getStringId("submenu_sort_track_name"),
            ResourceHelper.getStringId("submenu_sort_track_number"),
            ResourceHelper.getStringId("submenu_sort_date_added"),
            ResourceHelper.getStringId("submenu_sort_file_date"),
            ResourceHelper.getStringId("submenu_sort_duration"),
            ResourceHelper.getStringId("submenu_sort_folders_file_size"),
            ResourceHelper.getStringId("menu_titles_sort_order"),
            ResourceHelper.getStringId("submenu_sort_order_a_z"),
            ResourceHelper.getStringId("submenu_sort_order_z_a")
    };

    /**
     * The sortIds fields without artist and file name, leaving six.
     */
    public static final int[] sortShortIds={
            ResourceHelper.getStringId("menu_titles_sort"),
            ResourceHelper.getStringId("submenu_sort_track_name"),
            ResourceHelper.getStringId("submenu_sort_track_number"),
            ResourceHelper.getStringId("submenu_sort_date_added"),
            ResourceHelper.getStringId("submenu_sort_file_date"),
            ResourceHelper.getStringId("submenu_sort_duration"),
            ResourceHelper.getStringId("submenu_sort_year"),
            ResourceHelper.getStringId("menu_titles_sort_order"),
            ResourceHelper.getStringId("submenu_sort_order_a_z"),
            ResourceHelper.getStringId("submenu_sort_order_z_a")
    };

    /**
     * Four sort fields only: artist, track name, track number and duration.
     */
    public static final int[] sortCompactIds={
            ResourceHelper.getStringId("menu_titles_sort"),
            ResourceHelper.getStringId("submenu_sort_artist"),
            ResourceHelper.getStringId("submenu_sort_track_name"),
            ResourceHelper.getStringId("submenu_sort_track_number"),
            ResourceHelper.getStringId("submenu_sort_duration"),
            ResourceHelper.getStringId("menu_titles_sort_order"),
            ResourceHelper.getStringId("submenu_sort_order_a_z"),
            ResourceHelper.getStringId("submenu_sort_order_z_a")
    };

    /**
     * The sortIds fields without file name, leaving seven.
     */
    public static final int[] sortDateIds={
            ResourceHelper.getStringId("menu_titles_sort"),
            ResourceHelper.getStringId("submenu_sort_artist"),
            ResourceHelper.getStringId("submenu_sort_track_name"),
            ResourceHelper.getStringId("submenu_sort_track_number"),
            ResourceHelper.getStringId("submenu_sort_date_added"),
            ResourceHelper.getStringId("submenu_sort_file_date"),
            ResourceHelper.getStringId("submenu_sort_duration"),
            ResourceHelper.getStringId("submenu_sort_year"),
            ResourceHelper.getStringId("menu_titles_sort_order"),
            ResourceHelper.getStringId("submenu_sort_order_a_z"),
            ResourceHelper.getStringId("submenu_sort_order_z_a")
    };

    /**
     * Same ids in the same order as sortIds and sortOrderIds.
     */
    public static final int[] sortDefaultIds={
            ResourceHelper.getStringId("menu_titles_sort"),
            ResourceHelper.getStringId("submenu_sort_artist"),
            ResourceHelper.getStringId("submenu_sort_track_name"),
            ResourceHelper.getStringId("submenu_sort_track_number"),
            ResourceHelper.getStringId("submenu_sort_file_name"),
            ResourceHelper.getStringId("submenu_sort_date_added"),
            ResourceHelper.getStringId("submenu_sort_file_date"),
            ResourceHelper.getStringId("submenu_sort_duration"),
            ResourceHelper.getStringId("submenu_sort_year"),
            ResourceHelper.getStringId("menu_titles_sort_order"),
            ResourceHelper.getStringId("submenu_sort_order_a_z"),
            ResourceHelper.getStringId("submenu_sort_order_z_a")
    };
}
