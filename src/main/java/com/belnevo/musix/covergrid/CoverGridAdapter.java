/*
 * Backs a two-column grid of square cover cells, filling each cell from one of three sources: a
 * remote thumbUrl fetched as a bitmap through Glide, a local "file" url read from a MediaStore
 * thumbnail or decoded and scaled on an AsyncTask, or a bitmap already stored on the ImageInfo.
 * The ImageInfo objects in the list act as the cache. Their bitmap field holds a finished result,
 * and their loaded flag marks a fetch in flight so that rebinding the same position does not start
 * a second one. ViewHolder.position records which position a recycled cell shows now. Each async
 * callback compares it with the position it was started for and leaves the cell alone if they
 * differ.
 */
package com.belnevo.musix.covergrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.smoothie.SquareImageView;

import java.util.ArrayList;

public class CoverGridAdapter extends ArrayAdapter {

    /**
     * Used to inflate cells and as the Glide request context.
     */
    Context context;
    /**
     * The same list is handed to the base adapter, and its entries are changed in place as loads
     * finish.
     */
    private ArrayList<ImageSearchHelper.ImageInfo> covers;
    private int cachedPosition = 0;

    public CoverGridAdapter(Context context, ArrayList<ImageSearchHelper.ImageInfo> covers) {

        // Passes 0 as the layout resource, because getView below inflates its own layout and never
        // asks the base adapter for one.
        super(context, 0, covers);

        this.context = context;
        this.covers = covers;

    }

    /**
     * Joins the parts that are present with ", " and skips the empty ones. For example, width 600,
     * height 600, mimeType "image/jpeg" and a null size give "600x600, image/jpeg", and an entry
     * with no parts gives "".
     */
    private String describeCover(ImageSearchHelper.ImageInfo coverInfo) {
        String result = "";
        if (coverInfo.width > 0 && coverInfo.height > 0) {
            result = coverInfo.width + "x" + coverInfo.height;
        }
        if (coverInfo.mimeType != null && coverInfo.mimeType.length() > 0) {
            if (result.length() > 0)
                result += ", ";
            result += coverInfo.mimeType;
        }
        if (coverInfo.size != null && coverInfo.size.length() > 0) {
            if (result.length() > 0)
                result += ", ";
            result += coverInfo.size;
        }
        return result;
    }

    /**
     * Holds the child views of one cell and is stored as that cell's tag. position is the last
     * adapter position bound to the cell, and the async callbacks check it before they touch the
     * views.
     */
    class ViewHolder {
        public SquareImageView image;
        public RelativeLayout loadingContainer;
        public LinearLayout imageContainer;
        public ProgressBar spinner;
        public FontTextView infoText;
        int position = 0;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        ViewHolder holder;

        // A null view means a new cell, so it is inflated and its holder built once. A recycled
        // cell reuses the holder from its tag.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(ResourceHelper.getLayoutId("dialog_gridview_item"), parent, false);

            holder = new ViewHolder();
            holder.image = (SquareImageView) view.findViewById(ResourceHelper.getViewId("iv_album_art"));
            holder.loadingContainer = view.findViewById(ResourceHelper.getViewId("pb_loading"));
            holder.spinner = (ProgressBar) view.findViewById(ResourceHelper.getViewId("pbProgress"));
            ThemeBinder.bindIndeterminateDrawable(holder.spinner, "custom_spinner");
            holder.imageContainer = view.findViewById(ResourceHelper.getViewId("iv_album_art_container"));
            holder.infoText = view.findViewById(ResourceHelper.getViewId("image_info"));
            ThemeBinder.bindFontTextView(holder.infoText, "InfoCoverSelectorSubText");

            Animation myFadeInAnimation = AnimationUtils.loadAnimation(context, ResourceHelper.getAnimId("out_scale"));
            view.setAnimation(myFadeInAnimation);

            // Square cells, two per row
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // The cell is half the parent's width and as tall as it is wide: a parent 720 wide
            // gives 360 by 360 cells.
            layoutParams.width = parent.getWidth() / 2;
            layoutParams.height = layoutParams.width;
            view.setLayoutParams(layoutParams);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Set before any load starts, so callbacks from earlier binds of this cell see the new
        // position and skip their update.
        holder.position = position;
        // Each bind starts in the loading state, and only a finished load or a cached bitmap
        // reveals the image. While loaded is true, none of the branches below runs, and the cell
        // keeps its spinner.
        holder.imageContainer.setVisibility(View.GONE);

        holder.loadingContainer.setVisibility(View.VISIBLE);

