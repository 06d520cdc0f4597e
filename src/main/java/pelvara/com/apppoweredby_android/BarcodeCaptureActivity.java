/*
 * Runs a camera scanner whose camera source starts only once three things hold: the preview
 * surface exists, the source has been built (which needs camera permission), and it is not already
 * running. onCreate sets a cancel result and registers the surface callback, then either builds
 * the source or asks for permission, whose callback builds and starts it. The surface callbacks
 * and onResume/onPause start and stop the source, and onDestroy releases the source and the
 * detector. Detections arrive off the UI thread; the first usable one is posted back to the UI
 * thread, stored as the result and ends the activity.
 */
package pelvara.com.apppoweredby_android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Full-screen camera barcode scanner (play-services-vision BarcodeDetector on a CameraSource).
 * Started for a result by MainActivity (/xxopenscannerxx hook), NativeGridviewActivity (filter
 * barcode button) and NativeBarcodeActivity, with boolean extra "AutoFocus" (continuous auto
 * focus of the camera source; "UseFlash" is not supported by the vision CameraSource and is not
 * read). The first barcode seen is returned with result code CommonStatusCodes.SUCCESS and the
 * com.google.android.gms.vision.barcode.Barcode as Parcelable extra "Barcode". Cancel, Back, a
 * refused camera permission or an unusable detector end with RESULT_CANCELED and no data (callers
 * test the data for null, since SUCCESS and RESULT_CANCELED are both 0).
 */
public class BarcodeCaptureActivity extends PelvaRaActivity {

    private static String TAG = "BarcodeCaptureActivity";

    private static final String AutoFocus = "AutoFocus";
    private static final String BarcodeObject = "Barcode";

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only answers
     * carrying this code and passes any other code to the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private Context mContext;
    /**
     * Time of the latest user interaction, reported to Application_PoweredBy each time it changes.
     */
    private Date lastOnActivityDate;

