/*
 * Reads and writes audio tags (text fields, artwork, lyrics) through jaudiotagger, handling MP3s
 * through MP3File and its ID3 tags and every other format through the generic AudioFile tag. A
 * single shared instance holds the file opened by load(); writeTextField and writeArtwork change
 * that in-memory tag and set dirty, and save() then commits it and resets state, so load, writes
 * and save must be called in that order. readArtwork, hasArtwork and readLyrics open the file
 * themselves and try ID3v2 before the generic tag. removeArtwork and loadAlbumArt work on
 * AsyncTask threads and report back on the main thread through a Runnable or ArtworkCallback.
 */
package com.belnevo.musix.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v24FieldKey;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.reference.GenreTypes;
import org.jaudiotagger.tag.reference.ID3V2Version;

/**
 * Class to use compatibility with library jaudiotagger specially for android systems
 *
 */
public class TagHelper {
	/**
	 * Lazily created by getInstance; since the loaded-file fields live on it, every caller shares
	 * one current file.
	 */
	private static TagHelper instance = null;
	/**
	 * The MP3 opened by load(); writeTextField, writeArtwork and the ID3 lookup in readTextField
	 * all act on it, and save() resets it to null.
	 */
	MP3File mp3File = null;
	/**
	 * The non-MP3 opened by load(); save() commits it but leaves it set, and removeArtwork's
	 * non-MP3 branch also works on it.
	 */
	AudioFile audioFile = null;
	/**
	 * Set by each completed write call; save() commits only when it is true.
	 */
	boolean dirty = false;
	/**
	 * Held by loadAlbumArt only while it creates and submits its task; the loading itself runs
	 * outside the monitor.
	 */
	final Object lock = new Object();

	private TagHelper() {
	}

	public static TagHelper getInstance() {
		if (instance == null) {
			// The Android option is set once, when the instance is first built, so it is in place
			// before any read or write through this class.
			instance = new TagHelper();
			// Configure jaudiotagger for the Android platform
			TagOptionSingleton.getInstance().setAndroid(true);
		}
		return instance;
	}

	/**
	 * MP3s go into mp3File and everything else into audioFile. If reading an MP3 fails, mp3File
	 * keeps its earlier value; if reading any other file fails, audioFile is cleared.
	 */
	public void load(File file) {
		// isMp3 parses the file once just to check its encoding; a file it cannot read counts as
		// non-MP3, so it lands in the AudioFileIO branch, fails again there and clears audioFile.
		if (isMp3(file)) {
			try {
				mp3File = new MP3File(file);
			} catch (IOException | TagException | InvalidAudioFrameException
					| ReadOnlyFileException | CannotReadException e) {
				e.printStackTrace();
			}
		} else {
			try {
				audioFile = AudioFileIO.read(file);
			} catch (IOException | TagException | InvalidAudioFrameException
					| ReadOnlyFileException | CannotReadException e) {
				e.printStackTrace();
				audioFile = null;
			}
		}
	}

