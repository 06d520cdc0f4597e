/*
 * Shows a white pad where the user draws with a finger, and returns the drawing to the activity
 * that started it. onCreate reads the ref, desc and type extras, deletes the PNGs left by earlier
 * runs, colors the heading from AppConfig and places a DrawingView in the canvas container.
 * DrawingView keeps each stroke as a Path, which is drawn on screen in onDraw and into a new
 * bitmap when Done calls saveAndReturn. saveAndReturn refuses an empty pad, writes the bitmap to a
 * private file and finishes with the file name and the unchanged ref. Every other way out keeps
 * the cancelled result set early in onCreate.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Finger drawing / signature pad opened by the main web view's /xxxopendrawingxxx?desc=&type=&ref=
 * hook (MainActivity, request code 8091). "desc" is shown as the heading, "type" "signature" adds
 * a signing line guide (not saved). Done saves the drawing as a PNG in the app's private files and
 * returns result code RESULT_DRAWING_DONE (0) with extras "image" (the file name, for
 * openFileInput) and "ref" (passed back unchanged); Cancel and Back return RESULT_DRAWING_CANCELLED
 * (16), which MainActivity treats as cancelled.
 */
public class DrawingActivity extends PelvaRaActivity {

    private static String TAG = "DrawingActivity";

    static final int RESULT_DRAWING_DONE = 0;
    static final int RESULT_DRAWING_CANCELLED = 16;
    /**
     * Shared by the names saveAndReturn writes and the filter in deleteOldDrawings, so changing it
     * orphans files written under the old prefix.
     */
    private static final String FILE_PREFIX = "drawing_";

    private Context mContext;
    /**
     * Time of the latest touch, passed to Application_PoweredBy.onUserInteraction at creation and
     * on each interaction.
     */
    private Date lastOnActivityDate;
    private String theRef;
    private DrawingView mDrawingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int navColor = AppConfig.Instance(this).getApp_NavBackgroundColor();
        boolean lightStatus = AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle();
        // From M up the status bar takes the nav color. lightStatus true clears the
        // light-status-bar flag so the icons stay light, and false sets it for dark icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(navColor);

