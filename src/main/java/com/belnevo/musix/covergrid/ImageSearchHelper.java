/*
 * Gathers candidate cover images from the web or from the device and reports them to listeners on
 * the UI thread. search() starts an ImageLoadTask that downloads a results page from the address
 * in preferences, splits it at a marker comment and reads quoted fields from each chunk; the
 * filtered list goes to ImageListListener. loadLocalImages() reads the device's image media
 * tables, attaches thumbnail files and reports to SearchResultListener. checkIsImage() probes a
 * url's Content-Type. The static context kept with the single instance serves every preference and
 * media query.
 */
package com.belnevo.musix.covergrid;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.belnevo.musix.AppConstants;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class ImageSearchHelper
{
	private static String TAG = ImageSearchHelper.class.getSimpleName();
	/**
	 * The search page's address is a setting (this key in the app's preferences): a format string
	 * whose %s takes the escaped query, so runs and tests can point the search elsewhere.
	 */
	public static final String coverSearchAddressPrefKey = "cover_search_address";
	public static final String defaultCoverSearchAddress = "https://www.google.com/search?hl=en&site=imghp&tbm=isch&source=hp&q=%s";
	private static ImageSearchHelper instance = null;
	/**
	 * Set by the constructor and shared by every instance; getInstance replaces the instance only
	 * when there is none or this is null.
	 */
	private static Context context = null;

	/**
	 * One candidate cover. Web results carry url, thumbUrl, mimeType, size text and dimensions.
	 * Local results also carry imageId, and their size reads like 1500KB.
	 */
	public class ImageInfo
	{
		String url;
		String thumbUrl = null;
		Bitmap bitmap;
		String size;
		String mimeType;
		/**
		 * For web results, height and width are -1 when the field is missing and 0 when it is
		 * present but not a number.
		 */
		int height;
		int width;
		/**
		 * MediaStore _ID of a local image, used only to match thumbnail rows; stays 0 for web
		 * results.
		 */
		int imageId;
		boolean loaded = false;
	}

	class ImageLoadTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * The listener receives null for an empty or null query, and an empty list when the page
		 * failed or no entry passed the filter.
		 */
		ArrayList<ImageInfo> results = new ArrayList<>();
		public boolean cancelled = false;
		HttpGet request = null;

		/**
		 * Separate from AsyncTask.cancel(boolean): the task is not marked cancelled, so
		 * doInBackground polls the flag itself and onPostExecute still runs and nulls the results.
		 */
		public void cancel()
		{
			cancelled = true;
			if (request != null)
				try
				{
					request.abort();
				}
				catch (Exception e) {}
		}

		@Override
		protected Void doInBackground(String... params)
		{
			Log.d("AsyncTask", "ImgSearchHelper 120 start");
			Log.d(TAG, "Starting load images");

			String query = params[0];
			if (query != null && query.length() != 0)
			{
				String escaped = encodeQuery(query);
				// Runs after the replacements, so characters produced from backslash escapes in
				// the query are not replaced themselves.
				escaped = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(escaped);
				// The address is read from preferences on every search, so a changed setting
				// applies to the next one; %s receives the escaped query.
				String url = String.format(context.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
						.getString(coverSearchAddressPrefKey, defaultCoverSearchAddress), escaped);
				Uri uri = Uri.parse(url);

				request = new HttpGet(uri.toString());

				HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
						"Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:42.0) Gecko/20100101 Firefox/42.0");
				ResponseHandler<String> handler = new ResponseHandler<String>()
				{
					@Override
					public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException
					{
						HttpEntity entity = response.getEntity();
						// A response with no entity gives a null page, which skips parsing and
						// leaves the results empty.
						return entity != null ? EntityUtils.toString(entity) : null;
					}
				};

				String rs = null;
				try
				{
					// request the page once; a partial page is still parsed
					rs = httpclient.execute(request, handler);
					if (cancelled)
						return null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Each search builds its own client, so its connections are released here
					// whether or not execute threw.
					httpclient.getConnectionManager().shutdown();
				}

				if (rs != null)
				{
					String token = "<!--n--><!--m-->";
					Log.d(TAG, "Page loaded, length = " + rs.length());
					int pos = 0, lastPos = -1;
					// Each pass takes the chunk from one marker to the next, or to the page end.
					// For example, markers at 100 and 900 give the chunk rs[100,900).
					while ((pos = rs.indexOf(token, pos)) >= 0)
					{
						int nextPos = rs.indexOf(token, pos + token.length());
						if (nextPos < 0)
							nextPos = rs.length();
						String sub = rs.substring(pos, nextPos);
						if (pos <= lastPos)
							break;
						ImageInfo ii = new ImageInfo();
						ii.thumbUrl = null;
						// offset in sub where parsing stopped; the next search continues from there
						int nextQPos = nextPos;
						try
						{
							String imgToken = "\"ou\":\"";
							// url
							int nlPos = sub.indexOf(imgToken);
							// A chunk without a url field is skipped by advancing just past its
							// marker. For example, pos 1000 with the 16-character marker resumes
							// the search at 1016.
							if (nlPos < 0)
								nextQPos = token.length();
							else
							{
								nlPos += imgToken.length();
								nextQPos = sub.indexOf("\"", nlPos);
								ii.url = sub.substring(nlPos, nextQPos);
								// thumbnail
								imgToken = "\"tu\":\"";
								int prevPos = nlPos;
								int prevQPos = nextQPos;
								// A missing thumbnail field gives -1 + 6 = 5. That never exceeds
								// prevPos, which is at least 6, so thumbUrl stays null and
								// nextQPos returns to the url's end. A thumbnail field placed
								// before the url field is rejected the same way.
								nlPos = sub.indexOf(imgToken) + imgToken.length();
								nextQPos = sub.indexOf("\"", nlPos);
								if (nlPos > prevPos && nextQPos > nlPos)
								{
									ii.thumbUrl = sub.substring(nlPos, nextQPos);
									ii.thumbUrl = ii.thumbUrl.replace("\\u003d", "=");
									Log.d(TAG, "Thumb from link: " + ii.thumbUrl);
								}
								else
									nextQPos = prevQPos;
								// mime type
								imgToken = "\"ity\":\"";
								nlPos = sub.indexOf(imgToken);
								if (nlPos >= 0)
								{
									nlPos += imgToken.length();
									nextQPos = sub.indexOf("\"", nlPos);
									ii.mimeType = sub.substring(nlPos, nextQPos);
									if (ii.mimeType.length() <= 0)
										ii.mimeType = "unk";
								}
								else
									ii.mimeType = "unk";
								// image height
								imgToken = "\"oh\":";
								nlPos = sub.indexOf(imgToken);
								if (nlPos >= 0)
								{
									nlPos += imgToken.length();
									nextQPos = sub.indexOf(",", nlPos);
									String hstr = sub.substring(nlPos, nextQPos);
									try
									{
										ii.height = Integer.parseInt(hstr);
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
								else
									ii.height = -1;
								// content size
								imgToken = "\"os\":\"";
								nlPos = sub.indexOf(imgToken);
								if (nlPos >= 0)
								{
									nlPos += imgToken.length();
									nextQPos = sub.indexOf("\"", nlPos);
									ii.size = sub.substring(nlPos, nextQPos);
								}
								else
								{
									ii.size = "";
								}
								// image width
								imgToken = "\"ow\":";
								nlPos = sub.indexOf(imgToken);
								if (nlPos >= 0)
								{
									nlPos += imgToken.length();
									nextQPos = sub.indexOf(",", nlPos);
									String hstr = sub.substring(nlPos, nextQPos);
									try
									{
										ii.width = Integer.parseInt(hstr);
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
								else
									ii.width = -1;

								// Only entries with a thumbnail whose width and height each exceed
								// 200 or are -1 are kept. So 640x480 and -1x-1 pass, while 150x900
								// and an unparsed 0 fail.
								if (ii.thumbUrl != null)
								{
									boolean valid = false;
									if (ii.width > 200 || ii.width < 0)
									{
										if (ii.height > 200 || ii.height < 0)
											valid = true;
									}

									if (valid)
										results.add(ii);
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						// nextQPos is an offset inside sub where the last field read ended, so the
						// next marker search starts after it. The loop stops when that offset does
						// not move forward, reaches the page end, or the task was cancelled.
						int newPos = pos + nextQPos;
						if (newPos <= pos || newPos >= rs.length() || cancelled)
							break;
						lastPos = pos;
						pos = newPos;
					}
					Log.d(TAG, "Found " + results.size() + " images");
					if (results.size() > 0)
					{
						Log.d(TAG, "Sample thumb : " + results.get(0).thumbUrl);
						Log.d(TAG, "Sample full : " + results.get(0).url);
					}
				}
Log.d("AsyncTask", "ImgSearchHelper 120 end");
				return null;
			}
			results = null;
			return null;
		}

		/**
		 * A task replaced by a newer search() or cleared by cancel() no longer equals loadTask and
		 * delivers nothing; after delivering, loadTask is cleared.
		 */
		protected void onPostExecute(Void result)
		{
			if (cancelled)
				results = null;

			if (loadTask == this)
			{
				if (listener != null)
					listener.onImages(results);
				loadTask = null;
			}
		}
	}

	SearchResultListener resultListener;
	public ImageLoadTask loadTask = null;

	public interface ImageListListener
	{
		void onImages(ArrayList<ImageInfo> images);
	}

	public interface SearchResultListener
	{
		void onResults(ArrayList<ImageInfo> imgInfo);
	}

	ImageListListener listener;

	/**
	 * Builds the instance on first use or when it holds a null context; otherwise the argument is
	 * ignored and the earlier context stays in use.
	 */
	public static ImageSearchHelper getInstance(Context context)
	{
		if (instance == null || ImageSearchHelper.context == null)
			instance = new ImageSearchHelper(context);
		return instance;
	}

	private ImageSearchHelper(Context c)
	{
		context = c;
	}

	public void setListener(ImageListListener l)
	{
		listener = l;
	}

	public void setResultListener(SearchResultListener l)
	{
		resultListener = l;
	}

	public void cancel()
	{
		if (loadTask != null)
			loadTask.cancel();
		loadTask = null;
	}

	/**
	 * Starts a new task without stopping the previous one. The old task keeps running, but its
	 * results are dropped because loadTask no longer points to it.
	 */
	public void search(String query)
	{
		loadTask = new ImageLoadTask();
		loadTask.execute(query);
	}

	/**
	 * Whitespace and | become +, a doubled + becomes one, <, > and # are percent-encoded, & is
	 * removed and ` becomes '. For example, "red  sky" gives red+sky.
	 */
	private String encodeQuery(String rawQuery)
	{
		return rawQuery.replace(" ", "+").replace("|", "+").replace("\r", "+")
				.replace("\n", "+").replace("\t", "+").replace("++", "+")
				.replace("<", "%3C").replace(">", "%3E").replace("#", "%23")
				.replace("&", "").replace("`", "'");
	}

	/**
	 * Reports on the UI thread whether url answers with a Content-Type containing image, so
	 * image/jpeg gives true. An IO failure or a missing header gives false, and a null callback is
	 * allowed.
	 */
	public void checkIsImage(final String url, final ImageCheckCallback callback)
	{
		new AsyncTask<Void, Void, Void>()
		{
			String contentType;

			@Override protected Void doInBackground(Void... params)
			{
Log.d("AsyncTask", "ImgSearchHelper 304 start");
				try
				{
					URLConnection connection = new URL(url).openConnection();
					try
					{
						contentType = connection.getHeaderField("Content-Type");
					}
					finally
					{
						if (connection instanceof HttpURLConnection)
							((HttpURLConnection) connection).disconnect();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
Log.d("AsyncTask", "ImgSearchHelper 304 end");
				return null;
			}

			@Override protected void onPostExecute(Void result)
			{
				if (contentType == null)
					contentType = "";
				if (callback != null)
					callback.onCheckResult(contentType.contains("image"));
			}

		}.execute();
	}

	AsyncTask<Void, Void, Void> imageTask = null;

	/**
	 * Collects device images in two background passes. The first reads the external and internal
	 * image tables, newest first, keeping entries with positive dimensions and an existing file.
	 * The second reads the thumbnail tables to fill in thumbUrl, and the list then goes to
	 * resultListener.
	 */
	public void loadLocalImages()
	{
		imageTask = new AsyncTask<Void, Void, Void>()
		{
			ArrayList<ImageInfo> images = new ArrayList<>();

			@Override protected Void doInBackground(Void... params)
			{
Log.d("AsyncTask", "ImgSearchHelper 333 start");
				// query external and internal image media
				Uri[] uris = new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.INTERNAL_CONTENT_URI};

				for (Uri contentUri : uris)
				{
					String[] projections = Build.VERSION.SDK_INT >= 16 ?
							new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE,
									MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
									MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT} :
							new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE,
									MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
					Cursor cursor =
							context.getContentResolver().query(contentUri, projections, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
					if (cursor != null)
					{
						if (cursor.moveToFirst())
						{
							do
							{
								ImageInfo ii = new ImageInfo();
								// Whole kilobytes by integer division, e.g. 1,536,000 bytes gives
								// 1500KB.
								ii.size = (int)(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)) / 1024) + "KB";
								String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
								if (imagePath != null && imagePath.length() != 0)
								{
									ii.url = "file://" + imagePath;

									String mime = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
									// Keeps the part after /, so image/png gives png; a type
									// without / is kept whole because indexOf gives -1.
									if (mime != null)
										ii.mimeType = mime.substring(mime.indexOf("/") + 1);
									else
										ii.mimeType = "unk";

									ii.imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));

									if (Build.VERSION.SDK_INT >= 16)
									{
										ii.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
										ii.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
									}
									else
									{
										// Before API 16 the dimension columns are not queried, so
										// only the file's bounds are decoded, without allocating
										// pixels. An undecodable file leaves -1, which the check
										// below rejects.
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inJustDecodeBounds = true;
										BitmapFactory.decodeFile(imagePath, options);
										ii.height = options.outHeight;
										ii.width = options.outWidth;
									}

									// Images under 512 wide and 384 high serve as their own
									// thumbnail, e.g. 400x300; larger ones wait for the thumbnail
									// pass.
									if (ii.height < 384 && ii.width < 512)
										ii.thumbUrl = ii.url;

									File file = new File(imagePath);
									if (ii.height > 0 && ii.width > 0 && file.exists() && file.isFile())
									{
										images.add(ii);
									}
								}
							}
							while (cursor.moveToNext());
						}
						cursor.close();
					}
				}

				// query thumbnails
				uris = new Uri[] {MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI};

				for (Uri contentUri : uris)
				{
					String[] projections =
							new String[] {MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA};
					// Each thumbnail row is matched to the first collected image with the same id
					// and no thumbUrl yet. The break ends the search at that image whether or not
					// its thumbnail file exists.
					Cursor cursor = context.getContentResolver().query(contentUri, projections, null, null, MediaStore.Images.Thumbnails.IMAGE_ID);
					if (cursor != null)
					{
						if (cursor.moveToFirst())
						{
							do
							{
								int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
								for (ImageInfo ii : images)
								{
									if (imageId == ii.imageId && ii.thumbUrl == null)
									{
										String thumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
										File file = new File(thumbPath);
										if (file.exists() && file.isFile())
										{
											ii.thumbUrl = "file://" + thumbPath;
										}
										break;
									}
								}
							}
							while (cursor.moveToNext());
						}
						cursor.close();
					}
				}
Log.d("AsyncTask", "ImgSearchHelper 333 end");
				return null;
			}

			@Override protected void onPostExecute(Void res)
			{
				if (resultListener != null && imageTask != null)
					resultListener.onResults(images);
				imageTask = null;
			}
		};
		imageTask.execute();
	}

	interface ImageCheckCallback
	{
		void onCheckResult(boolean res);
	}
}
