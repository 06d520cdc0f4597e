package pelvara.com.apppoweredby_android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Decodes a saved image file on a background thread, downsampled to about the holder's width and
 * height, and sets it on the holder's ImageView on the UI thread. A missing or undecodable file
 * leaves the view as it is. When a view is reused for another file before the decode finishes
 * (recycled list cells), only the latest request is shown.
 */
public class ImageHolderSetTask extends AsyncTask<ImageHolder, Void, Bitmap> {

    private static String TAG = "ImageHolderSetTask";

    // Latest request number per view. execute() runs the tasks one after another, so the task
    // registered last for a view is the one its caller asked for last.
    private static final Map<ImageView, Long> latestRequest = Collections.synchronizedMap(new WeakHashMap<ImageView, Long>());
    private static long requestCounter = 0;

    private ImageHolder holder;
    private long requestNumber;

    @Override
    protected Bitmap doInBackground(ImageHolder... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        holder = params[0];
        if (holder.mImageView != null) {
            synchronized (latestRequest) {
                requestNumber = ++requestCounter;
                latestRequest.put(holder.mImageView, requestNumber);
            }
        }

        if (holder.file == null || holder.file.length() == 0) {
            return null;
        }
        File f = new File(holder.file);
        if (!f.isFile()) {
            Log.d(TAG, "no file " + holder.file);
            return null;
        }

        try {
            // Read the size first, then decode with a power-of-two sample size so the bitmap is
            // not much larger than the target.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(holder.file, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }

            int reqWidth = holder.width;
            int reqHeight = holder.height;
            // MATCH_PARENT / WRAP_CONTENT sizes arrive as negative numbers; fall back to the
            // screen size.
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
            if (reqWidth <= 0) {
                reqWidth = screenWidth;
            }
            if (reqHeight <= 0) {
                reqHeight = screenHeight;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(holder.file, options);
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "out of memory decoding " + holder.file);
            return null;
        } catch (Exception e) {
            Log.d(TAG, "e = " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (holder == null || holder.mImageView == null) {
            return;
        }
        Long latest = latestRequest.get(holder.mImageView);
        if (latest != null && latest != requestNumber) {
            // The view was given a newer image while this one was decoding.
            return;
        }
        if (bitmap != null) {
            holder.mImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Largest power of two that keeps both sides at least as large as the requested size.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
