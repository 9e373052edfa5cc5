/*
 * Holds one track's data in twenty fields and offers static comparators for sorting lists of
 * tracks, a Parcelable encoding, and copy and field-by-field comparison helpers. The public
 * constructor, the copy constructor and copy() turn null strings into empty ones, while the Parcel
 * constructor reads fields back in exactly the order writeToParcel writes them. Many accessors are
 * aliases over the same field, so a setter under one name changes what several getters return, and
 * the comparators read those fields through the getters.
 */
package com.belnevo.musix.dragndrop;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class Item implements Parcelable
{
	/**
	 * Compares upper-cased copies so case is ignored, e.g. "b.mp3" sorts before "C.mp3" because
	 * "B.MP3" < "C.MP3"; if either path is null the pair is reported equal.
	 */
	public static Comparator<Item> sortByPathAsc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			if(item1.getPath() != null && item2.getPath() != null)
			{
				return item1.getPath().toUpperCase().compareTo(item2.getPath().toUpperCase());
			}
			return 0;
		}
	};
	
	/**
	 * Same key reversed by swapping the operands rather than negating the result.
	 */
	public static Comparator<Item> sortByPathDesc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			if(item1.getPath() != null && item2.getPath() != null)
			{
				return item2.getPath().toUpperCase().compareTo(item1.getPath().toUpperCase());
			}
			return 0;
		}
	};
	
	/**
	 * Case-insensitive artist order, with a null artist on either side counting as equal.
	 */
	public static Comparator<Item> sortByArtistAsc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			if(item1.getArtist() != null && item2.getArtist() != null)
			{
				return item1.getArtist().toUpperCase().compareTo(item2.getArtist().toUpperCase());
			}
			return 0;
		}
	};
	
	public static Comparator<Item> sortByArtistDesc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			if(item1.getArtist() != null && item2.getArtist() != null)
			{
				return item2.getArtist().toUpperCase().compareTo(item1.getArtist().toUpperCase());
			}
			return 0;
		}
	};
	
	/**
	 * Case-insensitive title order, with a null title on either side counting as equal.
	 */
	public static Comparator<Item> sortByTitleAsc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			if(item1.getTitle() != null && item2.getTitle() != null)
			{
				return item1.getTitle().toUpperCase().compareTo(item2.getTitle().toUpperCase());
			}
			return 0;
		}
	};
	
	public static Comparator<Item> sortByTitleDesc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			if(item1.getTitle() != null && item2.getTitle() != null)
			{
				return item2.getTitle().toUpperCase().compareTo(item1.getTitle().toUpperCase());
			}
			return 0;
		}
	};
	
	/**
	 * Compares exactly as sortByPathAsc does.
	 */
	public static Comparator<Item> sortByPathAscAlt = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			if(item1.getPath() != null && item2.getPath() != null)
			{
				return item1.getPath().toUpperCase().compareTo(item2.getPath().toUpperCase());
			}
			return 0;
		}
	};
	
	/**
	 * Compares exactly as sortByPathDesc does.
	 */
	public static Comparator<Item> sortByPathDescAlt = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			if(item1.getPath() != null && item2.getPath() != null)
			{
				return item2.getPath().toUpperCase().compareTo(item1.getPath().toUpperCase());
			}
			return 0;
		}
	};
	
	/**
	 * Keys on the size field; it returns -1, 0 or 1 from explicit tests instead of subtracting, so
	 * two longs far apart cannot overflow the int result.
	 */
	public static Comparator<Item> sortByDurationAsc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			return (item1.getSize() == item2.getSize()) ? 0 : (item1.getSize() < item2.getSize() ? -1 : 1);
		}
	};
	
	public static Comparator<Item> sortByDurationDesc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			return (item2.getSize() == item1.getSize()) ? 0 : (item2.getSize() < item1.getSize() ? -1 : 1);
		}
	};
	
	/**
	 * Keys on the sortOrder field through getSortOrder.
	 */
	public static Comparator<Item> sortByTrackNumberAsc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			return (item1.getSortOrder() == item2.getSortOrder()) ? 0 : (item1.getSortOrder() < item2.getSortOrder() ? -1 : 1);
		}
	};
	
	public static Comparator<Item> sortByTrackNumberDesc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			return (item2.getSortOrder() == item1.getSortOrder()) ? 0 : (item2.getSortOrder() < item1.getSortOrder() ? -1 : 1);
		}
	};
	
	/**
	 * Keys on the artistId field through getArtistId.
	 */
	public static Comparator<Item> sortByAlbumIdAsc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			return (item1.getArtistId() == item2.getArtistId()) ? 0 : (item1.getArtistId() < item2.getArtistId() ? -1 : 1);
		}
	};
	
	public static Comparator<Item> sortByAlbumIdDesc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			return (item2.getArtistId() == item1.getArtistId()) ? 0 : (item2.getArtistId() < item1.getArtistId() ? -1 : 1);
		}
	};
	
	/**
	 * Keys on the albumId field through getAlbumId.
	 */
	public static Comparator<Item> sortByYearAsc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			return (item1.getAlbumId() == item2.getAlbumId()) ? 0 : (item1.getAlbumId() < item2.getAlbumId() ? -1 : 1);
		}
	};
	
	public static Comparator<Item> sortByYearDesc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			return (item2.getAlbumId() == item1.getAlbumId()) ? 0 : (item2.getAlbumId() < item1.getAlbumId() ? -1 : 1);
		}
	};
	
	/**
	 * Keys on the playCount field.
	 */
	public static Comparator<Item> sortByPlayCountAsc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			return (item1.getPlayCount() == item2.getPlayCount()) ? 0 : (item1.getPlayCount() < item2.getPlayCount() ? -1 : 1);
		}
	};
	
	public static Comparator<Item> sortByPlayCountDesc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			return (item2.getPlayCount() == item1.getPlayCount()) ? 0 : (item2.getPlayCount() < item1.getPlayCount() ? -1 : 1);
		}
	};
	
	/**
	 * Keys on the bitrate field, the one setPosition and setIndex write.
	 */
	public static Comparator<Item> sortBySortOrderAsc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			return (item1.getBitrate() == item2.getBitrate()) ? 0 : (item1.getBitrate() < item2.getBitrate() ? -1 : 1);
		}
	};
	
	public static Comparator<Item> sortBySortOrderDesc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			return (item2.getBitrate() == item1.getBitrate()) ? 0 : (item2.getBitrate() < item1.getBitrate() ? -1 : 1);
		}
	};
	
	/**
	 * Case-insensitive album order, with a null album on either side counting as equal.
	 */
	public static Comparator<Item> sortByAlbumAsc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			if(item1.getAlbum() != null && item2.getAlbum() != null)
			{
				return item1.getAlbum().toUpperCase().compareTo(item2.getAlbum().toUpperCase());
			}
			return 0;
		}
	};
	
	public static Comparator<Item> sortByAlbumDesc = new Comparator<Item>()
	{
		@Override
		public int compare(Item item1, Item item2)
		{
			if(item1.getAlbum() != null && item2.getAlbum() != null)
			{
				return item2.getAlbum().toUpperCase().compareTo(item1.getAlbum().toUpperCase());
			}
			return 0;
		}
	};
	
	/**
	 * Android rebuilds Items from a Parcel through this creator; createFromParcel hands the parcel
	 * to the protected constructor, which must read in writeToParcel's order.
	 */
	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>()
	{
		public Item createFromParcel(Parcel in)
		{
			return new Item(in);
		}

		public Item[] newArray(int size)
		{
			return new Item[size];
		}
	};
	
	/*
	 * Field model. Every caller builds an Item as a queue or library track, passing in this order:
	 * (song id, title, artist id, album id, path, duration, display name, artist, album,
	 * turn_support_id, status, play, favorite, year, date_added, file_date, position, track,
	 * listing_count, album_art). The fields below keep their declared names and hold, in order:
	 *   id            song id (songs_tbl._id)          getSongId, getMusicId
	 *   title, path, displayName, artist, album as named  (getLabel = path)
	 *   dateAdded     artist id
	 *   dateModified  album id
	 *   size          duration in ms                    (getTrackId)
	 *   duration      turn_support_id, the queue row    getTurnSupportId, getRowId, getQueueId
	 *   trackNumber   status flags: bit 0 selected, bit 2 switched off   getFlags, getPlayFlags
	 *   year          play state: 0 idle, 1 playing, 2 paused            getState
	 *   discNumber    favorite: 1 when in the favorites turn             getBookmark, getFavoriteState
	 *   playCount     year
	 *   artistId      date_added
	 *   albumId       file_date                         getFileDate
	 *   bitrate       position in its list              getMediaId, setPosition, setIndex
	 *   sortOrder     track number                      getTrack
	 *   dateTaken     listing (play) count              getListingCount
	 *   mimeType      album art path                    getAlbumArt, getMime
	 */

	private long id = -1;
	private String title;
	private long dateAdded;
	private long dateModified;
	private String path;
	private long size;
	private String displayName; 
	private String artist; 
	private String album;
	private long duration;
	private int trackNumber;
	private int year;
	private int discNumber;
	private int playCount;
	private long artistId;
	private long albumId;
	private int bitrate;
	private int sortOrder;
	private long dateTaken;
	private String mimeType;
	
	/**
	 * Returns a new Item from copy() instead of calling Object.clone, so no
	 * CloneNotSupportedException is raised even though Item does not implement Cloneable.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
	    return copy();
	}
	
	/**
	 * Arguments go positionally into the fields of the same names; callers must keep the argument
	 * order, since many neighbouring parameters share a type and a swap still compiles.
	 */
	public Item(long id, String title, long dateAdded, long dateModified, String path, 
			long size, String displayName, String artist, String album, long duration, 
			int trackNumber, int year, int discNumber, int playCount, long artistId, 
			long albumId, int bitrate, int sortOrder, long dateTaken, String mimeType)
	{
		super();
		this.id = id;
		this.title = title;
		this.dateAdded = dateAdded;
		this.dateModified = dateModified;
		this.path = path;
		this.size = size;
		this.displayName = displayName;
		this.artist = artist;
		this.album = album;
		this.duration = duration;
		this.trackNumber = trackNumber;
		this.year = year;
		this.discNumber = discNumber;
		this.playCount = playCount;
		this.artistId = artistId;
		this.albumId = albumId;
		this.bitrate = bitrate;
		this.sortOrder = sortOrder;
		this.dateTaken = dateTaken;
		this.mimeType = mimeType;
		// After this, getters on a new Item return no null strings until a setter stores null.
		this.normalizeNullStrings();
	}
	
	/**
	 * Reads each field with the same type and in the same position as writeToParcel writes it;
	 * changing one side without the other makes every later field misread. No normalization runs
	 * here, so a null string written to the parcel comes back as null.
	 */
	protected Item(Parcel in) 
	{
		this.id = in.readLong();
		this.title = in.readString();
		this.dateAdded = in.readLong();
		this.dateModified = in.readLong();
		this.path = in.readString();
		this.size = in.readLong();
		this.displayName = in.readString();
		this.artist = in.readString();
		this.album = in.readString();
		this.duration = in.readLong();
		this.trackNumber = in.readInt();
		this.year = in.readInt();
		this.discNumber = in.readInt();
		this.playCount = in.readInt();
		this.artistId = in.readLong();
		this.albumId = in.readLong();
		this.bitrate = in.readInt();
		this.sortOrder = in.readInt();
		this.dateTaken = in.readLong();
		this.mimeType = in.readString();
	}
	
	// copy constructor
	public Item(Item item)
	{
		super();
		// A null source leaves the defaults, id -1 and 0 for every other number, and the
		// normalization below then gives empty strings.
		if(item != null)
		{
			this.id = item.getId();
			this.title = item.getTitle();
			this.dateAdded = item.getDateAdded();
			this.dateModified = item.getDateModified();
			this.path = item.getPath();
			this.size = item.getSize();
			this.displayName = item.getDisplayName();
			this.artist = item.getArtist();
			this.album = item.getAlbum();
			this.duration = item.getDuration();
			this.trackNumber = item.getTrackNumber();
			this.year = item.getYear();
			this.discNumber = item.getDiscNumber();
			this.playCount = item.getPlayCount();
			this.artistId = item.getArtistId();
			this.albumId = item.getAlbumId();
			this.bitrate = item.getBitrate();
			this.sortOrder = item.getSortOrder();
			this.dateTaken = item.getDateTaken();
			this.mimeType = item.getMimeType();
		}
		this.normalizeNullStrings();
	}
	
	/**
	 * Replaces each null among the six string fields with "", so the string comparators and
	 * isSameAs see non-null values on objects built through these constructors.
	 */
	private void normalizeNullStrings()
	{
		if(this.title == null)
		{
			this.title = "";
		}
		if(this.path == null)
		{
			this.path = "";
		}
		if(this.displayName == null)
		{
			this.displayName = "";
		}
		if(this.artist == null)
		{
			this.artist = "";
		}
		if(this.album == null)
		{
			this.album = "";
		}
		if(this.mimeType == null)
		{
			this.mimeType = "";
		}
	}
	
	/**
	 * Checks all twenty fields; each step is guarded by result, so after the first mismatch the
	 * remaining comparisons are skipped. The argument must be non-null because its getters are
	 * called unguarded.
	 */
	public boolean isSameAs(Item item)
	{
		boolean result = true;
		
		// make less expensive comparisons first
		result = result && this.id == item.getId();
		result = result && this.dateAdded == item.getDateAdded();
		result = result && this.dateModified == item.getDateModified();
		result = result && this.size == item.getSize();
		result = result && this.duration == item.getDuration();
		result = result && this.trackNumber == item.getTrackNumber();
		result = result && this.year == item.getYear();
		result = result && this.discNumber == item.getDiscNumber();
		result = result && this.playCount == item.getPlayCount();
		result = result && this.artistId == item.getArtistId();
		result = result && this.albumId == item.getAlbumId();
		result = result && this.bitrate == item.getBitrate();
		result = result && this.sortOrder == item.getSortOrder(); 
		result = result && this.dateTaken == item.getDateTaken();
		result = result && this.equalStrings(path, item.getPath());
		result = result && this.equalStrings(displayName, item.getDisplayName());
		result = result && this.equalStrings(artist, item.getArtist());
		result = result && this.equalStrings(album, item.getAlbum());
		result = result && this.equalStrings(mimeType, item.getMimeType());
		result = result && this.equalStrings(title, item.getTitle());
		
		return result;
	}
	
	/**
	 * True when both strings match by content or both are null; one null and one non-null fails
	 * the reference comparison and gives false.
	 */
	private boolean equalStrings(String string1, String string2)
	{
		if(string1 != null && string2 != null)
		{
			return string1.equals(string2);
		}
		else
		{
			return string1 == string2;
		}
	}
	
	/**
	 * Goes through the full constructor, so a null string stored by a setter comes out as "" in
	 * the copy while the source keeps its null.
	 */
	public Item copy()
	{
		return new Item(id, title, dateAdded, dateModified, path, 
				size, displayName, artist, album, duration, 
				trackNumber, year, discNumber, playCount, artistId, 
				albumId, bitrate, sortOrder, dateTaken, mimeType);
	}

	public String getMimeType() 
	{
		return mimeType;
	}

	public void setMimeType(String mimeType) 
	{
		this.mimeType = mimeType;
	}

	public int getSortOrder()
	{
		return sortOrder;
	}
	
	public void setSortOrder(int sortOrder) 
	{
		this.sortOrder = sortOrder;
	}

	public int getPlayCount() 
	{
		return playCount;
	}
	
	public void setPlayCount(int playCount) 
	{
		this.playCount = playCount;
	}

	public long getArtistId() 
	{
		return artistId;
	}

	public long getAlbumId() 
	{
		return albumId;
	}

	public int getBitrate()
	{
		return bitrate;
	} 
	
	public void setBitrate(int bitrate) 
	{
		this.bitrate = bitrate;
	}

	public int getDiscNumber()
	{
		return discNumber;
	} 
	
	public void setDiscNumber(int discNumber) 
	{
		this.discNumber = discNumber;
	}

	public int getYear()
	{
		return year;
	}
	
	public void setYear(int year) 
	{
		this.year = year;
	}

	public int getTrackNumber()
	{
		return trackNumber;
	} 
	
	public void setTrackNumber(int trackNumber)
	{
		this.trackNumber = trackNumber;
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration) 
	{
		this.duration = duration;
	}

	public long getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	} 
	
	public void setTitle(String title) {
		this.title = title;
	}

	public long getDateAdded()
	{
		return dateAdded;
	} 
	
	public void setDateAdded(long dateAdded)
	{
		this.dateAdded = dateAdded;
	}

	public long getDateModified() 
	{
		return dateModified;
	} 
	
	public void setDateModified(long dateModified) 
	{
		this.dateModified = dateModified;
	}

	public String getPath() 
	{
		return path;
	} 
	
	public void setPath(String path)
	{
		this.path = path;
	}

	public long getSize() 
	{
		return size;
	}

	public String getDisplayName() 
	{
		return displayName;
	} 

	public String getArtist() 
	{
		return artist;
	} 
	
	public void setArtist(String artist)
	{
		this.artist = artist;
	}
	
	public String getAlbum() 
	{
		return album;
	} 
	
	public void setAlbum(String album) 
	{
		this.album = album;
	}
	
	public String toString()
	{
		// Shows only the four descriptive strings; ids and numeric fields are left out.
		return "{TITLE='" + this.title + "', ALBUM='" + this.album + "', ARTIST='" + this.artist + "', DISPLAY_NAME='" + this.displayName + "'}";
	}
	
	public String getTitleAndArtist()
	{
		// Joins with a single space, so an Item built with null title and artist yields " ".
		return this.title + " " + this.artist;
	}

	public long getDateTaken() 
	{
		return this.dateTaken;
	} 

	public long getSongId()
	{
		return id;
	}

	public long getMusicId()
	{
		return id;
	}

	public String getLabel()
	{
		return path;
	}

	public long getTrackId()
	{
		return size;
	}

	public long getTurnSupportId()
	{
		return duration;
	}

	public long getRowId()
	{
		return duration;
	}

	public long getQueueId()
	{
		return duration;
	}

	/**
	 * Writes the duration field, so getDuration, getTurnSupportId and getRowId return the new
	 * value too.
	 */
	public void setQueueId(long queueId)
	{
		this.duration = queueId;
	}

	public int getFlags()
	{
		return trackNumber;
	}

	/**
	 * Writes trackNumber, so getTrackNumber and getPlayFlags change with it.
	 */
	public void setFlags(int flags)
	{
		this.trackNumber = flags;
	}

	public int getPlayFlags()
	{
		return trackNumber;
	}

	public int getState()
	{
		return year;
	}

	/**
	 * Writes year, which getYear also returns.
	 */
	public void setState(int state)
	{
		this.year = state;
	}

	public int getBookmark()
	{
		return discNumber;
	}

	public int getFavoriteState()
	{
		return discNumber;
	}

	public long getFileDate()
	{
		return albumId;
	}

	public int getMediaId()
	{
		return bitrate;
	}

	/**
	 * Like setIndex, this writes bitrate, the value behind getBitrate, getMediaId and the
	 * sortBySortOrder comparators.
	 */
	public void setPosition(int position)
	{
		this.bitrate = position;
	}

	public void setIndex(int index)
	{
		this.bitrate = index;
	}

	public int getTrack()
	{
		return sortOrder;
	}

	public long getListingCount()
	{
		return dateTaken;
	}

	public String getAlbumArt()
	{
		return mimeType;
	}

	public String getMime()
	{
		return mimeType;
	}
	
	/**
	 * 0 declares that the parcelled form contains no file descriptors.
	 */
	@Override
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * Write order defines the wire format the Parcel constructor depends on; the flags argument is
	 * not consulted.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeLong(this.id);
		dest.writeString(this.title);
		dest.writeLong(this.dateAdded);
		dest.writeLong(this.dateModified);
		dest.writeString(this.path);
		dest.writeLong(this.size);
		dest.writeString(this.displayName);
		dest.writeString(this.artist);
		dest.writeString(this.album);
		dest.writeLong(this.duration);
		dest.writeInt(this.trackNumber);
		dest.writeInt(this.year);
		dest.writeInt(this.discNumber);
		dest.writeInt(this.playCount);
		dest.writeLong(this.artistId);
		dest.writeLong(this.albumId);
		dest.writeInt(this.bitrate);
		dest.writeInt(this.sortOrder);
		dest.writeLong(this.dateTaken);
		dest.writeString(this.mimeType);
	}
}
