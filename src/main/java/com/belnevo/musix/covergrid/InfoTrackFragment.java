/*
 * Shows one track's tags, lyrics and cover art, lets the user edit the tags and choose a new cover
 * from local images or a web image search, and writes the changes back into the audio file.
 * onCreateView reads the track values from the arguments or saved state and wires every view, then
 * bindTrackInfo fills the rows, and refreshUi decides what the cover block shows: the picker grid,
 * a pending preview, a stored file or the track's own artwork. After setup, commands arrive as int
 * arrays through MainActivity.tagsHandler and are handled by handlerCallback, which calls
 * setEditState, startAutoSearch, onManualCover, onDeleteCover or a refresh. Most state lives in
 * static fields (editState bits, newBitmap, newCoverPath and the cover flags) so that static
 * helpers such as updateCoverState, saveTags and confirmSave can reach it. Those fields and the
 * static view references are assigned in onCreateView, so any handler message or static call
 * depends on a view having been created first.
 */
package com.belnevo.musix.covergrid;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MessageToast;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.SortHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanClient;
import com.belnevo.musix.database.TagHelper;
import com.belnevo.musix.dialogs.AnchoredDialog;
import com.belnevo.musix.dialogs.BaseDialog;
import com.belnevo.musix.dialogs.ThanksDialog;
import com.belnevo.musix.dialogs.TrackCoverDialog;
import com.belnevo.musix.dialogs.TrackInfoDialog;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.overscroll.EdgeEffectScrollView;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.i.TopBarStyler;
import com.belnevo.musix.visualizator.SlidingTabLayout;
import com.belnevo.musix.visualizator.VisualizerSpinnerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jaudiotagger.RandomAccessDocumentFile;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.images.AndroidArtwork;

public class InfoTrackFragment extends Fragment {

    /**
     * Bit mask of what is being edited: 1 artist, 2 title, 4 album, 8 year, 16 number, 32 genre
     * and 64 file name match the type passed to bindField for each row, and 0x80 marks cover
     * selection mode. The value 0xff asks for everything. Passed as InfoTrackFragment.editState
     * when grids are told whether they are in selection mode.
     */
    public static int editState = 0;
    /**
     * A non-null target here or in the next two fields is treated by updateCoverState and the
     * cover touch handler as a load still in progress; backing out clears it with Glide.clear and
     * sets it to null.
     */
    static SimpleTarget<Bitmap> coverLoadTarget;
    static SimpleTarget<Bitmap> albumCoverTarget;
    static SimpleTarget<Bitmap> searchCoverTarget;
    /** The thumbnail request of the candidate being checked (TrackImageCallback), until it answers. */
    static ImageTargetLoader pendingLoader;
    /** The full-size request of the candidate being shown (ImageSetupTask), until it answers. */
    static ImageTarget pendingTarget;
    private static RelativeLayout coverList;
    private static ImageView albumCover;
    private static ImageView albumCoverScaler;
    static ProgressBar loadingProgress;
    private static RelativeLayout coverHolder;
    private static RelativeLayout globalProgress;
    private static LinearLayout coverBlockContainer;
    private static FontTextView artistText;
    private static FontTextView titleText;
    private static FontTextView topBarTitleText;
    private static FontTextView numberText;
    private static FontTextView genreText;
    private static EditText genreEdit;
    private static FontTextView yearText;
    private static FontTextView fileText;
    /**
     * Last saved number, genre, year and file path; hasPendingEdits and saveTags compare the edit
     * fields against them, with 0 standing for a missing number or year.
     */
    private static Integer number;
    private static String genre;
    private static Integer year;
    private static String filePath;
    private static RelativeLayout searchStringContainer;
    private static RelativeLayout coverApplyContainer;
    private static RelativeLayout imageInfoContainer;
    private static RelativeLayout searchStringApplyContainer;
    private static Button applyCoverButton;
    private static Button manualCoverButton;
    private static RelativeLayout coverGridContainer;
    private static LinearLayout albumAddButtons;
    static String artist;
    static String title;
    private static String album;
    private static EditText artistEdit;
    private static EditText titleEdit;
    private static EditText albumEdit;
    private static EditText numberEdit;
    private static EditText fileEdit;
    private static EditText yearEditField;
    /**
     * Held statically so the static helpers (updateCoverState, saveTags, confirmSave,
     * setCoverInfo) can reach resources, dialogs and the content resolver.
     */
    static Activity hostActivity;
    private static SlidingTabLayout slidingTabs;
    private static ViewPager coverPager;
    private static FontTextView albumText;
    private static FontTextView coverInfoText;


    /**
     * cover "sliding" into place anim view
     */
    private static View coverSourceView;
    /**
     * source coords for animation
     */
    private static int coverStartX;
    /**
     * Set by animateCoverOut and read back by animateCoverIn, so the reverse animation returns the
     * cover to the grid cell it came from.
     */
    private static int coverStartY;
    /**
     * destination coords for animation
     */
    private static int coverTargetX;
    /**
     * scaling coeff for animation
     */
    private static float scaleX;
    private static float scaleY;
    /**
     * The cover candidate that has been picked but not yet written to the file; a non-null bitmap
     * with positive width and height counts as a pending preview in refreshUi, hasChanges and
     * updateCoverState.
     */
    static Bitmap newBitmap = null;

    /**
     * Page 0 holds local images and page 1 web search results; code that uses indices 0 and 1
     * relies on the order set in initPages. onDestroy sets it to null, and the async cover
     * callbacks check for null to tell that the screen is gone.
     */
    static List<CoverPage> coverPages = new ArrayList<CoverPage>();

    // Flags
    private static boolean coverAccepted = true; // Was current cover accepted as final or not
    private static boolean coverSelector = false; // Whether coverSelector is shown
    private static boolean autoGoogle = false; // Whether we are autodownloading cover from google images

    /**
     * simple structure for image data
     */
    private static class CoverData {

        Bitmap bitmap;
        String source;
        String format;
        int width;
        int height;
        /**
         * Kilobytes for covers decoded from a stored file (loadStoredCover divides the byte length
         * by 1024), and -1 in the empty marker.
         */
        long size;

        public CoverData(Bitmap bitmap, String source, String format, int width, int height, long size) {
            this.bitmap = bitmap;
            this.source = source;
            this.format = format;
            this.width = width;
            this.height = height;
            this.size = size;
        }
    }

    private EditText searchEdit;
    String lyrics = null;
    /**
     * Id used by refreshFields to find the matching Item in MainActivity.libraryItems; -1 skips
     * the lookup.
     */
    long currentTrackId = -1;
    // current image
    private static CoverData cachedCover = new CoverData(null, null, null, -1, -1, -1);

    /**
     * True while page 0 (local images) is selected; onPageSelected updates it and it is kept in
     * the saved state.
     */
    boolean fromFs = true;
    /**
     * Path of a chosen image file not yet written to the tag; the empty string means none.
     * refreshUi loads it through loadStoredCover when no bitmap candidate is pending, and the save
     * paths clear it after writing.
     */
    static String newCoverPath = null;
    /**
     * True when the shown cover's source text equals the from-track string; showCoverDialog offers
     * delete only when this or a pending candidate is set.
     */
    static boolean coverFromTrack = false;
    /**
     * When true, cachedCover already holds the current artwork; saving a new cover or deleting
     * resets it so the next load reads the file again.
     */
    private static boolean coverLoaded = false;
    /**
     * Copy of the library item for this track; setting it to null makes the next refreshFields
     * look it up again.
     */
    private static Item currentItem = null;

    protected ImageView topBarAddButton;
    View rootView;

    protected Button addAutoButton;
    protected Button addManualButton;

    /**
     * Current web image query; searches start only when it is longer than three characters.
     */
    String searchString;

    CoverPagerAdapter pagerAdapter;

    /**
     * Filled by getSearchStrings; the search menu's item click indexes into this array, so it must
     * be the same array that was handed to the menu adapter.
     */
    String[] searchStrings = new String[0];

    // Fields for saving state
    long trackId;
    long duration;
    String otherInfo;
    /**
     * Passed to TagHelper.loadAlbumArt as the album cover location; when it names a directory,
     * bindTrackInfo hands over to updateCoverState instead of binding the fields.
     */
    static String albumCoverPath;
    Long dateFile;
    Long dateAdd;
    Long listingCount;

