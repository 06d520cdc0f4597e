/*
 * Opens one decrypted attachment for viewing and closes itself when it cannot. onCreate reads the
 * extras, restores any saved video position and checks that the path names an existing file. It
 * then picks one of three show methods by extension. Each show method returns false on failure,
 * and showErrorAndFinish then shows a toast and ends the screen. The PDF renderer and its file
 * descriptor stay in fields so the page adapter can render rows later, and closePdf releases them
 * both on failure and in onDestroy. The video position is saved in onPause and onSaveInstanceState
 * so playback can resume after the activity is recreated.
 */
package pelvara.com.apppoweredby_android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Full-screen viewer for a decrypted message centre attachment. It is started with the extras
 * "ext" (jpg, mp4 or pdf) and "path" (absolute path of the plain file in the app's files/tmp).
 * Images are shown in an ImageView (downsampled to the screen, EXIF rotation applied), videos in
 * a VideoView with a MediaController, and PDFs page by page through PdfRenderer in a RecyclerView.
 * The file is shown in place and never handed to another app.
 */
public class NativeMediaDisplayActivity extends PelvaRaActivity {

    private static String TAG = "NativeMediaDisplay";

    private ImageView mImageView;
    private VideoView mVideoView;
    private RecyclerView mPdfRecyclerView;

    /**
     * Opened in showPdf and released only by closePdf, which also closes the renderer built on top
     * of it.
     */
    private ParcelFileDescriptor mPdfFileDescriptor;
    private PdfRenderer mPdfRenderer;
    /**
     * Playback position in milliseconds. It is restored in onCreate, updated in onPause and used
     * as the seek target once the video is prepared.
     */
    private int mVideoPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity_native_media_display);

        Application_PoweredBy.onUserInteraction(new Date());

        mImageView = findViewById(R.id.native_media_display_imageview);
        mVideoView = findViewById(R.id.native_media_display_videoview);
        mPdfRecyclerView = findViewById(R.id.native_media_display_pdf_recyclerview);

        Button closeButton = findViewById(R.id.native_media_display_close_button);
        // Loading the icon font from assets can throw if the asset is absent, so the button falls
        // back to a string resource.
        try {
            Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
            closeButton.setTypeface(font);
        } catch (Exception e) {
            // Without the icon font the button keeps its text label.
            closeButton.setText(R.string.message_centre_media_close);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String ext = "";
        String path = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("ext") != null) {
                // Lower-casing lets "PDF" or "JPG" match the checks below.
                ext = extras.getString("ext").toLowerCase();
            }
            if (extras.getString("path") != null) {
                path = extras.getString("path");
            }
        }

        // The saved position is read before showVideo runs, so the prepared listener can seek to
        // it.
        if (savedInstanceState != null) {
            mVideoPosition = savedInstanceState.getInt("video_position", 0);
        }

        File file = new File(path);
        // An empty path is rejected first, because new File("") is not a file and gives no useful
        // error.
        if (path.length() == 0 || !file.isFile()) {
            showErrorAndFinish();
            return;
        }

        boolean shown;
        // An unknown extension falls through to shown = false and gets the same toast as a decode
        // failure.
        if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif") || ext.equals("webp")) {
            shown = showImage(file);
        } else if (ext.equals("mp4") || ext.equals("3gp") || ext.equals("webm") || ext.equals("mkv")) {
            shown = showVideo(file);
        } else if (ext.equals("pdf")) {
            shown = showPdf(file);
        } else {
            shown = false;
        }
        if (!shown) {
            showErrorAndFinish();
        }
    }

    private void showErrorAndFinish() {
        Toast.makeText(this, R.string.message_centre_media_cannot_display, Toast.LENGTH_SHORT).show();
        finish();
    }

    //region Image

    private boolean showImage(File file) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The longer screen side is used as the target, so the image stays sharp in either
        // orientation.
        int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Decoding with inJustDecodeBounds reads only the image size. A file BitmapFactory cannot
        // read leaves outWidth or outHeight at zero or below, and the method returns false.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return false;
        }
        int sampleSize = 1;
        // The sample size doubles while the halved image would still cover the screen. For
        // example, with maxSide 2400 and a 6000 px long side, 6000/2 = 3000 is at least 2400, so
        // the size becomes 2. Then 6000/4 = 1500 is below 2400, so the loop stops and the image
        // decodes at 3000 px.
        while (maxSide > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return false;
        }

        // A file without readable EXIF data keeps the decoded bitmap unrotated; the IOException is
        // only logged.
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationInDegrees = Utils.exifToDegrees(rotation);
            if (rotationInDegrees != 0) {
                Matrix matrix = new Matrix();
                matrix.preRotate(rotationInDegrees);
                // The rotated copy replaces the bitmap, and the last argument turns on filtering
                // during the rotation.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            Log.d(TAG, "no EXIF data: " + e);
        }

        mImageView.setImageBitmap(bitmap);
        mImageView.setVisibility(View.VISIBLE);
        return true;
    }

    //endregion

    //region Video

    private boolean showVideo(File file) {
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        // Playback starts only after the player is prepared, so seeking to the restored position
        // cannot happen too early.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mVideoPosition > 0) {
                    mVideoView.seekTo(mVideoPosition);
                }
                mVideoView.start();
            }
        });
        // Returning true marks the error as handled. A playback or decode error then closes the
        // screen with the same toast as the other failures.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "video error " + what + "/" + extra);
                showErrorAndFinish();
                return true;
            }
        });
        mVideoView.setVideoPath(file.getAbsolutePath());
        mVideoView.setVisibility(View.VISIBLE);
        // This method always reports success. A file the player cannot handle is caught later by
        // the error listener instead.
        return true;
    }

    //endregion

    //region PDF

    private boolean showPdf(File file) {
        try {
            mPdfFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mPdfRenderer = new PdfRenderer(mPdfFileDescriptor);
        } catch (Exception e) {
            Log.d(TAG, "cannot open PDF: " + e);
            // The descriptor may already be open when the PdfRenderer constructor throws, so
            // closePdf is called to release whatever was opened.
            closePdf();
            return false;
        }
        // A document with no pages counts as a failure, so the user never sees an empty list.
        if (mPdfRenderer.getPageCount() == 0) {
            closePdf();
            return false;
        }
        mPdfRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mPdfRecyclerView.setAdapter(new PdfPageAdapter());
        mPdfRecyclerView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * The renderer is closed before the descriptor it reads from. Both fields are set to null, so
     * a second call, such as the one in onDestroy after a failed open, does nothing.
     */
    private void closePdf() {
        if (mPdfRenderer != null) {
            try {
                mPdfRenderer.close();
            } catch (Exception e) {
            }
            mPdfRenderer = null;
        }
        if (mPdfFileDescriptor != null) {
            try {
                mPdfFileDescriptor.close();
            } catch (IOException e) {
            }
            mPdfFileDescriptor = null;
        }
    }

    /**
     * One row per page; a page is rendered to a bitmap at screen width when its row is bound.
     */
    private class PdfPageAdapter extends RecyclerView.Adapter<PdfPageAdapter.PageHolder> {

        class PageHolder extends RecyclerView.ViewHolder {
            final ImageView pageView;

            PageHolder(ImageView v) {
                super(v);
                pageView = v;
            }
        }

        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView v = new ImageView(parent.getContext());
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap is 4 dp converted to pixels, which leaves 8 dp of white-backed space between
            // pages.
            int gap = (int) (4 * parent.getResources().getDisplayMetrics().density);
            lp.setMargins(0, gap, 0, gap);
            v.setLayoutParams(lp);
            // adjustViewBounds with WRAP_CONTENT height lets each row take the page bitmap's
            // aspect ratio at full width.
            v.setAdjustViewBounds(true);
            v.setScaleType(ImageView.ScaleType.FIT_CENTER);
            v.setBackgroundColor(Color.WHITE);
            return new PageHolder(v);
        }

        @Override
        public void onBindViewHolder(PageHolder holder, int position) {
            // Rendering runs on the UI thread each time a row is bound. A null from renderPage
            // leaves the row without an image.
            holder.pageView.setImageBitmap(renderPage(position));
        }

        @Override
        public int getItemCount() {
            // After closePdf has set the renderer to null, the adapter reports no rows.
            return mPdfRenderer == null ? 0 : mPdfRenderer.getPageCount();
        }
    }

    private Bitmap renderPage(int index) {
        if (mPdfRenderer == null || index < 0 || index >= mPdfRenderer.getPageCount()) {
            return null;
        }
        PdfRenderer.Page page = null;
        try {
            page = mPdfRenderer.openPage(index);
            int width = getResources().getDisplayMetrics().widthPixels;
            if (width <= 0) {
                width = page.getWidth();
            }
            // The height is scaled to keep the page's aspect ratio, using long arithmetic so the
            // product cannot overflow. For example, a 612 x 792 page at width 1080 gives 792 *
            // 1080 / 612 = 1397. Both Math.max(1, ...) calls guard against a zero width or height.
            int height = Math.max(1, (int) ((long) page.getHeight() * width / Math.max(1, page.getWidth())));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // PDF pages have no background of their own.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (Exception e) {
            Log.d(TAG, "cannot render page " + index + ": " + e);
            return null;
        } finally {
            // PdfRenderer allows only one open page at a time, so the page is closed even when
            // rendering throws; otherwise the next openPage would fail.
            if (page != null) {
                page.close();
            }
        }
    }

    //endregion

    @Override
    protected void onPause() {
        super.onPause();
        // The position is stored only while a video is showing, so image and PDF views leave it at
        // zero.
        if (mVideoView != null && mVideoView.getVisibility() == View.VISIBLE) {
            mVideoPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("video_position", mVideoPosition);
    }

    @Override
    public void onDestroy() {
        // Playback is stopped before the activity is destroyed, so the player is released with it.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        if (mPdfRecyclerView != null) {
            // The adapter is detached before closePdf, so the list binds no more rows while the
            // renderer is being closed.
            mPdfRecyclerView.setAdapter(null);
        }
        closePdf();
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        // Each touch records user activity app-wide.
        Application_PoweredBy.onUserInteraction(new Date());
    }
}
