/*
 * Declares the calls the app makes on its player service and bundles a Stub base class for the
 * service side. Every method throws RemoteException, as binder interfaces do, so callers such as
 * LSPlayer catch it around each call. Stub registers itself under a fixed descriptor. asInterface
 * returns only that registered local object, so a binder without it yields null rather than a
 * working proxy.
 */
package com.belnevo.musix.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The player service's interface, as MusicPlayerService.ServiceBinder implements it. The service runs in the
 * app's own process, so {@link Stub#asInterface(IBinder)} hands back the service's own binder.
 */
public interface UpdateService extends IInterface {

	String[] getSoundUris() throws RemoteException;

	void setExpiryToken(String token) throws RemoteException;

	void setTrackUri(int id, String uri) throws RemoteException;

	/**
	 * Takes the same seven arrays as playList, plus an offset.
	 */
	void addPlaylistChunk(int offset, String[] uris, String[] albums, String[] tracks, String[] artists, String[] images, long[] rows, int[] times) throws RemoteException;

	void playList(String[] uris, String[] albums, String[] tracks, String[] artists, String[] images, long[] rows, int[] times) throws RemoteException;

	/**
	 * Takes the same arrays as playList, plus an index.
	 */
	void playListAt(String[] uris, String[] albums, String[] tracks, String[] artists, String[] images, long[] rows, int[] times, int index) throws RemoteException;

	void addToPlaylist(String[] uris, String[] albums, String[] tracks, String[] artists, String[] images, long[] rows, int[] times) throws RemoteException;

	void removeTrack(int index) throws RemoteException;

	void removeTracks(int[] indexes) throws RemoteException;

	byte[] getVisualizerBytes(boolean fft) throws RemoteException;

	/**
	 * LSPlayer.play resumes with playFrom(getCurrentIndex(), getPlaybackPosition()).
	 */
	void playFrom(int index, int position) throws RemoteException;

	void notifyTrackChanged(int index) throws RemoteException;

	void updateWidgets() throws RemoteException;

	/**
	 * LSPlayer.play calls this when isPlaying is true and ignores the returned int.
	 */
	int pause() throws RemoteException;

	void restartMediaControls() throws RemoteException;

	/**
	 * LSPlayer.stop ignores the returned boolean.
	 */
	boolean stop() throws RemoteException;

	boolean stopSilently() throws RemoteException;

	void refreshMetadata() throws RemoteException;

	void selectNext() throws RemoteException;

	void updateNextIndex() throws RemoteException;

	/**
	 * LSPlayer.next and prev forward to this and to playPrevious, and only log a RemoteException.
	 */
	void playNext() throws RemoteException;

	void playPrevious() throws RemoteException;

	/**
	 * LSPlayer.stopFast calls refreshTrack first and then this, once a scan ends.
	 */
	void resetScrolling() throws RemoteException;

	boolean isScrolling() throws RemoteException;

	/**
	 * Used both for seeking to a chosen position in ms and for each scan step. LSPlayer raises a
	 * negative scan target to 0 before calling, but passes a seek value through as is.
	 */
	void scrollToPosition(int position) throws RemoteException;

	/**
	 * LSPlayer calls this when a rewind or fast-forward scan stops.
	 */
	void refreshTrack() throws RemoteException;

	void setVolume(int volume) throws RemoteException;

	void setSongIndex(int index) throws RemoteException;

	void setShuffle(boolean shuffle) throws RemoteException;

	void setRepeatMode(int mode) throws RemoteException;

	boolean isShuffle() throws RemoteException;

	int getRepeatMode() throws RemoteException;

	void setBalance(int balance, boolean enabled) throws RemoteException;

	int getCurrentRowId() throws RemoteException;

	void setEqualizer(int band1, int band2, int band3, int band4, int band5, int band6, int band7, int band8, int height, int bass, int balance, boolean enabled) throws RemoteException;

	void updateTrack() throws RemoteException;

	void setPlaylistId(int id) throws RemoteException;

	int getPlaylistId() throws RemoteException;

	String getAlbumName() throws RemoteException;

	String getTrackName() throws RemoteException;

	String getNextTrackText() throws RemoteException;

	String getArtistName() throws RemoteException;

	String getAlbumImage() throws RemoteException;

	int getAudioSessionId() throws RemoteException;

	/**
	 * LSPlayer.isPlaying reports false when this throws.
	 */
	boolean isPlaying() throws RemoteException;

	boolean isActive() throws RemoteException;

	/**
	 * When this is false, LSPlayer.play does nothing and returns false.
	 */
	boolean hasTracks() throws RemoteException;

	/**
	 * LSPlayer adds each scan step to this value and returns it from trackPos, or 0 on
	 * RemoteException.
	 */
	int getPosition() throws RemoteException;

	/**
	 * Paired with getPlaybackPosition when LSPlayer resumes play.
	 */
	int getCurrentIndex() throws RemoteException;

	void rewindToStart() throws RemoteException;

	void stopAutoNext() throws RemoteException;

	long getDuration() throws RemoteException;

	int getPlaylistSize() throws RemoteException;

	int getEmptyCount() throws RemoteException;

	void logForeground() throws RemoteException;

	void sync() throws RemoteException;

	void clearPlaylist() throws RemoteException;

	void prepare() throws RemoteException;

	void setPositionFromUi(int position) throws RemoteException;

	boolean isTrackSent() throws RemoteException;

	String getNextTrackTitle() throws RemoteException;

