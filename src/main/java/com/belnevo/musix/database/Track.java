/*
 * Holds one library entry's metadata together with ready-made comparators for sorting lists of
 * entries. Each comparator pair orders one field up or down, and every one puts hidden tracks
 * before visible ones whatever the direction. String fields compare on their upper-cased text,
 * while numeric fields use explicit less-than tests and fall back to the hidden check on a tie,
 * where two visible tracks give 0. copy and clone build a new Track carrying every field.
 */
package com.belnevo.musix.database;

import java.util.Comparator;

public class Track {
	/**
	 * Orders by title ignoring case through toUpperCase, so "abba" and "ABBA" compare equal. Any
	 * hidden track (a folder row) sorts before every visible one, and only visible tracks get a title order.
	 * Visible tracks must have a non-null title or toUpperCase throws.
	 */
	public static Comparator<Track> titleAscending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		// compare delegates here; the hidden test runs first so a hidden track with a null title
		// never reaches toUpperCase.
		public int compareTracks(final Track object1, final Track object2) {
			if (object1.isHidden() || object2.isHidden()) {
				return compareHidden(object1, object2);
			} else {
				return object1.getTitle().toUpperCase()
						.compareTo(object2.getTitle().toUpperCase());
			}
		}
	};

	/**
	 * Only the operands of the title comparison are swapped; the hidden check keeps its order, so
	 * hidden tracks still lead. "beta" comes before "alpha" here since "BETA" is greater than
	 * "ALPHA".
	 */
	public static Comparator<Track> titleDescending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {
			if (object1.isHidden() || object2.isHidden()) {
				return compareHidden(object1, object2);
			} else {
				return object2.getTitle().toUpperCase()
						.compareTo(object1.getTitle().toUpperCase());
			}
		}
	};

	/**
	 * Case-insensitive artist order. Hidden tracks sort before visible ones, and visible tracks need a
	 * non-null artist.
	 */
	public static Comparator<Track> artistAscending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {
			if (object1.isHidden() || object2.isHidden()) {
				return compareHidden(object1, object2);
			} else {
				return object1.getArtist().toUpperCase()
						.compareTo(object2.getArtist().toUpperCase());
			}
		}
	};

	/**
	 * Reverses artist order the same way, with hidden tracks still first and a non-null artist
	 * needed on each visible track.
	 */
	public static Comparator<Track> artistDescending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {
			if (object1.isHidden() || object2.isHidden()) {
				return compareHidden(object1, object2);
			} else {
				return object2.getArtist().toUpperCase()
						.compareTo(object1.getArtist().toUpperCase());
			}
		}
	};
	/**
	 * Case-insensitive path order: "/b/x.mp3" comes before "/C/y.mp3" because "/B" is less than
	 * "/C". Visible tracks need a non-null path.
	 */
	public static Comparator<Track> pathAscending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {
			if (object1.isHidden() || object2.isHidden()) {
				return compareHidden(object1, object2);
			} else {
				return object1.getPath().toUpperCase()
						.compareTo(object2.getPath().toUpperCase());
			}
		}
	};

	/**
	 * Reverse path order; hidden tracks stay first.
	 */
	public static Comparator<Track> pathDescending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {
			if (object1.isHidden() || object2.isHidden()) {
				return compareHidden(object1, object2);
			} else {
				return object2.getPath().toUpperCase()
						.compareTo(object1.getPath().toUpperCase());
			}
		}
	};
	/**
	 * Uses < and returns -1 or 1 instead of subtracting. A long difference can overflow or change
	 * sign when narrowed to int: 0 minus 3_000_000_000L cast to int is +1294967296, which would
	 * put the larger value first. Equal dates give 0, and hidden tracks sort before visible ones.
	 */
	public static Comparator<Track> dateAddedAscending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {

			if (object1.isHidden() || object2.isHidden()
					|| object1.getDateAdded() == object2.getDateAdded()) {
				return compareHidden(object1, object2);
			} else {
				// Only the unequal case reaches this test, since equal dates were already sent to
				// compareHidden above.
				return (object1.getDateAdded() < object2.getDateAdded()) ? -1
						: 1;
			}
		}
	};

	/**
	 * Mirror of the ascending date order with operands swapped: dates 9 and 5 compared as (9, 5)
	 * give -1, putting 9 first. Hidden tracks still lead.
	 */
	public static Comparator<Track> dateAddedDescending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {
			if (object1.isHidden() || object2.isHidden()
					|| object2.getDateAdded() == object1.getDateAdded()) {
				return compareHidden(object1, object2);
			} else {
				return (object2.getDateAdded() < object1.getDateAdded()) ? -1
						: 1;
			}
		}
	};

	/**
	 * Track numbers 3 and 7 give -1, so 3 comes first; equal numbers on two visible tracks give 0,
	 * and a stable sort keeps such tracks in their prior order.
	 */
	public static Comparator<Track> trackNumberAscending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {

			if (object1.isHidden() || object2.isHidden()
					|| object1.getTrackNumber() == object2.getTrackNumber()) {
				return compareHidden(object1, object2);
			} else {
				return (object1.getTrackNumber() < object2.getTrackNumber()) ? -1
						: 1;
			}
		}
	};

	/**
	 * Higher track numbers first; a hidden track still sorts ahead of every visible one.
	 */
	public static Comparator<Track> trackNumberDescending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {
			if (object1.isHidden() || object2.isHidden()
					|| object2.getTrackNumber() == object1.getTrackNumber()) {
				return compareHidden(object1, object2);
			} else {
				return (object2.getTrackNumber() < object1.getTrackNumber()) ? -1
						: 1;
			}
		}
	};

	/**
	 * Durations are longs compared with < rather than subtracted, so no narrowing to int can flip
	 * the sign; equal durations tie at 0 for visible tracks.
	 */
	public static Comparator<Track> durationAscending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {
			if (object1.isHidden() || object2.isHidden()
					|| object1.getDuration() == object2.getDuration()) {
				return compareHidden(object1, object2);
			} else {
				return (object1.getDuration() < object2.getDuration()) ? -1 : 1;
			}
		}
	};

	/**
	 * Longest first: durations 1000 and 250 compared as (1000, 250) give -1.
	 */
	public static Comparator<Track> durationDescending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {

			if (object1.isHidden() || object2.isHidden()
					|| object2.getDuration() == object1.getDuration()) {
				return compareHidden(object1, object2);
			} else {
				return (object2.getDuration() < object1.getDuration()) ? -1 : 1;
			}
		}
	};
	/**
	 * Least-played first: a play count of 0 sorts before one of 12.
	 */
	public static Comparator<Track> playCountAscending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {

			if (object1.isHidden() || object2.isHidden()
					|| object1.getPlayCount() == object2.getPlayCount()) {
				return compareHidden(object1, object2);
			} else {
				return (object1.getPlayCount() < object2.getPlayCount()) ? -1
						: 1;
			}
		}
	};

	/**
	 * Most-played first, with hidden tracks still leading.
	 */
	public static Comparator<Track> playCountDescending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {
			if (object1.isHidden() || object2.isHidden()
					|| object2.getPlayCount() == object1.getPlayCount()) {
				return compareHidden(object1, object2);
			} else {
				return (object2.getPlayCount() < object1.getPlayCount()) ? -1
						: 1;
			}
		}
	};
	/**
	 * Smallest file size first, using the same tie rule as the other numeric orders.
	 */
	public static Comparator<Track> sizeAscending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {

			if (object1.isHidden() || object2.isHidden()
					|| object1.getSize() == object2.getSize()) {
				return compareHidden(object1, object2);
			} else {
				return (object1.getSize() < object2.getSize()) ? -1 : 1;
			}
		}
	};

	/**
	 * Largest size first.
	 */
	public static Comparator<Track> sizeDescending = new Comparator<Track>() {
		@Override
		public int compare(final Track object1, final Track object2) {
			return compareTracks(object1, object2);
		}

		public int compareTracks(final Track object1, final Track object2) {
			if (object1.isHidden() || object2.isHidden()
					|| object2.getSize() == object1.getSize()) {
				return compareHidden(object1, object2);
			} else {
				return (object2.getSize() < object1.getSize()) ? -1 : 1;
			}
		}
	};
	/**
	 * Orders hidden tracks (folder rows) before visible ones; two hidden or two visible tracks give 0.
	 */
	private static int compareHidden(final Track object1, final Track object2) {
		// For example (hidden, visible) gives -1 and (visible, hidden) gives 1.
		if (object1.isHidden() == object2.isHidden()) {
			return 0;
		}
		return object1.isHidden() ? -1 : 1;
	}

	/**
	 * Read by the path comparators, which need it non-null on every visible track.
	 */
	private String path;
	private long size;
	/**
	 * Checked before any field comparison, so hidden tracks gather at the front of every sort.
	 */
	private boolean hidden;
	private long dateAdded;
	private String title;
	private String artist;
	private long duration;
	private long playCount;
	private boolean favorite;
	/**
	 * favorite and bitrate take part in no comparator here.
	 */
	private int bitrate;
	private int trackNumber;

	/**
	 * Set only through setAddedAt and carried over by copy.
	 */
	private long addedAt;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}

	/**
	 * Sets all twelve fields on a new Track; primitives are copied and Strings are shared
	 * references, which, being immutable, cannot be changed through the copy. A field added to
	 * Track must also be set here or copies lose it.
	 */
	public Track copy() {
		final Track track = new Track();
		track.setPath(path);
		track.setSize(size);
		track.setHidden(hidden);
		track.setDateAdded(dateAdded);
		track.setTitle(title);
		track.setArtist(artist);
		track.setDuration(duration);
		track.setPlayCount(playCount);
		track.setFavorite(favorite);
		track.setBitrate(bitrate);
		track.setTrackNumber(trackNumber);
		track.setAddedAt(addedAt);
		return track;
	}

	public void setAddedAt(final long addedAt)
	{
		this.addedAt = addedAt;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	public void setTrackNumber(final int trackNumber) {
		this.trackNumber = trackNumber;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(final int bitrate) {
		this.bitrate = bitrate;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(final boolean favorite) {
		this.favorite = favorite;
	}

	public String getPath() {
		return path;
	}

	public void setPath(final String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(final long size) {
		this.size = size;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(final boolean hidden) {
		this.hidden = hidden;
	}

	public long getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(final long dateAdded) {
		this.dateAdded = dateAdded;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(final String artist) {
		this.artist = artist;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(final long duration) {
		this.duration = duration;
	}

	public long getPlayCount() {
		return playCount;
	}

	public void setPlayCount(final long playCount) {
		this.playCount = playCount;
	}
}