	/**
	 * The file is written only when a write call set dirty. Because dirty is cleared even after a
	 * failed commit, a second save does not retry the write. Returns false when the commit failed.
	 */
	public boolean save() {
		// Starts true so a call with nothing loaded, or with no pending changes, reports success.
		boolean saved = true;
		// An MP3 takes precedence: when both fields are set, only mp3File is committed.
		if (mp3File != null) {
			if (dirty) {
				try {
					mp3File.commit();
				} catch (CannotWriteException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		} else if (audioFile != null) {
			if (dirty) {
				try {
					audioFile.commit();
				} catch (CannotWriteException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}
		dirty = false;
		// Only the MP3 is released here, so the next MP3 write needs a fresh load(); audioFile
		// stays set.
		mp3File = null;
		return saved;

	}

	/**
	 * Returns the value of the field with the specified field id.
	 * 
	 * @param f
	 * @param fieldKey
	 *            Generic tag were exists
	 * @param fieldId
	 *            Full tag id
	 * @return The value of the field or an empty string if the field cannot be
	 *         found
	 */
	public String readTextField(File f, FieldKey fieldKey, String fieldId) {
		String value = "";
		if (isMp3(f)) {
			try {
				// Try ID3v2 v2.4 tag first
				ID3v24Tag tag24 = mp3File.getID3v2TagAsv24();
				AbstractID3v2Tag tag = mp3File.getID3v2Tag();
				// The v2.4 view is preferred and the raw ID3v2 tag is used only when no v2.4 view
				// exists; any exception, including a null mp3File when nothing was loaded, leaves
				// value empty and leads to the fallback below.
				if (tag24 != null) {
					value = tag24.getFirst(fieldId);

				} else if (tag != null) {
					value = tag.getFirst(fieldId);

				}
			} catch (Exception e) {
				e.printStackTrace();
				value = "";
			}
			// The fallback reads the file again from disk with the generic fieldKey rather than
			// fieldId, so it sees what was last saved, not edits still pending in mp3File.
			if (value == null || value.length() == 0)
				// If no value was found, fall back to the generic tag
				try {
					value = AudioFileIO.read(f).getTag().getFirst(fieldKey);
				} catch (CannotReadException | IOException
						| ReadOnlyFileException | InvalidAudioFrameException
						| TagException e) {
					e.printStackTrace();
				}

		} else {
			try {
				// getFirst gives the field's text ("" when missing); for an ID3 genre it is already the
				// name ("(17)" reads as "Rock").
				value = audioFile.getTag().getFirst(fieldKey);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Working with genre
		if (value != null && value.length() > 0) {
			// Example: "(12)" fails the first parse, leaving idx at -1; dropping the first and
			// last characters gives "12", so id 12 is looked up, and if GenreTypes has no name for
			// it the text "(12)" is returned unchanged. A name such as "Jazz" fails both parses
			// and is kept.
			if (fieldId.equals("TCON") || fieldKey == FieldKey.GENRE) {
				// Check if the genre is a number (plain or in parentheses) and
				// if so, search on the genre list
				int idx = -1;
				try {
					idx = Integer.parseInt(value);
				} catch (Exception e) {
				}
				// A negative first parse also gets here; the second parse is the only one that
				// accepts the parenthesised form.
				if (idx < 0) {
					try {
						idx = Integer.parseInt(value.substring(1,
								value.length() - 1));
					} catch (Exception e) {
					}
				}
				if (idx >= 0) {
					String searchGenre = GenreTypes.getInstanceOf()
							.getValueForId(idx);
					if (searchGenre != null && searchGenre.length() > 0) {
						value = searchGenre;
					}
				}
			}
		}

		return value;
	}

	/**
	 * Changes only the in-memory tag of the file opened by load(); nothing reaches disk until
	 * save(). When the matching field is null, because no load happened or it failed, the call
	 * does nothing and dirty is untouched.
	 */
	public void writeTextField(File f, String value, FieldKey field) {
		if (isMp3(f)) {
			if (mp3File != null) {
				try {
					if (mp3File.hasID3v1Tag()) {
						// If there is an id3v1 tag, delete the previous values
						// of the field before writing it
						try {
							// Deleting until hasField is false clears repeated values, so the
							// setField below leaves exactly one.
							while (mp3File.getID3v1Tag().hasField(field)) {
								mp3File.getID3v1Tag().deleteField(field);
							}
						} catch (Exception e) {
							// Errors while removing old values are ignored
						}
						try {
							mp3File.getID3v1Tag().setField(field, value);
						} catch (KeyNotFoundException e) {
							// ID3v1 has no slot for this field; only the id3v2 tag gets it
						}
					}

					if (mp3File.hasID3v2Tag()) {
						// If there is an id3v2 tag, delete the previous values
						// of the field before writing it
						try {
							// Same clearing as for ID3v1, so the ID3v2 tag ends up holding only
							// the new value.
							while (mp3File.getID3v2Tag().hasField(field)) {
								mp3File.getID3v2Tag().deleteField(field);
							}
						} catch (Exception e) {
							// Errors while removing old values are ignored
						}
						mp3File.getID3v2Tag().setField(field, value);
						mp3File.getID3v2Tag().getMajorVersion();
						// Store the id3v2 tag as v2.3
						mp3File.setID3v2Tag((AbstractID3v2Tag) (mp3File
								.convertID3Tag(mp3File.getID3v2Tag(),
										ID3V2Version.ID3_V23)));
					} else if (mp3File.hasID3v1Tag()) {
						// If doesn't exist id3v2 tag, create it on version
						// v2.3 only if there is id3v1 tag on the file
						Tag newTag = mp3File.createDefaultTag();
						// This branch first builds a v2.3 tag holding only the new field, then
						// fills it from the ID3v1 tag.
						newTag.setField(field, value);
						mp3File.setID3v2Tag((AbstractID3v2Tag) (mp3File
								.convertID3Tag((AbstractID3v2Tag) newTag, ID3V2Version.ID3_V23)));
						// The ID3v1 tag was already updated above, so when field is one of these
						// seven keys the copy carries the new value rather than the old one; the
						// result is converted to v2.3 once more at the end.
						mp3File.getID3v2Tag().setField(FieldKey.TRACK,
								mp3File.getID3v1Tag().getFirst(FieldKey.TRACK));
						mp3File.getID3v2Tag().setField(FieldKey.TITLE,
								mp3File.getID3v1Tag().getFirst(FieldKey.TITLE));
						mp3File.getID3v2Tag().setField(FieldKey.ALBUM,
								mp3File.getID3v1Tag().getFirst(FieldKey.ALBUM));
						mp3File.getID3v2Tag().setField(FieldKey.ARTIST,
								mp3File.getID3v1Tag().getFirst(FieldKey.ARTIST));
						mp3File.getID3v2Tag().setField(FieldKey.YEAR,
								mp3File.getID3v1Tag().getFirst(FieldKey.YEAR));
						mp3File.getID3v2Tag().setField(FieldKey.GENRE,
								mp3File.getID3v1Tag().getFirst(FieldKey.GENRE));
						mp3File.getID3v2Tag().setField(FieldKey.COMMENT,
								mp3File.getID3v1Tag().getFirst(FieldKey.COMMENT));
						mp3File.setID3v2Tag((AbstractID3v2Tag) (mp3File
								.convertID3Tag(mp3File.getID3v2Tag(),
										ID3V2Version.ID3_V23)));
					} else {
						// If doesn't exist any tag, create them with default
						// version (v2.3)
						Tag newTag = mp3File.createDefaultTag();
						newTag.setField(field, value);
						mp3File.setID3v2Tag((AbstractID3v2Tag) (mp3File
								.convertID3Tag((AbstractID3v2Tag) newTag, ID3V2Version.ID3_V23)));
					}
					// Reached only when every step above finished without a TagException, so a
					// failed write leaves dirty as it was.
					dirty = true;
				} catch (TagException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			if (audioFile != null) {
				try {
					// A file with no tag gets a default one that already holds the new field.
					if (audioFile.getTag() == null) {
						Tag newTag = audioFile.createDefaultTag();
						newTag.setField(field, value);
						audioFile.setTag(newTag);
					} else {
						audioFile.getTag().setField(field, value);
					}
					// A FieldDataInvalidException skips this, so a rejected value does not mark
					// the file for saving.
					dirty = true;
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Every call parses the file through AudioFileIO; any exception or OutOfMemoryError gives
	 * false, and the encoding name is lowercased so "MP3" also matches.
	 */
	private boolean isMp3(File f) {
		boolean isMp3 = false;
		try {
			isMp3 = AudioFileIO.read(f).getAudioHeader().getEncodingType()
					.toLowerCase().equals("mp3");
		} catch (Exception | OutOfMemoryError e) {
			e.printStackTrace();
		}
		return isMp3;
	}

	/**
	 * Opens its own MP3File with LOAD_ALL and read-only set, independent of the loaded mp3File, so
	 * it reflects the file on disk. Returns null when neither the ID3 tags nor the generic tag
	 * hold a picture.
	 */
	public Artwork readArtwork(File f) {
		Artwork artwork = null;
		if (isMp3(f)) {
			try {
				// Try ID3v2 v2.4 tag first
				MP3File file = new MP3File(f, MP3File.LOAD_ALL, true);
				ID3v24Tag tag24 = file.getID3v2TagAsv24();
				AbstractID3v2Tag tag = file.getID3v2Tag();
				if (tag24 != null) {
					artwork = tag24.getFirstArtwork();
				} else if (tag != null) {
					artwork = tag.getFirstArtwork();
				}
			} catch (NullPointerException | IOException | TagException
					| InvalidAudioFrameException | ReadOnlyFileException | CannotReadException e) {
				e.printStackTrace();
			}
		}
		// Reached both for non-MP3 files and for MP3s whose ID3 tags gave no artwork or failed to
		// read.
		if (artwork == null) {
			try {
				AudioFile audioFile = AudioFileIO.read(f);
				if (audioFile != null && audioFile.getTag() != null) {
					artwork = audioFile.getTag().getFirstArtwork();
				}
			} catch (Exception | OutOfMemoryError e) {
				e.printStackTrace();
			}

		}
		return artwork;
	}

	/**
	 * The MP3 check counts only the raw ID3v2 tag's artwork list, not the v2.4 view; an MP3 with
	 * none there, or a non-MP3, is checked through the generic tag instead.
	 */
	public boolean hasArtwork(File f) {
		int artworksCount = 0;
		boolean hasArtwork = false;
		if (isMp3(f)) {
			try {
				// Try ID3v2
				MP3File file = new MP3File(f, MP3File.LOAD_ALL, true);
				AbstractID3v2Tag tag = file.getID3v2Tag();
				if (tag != null) {
					artworksCount = tag.getArtworkList().size();
				}
			} catch (IOException | TagException | InvalidAudioFrameException
					| ReadOnlyFileException | CannotReadException e) {
				e.printStackTrace();
			}
			if (artworksCount > 0) {
				hasArtwork = true;

			}
		}
		if (!hasArtwork) {
			try {
				// Fall back to the generic tag
				AudioFile audioFile = AudioFileIO.read(f);
				if (audioFile != null && audioFile.getTag() != null) {
					artworksCount = audioFile.getTag().getArtworkList().size();
					if (artworksCount > 0) {
						hasArtwork = true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return hasArtwork;
	}

	/**
	 * Acts on the file opened by load() and changes only memory until save(); for an MP3 a tag
	 * without ID3v2 gets a new v2.3 tag holding just the picture.
	 */
	public void writeArtwork(File file, Artwork artwork) {
		if (isMp3(file)) {
			try {

				if (!mp3File.hasID3v2Tag()) {
					// If doesn't exist an id3v2 tag, create it with default
					// version (v2.3)
					Tag newTag = mp3File.createDefaultTag();
					newTag.setField(artwork);
					mp3File.setID3v2Tag((AbstractID3v2Tag) (mp3File
							.convertID3Tag((AbstractID3v2Tag) newTag, ID3V2Version.ID3_V23)));
				} else {
					// If exists an id3v2 tag, delete the artwork data then
					// write them
					mp3File.getTag().deleteArtworkField();
					mp3File.getTag().addField(artwork);

					mp3File.getID3v2TagAsv24().deleteArtworkField();
					mp3File.getID3v2TagAsv24().addField(artwork);

					mp3File.getID3v2Tag().deleteArtworkField();
					mp3File.getID3v2Tag().addField(artwork);
				}
				dirty = true;
			} catch (TagException e1) {
				e1.printStackTrace();
			}
		} else {

			try {
				// A non-MP3 without a tag gets a default one before the picture is set.
				if (audioFile.getTag() == null) {
					audioFile.setTag(audioFile.createDefaultTag());
				}
				audioFile.getTag().setField(artwork);
				dirty = true;
			} catch (FieldDataInvalidException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Unlike the write methods, this commits to disk right away on a background thread and leaves
	 * dirty alone; the MP3 branch opens its own MP3File while the other branch uses the loaded
	 * audioFile. The callback runs on the main thread even when nothing was removed or the commit
	 * failed.
	 */
	public void removeArtwork(final File file, final Runnable callback) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Log.d("AsyncTask", "TagHelper 304 start");

				if (isMp3(file)) {
					try {

						MP3File mp3File = new MP3File(file);
						// MP3s without an ID3v2 tag are left untouched and are never rewritten.
						if (mp3File.hasID3v2Tag()) {

							mp3File.getTag().deleteArtworkField();
							mp3File.getID3v2TagAsv24().deleteArtworkField();
							mp3File.getID3v2Tag().deleteArtworkField();
							mp3File.commit();
						}

					} catch (IOException | TagException
							| InvalidAudioFrameException
							| ReadOnlyFileException | CannotWriteException | CannotReadException e) {
						e.printStackTrace();
					}
				} else {
					if (audioFile != null && audioFile.getTag() != null) {
						try {
							audioFile.getTag().deleteArtworkField();
							audioFile.commit();

						} catch (CannotWriteException e) {
							e.printStackTrace();
						}
					}

				}
				Log.d("AsyncTask", "TagHelper 304 end");
				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				if (callback != null)
					callback.run();
			}
		}.execute();
	}

	/**
	 * A bounds-only decode reads the header without allocating pixels; "image/png" yields "png",
	 * and an undecodable file leaves outMimeType null, so the caught exception keeps "unk".
	 */
	private String getImageFormat(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		String ext = "unk";

		try {
			BitmapFactory.decodeFile(filePath, options);

			ext = options.outMimeType.substring(options.outMimeType
					.indexOf("/") + 1);

		} catch (Exception e) {
		}
		return ext;
	}

	/**
	 * Does nothing, and never calls back, when trackPath is null or the file is missing. Sources
	 * are tried in order: artwork embedded in the track, then the first image in the track's
	 * folder that decodes, then the stored file at albumPath unless it is null or "NA".
	 * useLoadTasks chooses between loading in doInBackground and loading on the main thread in
	 * onPostExecute.
	 */
	public void loadAlbumArt(final Context context, final int targetW,
			final int targetH, final String trackPath, final String albumPath,
			final ArtworkCallback callback, final boolean useLoadTasks) {
		if (trackPath != null && new File(trackPath).exists()) {
			synchronized (lock) {
				new AsyncTask<Void, Void, Void>() {
					ArtworkCallback artworkCallback = callback;
					Bitmap b = null;
					String path = trackPath;
					String pathSaved = albumPath;
					private String text;
					private String format;
					private int imgHeight;
					private int imgWidth;
					private long imgSize;
					Context ctx = context;
					int reqW = targetW;
					int reqH = targetH;
					private boolean doNotDoPost = false;

					// Only the requested width drives the size and the height follows the aspect
					// ratio; dsize only serves to skip work when the bitmap is already osize by
					// dsize. Example: 1000x500 with osize 300 gives h = 500*300/1000 = 150, so
					// 300x150. On OutOfMemoryError b becomes null and the callback receives no
					// bitmap.
					private void scale(int osize, int dsize) {
						if (osize >= 0 && dsize >= 0
								&& !(osize == b.getWidth() && dsize == b
										.getHeight())) {
							Matrix matrix = new Matrix();

							// Keep the aspect ratio for the requested width
							int h = b.getHeight() * osize / b.getWidth();

							matrix.setRectToRect(new RectF(0, 0, b.getWidth(),
									b.getHeight()), new RectF(0, 0, osize, h),
									Matrix.ScaleToFit.CENTER);
							try {
								b = Bitmap.createBitmap(b, 0, 0,
										b.getWidth(), b.getHeight(), matrix,
										true);
							} catch (java.lang.OutOfMemoryError e) {
								e.printStackTrace();
								b = null;

							}
						}
					}

					// Example: a 2000x1600 image for 300x300 halves to 1000 and 800; 1000 > 300
					// and 800 > 300 give 2, 500 and 400 give 4, then 200 is not above 300, so 4 is
					// returned and the decode is about 500x400, still at least the requested size.
					public int calculateInSampleSize(
							BitmapFactory.Options options, int reqWidth,
							int reqHeight) {
						// Raw height and width of image
						final int height = options.outHeight;
						final int width = options.outWidth;
						int inSampleSize = 1;

						if (height > reqHeight || width > reqWidth) {

							final int heightRatio = height / 2;
							final int widthRatio = width / 2;

							// Double the sample size while both halved
							// dimensions stay above the requested size
							while ((heightRatio / inSampleSize) > reqHeight
									&& (widthRatio / inSampleSize) > reqWidth) {
								inSampleSize *= 2;

							}
						}

						return inSampleSize;
					}

					@Override
					protected Void doInBackground(Void... params) {
						Log.d("AsyncTask", "TagHelper 383 start");
						// With useLoadTasks false the background step does nothing and
						// onPostExecute does the loading instead.
						if (useLoadTasks) {
							loadAlbum();
							Log.d("AsyncTask", "TagHelper 383 end");
						}
						return null;
					}

					private void loadAlbum() {
						// readArtwork opens the track itself, so this does not depend on what
						// load() holds.
						Artwork artwork = TagHelper.getInstance().readArtwork(
								new File(path));
						long startTime = System.currentTimeMillis();
						Log.d("AlbumLoadTime", "Start:" + startTime);
						Bitmap bmp = null;
						String ext = "";
						if (artwork != null) {

							try {
								if (artwork.getBinaryData() != null) {

									// jaudiotagger's AndroidArtwork has no getImage(): the bytes are decoded here
									Object img = BitmapFactory.decodeByteArray(artwork.getBinaryData(), 0, artwork.getBinaryData().length);
									if (img instanceof Bitmap) {
										bmp = (Bitmap) img;
										// A MIME type such as "image/jpeg" gives "jpeg"; one
										// without a slash gives indexOf -1 and so the whole
										// string.
										ext = artwork.getMimeType() != null ? artwork
												.getMimeType()
												.substring(
														artwork.getMimeType()
																.indexOf("/") + 1)
												: "";
									}

								}

							} catch (java.lang.OutOfMemoryError e) {
								e.printStackTrace();
								bmp = null;

							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						if (bmp != null) {
							b = bmp;
							text = ctx
									.getResources()
									.getString(
											com.belnevo.musix.ResourceHelper
													.getStringId("info_track_cover_from_track"));
							imgHeight = bmp.getHeight();
							imgWidth = bmp.getWidth();
							format = ext;
							// -1 marks embedded art, which has no file whose size could be given.
							imgSize = -1;
							scale(reqW, reqH);

						} else {

							File locAlbum = new File(path.substring(0,
									path.lastIndexOf("/")));
							String albumPath = path.substring(0,
									path.lastIndexOf("/"));
							bmp = null;
							String txtpath = null;

							try {
								if (locAlbum.isDirectory()
										&& locAlbum.list() != null
										&& locAlbum.list().length > 0) {

									String[] fileList = locAlbum.list();
									// The first listed image that decodes to a positive size wins;
									// File.list gives no guaranteed order, so with several images
									// which one is used may vary.
									for (String singlePath : fileList) {

										File temp = new File(singlePath);
										// Matching is on the lowercased suffix, so "Cover.JPG"
										// qualifies.
										if (!temp.isDirectory()
												&& (singlePath.toLowerCase()
														.endsWith("jpg")
														|| singlePath
																.toLowerCase()
																.endsWith(
																		"jpeg")
														|| singlePath
																.toLowerCase()
																.endsWith("jpe")
														|| singlePath
																.toLowerCase()
																.endsWith("bmp") || singlePath
														.toLowerCase()
														.endsWith("png"))) {

											try {
												// Decode image size
												BitmapFactory.Options options = new BitmapFactory.Options();
												options.inJustDecodeBounds = true;
												// Two passes: the bounds pass fills outWidth and
												// outHeight for calculateInSampleSize, then the real
												// decode uses the chosen sample size.
												BitmapFactory.decodeFile(
														albumPath + "/"
																+ singlePath,
														options);

												// Calculate inSampleSize
												options.inSampleSize = calculateInSampleSize(
														options, reqW, reqH);

												// Decode bitmap with
												// inSampleSize set
												options.inJustDecodeBounds = false;
												bmp = BitmapFactory.decodeFile(
														albumPath + "/"
																+ singlePath,
														options);

											} catch (java.lang.OutOfMemoryError e) {
												bmp = null;
											} catch (Exception ex) {
												bmp = null;
											}

										}
										if (bmp != null && bmp.getWidth() > 0
												&& bmp.getHeight() > 0) {
											txtpath = singlePath;
											break;
										}

									}
								}
							} catch (NullPointerException e) {
								e.printStackTrace();
							}

							if (bmp != null && bmp.getWidth() > 0
									&& bmp.getHeight() > 0 && txtpath != null) {
								text = txtpath;
								b = bmp;
								imgHeight = bmp.getHeight();
								imgWidth = bmp.getWidth();
								format = getImageFormat(albumPath + "/" + txtpath);
								imgSize = new File(albumPath + "/" + txtpath)
										.length() / 1024L;
								scale(reqW, reqH);

							} else if (pathSaved != null
									&& !pathSaved.equals("NA")) {
								try {
									Bitmap bmpFile = BitmapFactory
											.decodeFile(pathSaved);
									if (bmpFile != null) {
										b = bmpFile;
										text = ctx.getResources()
												.getString(
														com.belnevo.musix.ResourceHelper
																.getStringId("info_track_cover_from_store"));
										imgHeight = bmpFile.getHeight();
										imgWidth = bmpFile.getWidth();
										format = getImageFormat(pathSaved);
										imgSize = new File(pathSaved)
												.length() / 1024L;
										scale(reqW, reqH);
									}

								} catch (Exception | OutOfMemoryError e1) {
								}

							}

						}

					}

					@Override
					protected void onPostExecute(Void result) {
						if (!useLoadTasks) {
							loadAlbum();
						}
						// When every source failed, the callback gets a null bitmap, null text and
						// format, and zero sizes.
						if (artworkCallback != null) {
							artworkCallback.onArtworkLoaded(b, text,
									format, imgWidth, imgHeight, imgSize);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

			}
		}
	}

	/**
	 * Called on the main thread from onPostExecute; size is in kilobytes, or -1 when the picture
	 * came from the track's own tag.
	 */
	public interface ArtworkCallback {
		public void onArtworkLoaded(Bitmap bmpLoaded, String text, String format,
				int width, int heigth, long size);
	}

	/**
	 * Returns null for a null or empty path, and opens the file directly rather than using the
	 * loaded one; MP3s try the v2.4 lyrics key first. A tag that rejects the lyrics key with
	 * UnsupportedOperationException leaves the result as it was.
	 */
	public String readLyrics(String path) {
		String lyrics = null;
		if (path != null && path.length() != 0) {
			if (isMp3(new File(path))) {
				try {
					// Try ID3v2 v2.4 tag first
					MP3File f = new MP3File(path);
					ID3v24Tag tag24 = f.getID3v2TagAsv24();
					AbstractID3v2Tag tag = f.getID3v2Tag();
					if (tag24 != null) {
						lyrics = tag24.getFirst(ID3v24FieldKey.LYRICS);
					} else if (tag != null) {
						lyrics = tag.getFirst(FieldKey.LYRICS);
					}
				} catch (IOException | TagException
						| InvalidAudioFrameException | ReadOnlyFileException | CannotReadException e) {
					e.printStackTrace();
				}
			}
			if (lyrics == null || lyrics.length() == 0) {
				try {
					AudioFile f = AudioFileIO.read(new File(path));
					Tag tag = f.getTag();
					if (tag != null) {
						lyrics = tag.getFirst(FieldKey.LYRICS);
					}
				} catch (CannotReadException | TagException
						| InvalidAudioFrameException | IOException
						| ReadOnlyFileException | UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
		}
		return lyrics;
	}
}
