/*
 * Scans a printed number with the back camera and opens the module's web page for it. onCreate
 * builds the views and the menu, then either creates the camera source or asks for the camera
 * permission. startCameraSource runs from surfaceCreated, onResume and the permission result, and
 * its guards make it start only once the surface, the permission and a visible camera are all
 * present. Each frame's detections arrive off the UI thread in receiveDetections. From there
 * findNumberInWindow maps the on-screen window into frame coordinates and picks a number, and
 * updateCandidate counts repeated reads and sends the state to the UI through postState. The Open
 * button hands the number to openModuleLink, which hides the camera and shows the web view, and
 * restartScan undoes this and clears the scan state.
 */
package pelvara.com.apppoweredby_android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Native number scanner module (module code getApp_NativeNumberScannerCode), started from the
 * module menu with extras ModuleName and ModuleSchemaLink. Shows the camera preview under a
 * NativeNumberScannerCoverView window and reads digits inside the window with the
 * play-services-vision TextRecognizer. Window colour = scan state: 0 (white) nothing read,
 * 1 (orange) a number is being read, 2 (green) the same number was read in
 * CONFIRM_READS frames in a row. The confirmed number can be corrected by hand, and "Open" loads the
 * module's link in this screen's web view with the number as query parameter "number"
 * (ModuleSchemaLink + "?number=" or "&number=" + URL-encoded digits).
 */
public class NativeNumberScannerActivity extends PelvaRaActivity implements SimpleGestureFilter.SimpleGestureListener {

    private static String TAG = "NativeNumberScanner";
    /**
     * Request code checked in onRequestPermissionsResult to recognise the camera permission reply.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Identical reads needed in consecutive frames before the number is confirmed and scanning
     * locks.
     */
    private static final int CONFIRM_READS = 3;
    /**
     * Consecutive frames with no number before a partly read candidate is dropped and the window
     * goes back to white.
     */
    private static final int MISSES_BEFORE_RESET = 5;
    private static final int MIN_DIGITS = 3;
    /**
     * Digits may be separated by at most one space, dash or dot. For example, "12-345.6" matches
     * whole and gives "123456", while "12--34" splits into "12" and "34", neither of which reaches
     * MIN_DIGITS.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d(?:[ \\-.]?\\d)*");

    private Context mContext;
    private Date lastOnActivityDate;
    private SimpleGestureFilter detector;
    private String moduleName, schemaLink;
    private ModulePageWebViewClient mPageClient;

    private FrameLayout mCameraContainer;
    private SurfaceView mSurfaceView;
    private NativeNumberScannerCoverView mCoverView;
    private TextView mStatusTextView;
    private EditText mNumberEditText;
    private Button mOpenButton;
    private ProgressBar mSpinner;
    private WebView mWebView;
    private LinearLayout mMenuContainer;
    private Button mMenuBtn;
    private ModuleAdapter mModuleAdapter;

    private CameraSource mCameraSource;
    private TextRecognizer mTextRecognizer;
    /**
     * Set by the surface callbacks; startCameraSource will not start the camera without a surface.
     */
    private boolean surfaceAvailable;
    /**
     * Prevents a second start while the camera is running and lets stopCameraSource skip stop()
     * when nothing is running.
     */
    private boolean cameraRunning;

    // geometry shared with the recognizer thread: scan window and preview surface, in the
    // camera container's coordinates
    private volatile RectF windowRect;
    /**
     * Written on the UI thread by fitPreview and read by findNumberInWindow on the detection
     * thread.
     */
    private volatile float previewLeft, previewTop, previewWidth, previewHeight;

    // scan state, touched on the recognizer thread only (scanLocked also on the UI thread)
    private volatile boolean scanLocked;
    private String candidateNumber = "";
    private int candidateReads;
    private int missedReads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 23 and later the status bar takes the navigation colour. With the light style the
        // light-status-bar flag is cleared so its icons stay light, matching the white heading
        // text set below; older versions use a full-screen theme instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppConfig.Instance(this).getApp_NavBackgroundColor());