        // Remote branch: there is a thumbUrl that does not start with "file", no bitmap yet and no
        // fetch pending. Setting loaded to true marks the fetch pending until a callback clears
        // it.
        if (covers.get(position).thumbUrl != null && !covers.get(position).thumbUrl.startsWith("file") && covers.get(position).bitmap == null && !covers.get(position).loaded) {
            covers.get(position).loaded = true;

            final ViewHolder currentHolder = holder;

            Glide
                    .with(context)
                    .load(covers.get(position).thumbUrl)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {

                        // Captured when the request starts, so the callback knows which entry to
                        // fill and which cell position to compare against.
                        int targetPosition = position;
                        CoverGridAdapter.ViewHolder targetHolder = currentHolder;

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // Clearing loaded lets the next bind of this position try again. The
                            // spinner is hidden but the image container stays gone, so the cell
                            // shows neither.
                            covers.get(targetPosition).loaded = false;
                            if (targetHolder.position == targetPosition) {
                                targetHolder.loadingContainer.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The bitmap is stored even if the cell has moved on. A later bind of
                            // this position finds a bitmap and no pending fetch, and it reaches
                            // the cached branch at the end of getView, as long as url does not
                            // start with "file".
                            covers.get(targetPosition).loaded = false;
                            covers.get(targetPosition).bitmap = resource;
                            // Skip if the view has been recycled for another position
                            if (targetHolder.position == targetPosition) {
                                // A recycled bitmap is not set, but the container is still shown
                                // and the spinner hidden.
                                if (resource == null || !resource.isRecycled()) {
                                    targetHolder.image.setImageBitmap(resource);
                                }
                                targetHolder.imageContainer.setVisibility(View.VISIBLE);
                                targetHolder.loadingContainer.setVisibility(View.GONE);
                                // position is the captured getView argument, so it equals
                                // targetPosition here.
                                targetHolder.infoText.setText(describeCover(covers.get(position)));
                            }
                        }
                    });


        } else if (!covers.get(position).loaded) {
            // Local-file branch: the url starts with "file" and no bitmap has been stored yet.
            if (covers.get(position).url.startsWith("file") && covers.get(position).bitmap == null) {
                if (!covers.get(position).loaded) {
                    covers.get(position).loaded = true;

                    // The cell width is read on the UI thread before the background work, and the
                    // decoded file is scaled to it.
                    final int w = parent.getWidth() / 2;

                    new AsyncTask() {
                        // Filled in on the background thread from the execute argument and read
                        // later in onPostExecute on the UI thread.
                        ViewHolder holder;
                        int targetPosition = position;

                        @Override
                        protected Object doInBackground(Object[] objects) {
                            // The cast works because execute is given a ViewHolder[], which
                            // reaches doInBackground as that same array.
                            return loadThumbnail((ViewHolder[]) objects);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            // loadThumbnail always returns null, so the result carries nothing.
                            // The work has already been written to the covers entry.
                            applyResult((Void) result);
                        }

                        protected Void loadThumbnail(ViewHolder... holders) {
                            Log.d("AsyncTask", "ImageCoverAdapter 136 start");
                            holder = holders[0];
                            try {
                                // Asks MediaStore for the small thumbnail of this entry's imageId.
                                // This runs off the UI thread.
                                Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), covers.get(position).imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);

                                // Skips the store if the list no longer reaches this position.
                                if (covers != null && covers.size() > position) {
                                    // The MediaStore thumbnail is used only if it has a positive
                                    // size. Otherwise the file itself is decoded.
                                    if (thumbnail != null && thumbnail.getWidth() > 0 && thumbnail.getHeight() > 0) {
                                        covers.get(position).bitmap = thumbnail;
                                    } else {
                                        // url is "file://" + the path, decodeFile takes the path
                                        covers.get(position).bitmap = BitmapFactory.decodeFile(covers.get(position).url.replaceFirst("^file://", ""));
                                        Bitmap bm = covers.get(position).bitmap;
                                        if (bm != null) {
                                            // Scale the decoded file down to the cell width
                                            Matrix matrix = new Matrix();
                                            // The height keeps the decoded aspect ratio: a 1000 by
                                            // 1500 image with w 360 gives h 540.
                                            int h = w * bm.getHeight() / bm.getWidth();
                                            // Maps the whole decoded bitmap onto a w by h
                                            // rectangle, and createBitmap below draws it through
                                            // this matrix with filtering.
                                            matrix.setRectToRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);

                                            // The scaled copy replaces the full-size decode on the
                                            // entry.
                                            Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                                            covers.get(position).bitmap = bitmap;
                                        }
                                    }
                                }
                                // Reached only without an error. After an OutOfMemoryError or
                                // RuntimeException, the catch below clears loaded, so the next
                                // bind retries this cover.
                                covers.get(position).loaded = false;
                            } catch (OutOfMemoryError | RuntimeException e) {
                                e.printStackTrace();
                                covers.get(position).loaded = false;
                            }
                            Log.d("AsyncTask", "ImageCoverAdapter 136 end");
                            return null;
                        }

                        protected void applyResult(Void result) {
                            // The same stale-cell check as the Glide callback, done on the UI
                            // thread after the background work.
                            if (holder.position == targetPosition) {
                                if (covers.get(position).bitmap == null || !covers.get(position).bitmap.isRecycled()) {
                                    holder.image.setImageBitmap(covers.get(position).bitmap);
                                }
                                holder.imageContainer.setVisibility(View.VISIBLE);
                                holder.loadingContainer.setVisibility(View.GONE);
                                holder.infoText.setText(describeCover(covers.get(position)));
                            }
                        }
                    }.execute(new ViewHolder[]{holder});
                }
            } else
            {
                // Cached branch: an earlier load already stored a bitmap on the entry. With no
                // bitmap, the cell keeps its spinner.
                if (covers.get(position).bitmap != null) {
                    if (covers.get(position).bitmap == null || !covers.get(position).bitmap.isRecycled()) {
                        holder.image.setImageBitmap(covers.get(position).bitmap);
                    }
                    holder.imageContainer.setVisibility(View.VISIBLE);
                    holder.loadingContainer.setVisibility(View.GONE);
                    holder.infoText.setText(describeCover(covers.get(position)));
                }
            }
        }

        return view;
    }
}