    /**
     * Decodes the file at newCoverPath off the main thread and, on success, shows it with the
     * "from store" source text, its pixel size, extension and size in kilobytes. When nothing can
     * be decoded, onPostExecute falls back to showPreviewCover, which in turn falls back to the
     * default cover. coverFromTrack is cleared first because a stored file is not the track's
     * embedded artwork.
     */
    private void loadStoredCover(final String albumCoverPath) {
        coverFromTrack = false;
        AsyncTask<Void, Void, Void> coverLoadThread = new AsyncTask<Void, Void, Void>() {

            private String source;
            private String format;
            private int width;
            private int height;
            private long size;
            Bitmap bitmap = null;

            @Override
            protected Void doInBackground(Void... params) {
                Log.d("AsyncTask", "InfoTrackFragment 2086 start"); //$NON-NLS-1$
                try {
                    // decodeFile returns null for an unreadable or non-image file; the catch
                    // covers other failures so the task still reaches onPostExecute.
                    bitmap = BitmapFactory.decodeFile(newCoverPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    source = getResources().getString(ResourceHelper.getStringId("info_track_cover_from_store"));
                    height = bitmap.getHeight();
                    width = bitmap.getWidth();
                    // The extension is kept only when the last dot is at most five characters from
                    // the end: "/a/cover.jpeg" gives length minus index equal to 5, so "jpeg";
                    // "/a.b/cover" gives a far dot and therefore null, which setCoverInfo shows as
                    // "unk".
                    format = newCoverPath.length() - newCoverPath.lastIndexOf(".") > 5 ? null : newCoverPath.substring(newCoverPath.lastIndexOf(".") + 1).toLowerCase();
                    // Integer division, so a 2047-byte file reports 1.
                    size = new File(newCoverPath).length() / 1024;
                }
                Log.d("AsyncTask", "InfoTrackFragment 2086 end"); //$NON-NLS-1$
                return null;
            }


            @Override
            protected void onPostExecute(Void v) {
                if (bitmap != null) {
                    albumCover.setVisibility(View.VISIBLE);
                    coverHolder.setVisibility(View.VISIBLE);

                    try {
                        BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
                        if (Build.VERSION.SDK_INT >= 16) {
                            if (albumCover instanceof ImageView) {
                                albumCover.setImageDrawable(d);
                            }
                            albumCover.setBackgroundResource(ResourceHelper.getDrawableId("lib_album_cover_shadow"));
                        } else {
                            //noinspection deprecation
                            albumCover.setBackgroundDrawable(d);
                        }
                        rootView.setVisibility(View.VISIBLE);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    setCoverInfo(source, width, height, format, "" + size);
                }
                else {
                    // Reached when decoding failed; shows the pending bitmap if there is one,
                    // otherwise the track's default artwork.
                    showPreviewCover();
                }
            }
        };
        coverLoadThread.execute();
    }

    /**
     * Fills every row of the info screen from the static track values and the arguments. The cover
     * block is refreshed through refreshUi before the rows are bound, each row's visibility
     * follows bindField or a zero check, lyrics come from the file tag with the database as
     * fallback, and the search box gets its first candidate only when it is still empty. Returns
     * at once when no view has been created.
     */
    @SuppressWarnings("deprecation")
    private void bindTrackInfo(final long trackId, String albumCoverPath, long duration, long listingCount, long dateFile,
                               long dateAdd, String other) {
        if (rootView == null) {
            return;
        }
        // Any tag bit apart from the 0x80 cover bit selects the "editing" button image: editState
        // 0x80 gives 0 and the false selector, 0x81 gives 1 and the active one.
        if ((editState & ~0x80) != 0) {
            topBarHelper.bind("tag_editor_button_selector");
        } else {
            topBarHelper.bind("tag_editor_button_selector_false");
        }
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);

        // A directory as cover path stops here after updateCoverState, leaving the tag rows
        // unbound.
        if (albumCoverPath != null && new File(albumCoverPath).isDirectory()) {
            updateCoverState();
            return;
        }
        refreshUi(albumCoverPath);

        // The first argument is the editState bit for the row, so the row switches to its edit
        // field only while that bit is set.
        bindField(1, artist, artistLabel, artistText, artistEdit, rootView.findViewById(ResourceHelper.getViewId("info_track_v_artist_divider")));
        bindField(2, title, titleLabel, titleText, titleEdit, rootView.findViewById(ResourceHelper.getViewId("info_track_v_title_divider")));
        bindField(4, album, albumLabel, albumText, albumEdit, rootView.findViewById(ResourceHelper.getViewId("info_track_v_album_divider")));
        bindField(8, year, yearLabel, yearText, yearEditField, rootView.findViewById(ResourceHelper.getViewId("info_track_v_year_divider")));

        // A zero duration hides both the value and its label.
        if(duration != 0) {
            durationText.setText(MiscUtils.formatDuration(duration));
        }
        else {
            durationText.setVisibility(View.GONE);
            durationLabel.setVisibility(View.GONE);
        }
        
        bindField(16, number, numberLabel, numberText, numberEdit, null);
        // The divider between duration and number is hidden only when both are zero; number is
        // unboxed here, as 0 stands for missing.
        if(duration == 0 && number == 0) {
            View v = rootView.findViewById(ResourceHelper.getViewId("info_track_v_duration_number_divider"));
            v.setVisibility(View.GONE);
        }
        bindField(32, genre, genreLabel, genreText, genreEdit, rootView.findViewById(ResourceHelper.getViewId("info_track_v_genre_divider")));

        // Number of tracks in current listing
        if(listingCount != 0) {
            listingCountText.setText(String.valueOf(listingCount));
        }
        else {
            listingCountText.setVisibility(View.GONE);
            listingCountLabel.setVisibility(View.GONE);
            View v = rootView.findViewById(ResourceHelper.getViewId("info_track_v_listing_count_divider"));
            v.setVisibility(View.GONE);
        }

        // SimpleDateFormat.format is given the Long values, which it treats as milliseconds since
        // the epoch; zero hides the row and its divider.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()); //$NON-NLS-1$
        if(dateFile != 0) {
            dateFileText.setText(sdf.format(dateFile));
        }
        else {
            dateFileText.setVisibility(View.GONE);
            dateFileLabel.setVisibility(View.GONE);
            View v = rootView.findViewById(ResourceHelper.getViewId("info_track_v_date_file_divider")); //$NON-NLS-1$
            v.setVisibility(View.GONE);
        }
        if(dateAdd != 0) {
            dateAddText.setText(sdf.format(dateAdd));
        }
        else {
            dateAddText.setVisibility(View.GONE);
            dateAddLabel.setVisibility(View.GONE);
            View v = rootView.findViewById(ResourceHelper.getViewId("info_track_v_date_add_divider")); //$NON-NLS-1$
            v.setVisibility(View.GONE);
        }


        // Read failures are ignored so the database copy below is tried instead.
        try {
            lyrics = TagHelper.getInstance().readLyrics(filePath);
        }
        catch (Exception e) {
        }
        // An empty result or the literal text "null" counts as no lyrics in both checks.
        if (lyrics == null || lyrics.length() == 0 || lyrics.equals("null")) { //$NON-NLS-1$
            lyrics = MediaDatabase.getInstance(hostActivity).getLyrics(trackId);
        }
        if (lyrics == null || lyrics.length() == 0 || lyrics.equals("null")) { //$NON-NLS-1$
            // With no lyrics the row shows a tap-to-add prompt; LyricsClickListener gets the row's
            // progress bar and the track id.
            lyricsText.setText(ResourceHelper.getStringId("info_track_lyrics_tap_to_add"));
            ProgressBar pb = rootView.findViewById(ResourceHelper.getViewId("info_track_pb_lyrics"));
            ThemeBinder.bindIndeterminateDrawable(pb, "custom_spinner");
            lyricsText.setOnClickListener(new LyricsClickListener(this, pb, trackId));
        }
        else {
            lyricsText.setText(lyrics);
        }

        // In file-name editing (bit 64) only the last path segment is editable:
        // "/music/a/song.mp3" becomes "song.mp3". saveTags later joins it back to the directory.
        if((editState & 64) > 0) {
            fileEdit.setText(filePath.substring(filePath.lastIndexOf("/") + 1)); //$NON-NLS-1$
            fileText.setVisibility(View.GONE);
            fileEdit.setVisibility(View.VISIBLE);
        }
        else {
            fileText.setText(filePath);
            fileText.setVisibility(View.VISIBLE);
            fileEdit.setVisibility(View.GONE);
        }
        otherText.setText(other);

        // Seeds the search box with "artist - title" without starting a search.
        if(searchString == null || searchString.length() == 0) {
            setSearchText(getSearchStrings()[0], false);
        }
    }

    /**
     * Opens TrackInfoDialog with the tapped row's value and editable flag, shown through
     * MainActivity.fragmentManager.
     */
    private void showInfoContextDialog(String trackData, boolean editable, int tagEdit) {
        TrackInfoDialog frag = new TrackInfoDialog();
        Bundle args = new Bundle();
        args.putString("trackData", trackData); //$NON-NLS-1$
        args.putBoolean("editable", editable); //$NON-NLS-1$
        args.putInt("tagEdit", 0xff); //$NON-NLS-1$
        frag.setArguments(args);
        frag.show(MainActivity.fragmentManager, "fragment_info_track_context"); //$NON-NLS-1$
    }

    /**
     * Offers delete only when the shown cover is embedded in the track or a candidate bitmap is
     * pending. show() throws IllegalStateException after the activity has saved its state, so that
     * case is caught and the dialog is skipped.
     */
    private void showCoverDialog() {
        try {
            TrackCoverDialog frag = new TrackCoverDialog();
            frag.showDelete = coverFromTrack || newBitmap != null;
            frag.show(MainActivity.fragmentManager, "fragment_info_track_cover"); //$NON-NLS-1$
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * All puts share one try, so a failure partway leaves later keys unsaved while
     * super.onSaveInstanceState still runs; onCreateView reads these keys back, falling back to
     * the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putString("albumCover", albumCoverPath); //$NON-NLS-1$
            outState.putString("artist", artist); //$NON-NLS-1$
            outState.putString("title", title); //$NON-NLS-1$
            outState.putString("album", album); //$NON-NLS-1$
            outState.putInt("number", number); //$NON-NLS-1$
            outState.putInt("year", year); //$NON-NLS-1$
            outState.putLong("duration", duration); //$NON-NLS-1$
            outState.putString("genre", genre); //$NON-NLS-1$
            outState.putString("file", filePath); //$NON-NLS-1$
            outState.putLong("dateFile", dateFile); //$NON-NLS-1$
            outState.putLong("dateAdd", dateAdd); //$NON-NLS-1$
            outState.putLong("listingCount", listingCount); //$NON-NLS-1$
            outState.putLong("trackId", trackId); //$NON-NLS-1$
            outState.putString("other", otherInfo); //$NON-NLS-1$
            outState.putInt("editState", editState); //$NON-NLS-1$
            outState.putBoolean("coverAccepted", coverAccepted); //$NON-NLS-1$
            outState.putBoolean("fromFs", fromFs); //$NON-NLS-1$
            outState.putBoolean("autoGoogle", autoGoogle); //$NON-NLS-1$
            outState.putBoolean("coverSelector", coverSelector); //$NON-NLS-1$
            outState.putString("searchString", searchString); //$NON-NLS-1$
        }
        catch (Exception e) {

        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Plays the picker animation backwards: a copy of the cover flies from the large cover
     * position (coverTargetX, albumCover top) back to the grid cell at coverStartX/coverStartY
     * while shrinking from scaleX/scaleY to the cell size, and the grid fades back in. It reads
     * the coordinates and scales that animateCoverOut stored, so it is only meaningful after that
     * has run for the same cell.
     */
    private static void animateCoverIn(final View v, final Bitmap bitmap, final Runnable onComplete) {

        final CoverGridAdapter.ViewHolder holder = (CoverGridAdapter.ViewHolder) v.getTag();

        albumCoverScaler.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams params = albumCoverScaler.getLayoutParams();
        // The scaler is sized like the cell image so that scale 1 equals the cell and the stored
        // factors equal the large cover.
        params.height = holder.image.getHeight();
        params.width = holder.image.getWidth();
        albumCoverScaler.setLayoutParams(params);

        // The real cell image is hidden while the copy flies and is made visible again in
        // onAnimationEnd.
        holder.image.setVisibility(View.INVISIBLE);

        albumCoverScaler.setX(coverStartX);
        albumCoverScaler.setY(coverStartY);

        // A recycled bitmap is not set on the scaler; null passes through and clears it.
        if (bitmap == null || !bitmap.isRecycled()) {
            albumCoverScaler.setImageBitmap(bitmap);
        }

        // The view sits at the cell and is drawn offset back to the large cover: start 300 and
        // target 100 give 200, so translation runs from -200 to 0.
        float translationX = coverStartX - coverTargetX;
        float translationY = coverStartY - albumCover.getTop();

        Animation translate = new TranslateAnimation(-translationX, 0, -translationY, 0);
        translate.setDuration(400);

        // Pivot at the top-left corner, the same point the translation moves, so the corner
        // travels in a straight line while the size changes.
        ScaleAnimation scale = new ScaleAnimation(scaleX, 1, scaleY, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        scale.setDuration(400);

        AnimationSet animSet = new AnimationSet(true);
        scale.setFillAfter(true);
        translate.setFillAfter(true);
        animSet.setInterpolator(new AccelerateInterpolator());
        animSet.addAnimation(translate);
        animSet.addAnimation(scale);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // onComplete runs before the cell image is restored and the scaler hidden.
                if (onComplete != null) {
                    onComplete.run();
                }
                holder.image.setVisibility(View.VISIBLE);
                albumCoverScaler.setVisibility(View.GONE);
                albumCoverScaler.setAnimation(null);
                albumCoverScaler.clearAnimation();
            }
        });
        albumCoverScaler.setAnimation(animSet);
        animSet.start();

        Animator fadeout = AnimatorInflater.loadAnimator(hostActivity, ResourceHelper.getAnimatorId("alpha_in_infotrack"));
        // Only the grid of the page now shown is faded in.
        fadeout.setTarget(((CoverGridFragment) coverPages.get(coverPager.getCurrentItem()).fragment).grid);
        fadeout.start();
    }

    /**
     * Animates a grid cell's image up into the large cover slot and fades the grid out, storing
     * start point, target X and scale factors for animateCoverIn. The large cover height is the
     * block height minus the info and search bars in landscape and the cover width in portrait;
     * the width follows the image aspect, e.g. a 600x400 image at height 300 is 450 wide. The
     * target X centres that width in coverList, e.g. (1000 - 450) / 2 = 275, moved 15dp left in
     * landscape.
     */
    private void animateCoverOut(final View v, Bitmap img, final Runnable onComplete) {

        coverSourceView = v;
        int albumCoverHeight;
        if (hostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            albumCoverHeight = (int) (coverBlockContainer.getHeight() - hostActivity.getResources().getDimension(ResourceHelper.getDimenId("info_track_cover_info_height")) - hostActivity.getResources().getDimension(ResourceHelper.getDimenId("info_track_search_string_height")));
        }
        else {
            albumCoverHeight = albumCover.getWidth();
        }
        int albumCoverWidth = img.getWidth() * albumCoverHeight / img.getHeight();

        final CoverGridAdapter.ViewHolder holder = (CoverGridAdapter.ViewHolder) v.getTag();

        albumCoverScaler.setVisibility(View.VISIBLE);


        ViewGroup.LayoutParams params = albumCoverScaler.getLayoutParams();
        params.height = holder.image.getHeight();
        params.width = holder.image.getWidth();
        albumCoverScaler.setLayoutParams(params);

        holder.image.setVisibility(View.INVISIBLE);

        coverTargetX = coverList.getWidth();
        coverTargetX = (coverTargetX - albumCoverWidth) / 2;
        if (hostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            coverTargetX = (int) (coverTargetX - MiscUtils.dpToPx(15, hostActivity));
        }

        coverStartX = (int) (v.getX() + holder.image.getLeft());
        // The tab strip height is added because the grid sits below the tabs inside coverList.
        coverStartY = (int) (v.getY() + holder.image.getTop() + slidingTabs.getHeight());

        albumCoverScaler.setX(coverStartX);
        albumCoverScaler.setY(coverStartY);

        if (img == null || !img.isRecycled()) {
            albumCoverScaler.setImageBitmap(img);
        }

        // Ratio of large cover to cell: a 150-pixel cell growing to 450 gives 3.0.
        scaleX = (float) albumCoverWidth / params.width;
        scaleY = (float) albumCoverHeight / params.height;

        float translationX = coverStartX - coverTargetX;
        // The full start Y is undone, so the copy ends at the top of coverList.
        float translationY = coverStartY;

        Animation translate = new TranslateAnimation(0, -translationX, 0, -translationY);
        translate.setDuration(400);


        ScaleAnimation scale = new ScaleAnimation(1, scaleX, 1, scaleY, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        scale.setDuration(400);

        AnimationSet animSet = new AnimationSet(true);
        scale.setFillAfter(true);
        translate.setFillAfter(true);
        animSet.setInterpolator(new AccelerateInterpolator());
        animSet.addAnimation(translate);
        animSet.addAnimation(scale);
        // Fill-after keeps the final position and size on screen until the listener clears the
        // animation.
        animSet.setFillAfter(true);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (onComplete != null) {
                    onComplete.run();
                }
                holder.image.setVisibility(View.VISIBLE);
                albumCoverScaler.setVisibility(View.GONE);
                albumCoverScaler.setAnimation(null);
                albumCoverScaler.clearAnimation();
            }
        });
        albumCoverScaler.setAnimation(animSet);
        animSet.start();
        Animator fadeout = AnimatorInflater.loadAnimator(getActivity(), ResourceHelper.getAnimatorId("alpha_out_infotrack"));
        fadeout.setTarget(((CoverGridFragment) coverPages.get(coverPager.getCurrentItem()).fragment).grid);
        fadeout.start();
        // One second later the grid alpha is reset to 1 so the grid is visible again if the picker
        // returns; the null check skips this after onDestroy.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (coverPages != null) {
                    ((CoverGridFragment) coverPages.get(coverPager.getCurrentItem()).fragment).grid.setAlpha(1.0f);
                }
            }       
        }, 1000);
    }

    /**
     * hostActivity is stored before any view exists, and the page fragments are built here so
     * onCreateView can wire them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        initPages();
    }

    /**
     * Rebuilds the two cover grid pages. While MainActivity reports itself resumed, grid fragments
     * left in the support manager are removed first so the pager uses only the new instances.
     * Order is fixed: index 0 local images, index 1 web search.
     */
    private void initPages() {
        coverPages = null;
        if (MainActivity.resumed) {
            for (android.support.v4.app.Fragment f : MainActivity.fragmentManager.getFragments()) {
                if (f instanceof CoverGridFragment) {
                    MainActivity.fragmentManager.beginTransaction().remove(f).commit();
                }
            }
        }
        coverPages = new ArrayList<CoverPage>();
        // Add all pages
        coverPages.add(new CoverPage(CoverGridFragment.newInstance(), "cover_grid_fs", getString(ResourceHelper.getStringId("info_track_cover_fs_header")))); //$NON-NLS-1$
        coverPages.add(new CoverPage(CoverGridFragment.newInstance(), "cover_grid_google", getString(ResourceHelper.getStringId("info_track_cover_go_header")))); //$NON-NLS-1$
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 164223 with a data URI is handled here; the URI path is taken as the
        // new cover file and shown through refreshCover.
        if (requestCode == 164223 && data != null && data.getData() != null) {
            newCoverPath = data.getData().getPath();
            refreshCover();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The header add button sends [30, 0xff], which handlerCallback turns into setEditState(0xff)
     * to toggle full editing.
     */
    protected void bindAddButtonClick() {
        topBarAddButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MainActivity.tagsHandler != null) {
                    Message m = new Message();
                    m.obj = new int[] { 30, 0xff };
                    MainActivity.tagsHandler.sendMessage(m);
                }
            }
        });
    }

    /**
     * Sends [31, 1]; handlerCallback starts the automatic web cover search if the file is
     * writable.
     */
    protected void bindAutoButton() {
        addAutoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MainActivity.tagsHandler != null) {
                    Message m = new Message();
                    m.obj = new int[] { 31, 1 };
                    MainActivity.tagsHandler.sendMessage(m);
                }
            }
        });
    }

    /**
     * Sends [31, 2]; handlerCallback calls onManualCover if the file is writable.
     */
    protected void bindManualButton() {
        addManualButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On choose manual
                if (MainActivity.tagsHandler != null) {
                    Message m = new Message();
                    m.obj = new int[] { 31, 2 };
                    MainActivity.tagsHandler.sendMessage(m);
                }
            }
        });
    }

    /**
     * Row taps open the info dialog for that row's value; the file row passes only the name after
     * the last slash and does nothing for an empty path.
     */
    View.OnClickListener topBarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == artistRow) {
                showInfoContextDialog(artist, true, 1);
            } else if (v == albumRow) {
                showInfoContextDialog(album, true, 4);
            } else if (v == genreRow) {
                showInfoContextDialog(genre, true, 32);
            } else if (v == titleRow) {
                showInfoContextDialog(title, true, 2);
            } else if (v == fileRow) {
                if (filePath != null && filePath.length() > 0)
                    showInfoContextDialog(filePath.substring(filePath.lastIndexOf("/") + 1), true, 64);
            }
        }
    };

    /**
     * Swaps the header add button's image between the editing and non-editing selectors in
     * bindTrackInfo.
     */
    ThemeBinder.ImageViewBinder topBarHelper;

    private ImageView topBarGlow;

    private LinearLayout artistRow;
    private LinearLayout titleRow;
    private LinearLayout albumRow;
    private LinearLayout genreRow;
    private LinearLayout fileRow;

    private FontTextView durationText;

    private FontTextView dateFileText;

    private FontTextView dateAddText;

    private FontTextView listingCountText;
    private FontTextView otherText;
    FontTextView lyricsText;

    private FontTextView artistLabel;
    private FontTextView titleLabel;
    private FontTextView albumLabel;
    private FontTextView numberLabel;
    private FontTextView yearLabel;
    private FontTextView durationLabel;
    private FontTextView genreLabel;
    private FontTextView fileLabel;
    private FontTextView dateFileLabel;
    private FontTextView dateAddLabel;
    private FontTextView listingCountLabel;
    private FontTextView otherLabel;
    private FontTextView lyricsLabel;

    private RelativeLayout topBarLayout;

    /**
     * True until the first refreshUi action takes its non-picker branch, so early refreshes are
     * posted to rootView and run after layout has measured the views; later ones run at once.
     */
    boolean postOnMain = true;

    EdgeEffectScrollView scrollContainer;

    /**
     * Last argument given to setEditState; reapplyState replays it.
     */
    private int pendingEditState = -1;

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cover state is static and survives a previous instance, so it is reset for each new
        // view.
        newBitmap = null;
        newCoverPath = ""; //$NON-NLS-1$
        currentItem = null;
        coverLoaded = false;
        postOnMain = true;
        rootView = inflater.inflate(ResourceHelper.getLayoutId("info_track_layout"), container, false);
        // Stays invisible until one of the cover display paths or the picker makes it visible, so
        // the screen does not appear half filled.
        rootView.setVisibility(View.INVISIBLE);
        FontTextView coverAddLabel = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_cover_add_label"));
        ThemeBinder.bindFontTextView(coverAddLabel, "InfoCoverAddText");
        FrameLayout li = rootView.findViewById(ResourceHelper.getViewId("info_track_cover_head"));
        ThemeBinder.bindBackgroundDrawable(li, "top_bar_small");
        ImageView iv = rootView.findViewById(ResourceHelper.getViewId("ivCoverManual"));
        ThemeBinder.bindImageDrawable(iv, "menu_ic_cover_choose");
        iv = rootView.findViewById(ResourceHelper.getViewId("ivCoverAuto"));
        ThemeBinder.bindImageDrawable(iv, "menu_ic_cover_auto");
        RelativeLayout rl = rootView.findViewById(ResourceHelper.getViewId("rlInfoTrackBackground"));
        ThemeBinder.bindBackgroundDrawable(rl, "background");
        TopBarStyler.styleDividers(hostActivity, rl, "eq_divider");
        ViewGroup topBar = rootView.findViewById(ResourceHelper.getViewId("includeTop"));
        TopBarStyler.styleTopBar(topBar, "top_bar_info");
        topBarTitleText = rootView.findViewById(ResourceHelper.getViewId("topbar_tv_title"));
        topBarTitleText.setText(getResources().getString(ResourceHelper.getStringId("info_track_activity_title")));
        topBarLayout = rootView.findViewById(ResourceHelper.getViewId("topbar_layout"));
        topBarGlow = rootView.findViewById(ResourceHelper.getViewId("topbar_pressed_glow"));
        ImageView iv2 = rootView.findViewById(ResourceHelper.getViewId("images_search_menu"));
        iv2.setOnClickListener(new SearchMenuClickListener());
        artistRow = rootView.findViewById(ResourceHelper.getViewId("info_artist_ll"));
        titleRow = rootView.findViewById(ResourceHelper.getViewId("info_title_ll"));
        albumRow = rootView.findViewById(ResourceHelper.getViewId("info_album_ll"));
        genreRow = rootView.findViewById(ResourceHelper.getViewId("info_genre_ll"));
        fileRow = rootView.findViewById(ResourceHelper.getViewId("info_file_ll"));
        fileRow.setOnClickListener(topBarClickListener);
        genreRow.setOnClickListener(topBarClickListener);
        albumRow.setOnClickListener(topBarClickListener);
        titleRow.setOnClickListener(topBarClickListener);
        artistRow.setOnClickListener(topBarClickListener);
        // The touch listener only animates the glow and returns false, so the click listener below
        // still receives the tap.
        topBarLayout.setOnTouchListener(new TopBarTouchListener());
        topBarAddButton = rootView.findViewById(ResourceHelper.getViewId("topbar_iv_add_butt"));
        topBarHelper = new ThemeBinder.ImageViewBinder(topBarAddButton);
        topBarAddButton.setVisibility(View.VISIBLE);
        bindAddButtonClick();

        topBarLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // First creation: everything comes from the arguments, with genre defaulting to the empty
        // string and numbers to 0.
        if (savedInstanceState == null) {
            Bundle b = getArguments();
            albumCoverPath = b.getString("albumCover", null); //$NON-NLS-1$
            artist = b.getString("artist", null); //$NON-NLS-1$
            title = b.getString("title", null); //$NON-NLS-1$
            album = b.getString("album", null); //$NON-NLS-1$
            number = b.getInt("number", 0); //$NON-NLS-1$
            year = b.getInt("year", 0); //$NON-NLS-1$
            duration = b.getLong("duration", 0); //$NON-NLS-1$
            genre = b.getString("genre", ""); //$NON-NLS-1$
            filePath = b.getString("file"); //$NON-NLS-1$
            dateFile = b.getLong("dateFile", 0); //$NON-NLS-1$
            dateAdd = b.getLong("dateAdd", 0); //$NON-NLS-1$
            listingCount = b.getLong("listingCount", 0); //$NON-NLS-1$
            trackId = b.getLong("trackId"); //$NON-NLS-1$
            otherInfo = b.getString("other"); //$NON-NLS-1$
        } else {
            Bundle b = getArguments();
            albumCoverPath = savedInstanceState.getString("albumCover", b.getString("albumCover", null)); //$NON-NLS-1$
            artist = savedInstanceState.getString("artist", b.getString("artist", null)); //$NON-NLS-1$
            title = savedInstanceState.getString("title", b.getString("title", null)); //$NON-NLS-1$
            album = savedInstanceState.getString("album", b.getString("album", null)); //$NON-NLS-1$
            number = savedInstanceState.getInt("number", b.getInt("number", 0)); //$NON-NLS-1$
            year = savedInstanceState.getInt("year", b.getInt("year", 0)); //$NON-NLS-1$
            duration = savedInstanceState.getLong("duration", b.getLong("duration", 0)); //$NON-NLS-1$
            genre = savedInstanceState.getString("genre", b.getString("genre", null)); //$NON-NLS-1$
            filePath = savedInstanceState.getString("file", b.getString("file")); //$NON-NLS-1$
            dateFile = savedInstanceState.getLong("dateFile", b.getLong("dateFile", 0)); //$NON-NLS-1$
            dateAdd = savedInstanceState.getLong("dateAdd", b.getLong("dateAdd", 0)); //$NON-NLS-1$
            listingCount = savedInstanceState.getLong("listingCount", b.getLong("listingCount", 0)); //$NON-NLS-1$
            trackId = savedInstanceState.getLong("trackId", b.getLong("trackId")); //$NON-NLS-1$
            otherInfo = savedInstanceState.getString("other", b.getString("other")); //$NON-NLS-1$
            editState = savedInstanceState.getInt("editState", 0); //$NON-NLS-1$
            coverAccepted = savedInstanceState.getBoolean("coverAccepted", true); //$NON-NLS-1$
            newBitmap = savedInstanceState.getParcelable("newBitmap"); //$NON-NLS-1$
            fromFs = savedInstanceState.getBoolean("fromFs", false); //$NON-NLS-1$
            autoGoogle = savedInstanceState.getBoolean("autoGoogle", false); //$NON-NLS-1$
            coverSelector = savedInstanceState.getBoolean("coverSelector", false); //$NON-NLS-1$
            searchString = savedInstanceState.getString("searchString", ""); //$NON-NLS-1$
        }

        addAutoButton = rootView.findViewById(ResourceHelper.getViewId("search_cover_add_auto"));
        ThemeBinder.bindBackgroundDrawable(addAutoButton, "common_btn_selector");
        ThemeBinder.bindTextColor(addAutoButton, "pref_button_selector");
        bindAutoButton();
        addManualButton = rootView.findViewById(ResourceHelper.getViewId("search_cover_add_manual"));
        ThemeBinder.bindBackgroundDrawable(addManualButton, "common_btn_selector");
        ThemeBinder.bindTextColor(addManualButton, "pref_button_selector");
        bindManualButton();


        manualCoverButton = rootView.findViewById(ResourceHelper.getViewId("search_cover_manual"));
        ThemeBinder.bindBackgroundDrawable(manualCoverButton, "common_btn_selector");
        ThemeBinder.bindTextColor(manualCoverButton, "pref_button_selector");
        // Leaves auto mode, clears the cover bit and the candidate, then sends [31, 2].
        // onManualCover then sees no bitmap and a cleared bit, so it sets 0x80 again and the
        // picker grid opens.
        manualCoverButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                autoGoogle = false;
                editState &= ~0x80;
                newBitmap = null;
                if (MainActivity.tagsHandler != null) {
                    Message m = new Message();
                    m.obj = new int[] { 31, 2 };
                    MainActivity.tagsHandler.sendMessage(m);
                }
            }
        });
        applyCoverButton = rootView.findViewById(ResourceHelper.getViewId("search_cover_apply"));
        ThemeBinder.bindBackgroundDrawable(applyCoverButton, "common_btn_selector");
        ThemeBinder.bindTextColor(applyCoverButton, "pref_button_selector");
        // Applies the previewed cover. While tag editing is also active (editState other than
        // exactly 128, unless an auto search candidate is still unaccepted with no tag bits), the
        // candidate stays in newBitmap and only the layout changes; saveTags writes it later
        // because coverAccepted becomes true. In pure cover mode, e.g. editState 0x80, the
        // candidate is written to the file immediately in a background task.
        applyCoverButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                coverBlockContainer.setBackgroundColor(Color.argb(0, 0, 0, 0));

                if (editState != 128 && (!autoGoogle || coverAccepted || editState != 0)) {
                    coverApplyContainer.setVisibility(View.GONE);
                    searchStringApplyContainer.setVisibility(View.GONE);
                    imageInfoContainer.setVisibility(View.VISIBLE);
                    editState &= ~0x80;
                    ViewGroup.LayoutParams lp = albumCover.getLayoutParams();
                    if (hostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && coverBlockContainer != null) {
                        lp.height = (int) (coverBlockContainer.getHeight() - hostActivity.getResources().getDimension(ResourceHelper.getDimenId("info_track_cover_info_height")));
                        // Landscape keeps the block height and derives the width: height 400 with
                        // an 800x600 bitmap gives 533.
                        lp.width = lp.height * newBitmap.getWidth() / newBitmap.getHeight();
                        ViewGroup.LayoutParams coverGridLayout = coverGridContainer.getLayoutParams();
                        coverGridLayout.height = lp.height;
                        coverGridContainer.setLayoutParams(coverGridLayout);
                    }
                    else {
                        lp.width = albumCover.getWidth();
                        lp.height = albumCover.getWidth() * newBitmap.getHeight() / newBitmap.getWidth();
                    }
                    if (coverBlockContainer != null) {
                        coverBlockContainer.invalidate();
                    }
                } else {
                    // The candidate is copied and cleared first, so a second tap cannot write it
                    // again.
                    final Bitmap b = newBitmap;
                    newBitmap = null;
                    coverApplyContainer.setVisibility(View.GONE);
                    searchStringApplyContainer.setVisibility(View.GONE);
                    imageInfoContainer.setVisibility(View.VISIBLE);
                    if (b != null) {
                        globalProgress.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams lp = albumCover.getLayoutParams();
                        if (hostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && coverBlockContainer != null) {
                            lp.height = (int) (coverBlockContainer.getHeight() - hostActivity.getResources().getDimension(ResourceHelper.getDimenId("info_track_cover_info_height")));
                            lp.width = lp.height * b.getWidth() / b.getHeight();
                            ViewGroup.LayoutParams coverGridLayout = coverGridContainer.getLayoutParams();
                            coverGridLayout.height = lp.height;
                            coverGridContainer.setLayoutParams(coverGridLayout);
                        }
                        else {
                            lp.width = albumCover.getWidth();
                            lp.height = albumCover.getWidth() * b.getHeight() / b.getWidth();
                        }
                        if (coverBlockContainer != null) {
                            coverBlockContainer.invalidate();
                        }
                    }
                    new AsyncTask<Void, Void, Void>() {

                        boolean changed = false;
                        boolean coverFailed = false;
                        // Captured when the task is created so the media scan targets the file as
                        // it is named now.
                        File f = new File(filePath);

                        @Override
                        protected Void doInBackground(Void... params) {
                            Log.d("AsyncTask", "InfoTrackFragment 925 start"); //$NON-NLS-1$
                            // The bitmap is written as a cache JPEG because the artwork is built
                            // from a file.
                            if (b != null && b.getWidth() > 0 && b.getHeight() > 0) {
                                newCoverPath = saveTempCover(b);
                            }
                            if (newCoverPath != null && newCoverPath.length() > 0) {
                                try {
                                    TagHelper.getInstance().load(new File(filePath));
                                    TagHelper.getInstance().writeArtwork(new File(filePath), AndroidArtwork.createArtworkFromFile(new File(newCoverPath)));
                                    // A false return from save counts as a failure and shows the
                                    // cover error toast afterwards.
                                    if (!TagHelper.getInstance().save()) coverFailed = true;
                                    MainActivity.skinPackage = ""; //$NON-NLS-1$

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    coverFailed = true;
                                }

                            }
                            // Cleared so refreshUi does not load the temporary file as a stored
                            // cover later.
                            newCoverPath = ""; //$NON-NLS-1$
                            Log.d("AsyncTask", "InfoTrackFragment 925 end"); //$NON-NLS-1$
                            return null;
                        }


                        @Override
                        protected void onPostExecute(Void v) {

                            editState &= ~0x80;
                            coverLoaded = false;
                            if (coverFailed) {
                                MessageToast.makeCustomToast(hostActivity, ResourceHelper.getStringId("info_track_cover_error"), 1).show();
                            }
                            // The title returns to the plain form only when no tag bits remain
                            // set.
                            if (editState == 0) {
                                updateTitle();
                            }
                            {
                                Runnable onRefreshLibrary = new Runnable() {

                                    @Override
                                    public void run() {
                                        // We trying to refresh library now
                                        if (MainActivity.playerService != null) {
                                            try {
                                                MainActivity.playerService.refreshTrack();
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                                MainActivity.reconnectService();
                                            }
                                        }
                                        updateTitle();
                                    }
                                };

                                // MediaScanClient rescans the file, then the runnable asks the
                                // player service to refresh the track, reconnecting on
                                // RemoteException, and updates the title.
                                new MediaScanClient(hostActivity, f, onRefreshLibrary);

                            }
                        }
                    }.execute();

                }
                // Set in both branches, so the next refresh hides the apply bar.
                coverAccepted = true;
            }
        });
        currentTrackId = trackId;

        coverPager = rootView.findViewById(ResourceHelper.getViewId("viewpager"));

        slidingTabs = rootView.findViewById(ResourceHelper.getViewId("sliding_tabs"));
        // apply custom style
        slidingTabs.setCustomTabView(ResourceHelper.getLayoutId("vis_settings_tab"), ResourceHelper.getViewId("textView"));
        // set custom font
        slidingTabs.setTextViewStyle("InfoCoverSelectorTabText");
        ThemeBinder.bindIndicatorColors(slidingTabs, "sliding_tabs_selector");

        while (coverPages == null) {
            initPages();
        }
        // Each grid can stop the scroll container from intercepting touches while it scrolls, and
        // reports the tapped cover through the item listener.
        for (CoverPage page : coverPages) {
            ((CoverGridFragment) page.fragment).setTouchListener(new CoverGridFragment.TouchListener() {

                @Override
                public void onTouchStateChanged(boolean disallow) {

                    if (scrollContainer != null) {
                        scrollContainer.requestDisallowInterceptTouchEvent(disallow);
                    }
                }
            });
            ((CoverGridFragment) page.fragment).setItemClickListener(new CoverGridFragment.ItemClickListener() {

                @Override
                public void onCoverSelected(final ImageSearchHelper.ImageInfo imgResult, final View v) {
                    if (imgResult.bitmap != null) {
                        coverSourceView = v;
                        newBitmap = cropSquare(imgResult.bitmap);
                        slideSearchUp();
                        animateCoverOut(coverSourceView, newBitmap, new Runnable() {

                            @Override
                            public void run() {
                                coverAccepted = false;
                                coverSelector = false;

                                albumCover.setVisibility(View.VISIBLE);
                                coverHolder.setVisibility(View.VISIBLE);
                                coverList.setVisibility(View.VISIBLE);

                                imageInfoContainer.setVisibility(View.VISIBLE);
                                loadingProgress.setVisibility(View.VISIBLE);
                                try {
                                    // Any exception while reading the size is ignored and the
                                    // previous text is kept.
                                    coverSizeText = imgResult.size;
                                } catch (Exception ex) {
                                }


                                coverSourceFormat = imgResult.mimeType;

                                // Shows the thumbnail preview and the apply bar while the full
                                // image loads.
                                refreshUi(albumCoverPath);

                                searchCoverTarget = new SimpleTarget<Bitmap>() {

                                    @Override
                                    public void onLoadFailed(Exception error, Drawable errorDrawable) {
                                        updateCoverState();
                                        MessageToast.makeCustomToast(hostActivity, ResourceHelper.getStringId("info_track_cover_error"), 1).show();
                                    }

                                    @Override
                                    public void onResourceReady(final Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
                                        // updateCoverState sets searchCoverTarget to null when the
                                        // user backs out, so a late result is dropped both here
                                        // and after the background crop.
                                        if (searchCoverTarget != null) {
                                            new AsyncTask<Void, Void, Void>() {

                                                Bitmap cropped;

                                                @Override
                                                protected Void doInBackground(Void... params) {
                                                    Log.d("AsyncTask", "InfoTrackFragment 1039 start"); //$NON-NLS-1$

                                                    cropped = cropSquare(resource);

                                                    Log.d("AsyncTask", "InfoTrackFragment 1039 end"); //$NON-NLS-1$
                                                    return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Void v) {
                                                    if (searchCoverTarget != null) {
                                                        // Replaced only while a candidate is still pending,
                                                        // so a preview the user discarded meanwhile is not
                                                        // brought back.
                                                        if (newBitmap != null) {
                                                            newBitmap = cropped;
                                                        }
                                                        loadingProgress.setVisibility(View.GONE);
                                                        refreshUi(albumCoverPath);
                                                    }
                                                    // Clearing the target marks the load as finished,
                                                    // which the cover tap handler and updateCoverState
                                                    // check.
                                                    searchCoverTarget = null;
                                                }
                                            }.execute();
                                        } else {
                                            loadingProgress.setVisibility(View.GONE);
                                        }
                                    }
                                };

                                Glide.with(hostActivity).load(imgResult.url).asBitmap().into(searchCoverTarget);
                            }
                        });
                    }
                }
            });
        }


        ((CoverGridFragment) coverPages.get(0).fragment).setLoadListener(new CoverGridFragment.LoadListener() {

            @Override
            public void onLoadRequested() {
                ImageSearchHelper.getInstance(getActivity()).loadLocalImages();
            }
        });

        ((CoverGridFragment) coverPages.get(1).fragment).setLoadListener(new CoverGridFragment.LoadListener() {

            // Page 1 searches only while it is shown and the query is longer than three
            // characters.
            @Override
            public void onLoadRequested() {
                if (coverPager.getCurrentItem() == 1 && searchString != null && searchString.length() > 3) {
                    ImageSearchHelper.getInstance(getActivity()).search(searchString);
                }
            }
        });
        // Web results go to page 1 only while it is current; startAutoSearch temporarily replaces
        // this listener.
        ImageSearchHelper.getInstance(getActivity()).setListener(new ImageSearchHelper.ImageListListener() {

            @Override
            public void onImages(ArrayList<ImageSearchHelper.ImageInfo> images) {
                if (coverPager.getCurrentItem() == 1 && coverPages != null && coverPages.size() > 1 && coverPages.get(1).fragment != null) {
                    ((CoverGridFragment) coverPages.get(1).fragment).showCovers((InfoTrackFragment.editState & 0x80) > 0, images);
                }
            }
        });
        ImageSearchHelper.getInstance(getActivity()).setResultListener(new ImageSearchHelper.SearchResultListener() {

            @Override
            public void onResults(ArrayList<ImageSearchHelper.ImageInfo> result) {
                if (coverPages != null && coverPages.size() > 0 && coverPages.get(0).fragment != null) {
                    ((CoverGridFragment) coverPages.get(0).fragment).showCovers((InfoTrackFragment.editState & 0x80) > 0, result);
                }
            }
        });

        // Remembers the tab in MainActivity.currentTab; the search box is enabled only on the web
        // page, and switching to it searches when its grid has no items yet.
        coverPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                MainActivity.currentTab = position;
                if (position == 0) {
                    searchEdit.setEnabled(false);
                    fromFs = true;
                } else {

                    if (!((CoverGridFragment) coverPages.get(1).fragment).hasItems) {
                        ImageSearchHelper.getInstance(getActivity()).search(searchString);
                    }
                    searchEdit.setEnabled(true);
                    fromFs = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        coverPager.setCurrentItem(MainActivity.currentTab);

        loadingProgress = rootView.findViewById(ResourceHelper.getViewId("pb_loading"));
        ThemeBinder.bindIndeterminateDrawable(loadingProgress, "custom_spinner");

        albumCover = rootView.findViewById(ResourceHelper.getViewId("info_track_iv_album"));
        albumCoverScaler = rootView.findViewById(ResourceHelper.getViewId("info_track_iv_album_scaler"));
        albumAddButtons = rootView.findViewById(ResourceHelper.getViewId("info_track_iv_album_add_buttons"));
        coverBlockContainer = rootView.findViewById(ResourceHelper.getViewId("cover_block_ll_container"));
        coverList = rootView.findViewById(ResourceHelper.getViewId("info_track_cover_list"));
        coverHolder = rootView.findViewById(ResourceHelper.getViewId("info_track_iv_album_holder"));
        coverGridContainer = rootView.findViewById(ResourceHelper.getViewId("cover_grid_container"));
        globalProgress = rootView.findViewById(ResourceHelper.getViewId("global_progress"));
        ProgressBar pb = rootView.findViewById(ResourceHelper.getViewId("pbGlobalProgress"));
        ThemeBinder.bindIndeterminateDrawable(pb, "custom_spinner");
        searchStringContainer = rootView.findViewById(ResourceHelper.getViewId("search_string_container"));
        coverApplyContainer = rootView.findViewById(ResourceHelper.getViewId("search_cover_apply_container"));
        searchStringApplyContainer = rootView.findViewById(ResourceHelper.getViewId("search_string_apply_container"));
        ThemeBinder.bindBackgroundDrawable(searchStringApplyContainer, "top_bar_small");
        imageInfoContainer = rootView.findViewById(ResourceHelper.getViewId("image_info_container"));

        searchEdit = rootView.findViewById(ResourceHelper.getViewId("images_search_string"));
        ThemeBinder.bindEditTextTheme(getActivity(), searchEdit, "EditText");

        searchEdit.setEnabled(false);
        // Any editor action (such as the keyboard's done key) searches immediately instead of
        // after the typing delay.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                scheduleSearch(false);
                return true;
            }
        });

        final ImageView topBarButton4 = rootView.findViewById(ResourceHelper.getViewId("images_search_menu"));

        artistText = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_artist"));
        titleText = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_title"));
        albumText = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_album"));
        numberText = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_number"));
        yearText = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_year"));
        durationText = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_duration"));
        genreText = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_genre"));
        fileText = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_file"));
        listingCountText = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_listing_count"));
        otherText = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_other"));
        dateFileText = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_date_file"));
        dateAddText = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_date_add"));
        lyricsText = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_lyrics"));

        ThemeBinder.bindFontTextViews(new FontTextView[] { artistText, titleText, albumText, numberText, yearText, durationText, genreText, fileText, dateFileText, dateAddText, listingCountText, otherText, lyricsText }, "InfoTagTextText", artistText);

        coverInfoText = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_cover_info"));
        ThemeBinder.bindFontTextView(coverInfoText, "InfoCoverSubText");
        artistLabel = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_artist_label"));
        titleLabel = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_title_label"));
        albumLabel = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_album_label"));
        numberLabel = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_number_label"));
        yearLabel = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_year_label"));
        durationLabel = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_duration_label"));
        genreLabel = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_genre_label"));
        fileLabel = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_file_label"));
        dateFileLabel = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_date_file_label"));
        dateAddLabel = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_date_add_label"));
        listingCountLabel = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_listing_count_label"));
        otherLabel = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_other_label"));
        lyricsLabel = rootView.findViewById(ResourceHelper.getViewId("info_track_tv_lyrics_label"));
        ThemeBinder.bindFontTextViews(new FontTextView[] { artistLabel, titleLabel, albumLabel, numberLabel, yearLabel, durationLabel, genreLabel, fileLabel, dateFileLabel, dateAddLabel, listingCountLabel, otherLabel, lyricsLabel }, "InfoTagHeadText", artistLabel);

        scrollContainer = rootView.findViewById(ResourceHelper.getViewId("info_track_scroll_container"));

        albumCover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        // Press and release play scale animators on the cover. After release, the cover dialog
        // opens 250 ms later only if the apply bar is hidden, no Glide target is pending and the
        // search helper has no load task. Returning false lets the click listener still run.
        albumCover.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (coverApplyContainer.getVisibility() != View.VISIBLE) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Animator scaleIn = AnimatorInflater.loadAnimator(getActivity(), ResourceHelper.getAnimatorId("scale_in"));
                        scaleIn.setTarget(albumCover);
                        scaleIn.start();
                    }
                    if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                        Animator scaleOut = AnimatorInflater.loadAnimator(getActivity(), ResourceHelper.getAnimatorId("scale_out"));
                        scaleOut.setTarget(albumCover);
                        scaleOut.start();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (coverApplyContainer.getVisibility() != View.VISIBLE && albumCoverTarget == null && coverLoadTarget == null && ImageSearchHelper.getInstance(hostActivity).loadTask == null) {
                                    showCoverDialog();
                                }
                            }
                        }, 250);
                    }
                }

                return false;
            }
        });
        artistEdit = rootView.findViewById(ResourceHelper.getViewId("info_track_et_artist"));
        ThemeBinder.bindEditTextTheme(hostActivity, artistEdit, "EditText");
        titleEdit = rootView.findViewById(ResourceHelper.getViewId("info_track_et_title"));
        ThemeBinder.bindEditTextTheme(getActivity(), titleEdit, "EditText");
        albumEdit = rootView.findViewById(ResourceHelper.getViewId("info_track_et_album"));
        ThemeBinder.bindEditTextTheme(getActivity(), albumEdit, "EditText");
        numberEdit = rootView.findViewById(ResourceHelper.getViewId("info_track_et_number"));
        ThemeBinder.bindEditTextTheme(getActivity(), numberEdit, "EditText");
        yearEditField = rootView.findViewById(ResourceHelper.getViewId("info_track_et_year"));
        ThemeBinder.bindEditTextTheme(getActivity(), yearEditField, "EditText");

        genreEdit = rootView.findViewById(ResourceHelper.getViewId("info_track_et_genre"));
        ThemeBinder.bindEditTextTheme(getActivity(), genreEdit, "EditText");
        fileEdit = rootView.findViewById(ResourceHelper.getViewId("info_track_et_file"));
        ThemeBinder.bindEditTextTheme(getActivity(), fileEdit, "EditText");

        // Strips every slash so the file name cannot point into another directory: "a/b.mp3"
        // becomes "ab.mp3". setText triggers this watcher again, so it is called only when the
        // text changed; the second pass finds no slash and stops.
        fileEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                while (ss.contains("/")) //$NON-NLS-1$
                {
                    ss = ss.substring(0, ss.indexOf("/")) + ss.substring(ss.indexOf("/") + 1); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (!ss.equals(s.toString())) {
                    fileEdit.setText(ss);
                }
            }
        });


        // Binding runs only after every view above is found. From the next lines on, commands sent
        // through MainActivity.tagsHandler reach this fragment's handlerCallback.
        bindTrackInfo(trackId, albumCoverPath, duration, listingCount, dateFile, dateAdd, otherInfo);
        MainActivity.updateOtherButtons();
        MainActivity.tagsHandler = new Handler(handlerCallback);
        // With no file path there is nothing to edit, and updateCoverState decides whether the
        // screen can close.
        if (filePath == null || filePath.length() == 0) {
            updateCoverState();
        }

        return rootView;
    }

    /**
     * Starts the automatic cover search: sets auto mode, makes the grid square to the block width,
     * shows the spinner and the manual button, and searches with the first candidate string. A
     * one-shot listener passes the first result list to pickCover from index 0 and marks the cover
     * unaccepted, then installs a listener that shows later results on page 1 when it is current.
     */
    @SuppressWarnings("deprecation")
    protected void startAutoSearch() {
        autoGoogle = true;
        coverSelector = false;
        ViewGroup.LayoutParams coverListGridLayout = coverGridContainer.getLayoutParams();
        coverListGridLayout.height = coverBlockContainer.getWidth();
        coverGridContainer.setLayoutParams(coverListGridLayout);
        coverHolder.setVisibility(View.VISIBLE);
        albumAddButtons.setVisibility(View.GONE);
        if (coverBlockContainer != null) {
            coverBlockContainer.setVisibility(View.VISIBLE);
        }
        loadingProgress.setVisibility(View.VISIBLE);
        manualCoverButton.setVisibility(View.VISIBLE);
        ImageSearchHelper.getInstance(getActivity()).setListener(new ImageSearchHelper.ImageListListener() {

            @Override
            public void onImages(ArrayList<ImageSearchHelper.ImageInfo> images) {
                if (images != null) {
                    pickCover(images, 0);
                    coverAccepted = false;
                }
                ImageSearchHelper.getInstance(getActivity()).setListener(new ImageSearchHelper.ImageListListener() {

                    @Override
                    public void onImages(ArrayList<ImageSearchHelper.ImageInfo> images) {
                        if (coverPager.getCurrentItem() == 1 && images != null) {
                            ((CoverGridFragment) coverPages.get(1).fragment).showCovers((InfoTrackFragment.editState & 0x80) > 0, images);
                        }
                    }
                });
            }
        });
        ImageSearchHelper.getInstance(getActivity()).search(getSearchStrings()[0]);
    }

    /**
     * Shown in the preview info line; onCoverSelected sets both from the chosen search result.
     */
    String coverSourceFormat = "unk"; //$NON-NLS-1$
    String coverSizeText = "0KB"; //$NON-NLS-1$
    /**
     * loadDefaultCover posts artwork callbacks through it so onCoverLoaded runs on the main
     * looper.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Switches to manual cover picking. With no candidate pending the cover bit is toggled: from
     * editState 0 it becomes 0x80, which refreshUi turns into the picker grid; from 0x80 it
     * returns to 0. Any candidate and stored path are dropped before the refresh.
     */
    @SuppressWarnings("deprecation")
    protected void onManualCover() {
        autoGoogle = false;
        coverSelector = true;
        if (newBitmap == null) {
            if ((editState & 0x80) > 0) {
                editState &= ~0x80;
            } else {
                editState |= 0x80;
            }
        }
        newBitmap = null;
        newCoverPath = "";
        refreshCover();
    }

    /**
     * With no candidate or stored path pending, removes the embedded artwork from the file, then
     * refreshes the cover and asks the player service to reload the track. With a candidate
     * pending, only that candidate is discarded and the cover bit cleared, leaving the file
     * untouched.
     */
    protected void onDeleteCover() {
        autoGoogle = false;
        coverSelector = false;
        coverLoaded = false;
        if (newBitmap == null && (newCoverPath == null || newCoverPath.length() <= 0)) {
            TagHelper.getInstance().removeArtwork(new File(filePath), new Runnable() {

                @Override
                public void run() {
                    refreshCover();
                    MainActivity.skinPackage = "";
                    if (MainActivity.playerService != null) {
                        try {
                            MainActivity.playerService.refreshTrack();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            MainActivity.reconnectService();
                        }
                    }
                }
            });

        } else {
            newCoverPath = "";
            newBitmap = null;
            editState &= ~0x80;
            refreshCover();
        }
    }

    /**
     * Each message carries an int array: command first, argument second. A missing argument leaves
     * -1, e.g. the one-element [2] sent by saveTags. Unknown commands return false so the message
     * is not marked handled.
     */
    Handler.Callback handlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            int[] m = (int[]) msg.obj;
            int command = m[0];
            int arg = -1;
            try {
                arg = m[1];
            } catch (Exception ex) {
            }
            switch (command) {
                // reload track fields
                case 2:
                    refreshCover();
                    updateTitle();
                    return true;
                // tags saved without changes
                case 17:
                    globalProgress.setVisibility(View.GONE);
                    currentItem = null;
                    refreshFields(true);
                    updateTitle();
                    return true;
                // toggle edit state
                case 30:
                    setEditState(arg);
                    updateTitle();
                    return true;
                // cover action: 1 auto search, 2 manual pick, 4 delete
                case 31:
                    // Cover actions run only when the file is writable; canWriteFile shows a
                    // dialog or asks for access otherwise.
                    if (canWriteFile(filePath)) {
                        switch (arg) {
                            case 1:
                                startAutoSearch();
                                break;
                            case 2:
                                onManualCover();
                                break;
                            case 4:
                                onDeleteCover();
                                break;
                        }
                        updateTitle();
                    }
                    return true;
                // refresh cover block
                case 32:
                    refreshUi(albumCoverPath);
                    updateTitle();
                    return true;
            }
            return false;
        }
    };

    /**
     * Applies a toggle request and records it for reapplyState; a negative argument changes
     * nothing but the title. 0xff with no tag bits set enters full editing, keeping the cover bit
     * if present: 0x80 gives 0xff, 0 gives 0x7f. Any other call leaves tag editing, after a save
     * prompt when edits are pending; the result is 0 when the cover is accepted and not being
     * picked, otherwise 0x80 so cover mode stays. An unwritable file forces 0.
     */
    protected void setEditState(int arg) {
        pendingEditState = arg;
        if (arg >= 0) {
            if (arg == 0xff && (editState & ~0x80) == 0) {
                if ((editState & 0x80) > 0) {
                    editState = (editState & 0x80) | arg;
                } else {
                    editState = arg & ~0x80;
                }
                if (!canWriteFile(filePath)) {
                    editState = 0;
                }
                refreshCover();
            } else if (!coverAccepted && hasPendingEdits(true) || coverAccepted && hasChanges()) {
                confirmSave(new Runnable() {

                    @Override
                    public void run() {
                        if (coverAccepted && (editState & 0x80) <= 0) {
                            editState = 0;
                        } else if (canWriteFile(filePath)) {
                            editState = 0x80;
                        }
                        refreshCover();
                    }
                });
            } else {
                if (coverAccepted && (editState & 0x80) <= 0) {
                    editState = 0;
                    topBarTitleText.setText(getResources().getString(ResourceHelper.getStringId("info_track_activity_title")));
                } else {
                    editState = 0x80;
                }
                if (!canWriteFile(filePath)) {
                    editState = 0;
                }

                refreshCover();
            }
        }
        updateTitle();
    }

    /**
     * Checks whether the track file can be written. Up to API 19 it tests the file's write flag,
     * and on 19 also creates and deletes a probe file in the same folder; any failure shows the
     * cannot-write dialog. Above 19 it goes through RandomAccessDocumentFile: without an editable
     * file it briefly enables the permission request and resolves the URI, returning false this
     * time; it returns true only when the editable file reports it can write.
     */
    private static boolean canWriteFile(String path) {
        if (Build.VERSION.SDK_INT <= 19) {
            // The probe sits beside the track: "/music/a/song.mp3" gives "/music/a/musix.tmp".
            String newPath = path.substring(0, path.lastIndexOf("/") + 1) + "musix.tmp";
            try {
                File originalFile = new File(path);
                if (originalFile.canWrite()) {
                    if (Build.VERSION.SDK_INT == 19) {
                        // probe write access to the folder with a temporary file
                        new FileOutputStream(newPath).close();
                        File f = new File(newPath);
                        if (f.exists()) {
                            f.delete();
                            return true;
                        }
                    }
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A probe left by a failed attempt is removed before the dialog appears.
            File f = new File(newPath);
            if (f.exists()) {
                f.delete();
            }
            ThanksDialog confirm = new ThanksDialog();
            confirm.setBodyId(ResourceHelper.getStringId("can_not_write_body"));
            confirm.setTitleId(ResourceHelper.getStringId("can_not_write_head"));
            confirm.show(MainActivity.fragmentManager, "tag_can_not_write_dialog");
        } else {
            try {
                if (RandomAccessDocumentFile.getInstance(path, "rw").getEditableFile() == null) {
                    RandomAccessDocumentFile.getInstance(path, "rw").setAskForPermission(true);
                    RandomAccessDocumentFile.getInstance(path, "rw").resolveUri(path, null);
                    RandomAccessDocumentFile.getInstance(path, "rw").setAskForPermission(false);
                } else if (RandomAccessDocumentFile.getInstance(path, "rw").getEditableFile() != null && RandomAccessDocumentFile.getInstance(path, "rw").getEditableFile().canWrite()) {
                    return true;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Replays the last setEditState request, e.g. after the user granted write access.
     */
    public void reapplyState() {
        setEditState(pendingEditState);
    }

    /**
     * Refreshes the screen from the library item without overwriting the edit fields.
     */
    private void refreshCover() {
        refreshFields(false);
    }

    /**
     * Finds the library item for currentTrackId when none is cached and keeps a copy. With
     * loadFromDb, the edit fields are overwritten from that item and the database genre,
     * discarding typed text. The item's values are then copied into the static fields and
     * bindTrackInfo runs again; year comes from getPlayCount and number from getSortOrder.
     */
    private void refreshFields(boolean loadFromDb) {
        if (currentTrackId >= 0 && currentItem == null) {
            for (Item i : MainActivity.libraryItems) {
                if (i.getId() == currentTrackId) {
                    currentItem = new Item(i);
                    if (loadFromDb) {
                        artistEdit.setText(currentItem.getArtist());
                        titleEdit.setText(currentItem.getTitle());
                        albumEdit.setText(currentItem.getAlbum());
                        fileEdit.setText(currentItem.getPath().substring(filePath.lastIndexOf("/") + 1)); //$NON-NLS-1$
                        // Zero or negative values show as an empty field.
                        yearEditField.setText(currentItem.getPlayCount() <= 0 ? "" : (currentItem.getPlayCount() + "")); //$NON-NLS-1$
                        numberEdit.setText(currentItem.getSortOrder() <= 0 ? "" : (currentItem.getSortOrder() + "")); //$NON-NLS-1$ //$NON-NLS-2$
                        genre = MediaDatabase.getInstance(hostActivity).getGenreNameForSong(currentItem.getId());
                        if (genre == null) {
                            genre = ""; //$NON-NLS-1$
                        }
                        genreEdit.setText(genre + "");
                    }
                    break;
                }
            }
        }
        if (currentItem != null) {
            artist = currentItem.getArtist();
            title = currentItem.getTitle();
            album = currentItem.getAlbum();
            genre = MediaDatabase.getInstance(hostActivity).getGenreNameForSong(currentItem.getId());
            if (genre == null) {
                genre = ""; //$NON-NLS-1$
            }
            filePath = currentItem.getPath();
            year = currentItem.getPlayCount();
            number = currentItem.getSortOrder();
            // A pending stored cover path takes the place of the item's getMimeType value as the
            // cover path argument.
            bindTrackInfo(
                    currentTrackId, newCoverPath != null && newCoverPath.length() != 0 ? newCoverPath : currentItem.getMimeType(), currentItem.getSize(), currentItem.getDateTaken(), currentItem.getAlbumId(), currentItem.getArtistId(), FragmentPlayer.buildFileInfo(currentItem.getPath()));
        }
    }

    /**
     * Writes the edited tags, the accepted cover and a file rename back to the track. The edit
     * texts and the candidate are read on the main thread before the background task starts. When
     * anything changed, the file is rescanned and the player and sorted page lists refreshed;
     * otherwise [17, 0] goes back to the handler. onComplete runs last on the main thread either
     * way.
     */
    private static void saveTags(final Runnable onComplete) {
        final String artistEditText = artistEdit.getText().toString();
        final String albumEditText = albumEdit.getText().toString();
        final String titleEditText = titleEdit.getText().toString();
        final String numberEditText = numberEdit.getText().toString();
        final String yearEditText = yearEditField.getText().toString();
        final String genreEditText = genreEdit.getText().toString();
        final String fileEditText = fileEdit.getText().toString();
        final Bitmap b = newBitmap;
        // An accepted candidate is taken out of the shared field here; its copy b is what gets
        // written.
        if (coverAccepted) {
            newBitmap = null;
        }
        AsyncTask<Void, Void, Void> coverLoadThread = new AsyncTask<Void, Void, Void>() {

            boolean changed = false;
            boolean tagChanged = false;
            boolean coverFailed = false;
            boolean saveFailed = false;
            File f = new File(filePath);


            @Override
            protected Void doInBackground(Void... params) {
                Log.d("AsyncTask", "InfoTrackFragment 1535 start"); //$NON-NLS-1$
                int orig;
                TagHelper.getInstance().load(new File(filePath));
                if (coverAccepted) {
                    if (b != null && b.getWidth() > 0 && b.getHeight() > 0) {
                        newCoverPath = saveTempCover(b);
                    }
                    if (newCoverPath != null && newCoverPath.length() > 0) {
                        try {
                            TagHelper.getInstance().writeArtwork(f, AndroidArtwork.createArtworkFromFile(new File(newCoverPath)));
                            MainActivity.skinPackage = "";
                            coverLoaded = false;
                            changed = true;
                        } catch (Exception ex) {
                            coverFailed = true;
                        }
                    }
                    newCoverPath = ""; //$NON-NLS-1$
                }
                if (artist == null && artistEditText.length() > 0 || title != null && !artist.equals(artistEditText)) {
                    TagHelper.getInstance().writeTextField(f, artistEditText, FieldKey.ARTIST);
                    artist = artistEditText;
                    changed = true;
                    tagChanged = true;
                }
                // A field is written when it was null and now has text, or differs from the stored
                // value; the static is updated so later comparisons see the saved text.
                if (album == null && albumEditText.length() > 0 || album != null && !album.equals(albumEditText)) {
                    TagHelper.getInstance().writeTextField(f, albumEditText, FieldKey.ALBUM);
                    album = albumEditText;
                    changed = true;
                    tagChanged = true;
                }
                if (title == null && titleEditText.length() > 0 || title != null && !title.equals(titleEditText)) {
                    TagHelper.getInstance().writeTextField(f, titleEditText, FieldKey.TITLE);
                    title = titleEditText;
                    changed = true;
                    tagChanged = true;
                }
                // Text that does not parse counts as 0: an empty field against a stored 0 writes
                // nothing, "7" against 5 writes "7".
                try {
                    orig = Integer.parseInt(numberEditText);
                } catch (Exception ex) {
                    orig = 0;
                }
                if (number != orig) {
                    TagHelper.getInstance().writeTextField(f, numberEditText, FieldKey.TRACK);
                    try {
                        // The static keeps its old value when the text does not parse, even though
                        // the tag was written.
                        number = Integer.parseInt(numberEditText);
                    } catch (Exception ex1) {
                    }
                    changed = true;
                    tagChanged = true;
                }
                try {
                    orig = Integer.parseInt(yearEditText);
                } catch (Exception ex) {
                    orig = 0;
                }
                if (year != orig) {
                    TagHelper.getInstance().writeTextField(f, yearEditText, FieldKey.YEAR);
                    try {
                        year = Integer.parseInt(yearEditText);
                    } catch (Exception ex1) {
                    }
                    changed = true;
                    tagChanged = true;
                }
                if (genre == null && genreEditText.length() > 0 || genre != null && !genre.equals(genreEditText)) {
                    TagHelper.getInstance().writeTextField(f, genreEditText, FieldKey.GENRE);
                    genre = genreEditText;
                    changed = true;
                    tagChanged = true;
                }
                // A rename happens when the path no longer ends with the typed name: "/m/a.mp3"
                // with "a.mp3" keeps it, "b.mp3" gives "/m/b.mp3".
                if (!filePath.endsWith(fileEditText)) {
                    String path = filePath.substring(0, filePath.lastIndexOf("/") + 1) + fileEditText; //$NON-NLS-1$
                    File origFile = new File(filePath);
                    // After a successful rename the MediaStore row, the player queue, the cached
                    // page and library lists and the database are repointed, all matched on the
                    // old path, so the static filePath is replaced last.
                    if (origFile.exists() && origFile.canWrite() && origFile.renameTo(new File(path))) {
                        String[] filePath = { InfoTrackFragment.filePath };
                        ContentValues cv = new ContentValues();
                        cv.put("_data", path); //$NON-NLS-1$
                        // MediaStore rows are matched on the exact old path, so only the row
                        // whose _data equals the old path is repointed.
                        int updatedLinks = hostActivity.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv, "_data = ? ", filePath); //$NON-NLS-1$
                        Log.d("ChangeTag", "Updated " + updatedLinks + " file paths"); //$NON-NLS-1$ //$NON-NLS-2$
                        if (MainActivity.playerService != null) {
                            try {
                                int id = MainActivity.playerService.indexOfUri(InfoTrackFragment.filePath);
                                if (MainActivity.playerService.hasUri(id)) {
                                    MainActivity.playerService.setTrackUri(id, path);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                MainActivity.reconnectService();
                            }
                        }

                        for (ArrayList<Item> itemsList : MainActivity.itemsByPage.values()) {
                            for (Item item : itemsList) {
                                if (item.getPath().equals(InfoTrackFragment.filePath)) {
                                    item.setPath(path);
                                }
                            }
                        }
                        for (Item item : MainActivity.libraryItems) {
                            if (item.getPath().equals(InfoTrackFragment.filePath)) {
                                item.setPath(path);
                            }
                        }
                        MediaDatabase.getInstance(hostActivity).updateSongPath(InfoTrackFragment.filePath, path);
                        InfoTrackFragment.filePath = path;
                    }
                    // A rename with no other change still rebuilds the screen by clearing the
                    // cached item and sending command 2.
                    if (!changed) {
                        // just rebuild everything
                        currentItem = null;
                        if (MainActivity.tagsHandler != null) {
                            Message m = new Message();
                            m.obj = new int[] { 2 };
                            MainActivity.tagsHandler.sendMessage(m);
                        }
                    }
                }
                // save runs whether or not anything changed; a false result shows the cannot-write
                // toast.
                saveFailed = !TagHelper.getInstance().save();
                Log.d("AsyncTask", "InfoTrackFragment 1535 end"); //$NON-NLS-1$
                return null;
            }


            @Override
            protected void onPostExecute(Void v) {
                if (coverFailed) {
                    MessageToast.makeCustomToast(hostActivity, ResourceHelper.getStringId("info_track_cover_error"), 1).show();
                }
                if (saveFailed) {
                    MessageToast.makeCustomToast(hostActivity, ResourceHelper.getStringId("can_not_write_body"), 1).show();
                }
                // After a change, the cached item is dropped and number and year shown as saved
                // numbers. Once the media scan finishes, the player reloads the track; if a tag
                // changed, every page list containing the file gets each item's index through
                // setBitrate and is re-sorted with SortHelper.
                if (changed) {
                    currentItem = null;
                    numberEdit.setText(number + ""); //$NON-NLS-1$
                    yearEditField.setText(year + ""); //$NON-NLS-1$
                    Runnable onRefreshLibrary = new Runnable() {

                        @Override
                        public void run() {
                            // We trying to refresh library now
                            if (MainActivity.playerService != null) {
                                try {
                                    MainActivity.playerService.refreshTrack();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    MainActivity.reconnectService();
                                }
                            }
                            if (tagChanged) {
                                for (Integer tab : MainActivity.itemsByPage.keySet()) {
                                    ArrayList<Item> items = MainActivity.itemsByPage.get(tab);
                                    boolean found = false;
                                    for (int i = 0; i < items.size(); i++) {
                                        if (items.get(i).getPath().equals(filePath)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found) {
                                        for (int i = 0; i < items.size(); i++) {
                                            items.get(i).setBitrate(i);
                                        }
                                        new SortHelper(hostActivity).startSort(9, 16, tab);

                                    }
                                }
                            }
                        }
                    };
                    new MediaScanClient(hostActivity, f, onRefreshLibrary);

                } else if (MainActivity.tagsHandler != null) {
                    Message m = new Message();
                    m.obj = new int[] { 17, 0 };
                    MainActivity.tagsHandler.sendMessage(m);
                }
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        };
        coverLoadThread.execute();
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to a fixed cache file, replacing the previous one,
     * so each save overwrites the last. Returns null when writing fails, and callers then skip the
     * artwork write.
     */
    private static String saveTempCover(Bitmap b) {

        String path = hostActivity.getCacheDir() + File.separator + "tmp.jpg"; //$NON-NLS-1$ //$NON-NLS-2$
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }

    /**
     * Setting coverPages to null tells the pending artwork and animation callbacks to stop.
     * Leftover grid fragments are removed, tagsHandler is cleared so later messages are dropped,
     * and any delayed search is cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        coverPages = null;
        if (MainActivity.resumed) {
            for (android.support.v4.app.Fragment f : MainActivity.fragmentManager.getFragments()) {
                if (f instanceof CoverGridFragment) {
                    MainActivity.fragmentManager.beginTransaction().remove(f).commit();
                }
            }
        }
        MainActivity.tagsHandler = null;
        if (searchHandler != null) {
            searchHandler.removeCallbacksAndMessages(null);
            searchHandler = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing first keeps the watcher from being attached twice, since setSearchText also
        // adds it.
        searchEdit.removeTextChangedListener(searchTextWatcher);
        searchEdit.addTextChangedListener(searchTextWatcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart and setSearchText, which attach the watcher.
        searchEdit.removeTextChangedListener(searchTextWatcher);
    }

    /**
     * editState exactly 128 or auto search gives the cover editing title, any other non-zero state
     * the edit title and 0 the normal title: 0x81 shows the edit title, 0x80 the cover title.
     */
    private static void updateTitle() {
        if (editState != 128 && !autoGoogle) {
            if (editState == 0) {
                topBarTitleText.setText(hostActivity.getResources().getString(ResourceHelper.getStringId("info_track_activity_title")));
            } else {
                topBarTitleText.setText(hostActivity.getResources().getString(ResourceHelper.getStringId("info_track_activity_title_edit")));
            }
        } else {
            topBarTitleText.setText(hostActivity.getResources().getString(ResourceHelper.getStringId("info_track_activity_title_edit_cover")));
        }
    }

    /**
     * Unlike hasPendingEdits(true), this also counts a pending cover path or bitmap as a change.
     */
    private static boolean hasChanges() {
        return hasPendingEdits(false);
    }

    /**
     * Compares every edit field with its saved value; unparsable number or year text counts as 0,
     * so an empty year field matches a stored 0. ensureStrings first replaces null values with
     * empty strings so the equals calls cannot fail. With all true, the pending cover is left out.
     */
    private static boolean hasPendingEdits(boolean all) {
        int num;
        int y;
        try {
            num = Integer.parseInt(numberEdit.getText().toString());
        } catch (Exception ex) {
            num = 0;
        }
        try {
            y = Integer.parseInt(yearEditField.getText().toString());
        } catch (Exception ex) {
            y = 0;
        }
        ensureStrings();
        return artistEdit != null && !artist.equals(artistEdit.getText().toString()) || titleEdit != null && !title.equals(titleEdit.getText().toString()) || albumEdit != null && !album.equals(albumEdit.getText().toString()) || year != y || number != num || genreEdit != null && !genre.equals(genreEdit.getText().toString()) || fileEdit != null && !filePath.endsWith(fileEdit.getText().toString())
                || !all && (newCoverPath != null && newCoverPath.length() > 0 || newBitmap != null && newBitmap.getWidth() > 0 && newBitmap.getHeight() > 0);
    }

    // Returns true when the screen may be closed, otherwise steps back through the edit states
    public static boolean updateCoverState() {
        boolean canClose;
        // Nothing pending, not editing and no load running: the tag screen ends and the caller may
        // close.
        if (!hasChanges() && editState == 0 && ImageSearchHelper.getInstance(hostActivity).loadTask == null && albumCoverTarget == null && coverLoadTarget == null && searchCoverTarget == null) {
            MainActivity.inTagMode = false;
            MainActivity.hideMainContainerDelayed();
            canClose = true;
        } else if ((editState & 0x80) <= 0 && coverAccepted && albumCoverTarget == null && coverLoadTarget == null && searchCoverTarget == null
                && ImageSearchHelper.getInstance(hostActivity).loadTask == null) {
            coverSelector = false;
            autoGoogle = false;
            coverAccepted = true;
            if (hasChanges()) {
                confirmSave(new Runnable() {

                    @Override
                    public void run() {
                        editState = 0;
                        if (MainActivity.tagsHandler != null) {
                            Message m = new Message();
                            m.obj = new int[] { 2, 0 };
                            MainActivity.tagsHandler.sendMessage(m);
                        }
                    }
                });
            } else {
                editState = 0;
                if (MainActivity.tagsHandler != null) {
                    Message m = new Message();
                    m.obj = new int[] { 2, 0 };
                    MainActivity.tagsHandler.sendMessage(m);
                }
            }
            canClose = false;
        } else if (newBitmap != null && newBitmap.getWidth() > 0 && newBitmap.getHeight() > 0 || albumCoverTarget != null || coverLoadTarget != null || searchCoverTarget != null
                || ImageSearchHelper.getInstance(hostActivity).loadTask != null) {
            // In auto mode the automatically picked candidate is thrown away.
            if (autoGoogle) {
                newBitmap = null;
                newCoverPath = "";
                editState &= ~0x80;
            }
            loadingProgress.setVisibility(View.GONE);
            if (ImageSearchHelper.getInstance(hostActivity).loadTask != null) {
                ImageSearchHelper.getInstance(hostActivity).cancel();
                editState &= ~0x80;
            }
            if (searchCoverTarget != null) {
                Glide.clear(searchCoverTarget);
                searchCoverTarget = null;
            }
            if (albumCoverTarget != null) {
                Glide.clear(albumCoverTarget);
                albumCoverTarget = null;
                editState &= ~0x80;
            }
            if (coverLoadTarget != null) {
                Glide.clear(coverLoadTarget);
                coverLoadTarget = null;
                editState &= ~0x80;
            }
            // Backing out of the open grid with no candidate accepts the current cover and leaves
            // cover mode.
            if (coverSelector && !autoGoogle) {
                coverAccepted = true;
                editState &= ~0x80;
            }
            // A candidate picked from the grid returns to the grid, with the search bar sliding
            // back.
            if (!coverSelector && !autoGoogle) {
                coverList.setVisibility(View.VISIBLE);
                slideSearchDown();
                imageInfoContainer.setVisibility(View.GONE);
                coverHolder.setVisibility(View.GONE);
                if (hostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && coverBlockContainer != null) {
                    ViewGroup.LayoutParams coverListLayout = coverList.getLayoutParams();
                    coverListLayout.width = coverGridContainer.getWidth();
                    coverListLayout.height = (int) (coverBlockContainer.getHeight() - hostActivity.getResources().getDimension(ResourceHelper.getDimenId("info_track_search_string_height")));
                    ViewGroup.LayoutParams coverListGridLayout = coverGridContainer.getLayoutParams();
                    coverListGridLayout.height = coverListLayout.height;
                    coverGridContainer.setLayoutParams(coverListGridLayout);
                    coverList.setLayoutParams(coverListLayout);
                }
                coverAccepted = true;
                // The reverse animation is used only when the grid and the source cell still
                // exist; otherwise the state is set directly and command 32 refreshes the cover
                // block.
                if (((CoverGridFragment) coverPages.get(coverPager.getCurrentItem()).fragment).grid != null && coverSourceView != null) {
                    animateCoverIn(coverSourceView, newBitmap, new Runnable() {

                        @Override
                        public void run() {
                            coverSelector = true;
                            newBitmap = null;
                            newCoverPath = "";
                            editState |= 0x80;
                            reloadCover();
                        }
                    });
                } else {
                    coverSelector = true;
                    newBitmap = null;
                    newCoverPath = "";
                    editState |= 0x80;
                    reloadCover();
                    if (MainActivity.tagsHandler != null) {
                        Message m = new Message();
                        m.obj = new int[] { 32, 0 };
                        MainActivity.tagsHandler.sendMessage(m);
                    }
                }
                canClose = false;
            } else {
                coverList.setVisibility(View.GONE);
                searchStringContainer.setVisibility(View.GONE);
                coverApplyContainer.setVisibility(View.GONE);
                searchStringApplyContainer.setVisibility(View.GONE);
                imageInfoContainer.setVisibility(View.GONE);
                coverHolder.setVisibility(View.GONE);
                coverSelector = false;
                autoGoogle = false;
                reloadCover();
                if (MainActivity.tagsHandler != null) {
                    Message m = new Message();
                    m.obj = new int[] { 32, 0 };
                    MainActivity.tagsHandler.sendMessage(m);
                }
                canClose = false;
            }
        } else {
            // Steps back one level per call: editState 0x81 first becomes 0x01 (cover mode left),
            // the next call sets 0.
            if ((editState & 0x80) > 0) {
                editState &= ~0x80;
                coverAccepted = true;
                coverSelector = false;
            } else if (editState != 0) {
                editState = 0;
                coverAccepted = true;
                coverSelector = false;
            }
            if (editState == 0) {
                updateTitle();
            }
            newBitmap = null;
            newCoverPath = "";
            if (MainActivity.tagsHandler != null) {
                Message m = new Message();
                m.obj = new int[] { 2, 0 };
                MainActivity.tagsHandler.sendMessage(m);
            }
            canClose = false;
        }
        return canClose;
    }

    /**
     * Shows artwork delivered by TagHelper without resizing the cover view, and caches it in
     * cachedCover. An empty bitmap clears the image and shows the add-cover text. coverLoaded
     * becomes true in both cases, so a later reload reuses the cached result, empty or not.
     */
    @SuppressWarnings("deprecation")
    private static void applyCover(Bitmap bitmap, String source, String format, int width, int height, long size) {
        coverLoaded = true;
        if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
            cachedCover = new CoverData(bitmap, source, format, width, height, size);
            BitmapDrawable d = new BitmapDrawable(hostActivity.getResources(), bitmap);
            if (Build.VERSION.SDK_INT >= 16) {
                if (albumCover instanceof ImageView) {
                    albumCover.setImageDrawable(d);
                }
                albumCover.setBackgroundResource(ResourceHelper.getDrawableId("lib_album_cover_shadow"));
            } else {
                albumCover.setBackgroundDrawable(d);
                albumCover.setBackgroundResource(ResourceHelper.getDrawableId("lib_album_cover_shadow"));
            }
            setCoverInfo(source, width, height, format, "" + size);
            coverFromTrack = source.equals(hostActivity.getResources().getString(ResourceHelper.getStringId("info_track_cover_from_track")));
        } else {
            cachedCover = new CoverData(null, null, null, -1, -1, -1);
            coverFromTrack = false;
            coverInfoText.setText(ResourceHelper.getStringId("info_track_cover_add_cover"));
            if (Build.VERSION.SDK_INT >= 16) {
                if (albumCover instanceof ImageView) {
                    albumCover.setImageDrawable(null);
                }
                albumCover.setBackground(null);
            } else {
                albumCover.setBackgroundDrawable(null);
                albumCover.setBackgroundColor(0);
            }
        }
    }

    /**
     * Loads the track's artwork through TagHelper, bounded by the shorter screen side and the
     * cover view height, unless a cached result is available. The callback is ignored once
     * coverPages is null.
     */
    private static void reloadCover() {
        if (!coverLoaded) {
            Display d = ((WindowManager) hostActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point point = new Point();
            d.getSize(point);
            TagHelper.getInstance().loadAlbumArt(hostActivity, Math.min(point.x, point.y), albumCover.getHeight(), filePath, albumCoverPath, new TagHelper.ArtworkCallback() {

                @Override
                public void onArtworkLoaded(Bitmap bitmap, String source, String format, int width, int height, long size) {
                    if (coverPages != null) {
                        applyCover(bitmap, source, format, width, height, size);
                    }
                }
            }, true);
        } else {
            applyCover(cachedCover.bitmap, cachedCover.source, cachedCover.format, cachedCover.width, cachedCover.height, cachedCover.size);
        }
    }

    /**
     * Asks whether to save the edits. OK shows the progress overlay and calls onComplete only
     * after saveTags has finished. Cancel restores every edit field and text view from the saved
     * values and, if the cover is accepted, drops the candidate before calling onComplete. Both
     * buttons call onComplete, so the caller's state change happens either way.
     */
    private static void confirmSave(final Runnable onComplete) {
        new BaseDialog.Builder(hostActivity).setIcon("menu_ic_tag_editor").setTitle(ResourceHelper.getStringId("dialog_change_tag_head"))
                .setMessage(hostActivity.getResources().getString(ResourceHelper.getStringId("dialog_change_tag_body"))).setPositiveButton(ResourceHelper.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                globalProgress.setVisibility(View.VISIBLE);
                saveTags(new Runnable() {

                    @Override
                    public void run() {
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                });
            }
        }).setNegativeButton(ResourceHelper.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int id) {

                updateTitle();
                yearEditField.setText(year + "");
                numberEdit.setText(number + "");
                titleEdit.setText(title);
                albumEdit.setText(album);
                artistEdit.setText(artist);
                genreEdit.setText(genre);
                fileEdit.setText(filePath.substring(filePath.lastIndexOf("/") + 1));
                yearText.setText(year + "");
                numberText.setText(number + "");
                titleText.setText(title);
                albumText.setText(album);
                artistText.setText(artist);
                genreText.setText(genre);
                fileText.setText(filePath);
                if (coverAccepted) {
                    newCoverPath = ""; //$NON-NLS-1$
                    newBitmap = null;
                }
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        }

        ).create().show();
    }

    /**
     * Binds one tag row. A String is used as is; an Integer only when non-zero, so year 0 counts
     * as empty and 2004 as "2004". Outside editing, the row is hidden when both value and edit
     * field are empty, and otherwise shows the edit field's text if it has any, so unsaved typing
     * survives a rebind. In editing, the field is shown and filled from the value only when empty.
     */
    private void bindField(int type, Object actualValue, final TextView label, final FontTextView text, final EditText edit, View divider) {
        String val = null;
        if (actualValue instanceof String) {
            val = (String) actualValue;
        }
        if (actualValue instanceof Integer) {
            if ((Integer) actualValue != 0) {
                val = ((Integer) actualValue) + ""; //$NON-NLS-1$
            }
        }
        if ((editState & type) == 0) {
            if ((val == null || val.length() <= 0) && edit.getText().toString().length() <= 0) {
                text.setVisibility(View.GONE);
                label.setVisibility(View.GONE);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                edit.setText(""); //$NON-NLS-1$
            } else {
                text.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (edit.getText().toString().length() > 0) {
                    text.setText(edit.getText());
                } else {
                    text.setText(val);
                    edit.setText(val);
                }
            }
            edit.setVisibility(View.GONE);

        } else {
            text.setVisibility(View.GONE);
            label.setVisibility(View.VISIBLE);
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }
            edit.setVisibility(View.VISIBLE);
            if (edit.getText().toString().length() == 0) {
                edit.setText(val);
            }
        }
    }

    /**
     * Every change in the search box restarts the three-second search delay.
     */
    TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            onSearchTextChanged();
        }
    };

    /**
     * Builds seven query candidates from the current edit fields; index 0, "artist - title", is
     * the default. The last one is the file name without its extension when a dot follows the last
     * slash by at least one character: "/m/song.mp3" gives "song", "/m/.hidden" keeps ".hidden",
     * and a null or empty path gives "none".
     */
    private String[] getSearchStrings() {
        String fName = (filePath != null && filePath.lastIndexOf(".") > filePath.lastIndexOf("/") + 1) ? ((filePath != null && filePath.length() > 0) ? filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf(".")) : "none") : ((filePath != null && filePath.length() > 0) ? filePath.substring(filePath.lastIndexOf("/") + 1) : "none"); //$NON-NLS-1$
        searchStrings = new String[]{artistEdit.getText().toString() + " - " + titleEdit.getText().toString(), artistEdit.getText().toString() + " - " + titleEdit.getText().toString() + " - " + albumEdit.getText().toString(), titleEdit.getText().toString() + " - " + albumEdit.getText().toString(), artistEdit.getText().toString() + " - " + albumEdit.getText().toString(), artistEdit.getText().toString() + " - " + yearEditField.getText().toString(), albumEdit.getText().toString() + " - " + yearEditField.getText().toString(), fName};
        return searchStrings;
    }

    /**
     * Cuts the centred square: 800x600 starts at x = 400 - 300 = 100 and keeps 600x600; 600x800
     * starts at y = 100. A null or zero-sized bitmap is returned unchanged.
     */
    Bitmap cropSquare(Bitmap sourceBitmap) {
        if (sourceBitmap != null && sourceBitmap.getWidth() > 0 && sourceBitmap.getHeight() > 0) {
            if (sourceBitmap.getWidth() >= sourceBitmap.getHeight()) {

                sourceBitmap = Bitmap.createBitmap(
                        sourceBitmap,
                        sourceBitmap.getWidth() / 2 - sourceBitmap.getHeight() / 2,
                        0,
                        sourceBitmap.getHeight(),
                        sourceBitmap.getHeight()
                );

            } else {

                sourceBitmap = Bitmap.createBitmap(
                        sourceBitmap,
                        0,
                        sourceBitmap.getHeight() / 2 - sourceBitmap.getWidth() / 2,
                        sourceBitmap.getWidth(),
                        sourceBitmap.getWidth()
                );
            }
            return sourceBitmap;
        }
        return sourceBitmap;
    }

    /**
     * Starting at currentImage, the first result wider and taller than 300 pixels is checked with
     * checkIsImage, and TrackImageCallback receives it with its index and the list. When none
     * qualifies, nothing further happens here.
     */
    void pickCover(final ArrayList<ImageSearchHelper.ImageInfo> images, int currentImage) {
        for (; currentImage < images.size(); currentImage++) {
            ImageSearchHelper.ImageInfo currentPick = images.get(currentImage);
            if (currentPick.width > 300 && currentPick.height > 300) {
                ImageSearchHelper.getInstance(hostActivity).checkIsImage(currentPick.url, new TrackImageCallback(this, currentPick, currentImage, images));
                break;
            }
        }
    }

    /**
     * Shows artwork delivered by loadDefaultCover, or the cached copy, if the fragment is still
     * attached. With no stored path pending, the cover view is sized from the bitmap, the image
     * and info line set and the root made visible. With a stored path pending, the cache is
     * emptied and the cover hidden; with no bitmap, the add-cover buttons replace the block.
     */
    private void onCoverLoaded(final Bitmap coverBitmap, final String source, final String format, final int width, final int height, final long size) {
        if (isAdded()) {
            coverLoaded = true;
            coverBlockContainer.setBackgroundColor(Color.argb(0, 0, 0, 0));

            if (coverBitmap != null && coverBitmap.getWidth() > 0 && coverBitmap.getHeight() > 0) {
                cachedCover = new CoverData(coverBitmap, source, format, width, height, size);

                Bitmap displayBitmap = coverBitmap;
                if (displayBitmap != null && displayBitmap.getHeight() > 0 && displayBitmap.getWidth() > 0 && (newCoverPath == null || newCoverPath.length() == 0)) {
                    ViewGroup.LayoutParams lp = albumCover.getLayoutParams();
                    if (hostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && coverBlockContainer != null) {
                        lp.height = (int) (coverBlockContainer.getHeight() - hostActivity.getResources().getDimension(ResourceHelper.getDimenId("info_track_cover_info_height")));
                        // Landscape: block height 500 minus the info bar, say 440, with a 600x400
                        // bitmap gives a width of 660.
                        lp.width = lp.height * displayBitmap.getWidth() / displayBitmap.getHeight();
                        ViewGroup.LayoutParams coverGridLayout = coverGridContainer.getLayoutParams();
                        coverGridLayout.height = lp.height;
                        coverGridContainer.setLayoutParams(coverGridLayout);
                    }
                    else {
                        // Portrait keeps the width: 400 wide with 600x400 gives 266 high.
                        lp.height = albumCover.getWidth() * displayBitmap.getHeight() / displayBitmap.getWidth();
                    }

                    coverGridContainer.invalidate();

                    albumCover.setVisibility(View.VISIBLE);
                    coverHolder.setVisibility(View.VISIBLE);

                    if (!displayBitmap.isRecycled())
                        try {
                            BitmapDrawable d = new BitmapDrawable(getResources(), displayBitmap);
                            if (Build.VERSION.SDK_INT >= 16) {
                                if (albumCover instanceof ImageView) {
                                    albumCover.setImageDrawable(d);
                                }
                                albumCover.setBackgroundResource(ResourceHelper.getDrawableId("lib_album_cover_shadow"));
                            } else {
                                //noinspection deprecation
                                albumCover.setBackgroundDrawable(d);
                            }
                            rootView.setVisibility(View.VISIBLE);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }

                    setCoverInfo(source, width, height, format, "" + size); //$NON-NLS-1$
                    coverFromTrack = source.equals(hostActivity.getResources().getString(ResourceHelper.getStringId("info_track_cover_from_track")));

                } else {
                    cachedCover = new CoverData(null, null, null, -1, -1, -1);
                    coverFromTrack = false;
                    albumCover.setVisibility(View.GONE);
                    coverInfoText.setText(ResourceHelper.getStringId("info_track_cover_add_cover"));
                }
            } else {
                showNoCover();
                cachedCover = new CoverData(null, null, null, -1, -1, -1);
            }
        }
    }


    /**
     * Picks the info text by comparing source with the string resources: track artwork shows
     * source, size and format; a stored file adds the kilobytes, e.g. "12" becomes "12KB";
     * anything else is shown with the folder mask using width, height and source. A null format is
     * shown as "unk".
     */
    private static void setCoverInfo(final String source, final int width, final int height,
                                     final String format, final String size) {
        if (source.equals(hostActivity.getResources().getString(ResourceHelper.getStringId("info_track_cover_from_track")))) {
            coverInfoText.setText(String.format(hostActivity.getResources().getString(ResourceHelper.getStringId("info_track_cover_mask_from_file")),
                    source, width, height, format == null ? "unk" : format));
        } else if (source.equals(hostActivity.getResources().getString(ResourceHelper.getStringId("info_track_cover_from_store")))) {
            coverInfoText.setText(String.format(hostActivity.getResources().getString(ResourceHelper.getStringId("info_track_cover_mask_from_store")),
                    source, width, height, format == null ? "unk" : format, size + "KB"));
        } else {
            coverInfoText.setText(String.format(hostActivity.getResources().getString(ResourceHelper.getStringId("info_track_cover_mask_from_folder")),
                    width, height, source));
        }
    }

    /**
     * Hides the whole cover block and shows the add-cover buttons in its place.
     */
    private void showNoCover() {
        coverFromTrack = false;
        albumCover.setVisibility(View.GONE);
        imageInfoContainer.setVisibility(View.GONE);
        coverList.setVisibility(View.GONE);
        coverHolder.setVisibility(View.GONE);
        albumAddButtons.setVisibility(View.VISIBLE);
        if (coverBlockContainer != null) {
            coverBlockContainer.setVisibility(View.GONE);
        }
        coverInfoText.setText(ResourceHelper.getStringId("info_track_cover_add_cover"));
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the pending candidate in the cover slot, darkened while it is not accepted; in
     * landscape the search bar height is also subtracted while it is unaccepted. The info line
     * uses the "loaded" label with coverSourceFormat and coverSizeText. Without a usable candidate
     * it loads the track's own artwork instead.
     */
    private void showPreviewCover() {
        if (newBitmap != null && newBitmap.getWidth() > 0 && newBitmap.getHeight() > 0) {
            if (coverAccepted) {
                coverBlockContainer.setBackgroundColor(Color.argb(0, 0, 0, 0));
            } else {
                coverBlockContainer.setBackgroundColor(Color.argb(100, 0, 0, 0));
            }
            ViewGroup.LayoutParams lp = albumCover.getLayoutParams();
            if (hostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && coverBlockContainer != null) {
                lp.height = (int) (coverBlockContainer.getHeight() - hostActivity.getResources().getDimension(ResourceHelper.getDimenId("info_track_cover_info_height")) - (coverAccepted ? 0 : hostActivity.getResources().getDimension(ResourceHelper.getDimenId("info_track_search_string_height"))));
                lp.width = lp.height * newBitmap.getWidth() / newBitmap.getHeight();
                ViewGroup.LayoutParams coverGridLayout = coverGridContainer.getLayoutParams();
                coverGridLayout.height = lp.height;
                coverGridContainer.setLayoutParams(coverGridLayout);
            }
            else {
                lp.width = coverBlockContainer.getWidth();
                lp.height = coverBlockContainer.getWidth() * newBitmap.getHeight() / newBitmap.getWidth();
            }
            albumCover.setLayoutParams(lp);
            if (coverBlockContainer != null)
                coverBlockContainer.invalidate();

            albumCover.setVisibility(View.VISIBLE);
            coverHolder.setVisibility(View.VISIBLE);
            if (isAdded()) {
                try {
                    BitmapDrawable d = new BitmapDrawable(getResources(), newBitmap);
                    if (Build.VERSION.SDK_INT >= 16) {
                        if (albumCover instanceof ImageView) {
                            albumCover.setImageDrawable(d);
                        }
                        albumCover.setBackgroundResource(ResourceHelper.getDrawableId("lib_album_cover_shadow"));
                    } else {
                        //noinspection deprecation
                        albumCover.setBackgroundDrawable(d);
                    }
                    rootView.setVisibility(View.VISIBLE);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                coverInfoText.setText(String.format(hostActivity.getResources().getString(ResourceHelper.getStringId("info_track_cover_mask_from_file")),
                        getResources().getString(ResourceHelper.getStringId("info_track_cover_loaded")), newBitmap.getWidth(), newBitmap.getHeight(), coverSourceFormat, coverSizeText));
            }
        } else {
            loadDefaultCover();
        }
    }

    /**
     * Requests artwork as a square of the shorter screen side unless it is already cached, and
     * posts onCoverLoaded to the main looper so the view updates happen there.
     */
    private void loadDefaultCover() {
        coverBlockContainer.setBackgroundColor(Color.argb(0, 0, 0, 0));
        Display d = ((WindowManager) hostActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        int coverSize = size.x < size.y ? size.x : size.y;
        if (!coverLoaded) {
            TagHelper.getInstance().loadAlbumArt(hostActivity, coverSize, coverSize, filePath, albumCoverPath, new TagHelper.ArtworkCallback() {

                @Override
                public void onArtworkLoaded(final Bitmap bitmap, final String source, final String format, final int width, final int height, final long size) {

                    if (coverPages != null) {
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                onCoverLoaded(bitmap, source, format, width, height, size);
                            }
                        });
                    }
                }
            }, true);
        } else {
            onCoverLoaded(cachedCover.bitmap, cachedCover.source, cachedCover.format, cachedCover.width, cachedCover.height, cachedCover.size);
        }
    }

    /**
     * Opens the picker grid. The pager adapter is created once and reattached if the pager lost
     * it. Sizes are set in a runnable posted to coverList, after the containers have been
     * measured: landscape fills the block below the search bar, portrait uses the cover width plus
     * the info bar height.
     */
    private final void showCoverPicker() {
        coverBlockContainer.setBackgroundColor(Color.argb(100, 0, 0, 0));
        coverList.setVisibility(View.VISIBLE);
        manualCoverButton.setVisibility(View.GONE);
        if (pagerAdapter == null) {
            pagerAdapter = new CoverPagerAdapter(MainActivity.fragmentManager);
            coverPager.setAdapter(pagerAdapter);
            slidingTabs.setViewPager(coverPager);
            coverPager.setCurrentItem(MainActivity.currentTab);
            pagerAdapter.notifyDataSetChanged();
        } else if (coverPager.getAdapter() != pagerAdapter) {
            coverPager.setAdapter(pagerAdapter);
            slidingTabs.setViewPager(coverPager);
            coverPager.setCurrentItem(MainActivity.currentTab);
            pagerAdapter.notifyDataSetChanged();
        }

        coverList.post(new Runnable() {

            @Override
            public void run() {
                searchStringContainer.setVisibility(View.VISIBLE);
                coverApplyContainer.setVisibility(View.GONE);
                searchStringApplyContainer.setVisibility(View.VISIBLE);
                albumAddButtons.setVisibility(View.GONE);
                if (coverBlockContainer != null) {
                    coverBlockContainer.setVisibility(View.VISIBLE);
                }
                ViewGroup.LayoutParams coverListLayout = coverList.getLayoutParams();
                coverListLayout.width = coverGridContainer.getWidth();
                if (hostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && coverBlockContainer != null) {
                    coverListLayout.height = (int) (coverBlockContainer.getHeight() - hostActivity.getResources().getDimension(ResourceHelper.getDimenId("info_track_search_string_height")));
                    ViewGroup.LayoutParams coverListGridLayout = coverGridContainer.getLayoutParams();
                    coverListGridLayout.height = coverListLayout.height;
                    coverGridContainer.setLayoutParams(coverListGridLayout);
                }
                else {
                    coverListLayout.height = (int) (albumCover.getWidth() + hostActivity.getResources().getDimension(ResourceHelper.getDimenId("info_track_cover_info_height")));
                    ViewGroup.LayoutParams coverListGridLayout = coverGridContainer.getLayoutParams();
                    coverListGridLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    coverGridContainer.setLayoutParams(coverListGridLayout);
                }
                coverList.setLayoutParams(coverListLayout);
                coverHolder.setVisibility(View.GONE);
                imageInfoContainer.setVisibility(View.GONE);
                albumCover.setVisibility(View.GONE);

            }
        });
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Decides what the cover block shows. The picker opens when the cover bit is set, no usable
     * candidate is pending (or the selector is open), no stored path is pending and auto mode is
     * off: editState 0x80 with no bitmap gives the picker. Otherwise the apply bar is shown only
     * for an unaccepted candidate, and the image comes from the candidate, the stored path or the
     * track, in that order.
     */
    final void refreshUi(final String path) {
        Runnable action = new Runnable() {

            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                albumAddButtons.setVisibility(View.GONE);
                if (coverBlockContainer != null) {
                    coverBlockContainer.setVisibility(View.VISIBLE);
                }
                if ((editState & 0x80) != 0 && (coverSelector || newBitmap == null || newBitmap.getWidth() <= 0 || newBitmap.getHeight() <= 0) && (newCoverPath == null || newCoverPath.length() <= 0) && !autoGoogle) {
                    showCoverPicker();
                } else {
                    // Remembers whether the search bar is up with the apply bar hidden, so a
                    // preview started from the search keeps that layout.
                    boolean showSearchBlock = (coverApplyContainer.getVisibility() != View.VISIBLE && searchStringContainer.getVisibility() == View.VISIBLE);

                    postOnMain = false;

                    // No candidate, an open selector or an accepted cover: nothing to apply, so
                    // the apply bar is hidden.
                    if ((coverSelector || newBitmap == null || newBitmap.getWidth() <= 0 || newBitmap.getHeight() <= 0) || coverAccepted) {
                        coverApplyContainer.setVisibility(View.GONE);
                    } else {
                        if (!showSearchBlock || autoGoogle) {
                            coverApplyContainer.setVisibility(View.VISIBLE);
                            if (autoGoogle) {
                                manualCoverButton.setVisibility(View.VISIBLE);
                            } else {
                                manualCoverButton.setVisibility(View.GONE);
                            }
                            searchStringApplyContainer.setVisibility(View.VISIBLE);
                            coverApplyContainer.setAlpha(1.0f);
                        }
                    }
                    if (!coverSelector) {
                        coverList.setVisibility(View.GONE);
                        if (!showSearchBlock || autoGoogle) {
                            searchStringContainer.setVisibility(View.GONE);
                        }
                        coverHolder.setVisibility(View.VISIBLE);
                        albumCover.setVisibility(View.VISIBLE);
                        imageInfoContainer.setVisibility(View.VISIBLE);
                        coverList.setVisibility(View.GONE);

                        if (coverAccepted) {
                            searchStringApplyContainer.setVisibility(View.GONE);
                        }
                    } else {
                        imageInfoContainer.setVisibility(View.GONE);
                    }
                    if (newBitmap != null && newBitmap.getWidth() > 0 && newBitmap.getHeight() > 0) {
                        showPreviewCover();
                    } else if (newCoverPath != null && newCoverPath.length() != 0) {
                        loadStoredCover(path);
                    } else {
                        loadDefaultCover();
                        searchStringApplyContainer.setVisibility(View.GONE);
                    }
                }
            }
        };
        // The first pass waits for layout through rootView.post, since several sizes above are
        // read from measured views.
        if (postOnMain) {
            rootView.post(action);
        } else {
            action.run();
        }
    }

    /**
     * Slides the search bar out and the apply buttons in; after 400 ms the search bar is hidden
     * and its Y reset so a later slide starts from its normal place.
     */
    @SuppressWarnings("deprecation")
    private void slideSearchUp() {
        searchStringApplyContainer.setVisibility(View.VISIBLE);
        Animator searchSlideUp = AnimatorInflater.loadAnimator(getActivity(), ResourceHelper.getAnimatorId("slide_to_top_infotrack"));
        searchSlideUp.setTarget(searchStringContainer);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                searchStringContainer.setVisibility(View.GONE);
                searchStringContainer.setY(0);
            }
        }, 400);
        searchSlideUp.start();
        Animator buttonsSlideUp = AnimatorInflater.loadAnimator(getActivity(), ResourceHelper.getAnimatorId("slide_from_bottom_infotrack"));
        buttonsSlideUp.setTarget(coverApplyContainer);
        buttonsSlideUp.start();
        coverApplyContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Reverse of slideSearchUp: the apply buttons slide out and are hidden with their Y reset
     * after 400 ms, while the search bar slides back in.
     */
    @SuppressWarnings("deprecation")
    private static void slideSearchDown() {
        searchStringApplyContainer.setVisibility(View.VISIBLE);
        Animator buttonsSlideDown = AnimatorInflater.loadAnimator(hostActivity, ResourceHelper.getAnimatorId("slide_to_bottom_infotrack"));
        buttonsSlideDown.setTarget(coverApplyContainer);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                coverApplyContainer.setVisibility(View.GONE);
                coverApplyContainer.setY(0);
            }
        }, 400);
        buttonsSlideDown.start();
        Animator searchSlideDown = AnimatorInflater.loadAnimator(hostActivity, ResourceHelper.getAnimatorId("slide_from_top_infotrack"));
        searchSlideDown.setTarget(searchStringContainer);
        searchSlideDown.start();
        searchStringContainer.setVisibility(View.VISIBLE);

    }

    private void onSearchTextChanged() {
        scheduleSearch(true);
    }

    /**
     * Earliest time a delayed search may run; each keystroke pushes it forward.
     */
    long lastSearchTime = -1;

    Handler searchHandler = null;

    /**
     * Delayed mode keeps one pending runnable and moves the deadline to now plus 3000 ms on every
     * call. When the runnable fires early it reposts for the rest: typing at 0 and at 2000 makes
     * the first run at 3000 repost for 2000 ms. Immediate mode clears the deadline and runs now.
     * Queries of three characters or fewer are ignored; otherwise page 1 shows loading and any
     * running search is cancelled first.
     */
    private void scheduleSearch(final boolean delayed) {
        Runnable searchAction = new Runnable() {

            @Override
            public void run() {
                if (lastSearchTime <= System.currentTimeMillis()) {
                    searchString = searchEdit.getText().toString();
                    if (searchString.length() > 3) {
                        ((CoverGridFragment) coverPages.get(1).fragment).showLoading();
                        ImageSearchHelper.getInstance(hostActivity).cancel();
                        ImageSearchHelper.getInstance(getActivity()).search(searchString);
                    }
                    searchHandler = null;
                } else {
                    searchHandler.postDelayed(this, lastSearchTime - System.currentTimeMillis());
                }
            }
        };
        if (delayed) {

            if (searchHandler == null) {
                searchHandler = new Handler();
                searchHandler.postDelayed(searchAction, 3000);
            }
            lastSearchTime = System.currentTimeMillis() + 3000;
        } else {
            lastSearchTime = 0;
            searchAction.run();
        }
    }

    /**
     * Replaces null text values with empty strings so the equals and endsWith comparisons in
     * hasPendingEdits cannot fail.
     */
    private static void ensureStrings() {
        if (artist == null) {
            artist = ""; //$NON-NLS-1$
        }
        if (title == null) {
            title = ""; //$NON-NLS-1$
        }
        if (album == null) {
            album = ""; //$NON-NLS-1$
        }
        if (genre == null) {
            genre = ""; //$NON-NLS-1$
        }
        if (filePath == null) {
            filePath = ""; //$NON-NLS-1$
        }
    }

    /**
     * On the web page, shows the query candidates in an anchored list; choosing one sets it as the
     * search text and searches at once.
     */
    private class SearchMenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (coverPager.getCurrentItem() == 1) {
                final AnchoredDialog adb = new AnchoredDialog(getActivity());

                VisualizerSpinnerAdapter adapter = new VisualizerSpinnerAdapter(
                        getActivity(), ResourceHelper.getLayoutId("cover_search_spinner"), InfoTrackFragment.this.getSearchStrings());
                EdgeEffectListView edgeEffectListView = new EdgeEffectListView(getActivity());
                edgeEffectListView.setEdgeEffectColor(ResourceHelper.getColor2("over_scroll"));
                edgeEffectListView.setSelector(ResourceHelper.getDrawableId("dialog_item_selector"));
                adapter.hideCheckmarks();
                edgeEffectListView.setAdapter(adapter);
                edgeEffectListView.setDivider(getResources().getDrawable(ResourceHelper.getDrawableId("menu_divider")));
                edgeEffectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        setSearchText(searchStrings[position], true);
                        adb.dismissAnchored();
                    }
                });
                adb.showAnchored(edgeEffectListView).show();
            }
        }
    }

    /**
     * The watcher is detached while the text is set, so this programmatic change does not start
     * the three-second delayed search; search true runs the query immediately.
     */
    private void setSearchText(String text, boolean search) {
        searchEdit.removeTextChangedListener(searchTextWatcher);
        searchString = text;
        searchEdit.setText(searchString);
        searchEdit.addTextChangedListener(searchTextWatcher);
        if (search) {
            scheduleSearch(false);
        }
    }

    /**
     * Fades the header glow in on press and out on release or cancel, hiding it after the fade's
     * duration. Returning false lets the header's click listener still fire.
     */
    private class TopBarTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int act = event.getAction();
            switch (act) {
                case MotionEvent.ACTION_DOWN: {
                    Animation fadeInAnim = AnimationUtils.loadAnimation(hostActivity,
                            ResourceHelper.getAnimId("fast_fade_in"));
                    topBarGlow.setVisibility(View.VISIBLE);
                    topBarGlow.startAnimation(fadeInAnim);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {

                    Animation fadeOutAnim = AnimationUtils.loadAnimation(hostActivity,
                            ResourceHelper.getAnimId("fast_fade_out"));
                    topBarGlow.startAnimation(fadeOutAnim);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            topBarGlow.setVisibility(View.INVISIBLE);
                        }
                    }, fadeOutAnim.computeDurationHint());
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Serves the cover pages from coverPages, with tab titles taken from each CoverPage.
     */
    class CoverPagerAdapter extends FragmentPagerAdapter {


        @Override
        public CharSequence getPageTitle(int position) {
            return coverPages.get(position).title;
        }


        public CoverPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return coverPages.get(position).fragment;
        }

        @Override
        public int getCount() {
            return coverPages.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

    }

    /**
     * One pager page: its grid fragment, a fixed id and the tab title; toString gives "id :
     * title", e.g. "cover_grid_fs : " followed by the title.
     */
    class CoverPage {

        String title;
        String id;
        android.support.v4.app.Fragment fragment;

        CoverPage(android.support.v4.app.Fragment fragment, String id, String title) {
            this.title = title;
            this.id = id;
            this.fragment = fragment;
        }

        @Override
        public String toString() {
            return id + " : " + title; //$NON-NLS-1$
        }
    }

}