            View view = window.getDecorView();
            int flags = view.getSystemUiVisibility();
            if (AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle()) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            view.setSystemUiVisibility(flags);
        } else {
            setTheme(R.style.AppThemeOldFull);
        }
        setContentView(R.layout.base_activity_native_number_scanner);

        mContext = this;
        detector = new SimpleGestureFilter(this, this);

        if (lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        moduleName = "Number Scanner";
        schemaLink = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("ModuleName")) {
                moduleName = extras.getString("ModuleName");
            }
            if (extras.containsKey("ModuleSchemaLink")) {
                schemaLink = extras.getString("ModuleSchemaLink");
                // The menu URL is set here and again in onResume, so it is restored after another
                // screen has changed it.
                UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
            }
        }

        // HEADING
        int headingTextColor = AppConfig.Instance(mContext).isApp_NavCommonUseLightStatusStyle() ? Color.WHITE : Color.BLACK;
        findViewById(R.id.nativenumber_heading_layout).setBackgroundColor(AppConfig.Instance(mContext).getApp_NavBackgroundColor());
        TextView headingTextView = (TextView) findViewById(R.id.nativenumber_heading_textview);
        headingTextView.setText(moduleName);
        headingTextView.setTextColor(headingTextColor);

        mSpinner = (ProgressBar) findViewById(R.id.nativenumber_progressbar);
        mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(mContext).getApp_IndicatorViewColor(), PorterDuff.Mode.MULTIPLY);
        mSpinner.setVisibility(View.INVISIBLE);

        // CAMERA + COVER
        mCameraContainer = (FrameLayout) findViewById(R.id.nativenumber_camera_container);
        mSurfaceView = (SurfaceView) findViewById(R.id.nativenumber_surfaceview);
        // Losing the surface stops the camera, and recreating it restarts the camera, for example
        // when returning from the background.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                startCameraSource();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
                stopCameraSource();
            }
        });

        mCoverView = new NativeNumberScannerCoverView(mContext);
        mCameraContainer.addView(mCoverView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Global layout fires often, including after fitPreview resizes the surface. Since the
        // container's own size has not changed then, the guard below returns early, which stops
        // layout and resizing from triggering each other endlessly.
        mCameraContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastWidth, lastHeight;

            @Override
            public void onGlobalLayout() {
                int width = mCameraContainer.getWidth();
                int height = mCameraContainer.getHeight();
                if (width == 0 || height == 0 || (width == lastWidth && height == lastHeight)) {
                    return;
                }
                lastWidth = width;
                lastHeight = height;
                layoutScanWindow(width, height);
                fitPreview();
            }
        });

        // RESULT PANEL
        mStatusTextView = (TextView) findViewById(R.id.nativenumber_status_textview);
        mNumberEditText = (EditText) findViewById(R.id.nativenumber_number_edittext);
        mOpenButton = (Button) findViewById(R.id.nativenumber_open_button);
        mOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever the user typed or corrected is sent, not only a confirmed scan. Only a
                // blank field is refused.
                String number = mNumberEditText.getText().toString().trim();
                if (number.length() == 0) {
                    Toast.makeText(mContext, R.string.number_scanner_no_number_string, Toast.LENGTH_SHORT).show();
                    return;
                }
                openModuleLink(number);
            }
        });
        Button rescanButton = (Button) findViewById(R.id.nativenumber_rescan_button);
        rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartScan();
            }
        });

        // WEB VIEW
        mWebView = (WebView) findViewById(R.id.nativenumber_webview);
        mPageClient = new ModulePageWebViewClient(this, mWebView, mSpinner);
        mWebView.setWebViewClient(mPageClient);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // MENU
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        mMenuContainer = (LinearLayout) findViewById(R.id.nativenumber_menu_container);
        AppConfig.Instance(mContext).styleMenu(mMenuContainer, mContext);

        mMenuBtn = (Button) findViewById(R.id.nativenumber_menu_button);
        mMenuBtn.setTypeface(font);
        mMenuBtn.setTextColor(headingTextColor);
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuContainer.getVisibility() == View.VISIBLE) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                } else {
                    // The module list is refreshed from the adapter's data each time the menu
                    // opens.
                    mModuleAdapter.notifyDataSetChanged();
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, true);
                }
            }
        });

        ListView menuListView = (ListView) findViewById(R.id.common_menu_listview);
        ArrayList<ModuleData> moduleData = new ArrayList<ModuleData>(UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray());
        mModuleAdapter = new ModuleAdapter(mContext, moduleData);
        menuListView.setAdapter(mModuleAdapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                ModuleData module = (ModuleData) mModuleAdapter.getItem(position);
                AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext, module);
            }
        });

        Button menuBackButton = (Button) findViewById(R.id.common_menu_back_button);
        menuBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                finish();
            }
        });

        Button menuRefreshButton = (Button) findViewById(R.id.common_menu_refresh_button);
        menuRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                // Refresh reloads the last page while the web view is showing; otherwise it starts
                // a new scan.
                if (mWebView.getVisibility() == View.VISIBLE && mPageClient.lastAttemptedUrl.length() > 0) {
                    mWebView.loadUrl(mPageClient.lastAttemptedUrl);
                } else {
                    restartScan();
                }
            }
        });

        Button menuCloseButton = (Button) findViewById(R.id.common_menu_header_close_button);
        menuCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
            }
        });

        AppConfig.Instance(mContext).setupMenuForMessageCentre(mMenuContainer, mContext, moduleData);

        // In state 0 the Open button is enabled only if the field has text, and the field is still
        // empty at this point.
        setScanState(0);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (schemaLink.length() > 0) {
            UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
        }
        if (AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()) {
            Tracker mTracker = ((Application_PoweredBy) getApplication()).getDefaultTracker();
            if (mTracker != null) {
                mTracker.setScreenName("Native Number Scanner " + moduleName + " - Android");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
        // onResume and surfaceCreated can arrive in either order, so both call startCameraSource.
        // Whichever comes first returns early at a guard.
        startCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCameraSource();
    }

    @Override
    protected void onDestroy() {
        // The camera source and recognizer are released only here, so onPause and onResume can
        // stop and restart the same camera source.
        super.onDestroy();
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
        if (mTextRecognizer != null) {
            mTextRecognizer.release();
            mTextRecognizer = null;
        }
    }

    @Override
    public void onUserInteraction() {
        Log.d(TAG, "onUserInteraction");
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    @Override
    public void onBackPressed() {
        // Back closes the menu first, then steps back through web history. When the history is
        // used up it returns to scanning, and only then does it leave the screen, or go to a fresh
        // MainActivity task when stackSize() reports one screen or fewer.
        if (mMenuContainer.getVisibility() == View.VISIBLE) {
            AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
        } else if (mWebView.getVisibility() == View.VISIBLE) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                restartScan();
            }
        } else if (stackSize() > 1) {
            finish();
        } else {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The camera is created and a start is attempted here. If the surface is not ready
            // yet, surfaceCreated starts the camera later.
            createCameraSource();
            startCameraSource();
        } else {
            Log.d(TAG, "Camera permission refused");
            mStatusTextView.setText(R.string.scanner_no_camera_permission_string);
            Toast.makeText(mContext, R.string.scanner_no_camera_permission_string, Toast.LENGTH_LONG).show();
        }
    }

    //----------------------------------------------------------------------------------------------
    //  CAMERA
    //----------------------------------------------------------------------------------------------

    private void createCameraSource() {
        // The processor runs on the detector's thread, not the UI thread, which is why all view
        // updates go through postState.
        mTextRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();
        mTextRecognizer.setProcessor(new Detector.Processor<TextBlock>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<TextBlock> detections) {
                // After a confirmed read or after Open, frames are ignored until restartScan
                // clears the lock.
                if (scanLocked) {
                    return;
                }
                String number = findNumberInWindow(detections);
                updateCandidate(number);
            }
        });

        // A recognizer that is not operational still gets a camera source, so the preview shows
        // while the toast explains that nothing will be read.
        if (!mTextRecognizer.isOperational()) {
            Log.w(TAG, "Text recognizer dependencies are not yet available.");
            Toast.makeText(mContext, R.string.scanner_detector_unavailable_string, Toast.LENGTH_LONG).show();
        }

        // Only two frames per second are requested, which paces how quickly CONFIRM_READS
        // identical reads can build up.
        mCameraSource = new CameraSource.Builder(getApplicationContext(), mTextRecognizer)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1280, 1024)
                .setRequestedFps(2.0f)
                .setAutoFocusEnabled(true)
                .build();
    }

    private void startCameraSource() {
        if (mCameraSource == null || !surfaceAvailable || cameraRunning) {
            return;
        }
        // The container is hidden while the web page is shown, so a resume or a new surface during
        // that time does not restart the camera.
        if (mCameraContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            mCameraSource.start(mSurfaceView.getHolder());
            cameraRunning = true;
            fitPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to start camera source.", e);
            mStatusTextView.setText(R.string.scanner_camera_failed_string);
            // After a failed start the source is set to null, so later calls return at the first
            // guard. Only a new permission result creates the source again.
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void stopCameraSource() {
        if (mCameraSource != null && cameraRunning) {
            mCameraSource.stop();
        }
        cameraRunning = false;
    }

    /**
     * The scan window: 280 x 200 dp (narrower on small screens), centred horizontally with its
     * middle at height / 2.75, as the cover view's own default.
     */
    private void layoutScanWindow(int width, int height) {
        float density = getResources().getDisplayMetrics().density;
        // For example, at density 3 on a 1080 x 1500 container: boxWidth = min(840, 1080 - 96) =
        // 840 and boxHeight = min(600, 750) = 600. That gives left = 120 and top = 1500 / 2.75 -
        // 300 ≈ 245.
        float boxWidth = Math.min(280f * density, width - 32f * density);
        float boxHeight = Math.min(200f * density, height / 2f);
        float left = (width - boxWidth) / 2f;
        float top = height / 2.75f - boxHeight / 2f;
        RectF rect = new RectF(left, top, left + boxWidth, top + boxHeight);
        // A new RectF is assigned rather than the old one being changed, so the detection thread
        // always reads a complete rectangle through the volatile field.
        windowRect = rect;
        mCoverView.setClearRect(rect);
    }

    /**
     * Sizes the preview surface to the camera's aspect ratio, filling the container (centre crop),
     * and remembers where it lies for mapping detections to the scan window.
     */
    private void fitPreview() {
        if (mCameraSource == null || !cameraRunning) {
            return;
        }
        Size previewSize = mCameraSource.getPreviewSize();
        int containerWidth = mCameraContainer.getWidth();
        int containerHeight = mCameraContainer.getHeight();
        if (previewSize == null || containerWidth == 0 || containerHeight == 0) {
            return;
        }
        int pw = previewSize.getWidth();
        int ph = previewSize.getHeight();
        // In portrait the preview sides are swapped, so the aspect ratio matches the upright
        // container.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int tmp = pw;
            pw = ph;
            ph = tmp;
        }
        // The larger scale makes the surface cover the whole container, and the overflow is
        // cropped on both sides. For example, a 1280 x 1024 preview in a portrait 1080 x 1500
        // container becomes 1024 x 1280, scale = max(1.055, 1.172) = 1.172, the surface is 1200 x
        // 1500, and previewLeft = -60.
        float scale = Math.max((float) containerWidth / pw, (float) containerHeight / ph);
        int width = Math.round(pw * scale);
        int height = Math.round(ph * scale);
        previewWidth = width;
        previewHeight = height;
        previewLeft = (containerWidth - width) / 2f;
        previewTop = (containerHeight - height) / 2f;
        // Gravity.CENTER places the oversized surface so that previewLeft and previewTop (negative
        // when cropped) match where it is actually drawn.
        mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    //----------------------------------------------------------------------------------------------
    //  RECOGNITION (recognizer thread)
    //----------------------------------------------------------------------------------------------

    /**
     * Longest digit run (at least MIN_DIGITS digits; single spaces, dashes or dots between digits
     * are dropped) among the text lines whose centre lies inside the scan window.
     */
    private String findNumberInWindow(Detector.Detections<TextBlock> detections) {
        // The volatile field is read once into a local, so the whole method uses one rectangle
        // even if layout replaces it meanwhile.
        RectF window = windowRect;
        if (window == null || previewWidth <= 0 || previewHeight <= 0) {
            return "";
        }
        Frame.Metadata metadata = detections.getFrameMetadata();
        int frameWidth = metadata.getWidth();
        int frameHeight = metadata.getHeight();
        int rotation = metadata.getRotation();
        // A frame rotated by 90 or 270 degrees has its sides swapped, so the sizes match the
        // upright preview the window is drawn over.
        if (rotation == Frame.ROTATION_90 || rotation == Frame.ROTATION_270) {
            int tmp = frameWidth;
            frameWidth = frameHeight;
            frameHeight = tmp;
        }
        if (frameWidth <= 0 || frameHeight <= 0) {
            return "";
        }
        // scan window in the (upright) frame coordinates of the detections
        float scaleX = previewWidth / frameWidth;
        float scaleY = previewHeight / frameHeight;
        RectF frameWindow = new RectF(
                (window.left - previewLeft) / scaleX, (window.top - previewTop) / scaleY,
                (window.right - previewLeft) / scaleX, (window.bottom - previewTop) / scaleY);

        String best = "";
        SparseArray<TextBlock> blocks = detections.getDetectedItems();
        for (int i = 0; i < blocks.size(); i++) {
            TextBlock block = blocks.valueAt(i);
            if (block == null) {
                continue;
            }
            for (Text line : block.getComponents()) {
                Rect box = line.getBoundingBox();
                // A line counts only if the centre of its bounding box lies inside the window, so
                // a line that only grazes the edge is ignored.
                if (box == null || !frameWindow.contains(box.exactCenterX(), box.exactCenterY())) {
                    continue;
                }
                Matcher matcher = NUMBER_PATTERN.matcher(line.getValue());
                // Every match in the line is tried. Only a strictly longer run replaces the best
                // one, so on a tie the first run found is kept.
                while (matcher.find()) {
                    String digits = matcher.group().replaceAll("[^0-9]", "");
                    if (digits.length() >= MIN_DIGITS && digits.length() > best.length()) {
                        best = digits;
                    }
                }
            }
        }
        return best;
    }

    private void updateCandidate(String number) {
        if (number.length() == 0) {
            // Misses reset the candidate only when it has reads, so an empty window does not post
            // state 0 again on every frame.
            missedReads++;
            if (missedReads >= MISSES_BEFORE_RESET && candidateReads > 0) {
                candidateNumber = "";
                candidateReads = 0;
                postState(0, "");
            }
            return;
        }
        // Any read number clears the miss count. A different number restarts the count at one, so
        // CONFIRM_READS means that many identical reads in a row.
        missedReads = 0;
        if (number.equals(candidateNumber)) {
            candidateReads++;
        } else {
            candidateNumber = number;
            candidateReads = 1;
        }
        if (candidateReads >= CONFIRM_READS) {
            // The lock is set here on the detection thread before posting, so the next frame is
            // already ignored in receiveDetections.
            scanLocked = true;
            postState(2, number);
        } else {
            postState(1, number);
        }
    }

    private void postState(final int state, final String number) {
        // Views may only be touched on the UI thread, so the results of the detection thread are
        // posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == 2) {
                    mNumberEditText.setText(number);
                    mNumberEditText.setSelection(number.length());
                } else if (state == 1 && !scanLocked) {
                    mNumberEditText.setText(number);
                }
                setScanState(state);
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    //  UI STATES
    //----------------------------------------------------------------------------------------------

    private void setScanState(int state) {
        mCoverView.setScanState(state);
        if (state == 2) {
            mStatusTextView.setText(R.string.number_scanner_found_string);
            mOpenButton.setEnabled(true);
        } else if (state == 1) {
            mStatusTextView.setText(R.string.number_scanner_reading_string);
            mOpenButton.setEnabled(true);
        } else {
            mStatusTextView.setText(R.string.number_scanner_hint_string);
            // In state 0 a number the user typed still keeps Open enabled.
            mOpenButton.setEnabled(mNumberEditText.getText().length() > 0);
        }
    }

    private void restartScan() {
        mWebView.stopLoading();
        mWebView.setVisibility(View.GONE);
        mSpinner.setVisibility(View.INVISIBLE);
        findViewById(R.id.nativenumber_result_layout).setVisibility(View.VISIBLE);
        mCameraContainer.setVisibility(View.VISIBLE);
        mNumberEditText.setText("");
        candidateNumber = "";
        candidateReads = 0;
        missedReads = 0;
        scanLocked = false;
        setScanState(0);
        // The camera container is made visible before startCameraSource, because that method
        // returns early while the container is hidden.
        startCameraSource();
    }

    private void openModuleLink(String number) {
        // The lock is set before any check, so scanning stops even when the link is empty or the
        // device is offline. In those cases the screen stays on the scanner until Rescan is
        // pressed.
        scanLocked = true;
        if (schemaLink.length() == 0) {
            return;
        }
        String fullUrlStr;
        try {
            // A "&" is used when the link already has a query, otherwise a "?". For example, a
            // number of 12345 is appended as "number=12345".
            fullUrlStr = schemaLink + (schemaLink.contains("?") ? "&" : "?") + "number=" + URLEncoder.encode(number, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "encoding", e);
            return;
        }
        // The URL is recorded before the connectivity check, so the menu's refresh reloads it once
        // the web view is showing.
        mPageClient.lastAttemptedUrl = fullUrlStr;
        if (isConnected(mContext)) {
            stopCameraSource();
            mCameraContainer.setVisibility(View.GONE);
            findViewById(R.id.nativenumber_result_layout).setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadUrl(fullUrlStr);
        }
    }

    //----------------------------------------------------------------------------------------------
    //  GESTURES
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // The gesture filter sees every touch before normal dispatch, so swipes are detected over
        // the camera and the web view as well.
        this.detector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {
        // Swiping up only closes the menu, and only when it is open.
        if (direction == SimpleGestureFilter.SWIPE_UP && mMenuContainer.getVisibility() == View.VISIBLE) {
            AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
        }
    }

    @Override
    public void onDoubleTap() {
    }

    @Override
    public void onPan(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    }

    @Override
    public void onLeftEdgeSwipe() {
        // The edge swipe closes this screen only when swipe navigation is enabled and there is a
        // screen beneath it in the task.
        if (AppConfig.Instance(mContext).isApp_NavEnableSwipeNavigation() && !isTaskRoot()) {
            finish();
        }
    }
}