	String getTrackCountText() throws RemoteException;

	int getTrackDuration() throws RemoteException;

	String getTrackInfoText() throws RemoteException;

	String getPlaylistName() throws RemoteException;

	/**
	 * LSPlayer reads this, not getPosition, as the point to resume from.
	 */
	int getPlaybackPosition() throws RemoteException;

	int getPlaybackState() throws RemoteException;

	String getCoverPath() throws RemoteException;

	void restoreState() throws RemoteException;

	void setPlaylistName(String name) throws RemoteException;

	String[] getHistoryCounts() throws RemoteException;

	String[] getHistoryNames() throws RemoteException;

	void broadcastUiUpdate() throws RemoteException;

	void moveTrack(int from, int to) throws RemoteException;

	void requestReload() throws RemoteException;

	void setCurrentIndex(int index) throws RemoteException;

	boolean checkServiceExited() throws RemoteException;

	long getSleepTimerTime() throws RemoteException;

	int getSleepTimerLast() throws RemoteException;

	boolean isSleepTimerPlay() throws RemoteException;

	void startSleepTimer(int seconds, boolean playOnEnd) throws RemoteException;

	void extendSleepTimer(int interval) throws RemoteException;

	void clearSleepTimer() throws RemoteException;

	void setFadePlay(boolean enabled) throws RemoteException;

	void setCrossfade(boolean enabled, int length) throws RemoteException;

	void setManualCrossfadeLength(int length) throws RemoteException;

	boolean isFadePlay() throws RemoteException;

	boolean isCrossfade() throws RemoteException;

	int getCrossfadeLength() throws RemoteException;

	int getManualCrossfadeLength() throws RemoteException;

	void setOptionFlag(boolean value) throws RemoteException;

	boolean getOptionFlag() throws RemoteException;

	void setNotificationFlag(boolean value) throws RemoteException;

	void setNotificationCompact(boolean compact) throws RemoteException;

	String getCurrentSoundUri() throws RemoteException;

	boolean isPrepared() throws RemoteException;

	boolean isStandoutEnabled() throws RemoteException;

	void setStandoutEnabled(boolean enabled) throws RemoteException;

	void resumeService() throws RemoteException;

	void refreshStandoutDelayed(int delay) throws RemoteException;

	void saveVisualizerSettings(int value, int tab) throws RemoteException;

	int loadVisualizerSettings(int tab) throws RemoteException;

	int loadVisualizerTab() throws RemoteException;

	void saveVisualizerTab(int tab) throws RemoteException;

	void setFragmentFlag(boolean opened) throws RemoteException;

	void saveOscilloscopePreset(String title, int presetId, int effectId, boolean b, boolean h, int speed, int quality, boolean glowing, boolean glowingLot) throws RemoteException;

	String[] loadOscilloscopePreset(String name) throws RemoteException;

	void addBuiltInOscilloscopePresets() throws RemoteException;

	void addBuiltInWavePresets() throws RemoteException;

	String[] getOscilloscopePresetNames() throws RemoteException;

	void removeOscilloscopePreset(String name) throws RemoteException;

	void saveWavePreset(String name, int[] points, boolean standard, int color1, boolean fill1, int color2, boolean fill2, boolean glowing, boolean glowingLot) throws RemoteException;

	String[] loadWavePreset(String name) throws RemoteException;

	String[] getWavePresetNames() throws RemoteException;

	void removeWavePreset(String name) throws RemoteException;

	void initVisualizer() throws RemoteException;

	void setScrobbleMode(int mode) throws RemoteException;

	int getScrobbleMode() throws RemoteException;

	void clearVisualizer() throws RemoteException;

	void updateTrackInfo(String path, String name, String artist, String album, String artwork) throws RemoteException;

	int indexOfUri(String uri) throws RemoteException;

	boolean hasUri(int id) throws RemoteException;

	int getGlobalSetting() throws RemoteException;

	void resetStandoutHelp() throws RemoteException;

	long getLockTime() throws RemoteException;

	boolean isSessionEffectsEnabled() throws RemoteException;

	void setSessionEffects(boolean enabled) throws RemoteException;

	void loadSkin(String skin) throws RemoteException;

	void killProcess() throws RemoteException;

	void releaseService() throws RemoteException;

	void activate() throws RemoteException;

	/**
	 * Base for the service's binder: a subclass supplies every UpdateService method, and the
	 * constructor registers the object so that asInterface can find it.
	 */
	abstract class Stub extends Binder implements UpdateService {
		/**
		 * The key that attachInterface stores and queryLocalInterface looks up; both use this same
		 * string, so asInterface can only match a binder registered through it.
		 */
		private static final String DESCRIPTOR = "com.belnevo.musix.player.UpdateService";

		public Stub() {
			// Registers this object as the local interface for DESCRIPTOR. Without this step
			// queryLocalInterface would return null, and asInterface would return null even in the
			// same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static UpdateService asInterface(IBinder obj) {
			if (obj == null) {
				// A null binder gives a null service, so callers must check the result.
				return null;
			}
			// queryLocalInterface returns the object attached under DESCRIPTOR only when it was
			// registered in this process. Otherwise it returns null, and no proxy is built here.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof UpdateService) {
				return (UpdateService) iin;
			}
			// Reached when no local object matches, for example a binder from another process.
			return null;
		}

		@Override
		public IBinder asBinder() {
			// The stub is itself the Binder, so it is its own binder.
			return this;
		}
	}
}
