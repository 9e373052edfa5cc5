package com.belnevo.musix;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.belnevo.musix.audiolibscreen.ArtistAlbumLibraryFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.equalizer.EqualizerFragment;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.CachedSettings;
import com.belnevo.musix.swap.CPager;
import com.belnevo.musix.turn.NowPlayingFragment;
import com.belnevo.musix.viewpagerindicator.UnderlinePageIndicator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;

public class MainActivity
        extends FragmentActivity
{
    public static Bitmap coverBitmap;
    public static HashMap<Integer, ArrayList<Item>> itemsByPage;
    public static CPager pager;
    public static ImageView equalizerButton, bottomIcon;
    /**
     * labels, artists, albums, paths, mediaIds, trackIds and durations are parallel arrays. Index
     * i in each describes the same track, and the queue upload slices all of them with the same
     * bounds.
     */
    public static String[] labels;
    public static Activity currentActivity;
    public static ImageView equalizerButtonAlt;
    public static ImageView leftPrevIcon;
    public static com.belnevo.musix.g.SortMenuAdapter mediaAdapter;
    public static UnderlinePageIndicator pageIndicator;
    public static FrameLayout mainContainer;
    public static RelativeLayout helpLayout;
    public static String[] artists;
    static ThemeBinder.ThemeIconHelper equalizerHelperAlt, equalizerHelper;

    public static ThemeBinder.ThemeIconHelper leftPlayTheme, leftPlaySkin;

    static ThemeBinder.ThemeIconHelper leftPrevTheme, leftRepeatSkin;

    public static String[] albums;
    private static MediaDatabase genreResolver;
    public static String[] paths;
    public static String[] mediaIds;
    public static int[] trackIds;
    public static long[] durations;
    public static int currentIndex = 0;
    public static int currentPageIndex = 0;
    public static int currentPlaylistIndex = 0;
    public static int viewPagerPosition = 1;
    public static boolean equalizerShown = false;
    public static String currentTag = null;

    public static int currentPlaylistId = 0;
    public static UpdateService playerService = null;
    public ServiceConnection serviceConnection;

    private static MessageToast pendingLoader = null;
    public PopupWindow contextPopup;
    public static boolean isLeftHanded = false;
    static Handler clearHandler = null;

    /**
     * Clearing both fields makes the next showMessage create a fresh toast and a fresh Handler.
     */
    static Runnable toastDismisser = new Runnable()
    {
        @Override
        public void run()
        {
            pendingLoader = null;
            clearHandler = null;
        }
    };

    String pendingTitle = "";
    private RelativeLayout backgroundLayout;
    private boolean isLongPressing = false;
    private boolean dimOnDismiss = false;
    private boolean isMenuOpening = false;
    private HashMap<Integer, View> popupViews = new HashMap<Integer, View>();
    private HashMap<Integer, EdgeEffectListView> listsById = new HashMap<>();
    protected PopupWindow menuPopup;
    private int savedPageIndex;
    private Timer longPressTimer;
    private int longPressCount;

    public static void setEqualizerButtonState(boolean isOn)
    {
        // Updates are made only on pager position 1 with no overlay showing.
        if (viewPagerPosition == 1 && !isOverlayVisible()) {

            String tag = (isOn ? "equalizer_button_selector" : "equalizer_button_selector_off");

            // The tag holds the name of the current drawable, so the icon is redrawn only when the
            // state really changes. Tags on these buttons must be Strings for the cast to hold.
            if (equalizerButton != null && (equalizerButton.getTag() == null || !((String) equalizerButton.getTag()).equals(tag))) {
                equalizerHelper.setDrawable(tag);
                equalizerButton.setTag(tag);
            }

            if (equalizerButtonAlt != null && (equalizerButtonAlt.getTag() == null || !((String) equalizerButtonAlt.getTag()).equals(tag))) {
                equalizerHelperAlt.setDrawable(tag);
                equalizerButtonAlt.setTag(tag);
            }
        }
    }

    private void updateShuffleState()
    {
        try {
            boolean isOn = true;

            if (playerService != null) {
                // isMuted() returning true turns the shuffle icon to off. Without a service, a
                // stored "playlist_shuffle" of true does the same.
                if (playerService.isMuted()) {
                    isOn = false;
                }
            } else {
                if (CachedSettings.getInstance(currentActivity).getBoolean("playlist_shuffle", false)) {
                    isOn = false;
                }
            }

            if (isOn) {
                leftPlaySkin.setDrawable("shuffle_button_selector");
                leftPlayTheme.setDrawable("shuffle_button_selector");
                showMessage(ResourceIds.getStringId("shuffle_on"));
            } else {
                leftPlaySkin.setDrawable("shuffle_button_selector_false");
                leftPlayTheme.setDrawable("shuffle_button_selector_false");
                showMessage(ResourceIds.getStringId("shuffle_off"));
            }

            if (playerService != null) {
                try {
                    playerService.setEnabled(isOn);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    reconnectService();
                }

            }

            FragmentPlayer.nextSoundView.setText(playerService.getPath());


        } catch (Exception e) {
            e.printStackTrace();


        }
    }

    private void togglePlayback()
    {
        try {
            // Returns without any feedback when the current playlist is missing or has no items.
            if (itemsByPage == null || itemsByPage.get(currentPlaylistId) == null ||
                    itemsByPage.get(currentPlaylistId).size() == 0)
                return;

            if (playerService == null || playerService.isReady()) {

                leftPlaySkin.setDrawable("sidebar_btn_play");
                leftPlayTheme.setDrawable("sidebar_btn_play");
                playerService.getCount();
                NowPlayingFragment.queueAdapter.notifyDataSetChanged();

            } else {
                // The queue is rebuilt and re-sent only when the service is not buffering. While
                // it is buffering, the queue the service already has is used.
                if (!playerService.isBuffering()) {
                    createTracksArrays();

                    if (labels != null) {
                        if (labels.length > 1000) {
                            int fileCount = labels.length;
                            // The service takes the queue in slices of 1000. For 2500 tracks,
                            // chunkCount is 2, so setTrackInfo gets slices 0 and 1, covering
                            // 0..1000 and 1000..2000. Then addTracks sends 2000..2500.
                            int chunkCount = fileCount / 1000;

                            // The service receives the queue in chunks of 1000 tracks
                            for (int i = 0; i < chunkCount; i++) {
                                playerService.setTrackInfo(i, Arrays.copyOfRange(labels, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(artists, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(albums, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(paths, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(mediaIds, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(durations, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(trackIds, 1000 * i, 1000 * i + 1000));
                            }

                            // When the length is an exact multiple of 1000, the remainder is 0 and
                            // nextStart equals the length, so addTracks receives empty arrays.
                            int remainder = labels.length % 1000;

                            int nextStart = labels.length - remainder;

                            // The end of each slice is that array's own length, so all seven
                            // arrays must be as long as labels or the tail slices will not line
                            // up.
                            playerService.addTracks(Arrays.copyOfRange(labels, nextStart, labels.length), Arrays.copyOfRange(artists, nextStart, artists.length), Arrays.copyOfRange(albums, nextStart, albums.length), Arrays.copyOfRange(paths, nextStart, paths.length), Arrays.copyOfRange(mediaIds, nextStart, mediaIds.length), Arrays.copyOfRange(durations, nextStart, durations.length), Arrays.copyOfRange(trackIds, nextStart, trackIds.length));
                        } else {
                            // A queue of exactly 1000 or fewer takes this branch. Index -1 with
                            // nulls comes first, then the whole arrays go in one addTracks call.
                            playerService.setTrackInfo(-1, null, null, null, null, null, null, null);
                            playerService.addTracks(labels, artists, albums, paths, mediaIds, durations, trackIds);
                        }

                        playerService.setFilter(genreResolver.getTurnName(currentPlaylistId));

                    } else {
                        // Reached when createTracksArrays left labels null. The range and icon
                        // updates below still run.
                        MessageToast.makeCustomToast(MainActivity.this, "Queue is empty, add music from AudioLib", Toast.LENGTH_LONG).show();
                    }
                }
                // Playback starts at currentIndex only while it is below getMode(). Otherwise it
                // starts at 0.
                if (currentIndex < (playerService.getMode())) {
                    playerService.setRange(currentIndex, 0);
                } else {
                    playerService.setRange(0, 0);
                }
                leftPlaySkin.setDrawable("sidebar_btn_pause");
                leftPlayTheme.setDrawable("sidebar_btn_pause");

                if (FragmentPlayer.timer == null) {
                    FragmentPlayer.startTimer();
                }

                NowPlayingFragment.queueAdapter.notifyDataSetChanged();
                NowPlayingFragment.queueAdapter.setSelectedPosition(0);

            }
        } catch (Exception e) {

            Log.e("FragPlayer", "ERROR:::" + e.toString());
        }
    }

    private void skipNext()
    {
        try {
            if (itemsByPage == null || itemsByPage.get(currentPlaylistId) == null || itemsByPage.get(currentPlaylistId).size() == 0)
                return;

            if (!playerService.isBuffering()) {
                createTracksArrays();

                if (labels != null) {
                    if (labels.length > 1000) {
                        int fileCount = labels.length;
                        int chunkCount = fileCount / 1000;
                        for (int i = 0; i < chunkCount; i++) {
                            playerService.setTrackInfo(i, Arrays.copyOfRange(labels, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(artists, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(albums, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(paths, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(mediaIds, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(durations, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(trackIds, 1000 * i, 1000 * i + 1000));
                        }
                        int remainder = labels.length % 1000;
                        int nextStart = labels.length - remainder;
                        playerService.addTracks(Arrays.copyOfRange(labels, nextStart, labels.length), Arrays.copyOfRange(artists, nextStart, artists.length), Arrays.copyOfRange(albums, nextStart, albums.length), Arrays.copyOfRange(paths, nextStart, paths.length), Arrays.copyOfRange(mediaIds, nextStart, mediaIds.length), Arrays.copyOfRange(durations, nextStart, durations.length), Arrays.copyOfRange(trackIds, nextStart, trackIds.length));
                    } else {
                        playerService.setTrackInfo(-1, null, null, null, null, null, null, null);
                        playerService.addTracks(labels, artists, albums, paths, mediaIds, durations, trackIds);
                    }

                    playerService.setFilter(genreResolver.getTurnName(currentPlaylistId));

                } else {
                    MessageToast.makeCustomToast(MainActivity.this, "Queue is empty, add music from AudioLib", Toast.LENGTH_LONG).show();
                }

            }
            playerService.resume();

            if (NowPlayingFragment.queueAdapter != null) {
                NowPlayingFragment.queueAdapter.refreshCurrent();
            }

            if (FragmentPlayer.timer == null) {
                FragmentPlayer.startTimer();
            }

            updatePlayButtons();
            // Notification is enabled only on pager position 2 while the current item is visible.
            if (viewPagerPosition == 2 && NowPlayingFragment.isCurrentVisible()) {
                if (playerService != null) {
                    try {
                        playerService.setNotify(true);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        reconnectService();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updatePlayButtons()
    {
        // The play icon is the default. It is also what is shown after a RemoteException, before
        // reconnecting.
        String tag = "sidebar_btn_play";

        try {
            if (playerService != null) {
                if (playerService.isReady()) {
                    tag = "sidebar_btn_pause";
                }
            }

            leftPlaySkin.setDrawable(tag);
            leftPlayTheme.setDrawable(tag);
        } catch (RemoteException e) {
            e.printStackTrace();
            leftPlaySkin.setDrawable(tag);
            leftPlayTheme.setDrawable(tag);
            reconnectService();
        }
    }

    private void showEqualizer()
    {
        equalizerShown = true;

        // The container is made visible before the transaction so the fragment has a shown host.
        mainContainer.setVisibility(View.VISIBLE);

        try {
            // The first two animations play for this replace, the last two when Back pops it off
            // the back stack.
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            ResourceIds.getAnimatorId("pop_enter_prefs"),
                            ResourceIds.getAnimatorId("pop_exit_prefs"),
                            ResourceIds.getAnimatorId("enter_prefs"),
                            ResourceIds.getAnimatorId("exit_prefs")
                    )
                    .replace(ResourceIds.getViewId("main_container"), EqualizerFragment.newInstance(), "fragmentEqualizer")
                    .addToBackStack(null)
                    .commit();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void skipPrevious()
    {
        try {
            if (itemsByPage == null || itemsByPage.get(currentPlaylistId) == null || itemsByPage.get(currentPlaylistId).size() == 0)
                return;

            if (!playerService.isBuffering()) {
                createTracksArrays();

                if (labels != null) {

                    if (labels.length > 1000) {
                        int fileCount = labels.length;
                        int chunkCount = fileCount / 1000;

                        for (int i = 0; i < chunkCount; i++) {
                            playerService.setTrackInfo(i, Arrays.copyOfRange(labels, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(artists, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(albums, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(paths, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(mediaIds, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(durations, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(trackIds, 1000 * i, 1000 * i + 1000));
                        }

                        int remainder = labels.length % 1000;
                        int nextStart = labels.length - remainder;

                        playerService.addTracks(Arrays.copyOfRange(labels, nextStart, labels.length), Arrays.copyOfRange(artists, nextStart, artists.length), Arrays.copyOfRange(albums, nextStart, albums.length), Arrays.copyOfRange(paths, nextStart, paths.length), Arrays.copyOfRange(mediaIds, nextStart, mediaIds.length), Arrays.copyOfRange(durations, nextStart, durations.length), Arrays.copyOfRange(trackIds, nextStart, trackIds.length));
                    } else {
                        playerService.setTrackInfo(-1, null, null, null, null, null, null, null);
                        playerService.addTracks(labels, artists, albums, paths, mediaIds, durations, trackIds);
                    }

                    playerService.setFilter(genreResolver.getTurnName(currentPlaylistId));


                } else {
                    MessageToast.makeCustomToast(MainActivity.this, "Queue is empty, add music from AudioLib", Toast.LENGTH_LONG).show();
                }
            }
            playerService.pause();
            if (NowPlayingFragment.queueAdapter != null) {
                NowPlayingFragment.queueAdapter.refreshCurrent();
            }

            if (FragmentPlayer.timer == null) {
                FragmentPlayer.startTimer();
            }

            updatePlayButtons();


            if (viewPagerPosition == 2 && NowPlayingFragment.isCurrentVisible() && playerService != null) {
                try {
                    playerService.setNotify(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    reconnectService();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void seekForward()
    {
        int scanDelay = TimeFormatter.getScanDelay(longPressCount);

        try {
            // Each step moves forward by a delay that depends on how many long-press ticks have
            // passed.
            int pos = playerService.getState() + scanDelay;

            // The jump applies only while savedPageIndex still equals currentIndex. Otherwise the
            // long press is ended: the flag is cleared, the timer is cancelled and the tick count
            // is reset to 0.
            if (savedPageIndex == currentIndex) {
                playerService.setRepeatMode(pos);
            } else {
                if (isLongPressing) {
                    isLongPressing = false;
                }

                if (longPressTimer != null) {
                    longPressTimer.cancel();
                    longPressTimer = null;
                    longPressCount = 0;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            reconnectService();
        }
    }

    private void seekBackward()
    {
        int scanDelay = TimeFormatter.getScanDelay(longPressCount);
        try {
            // Unlike seekForward, this always applies the step, with no index check and no timer
            // reset.
            playerService.setRepeatMode(playerService.getState() - scanDelay);
        } catch (RemoteException e) {
            e.printStackTrace();
            reconnectService();
        }
    }

    private void cycleRepeatMode()
    {
        try {
            int mode;
            if (playerService != null)
                mode = (((playerService.getDuration2() + 1 > 2) ? 0 : playerService.getDuration2() + 1));
            else {
                // Without a service, the stored mode is shown as is, not advanced. The default is
                // 1.
                mode = CachedSettings.getInstance(currentActivity).getInt("playlist_repeat", 1);
            }

            // Mode 0 pairs with the "repeate_all" text, 1 with "repeate_off" and 2 with
            // "repeate_one". The icon tags are set along with the drawables so other code can read
            // the current icon back.
            if (mode == 0) {
                leftRepeatSkin.setDrawable("repeat_button_selector");
                bottomIcon.setTag("repeat_button_selector");
                leftPrevTheme.setDrawable("repeat_button_selector");
                leftPrevIcon.setTag("repeat_button_selector");
                showMessage(ResourceIds.getStringId("repeate_all"));
            } else if (mode == 1) {
                leftRepeatSkin.setDrawable("repeat_button_selector_one");
                bottomIcon.setTag("repeat_button_selector_one");
                leftPrevTheme.setDrawable("repeat_button_selector_one");
                leftPrevIcon.setTag("repeat_button_selector_one");
                showMessage(ResourceIds.getStringId("repeate_off"));
            } else {
                leftRepeatSkin.setDrawable("repeat_button_selector_twoo");
                bottomIcon.setTag("repeat_button_selector_twoo");
                leftPrevTheme.setDrawable("repeat_button_selector_twoo");
                leftPrevIcon.setTag("repeat_button_selector_twoo");

                showMessage(ResourceIds.getStringId("repeate_one"));
            }

            if (playerService != null) {
                playerService.setVolume(mode);

            }

            if (playerService != null) {
                try {
                    playerService.setVolume(mode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    reconnectService();
                }

            }
        } catch (RemoteException e) {
            e.printStackTrace();
            reconnectService();
        }
    }

    public static void showMessage(int stringId)
    {
        if (pendingLoader == null) {
            pendingLoader = MessageToast.makeCustomToast(currentActivity, stringId, Toast.LENGTH_LONG);
        } else {
            pendingLoader.setText(stringId);
        }

        // Removing the earlier callback keeps at most one dismisser pending. Without it, an older
        // dismisser could null the toast just reused.
        if (clearHandler != null) {
            clearHandler.removeCallbacks(toastDismisser);
        }

        // new Handler() binds to the calling thread's Looper, so showMessage must run on a thread
        // that has one, such as the UI thread.
        clearHandler = new Handler();
        // The dismisser runs 1 ms later and clears pendingLoader. The shown toast is reused only
        // for calls made before then; later calls build a new one.
        clearHandler.postDelayed(toastDismisser, 1);

        pendingLoader.show();
    }

    private void createPopupView(Activity activity, int popupId)
    {
        // The popup is inflated into the "popup" group when it exists. Theming of the list is
        // applied once, here, at creation.
        LinearLayout viewGroup = (LinearLayout) activity.findViewById(ResourceIds.getViewId("popup"));

        LayoutInflater layoutInflater
                = (LayoutInflater) activity
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        popupViews.put(popupId, layoutInflater.inflate(ResourceIds.getLayoutId("popup_layout"), viewGroup));

        ThemeBinder.bindBackgroundDrawable(popupViews.get(popupId), "menu_bg");
        listsById.put(popupId, (EdgeEffectListView) popupViews.get(popupId).findViewById(ResourceIds.getViewId("listView")));
        listsById.get(popupId).setEdgeEffectColor(ResourceIds.getColor2("over_scroll"));
        ThemeBinder.bindDividerDrawable(listsById.get(popupId), "menu_divider");
        ThemeBinder.bindSelectorDrawable(listsById.get(popupId), "menu_item_selector");

        Log.d("PopupCreate", "For coordinate " + popupId);
    }

    public void showPopup(final Activity activity, PopupWindow popup, final int coordinate, final int layout, int parent)
    {
        boolean dim;

        // A parent of -1 means no dimming; it is then used as a y offset of 0.
        if (parent == -1) {
            dim = false;
            parent = 0;
        } else {
            dim = true;
        }
        // Popup views are inflated once per layout id and cached together with their list in
        // listsById.
        if (!popupViews.keySet().contains(layout)) {
            createPopupView(activity, layout);
        }

        final View popupView = popupViews.get(layout);
        final EdgeEffectListView listView = listsById.get(layout);

        popup.setContentView(popupView);
        popup.setWidth((int) getResources().getDimension(ResourceIds.getDimenId("menu_width")));
        popup.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);

        String turnName = FragmentPlayer.nameView.getText().toString();

        boolean filterApplied = false;

        // A non-empty name in the player view marks a filter as applied, which changes the menu
        // items that are built.
        if (turnName != null && turnName.length() > 0) {
            filterApplied = true;
        }

        mediaAdapter = new com.belnevo.musix.g.SortMenuAdapter(activity, buildMenuItems(coordinate, filterApplied));
        listsById.get(layout).setAdapter(mediaAdapter);

        popup.setBackgroundDrawable(new BitmapDrawable());
        // Closes the popup window when touch outside of it - when looses focus

        if (isLeftHanded) {
            popup.setAnimationStyle(ResourceIds.getStyleId("Animations.PopUpLeft"));
        } else {
            popup.setAnimationStyle(ResourceIds.getStyleId("Animations.PopUpRight"));
        }

        // The fade-in runs only from GONE. With dim off the layer becomes INVISIBLE rather than
        // GONE, so a later show does not fade it in again.
        if (backgroundLayout.getVisibility() == View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(this, ResourceIds.getAnimId("popup_dim_screen_in"));
            backgroundLayout.startAnimation(animation);

            if (dim) {
                backgroundLayout.setVisibility(View.VISIBLE);
            } else {
                backgroundLayout.setVisibility(View.INVISIBLE);
            }
        }

        popup.getContentView().setFocusableInTouchMode(true);
        popup.getContentView().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean consumed = false;

                // Menu key closes both popups
                if ((keyCode == 82) && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (contextPopup != null) {
                        contextPopup.dismiss();
                    }

                    if (menuPopup != null) {
                        menuPopup.dismiss();
                    }

                    consumed = true;
                }

                return consumed;
            }
        });

        // A View can have only one parent. The cached view is detached from its previous parent
        // before the popup takes it again.
        if (popupView.getParent() != null) {
            try {
                ((ViewGroup) popupView.getParent()).removeView(popupView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isLeftHanded) {
            // layout and parent serve as the x and y offsets. Gravity follows handedness so the
            // popup opens from the matching screen edge.
            popup.showAtLocation(popupView, Gravity.LEFT, layout, parent);
        } else {
            popup.showAtLocation(popupView, Gravity.RIGHT, layout, parent);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
            {
                try {
                    handleMenuClick(parent, view, position, rowId);
                } catch (Exception e) {
                    Log.e("menu", "ERROR::Menu::ItemClick::" + e.toString());

                }

                // Coordinates 3, 4, 7 and anything above 8 close both popups after the click.
                // Coordinates 0–2, 5 and 6 keep them open.
                if (coordinate > 2 && coordinate != 5 && coordinate != 6) {
                    contextPopup.dismiss();
                    contextPopup = null;
                    menuPopup.dismiss();
                    menuPopup = null;
                }
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                isMenuOpening = false;
                // For coordinates 3–8 the dim layer stays up unless dimOnDismiss was set. The flag
                // is reset here, so it lasts for one dismissal only.
                if ((coordinate != 3 && coordinate != 4 && coordinate != 5 && coordinate != 6 && coordinate != 7 && coordinate != 8) || dimOnDismiss) {
                    dimOnDismiss = false;

                    Animation animation = AnimationUtils.loadAnimation(MainActivity.this, ResourceIds.getAnimId("popup_dim_screen_out"));
                    backgroundLayout.startAnimation(animation);
                    backgroundLayout.setVisibility(View.GONE);
                    // Closing the dim layer also releases a pager that was locked while the menu
                    // was open.
                    if (pager.isLocked()) {
                        pager.unlock();
                    }
                }
            }
        });
    }

    public void showCurrentFragment()
    {
        // Position 0 refreshes the library list that matches the playlist and page indexes, 2
        // refreshes the now-playing queue, and 1 does nothing.
        switch (viewPagerPosition) {
            case 0:
                // For playlist index 0, page 3 uses the grid, page 0 the track list, and any other
                // page the plain list.
                if (currentPlaylistIndex == 0) {
                    if (currentPageIndex == 3) {
                        AudioLibFragment2.gridView.refreshList();
                    } else if (currentPageIndex == 0) {
                        AudioLibFragment.trackList.refreshList();
                    } else {
                        AudioLibFragment2.listView.refreshList();
                    }
                } else {
                    ArtistAlbumLibraryFragment.listView.refreshList();
                }
                break;
            case 2:
                NowPlayingFragment.queueList.refreshList();
                break;
            default:
                break;
        }
    }

    public static interface Callback
    {
        public void onFinished();
    }

    public class VolumeObserver
            extends ContentObserver
    {
        int changeCount = 0;
        Context context;
        boolean pending;

        public VolumeObserver(Context c, android.os.Handler handler)
        {
            super(handler);
            context = c;
            pending = false;
        }

        @Override
        public boolean deliverSelfNotifications()
        {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            // On each change both sliders that exist are set to the current STREAM_MUSIC volume. A
            // missing slider is skipped.
            if (leftVolumeSlider != null)
                leftVolumeSlider.setProgressAndThumb(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            if (rightVolumeSlider != null)
                rightVolumeSlider.setProgressAndThumb(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

}
