/*
 * Loads cover art for a track file through TagHelper at the size of the widget_big_cover_size
 * dimension, keeps the last bitmap in artwork and passes it on to the caller's callback. One
 * shared instance holds the context of the first getInstance call.
 */
package com.belnevo.musix.player;

import android.content.Context;
import android.graphics.Bitmap;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.TagHelper;

import java.io.File;

public class AlbumArtLoader {

    private static AlbumArtLoader instance;
    private Context context;
    /**
     * Last bitmap delivered; it stays unchanged when a load is skipped.
     */
    public Bitmap artwork;

    private AlbumArtLoader(Context context) {
        this.context = context;
    }

    public static AlbumArtLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AlbumArtLoader(context);
        }
        return instance;
    }

    public void load(String path, String trackId, final TagHelper.ArtworkCallback callback) {
        // A null or empty path, or one that is not a regular file, loads nothing and never calls
        // the callback.
        if (path != null && path.length() > 0) {
            File imgF = new File(path);
            if (imgF.isFile()) {
                // getDimension returns pixels as a float; it is truncated to an int and used for
                // both width and height.
                int bigCoverSize =
                        (int) context.getResources().getDimension(
                                ResourceHelper.getDimenId("widget_big_cover_size"));
                TagHelper.getInstance().loadAlbumArt(context, bigCoverSize, bigCoverSize,
                        path, trackId, new TagHelper.ArtworkCallback() {
                            @Override
                            public void onArtworkLoaded(Bitmap bmp, String path, String id,
                                                  int width, int height, long artId){
                                // Stored before the caller's callback runs, so the callback
                                // already sees the new artwork.
                                artwork = bmp;
                                if (callback != null) {
                                    callback.onArtworkLoaded(bmp, path, id, width, height, artId);
                                }
                            }
                        },
                        true);
            }
        }
    }
}