    private FrameLayout mPreviewContainer;
    private SurfaceView mSurfaceView;
    private CameraSource mCameraSource;
    private BarcodeDetector mBarcodeDetector;
    /**
     * Set and cleared by the surface callbacks; together with cameraRunning it makes repeated
     * startCameraSource and stopCameraSource calls harmless.
     */
    private boolean surfaceAvailable;
    private boolean cameraRunning;
    /**
     * Atomic because receiveDetections runs on the detector's thread and may fire for several
     * frames before finish takes effect; compareAndSet lets exactly one frame return a barcode.
     */
    private final AtomicBoolean barcodeReturned = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity_barcode_capture);

        mContext = this;

        if (lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
            // Opening the scanner counts as an interaction, so the app-wide activity time is
            // refreshed before the user touches anything.
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        // Default result, so any exit that does not set a result itself reports a cancel with no
        // data.
        setResult(RESULT_CANCELED);

        mPreviewContainer = (FrameLayout) findViewById(R.id.barcode_capture_preview_container);
        mSurfaceView = (SurfaceView) findViewById(R.id.barcode_capture_surfaceview);
        // surfaceCreated may come before or after onResume, so both call startCameraSource;
        // whichever call finds every condition met starts the camera, and the guard turns the
        // other into a no-op.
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

        Button cancelButton = (Button) findViewById(R.id.barcode_capture_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        TextView hintTextView = (TextView) findViewById(R.id.barcode_capture_hint_textview);
        hintTextView.setText(R.string.barcode_capture_hint_string);

        // The extra defaults to true, so callers that omit it get continuous auto focus.
        boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, true);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(autoFocus);
        } else {
            // Without permission no camera source is built here; onRequestPermissionsResult builds
            // and starts it once the user grants access.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCameraSource();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The source is released before the detector; setting both to null leaves nothing for
        // later code to reuse.
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
        if (mBarcodeDetector != null) {
            mBarcodeDetector.release();
            mBarcodeDetector = null;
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
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty grantResults array, which Android delivers when the request is interrupted, is
        // treated as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted");
            createCameraSource(getIntent().getBooleanExtra(AutoFocus, true));
            // Needed because onResume may already have run while mCameraSource was still null; the
            // call still waits for the surface if it does not exist yet.
            startCameraSource();
        } else {
            Log.d(TAG, "Camera permission refused");
            Toast.makeText(mContext, R.string.scanner_no_camera_permission_string, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    //----------------------------------------------------------------------------------------------
    //  CAMERA
    //----------------------------------------------------------------------------------------------

    private void createCameraSource(boolean autoFocus) {
        mBarcodeDetector = new BarcodeDetector.Builder(getApplicationContext())
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        mBarcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes == null || barcodes.size() == 0) {
                    return;
                }
                // Only the item at index 0 is used; other barcodes seen in the same frame are
                // ignored.
                final Barcode barcode = barcodes.valueAt(0);
                if (barcode == null || barcode.rawValue == null) {
                    return;
                }
                // only the first read counts; later frames are ignored
                if (barcodeReturned.compareAndSet(false, true)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            returnBarcode(barcode);
                        }
                    });
                }
            }
        });

        // Only a warning: the camera source is still built below, and the preview runs even if
        // nothing is detected.
        if (!mBarcodeDetector.isOperational()) {
            // the detector's native parts are fetched by Play services on first use
            Log.w(TAG, "Barcode detector dependencies are not yet available.");
            Toast.makeText(mContext, R.string.scanner_detector_unavailable_string, Toast.LENGTH_LONG).show();
        }

        // Preview size and frame rate are requests; CameraSource chooses the closest supported
        // values, which is why fitPreview reads the actual size back with getPreviewSize.
        mCameraSource = new CameraSource.Builder(getApplicationContext(), mBarcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(autoFocus)
                .build();
    }

    private void startCameraSource() {
        if (mCameraSource == null || !surfaceAvailable || cameraRunning) {
            return;
        }
        // Checked again so that start is never called without the camera permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            mCameraSource.start(mSurfaceView.getHolder());
            cameraRunning = true;
            fitPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to start camera source.", e);
            Toast.makeText(mContext, R.string.scanner_camera_failed_string, Toast.LENGTH_LONG).show();
            mCameraSource.release();
            mCameraSource = null;
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void stopCameraSource() {
        // stop is called only on a running source; the flag is cleared either way so a later start
        // can succeed.
        if (mCameraSource != null && cameraRunning) {
            mCameraSource.stop();
        }
        cameraRunning = false;
    }

    /**
     * Sizes the preview surface to the camera's aspect ratio, filling the container (centre crop).
     */
    private void fitPreview() {
        Size previewSize = mCameraSource.getPreviewSize();
        int containerWidth = mPreviewContainer.getWidth();
        int containerHeight = mPreviewContainer.getHeight();
        // Before the first layout pass the container is 0 by 0; the surface then keeps its
        // existing layout params.
        if (previewSize == null || containerWidth == 0 || containerHeight == 0) {
            return;
        }
        int previewWidth = previewSize.getWidth();
        int previewHeight = previewSize.getHeight();
        // The swap gives the preview the same orientation as a portrait container before the
        // ratios are compared.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int tmp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = tmp;
        }
        // Taking the larger ratio fills the container and crops the overflow. For example, a
        // 1600x1024 preview in portrait becomes 1024x1600; in a 1080x1920 container the ratios are
        // 1.055 and 1.2, so the scale is 1.2 and the surface is 1229x1920, centred, with about 74
        // px hidden on each side.
        float scale = Math.max((float) containerWidth / previewWidth, (float) containerHeight / previewHeight);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(previewWidth * scale), Math.round(previewHeight * scale), Gravity.CENTER);
        mSurfaceView.setLayoutParams(params);
    }

    /**
     * Always runs on the UI thread, posted from receiveDetections, and at most once per activity
     * because of barcodeReturned.
     */
    private void returnBarcode(Barcode barcode) {
        Log.d(TAG, "Barcode read: " + barcode.displayValue);
        Intent data = new Intent();
        data.putExtra(BarcodeObject, barcode);
        // Callers use the data intent holding the Parcelable Barcode, not the result code, to tell
        // a scan from a cancel.
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }
}