            View view = window.getDecorView();
            int flags = view.getSystemUiVisibility();
            if (lightStatus) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            view.setSystemUiVisibility(flags);
        } else {
            setTheme(R.style.AppThemeOldFull);
        }
        setContentView(R.layout.base_activity_drawing);

        mContext = this;

        // The field is always null in a new instance, so creation itself is reported once as an
        // interaction.
        if (lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        // anything that ends this screen other than Done counts as cancelled (0 would mean done)
        setResult(RESULT_DRAWING_CANCELLED);

        Bundle extras = getIntent().getExtras();
        // Empty defaults mean missing extras give an empty ref and the default heading.
        theRef = "";
        String theDesc = "";
        String theType = "";
        if (extras != null) {
            theRef = extras.getString("ref", "");
            theDesc = extras.getString("desc", "");
            theType = extras.getString("type", "");
        }
        // The match ignores case, so "Signature" also shows the guide.
        boolean isSignature = "signature".equalsIgnoreCase(theType);

        // Runs before this run saves anything, so every drawing_*.png from earlier launches is
        // removed and at most the files of the current run remain.
        deleteOldDrawings();

        // Uses the same rule as the status bar: white text on the nav color for the light style,
        // black otherwise. It applies to the heading, Cancel and Done.
        int headingTextColor = lightStatus ? Color.WHITE : Color.BLACK;
        findViewById(R.id.drawing_heading_layout).setBackgroundColor(navColor);

        TextView headingTextView = (TextView) findViewById(R.id.drawing_heading_textview);
        headingTextView.setTextColor(headingTextColor);
        if (theDesc.length() > 0) {
            headingTextView.setText(theDesc);
        } else {
            headingTextView.setText(isSignature ? R.string.drawing_signature_heading_string : R.string.drawing_heading_string);
        }

        FrameLayout canvasContainer = (FrameLayout) findViewById(R.id.drawing_canvas_container);
        mDrawingView = new DrawingView(mContext, isSignature);
        // MATCH_PARENT makes the pad fill its container, and renderBitmap uses the view's own
        // size, so the saved image matches the pad on screen.
        canvasContainer.addView(mDrawingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button cancelButton = (Button) findViewById(R.id.drawing_cancel_button);
        cancelButton.setTextColor(headingTextColor);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_DRAWING_CANCELLED);
                finish();
            }
        });

        Button clearButton = (Button) findViewById(R.id.drawing_clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the strokes go; the result stays cancelled.
                mDrawingView.clear();
            }
        });

        Button doneButton = (Button) findViewById(R.id.drawing_done_button);
        doneButton.setTextColor(headingTextColor);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndReturn();
            }
        });
    }

    @Override
    public void onUserInteraction() {
        Log.d(TAG, "onUserInteraction");
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_DRAWING_CANCELLED);
        finish();
    }

    private void saveAndReturn() {
        // A single tap already counts as a stroke, so only an untouched or cleared pad is refused.
        // The screen stays open.
        if (mDrawingView.isEmpty()) {
            Toast.makeText(mContext, R.string.drawing_empty_string, Toast.LENGTH_SHORT).show();
            return;
        }

        // Null when the view has no size yet.
        Bitmap bitmap = mDrawingView.renderBitmap();
        if (bitmap == null) {
            Toast.makeText(mContext, R.string.drawing_save_failed_string, Toast.LENGTH_SHORT).show();
            return;
        }

        // The name is "drawing_" plus the current time in milliseconds. It is stored in the app's
        // private files directory, where the caller reads it with openFileInput.
        String fileName = FILE_PREFIX + new Date().getTime() + ".png";
        boolean saved = false;
        FileOutputStream out = null;
        try {
            out = openFileOutput(fileName, Context.MODE_PRIVATE);
            // compress returns false if encoding fails. The quality value is ignored for lossless
            // PNG.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Recycled on every path once rendered, including a failed write, since nothing uses
            // it afterwards.
            bitmap.recycle();
        }

        // On failure the result is still cancelled and the user can press Done again.
        if (!saved) {
            Toast.makeText(mContext, R.string.drawing_save_failed_string, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, "saved drawing " + fileName + " for ref " + theRef);
        Intent data = new Intent();
        data.putExtra("image", fileName);
        data.putExtra("ref", theRef);
        // Set before finish so the caller receives the image name and ref with code 0.
        setResult(RESULT_DRAWING_DONE, data);
        finish();
    }

    /**
     * Drawings handed back earlier have been read by the caller by now; keep the private files
     * directory from filling up.
     */
    private void deleteOldDrawings() {
        File[] files = getFilesDir().listFiles();
        // listFiles returns null when the directory can't be read; nothing is deleted then.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Both prefix and suffix must match, so other private files are left alone.
            if (file.getName().startsWith(FILE_PREFIX) && file.getName().endsWith(".png")) {
                if (!file.delete()) {
                    Log.d(TAG, "could not delete " + file.getName());
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    //  DRAWING VIEW
    //----------------------------------------------------------------------------------------------

    /**
     * White pad that records finger strokes as paths and renders them to a bitmap.
     */
    private static class DrawingView extends View {

        /**
         * Every stroke in drawing order. currentPath points at the last entry while a finger is
         * down and is null otherwise.
         */
        private final ArrayList<Path> paths = new ArrayList<Path>();
        private Path currentPath;
        private final Paint inkPaint;
        private final Paint guidePaint;
        private final boolean showSignatureGuide;
        /**
         * Last point taken into the stroke, used as the control point of the next curve.
         */
        private float lastX, lastY;

        DrawingView(Context context, boolean signatureGuide) {
            super(context);
            showSignatureGuide = signatureGuide;
            float density = context.getResources().getDisplayMetrics().density;

            inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            inkPaint.setColor(Color.BLACK);
            inkPaint.setStyle(Paint.Style.STROKE);
            inkPaint.setStrokeJoin(Paint.Join.ROUND);
            inkPaint.setStrokeCap(Paint.Cap.ROUND);
            inkPaint.setStrokeWidth(3f * density);

            guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            guidePaint.setColor(Color.GRAY);
            guidePaint.setStyle(Paint.Style.STROKE);
            guidePaint.setStrokeWidth(1f * density);
            guidePaint.setPathEffect(new DashPathEffect(new float[]{8f * density, 6f * density}, 0));
            guidePaint.setTextSize(20f * density);

            setBackgroundColor(Color.WHITE);
        }

        boolean isEmpty() {
            return paths.isEmpty();
        }

        void clear() {
            paths.clear();
            currentPath = null;
            invalidate();
        }

        Bitmap renderBitmap() {
            // Before layout the size is zero and Bitmap.createBitmap rejects it.
            if (getWidth() <= 0 || getHeight() <= 0) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A new ARGB_8888 bitmap is transparent, so it is filled white first. The guide is not
            // drawn here, so the file holds only ink.
            canvas.drawColor(Color.WHITE);
            for (Path path : paths) {
                canvas.drawPath(path, inkPaint);
            }
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (showSignatureGuide) {
                // Example on a 500×400 view at density 2: lineY is 300 and margin is 40. The
                // dashed line runs from x 40 to 460, and the X baseline sits at 300 − 2×4 = 292.
                float lineY = getHeight() * 0.75f;
                float margin = getWidth() * 0.08f;
                // A copy, so the text is solid and filled without changing the dashed line paint.
                Paint textPaint = new Paint(guidePaint);
                textPaint.setPathEffect(null);
                textPaint.setStyle(Paint.Style.FILL);
                canvas.drawLine(margin, lineY, getWidth() - margin, lineY, guidePaint);
                canvas.drawText("X", margin, lineY - guidePaint.getStrokeWidth() * 4, textPaint);
            }
            // Drawn after the guide so ink lies over the line.
            for (Path path : paths) {
                canvas.drawPath(path, inkPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps a parent container from taking over the gesture mid-stroke.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    currentPath = new Path();
                    currentPath.moveTo(x, y);
                    // a tap leaves a dot
                    currentPath.lineTo(x + 0.1f, y + 0.1f);
                    // Added at touch-down, so isEmpty turns false even if the finger never moves.
                    paths.add(currentPath);
                    lastX = x;
                    lastY = y;
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (currentPath != null) {
                        // Points batched between move events are consumed in order, so fast
                        // strokes keep their shape.
                        for (int i = 0; i < event.getHistorySize(); i++) {
                            float hx = event.getHistoricalX(i);
                            float hy = event.getHistoricalY(i);
                            // Each curve uses the previous point as control and ends midway to the
                            // new point. With last (10,20) and new (30,40), the curve ends at
                            // (20,30) and the next one starts there.
                            currentPath.quadTo(lastX, lastY, (hx + lastX) / 2f, (hy + lastY) / 2f);
                            lastX = hx;
                            lastY = hy;
                        }
                        currentPath.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
                        lastX = x;
                        lastY = y;
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (currentPath != null) {
                        // The curves stop at midpoints, so a straight segment reaches the lift
                        // point.
                        currentPath.lineTo(x, y);
                        currentPath = null;
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // The partial stroke stays in paths; it just stops growing.
                    currentPath = null;
                    return true;
            }
            // Other actions, such as extra pointers, get the default handling.
            return super.onTouchEvent(event);
        }
    }
}
