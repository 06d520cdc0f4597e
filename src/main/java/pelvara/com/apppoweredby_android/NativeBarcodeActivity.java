/*
 * Runs a scanner module that opens the camera capture screen as soon as it starts and loads the
 * module's page for each scanned value. The scanned value, URL-encoded, is added to the module
 * link as the "barcode" parameter. That page opens in an embedded WebView whose client handles tel
 * links, links outside the domain and session renewal. The last value is kept across recreation so
 * the page reloads instead of rescanning. A slide-in module menu offers back, refresh and module
 * navigation. Touch gestures and the back key close the menu first.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

/**
 * Native barcode module (module code getApp_NativeBarscannerCode), started from the module menus
 * with extras ModuleName and ModuleSchemaLink (= APIHttpString + domain + "/" + module link).
 * Opens the camera scanner (BarcodeCaptureActivity) straight away and again on the Scan button;
 * each scanned value opens the module's link in this screen's web view with the value added as
 * query parameter "barcode" (ModuleSchemaLink + "?barcode=" or "&barcode=" + URL-encoded
 * Barcode.displayValue). The page is loaded with the session cookie of the login, like the main
 * web view; a redirect to the session renewal URL logs in again with the stored credentials.
 */
public class NativeBarcodeActivity extends PelvaRaActivity implements SimpleGestureFilter.SimpleGestureListener {

    private static String TAG = "NativeBarcodeActivity";
    /**
     * Request code passed to the capture screen; results carrying any other code are ignored.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    /**
     * Bundle key under which the last scanned value survives activity recreation.
     */
    private static final String LAST_VALUE_KEY = "lastBarcodeValueKey";

    private Context mContext;
    private Date lastOnActivityDate;
    private SimpleGestureFilter detector;

    private String moduleName, schemaLink;
    private String lastBarcodeValue = "";
    /**
     * Shared with the WebView; its lastAttemptedUrl is what a session renewal reloads.
     */
    private ModulePageWebViewClient mPageClient;

    private ProgressBar mSpinner;
    private WebView mWebView;
    private TextView mValueTextView;
    private TextView mHintTextView;
    private LinearLayout mMenuContainer;
    private Button mMenuBtn;
    private ModuleAdapter mModuleAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android M and later, the status bar takes the navigation colour. When the light style
        // is set, the light-status-bar flag is cleared so the icons show light on the coloured
        // bar. When it is not set, the flag is added for dark icons. Older versions use the
        // full-screen old theme instead.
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
        setContentView(R.layout.base_activity_native_barcode);

        mContext = this;
        detector = new SimpleGestureFilter(this, this);

        // A fresh instance still has a null date here, so creating the screen counts as user
        // activity for the application's timer.
        if (lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        // Defaults used when the intent has no extras. With an empty link, scans are shown on
        // screen but no page is loaded.
        moduleName = "Barcode";
        schemaLink = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("ModuleName")) {
                moduleName = extras.getString("ModuleName");
            }
            if (extras.containsKey("ModuleSchemaLink")) {
                schemaLink = extras.getString("ModuleSchemaLink");
                // Records this module's link as the current menu URL.
                UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
            }
        }

        // HEADING
        int headingTextColor = AppConfig.Instance(mContext).isApp_NavCommonUseLightStatusStyle() ? Color.WHITE : Color.BLACK;
        findViewById(R.id.nativebarcode_heading_layout).setBackgroundColor(AppConfig.Instance(mContext).getApp_NavBackgroundColor());
        TextView headingTextView = (TextView) findViewById(R.id.nativebarcode_heading_textview);
        headingTextView.setText(moduleName);
        headingTextView.setTextColor(headingTextColor);

        mSpinner = (ProgressBar) findViewById(R.id.nativebarcode_progressbar);
        // MULTIPLY tints the indeterminate spinner with the configured indicator colour.
        mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(mContext).getApp_IndicatorViewColor(), PorterDuff.Mode.MULTIPLY);
        mSpinner.setVisibility(View.INVISIBLE);

        mValueTextView = (TextView) findViewById(R.id.nativebarcode_value_textview);
        mHintTextView = (TextView) findViewById(R.id.nativebarcode_hint_textview);

        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        Button scanButton = (Button) findViewById(R.id.nativebarcode_scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An open menu is closed before the camera screen opens over it.
                if (mMenuContainer.getVisibility() == View.VISIBLE) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                }
                openScanner();
            }
        });

        // WEB VIEW
        mWebView = (WebView) findViewById(R.id.nativebarcode_webview);
        // The client gets the same spinner and WebView, so page loads show progress and a renewed
        // login can reload the page.
        mPageClient = new ModulePageWebViewClient(this, mWebView, mSpinner);
        mWebView.setWebViewClient(mPageClient);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript and DOM storage are enabled for the module's web pages.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // MENU
        mMenuContainer = (LinearLayout) findViewById(R.id.nativebarcode_menu_container);
        AppConfig.Instance(mContext).styleMenu(mMenuContainer, mContext);

        mMenuBtn = (Button) findViewById(R.id.nativebarcode_menu_button);
        mMenuBtn.setTypeface(font);
        mMenuBtn.setTextColor(headingTextColor);
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuContainer.getVisibility() == View.VISIBLE) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                } else {
                    // The adapter is refreshed just before the menu is shown, so its rows reflect
                    // any changes since the last time it was opened.
                    mModuleAdapter.notifyDataSetChanged();
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, true);
                }
            }
        });

        ListView menuListView = (ListView) findViewById(R.id.common_menu_listview);
        // The adapter gets its own copy of the module list, so changes to the singleton's list do
        // not alter the menu rows.
        ArrayList<ModuleData> moduleData = new ArrayList<ModuleData>(UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray());
        mModuleAdapter = new ModuleAdapter(mContext, moduleData);
        menuListView.setAdapter(mModuleAdapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                ModuleData module = (ModuleData) mModuleAdapter.getItem(position);
                // Switching to another module is left to the shared configuration helper.
                AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext, module);
            }
        });

        Button menuBackButton = (Button) findViewById(R.id.common_menu_back_button);
        menuBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                // Back closes the menu and then this screen, not the web history.
                finish();
            }
        });

        Button menuRefreshButton = (Button) findViewById(R.id.common_menu_refresh_button);
        menuRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                // Refresh reloads the page for the last scanned value; before any scan, it opens
                // the camera instead.
                if (lastBarcodeValue.length() > 0) {
                    openModuleLink(lastBarcodeValue);
                } else {
                    openScanner();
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

        // The message-centre entry is set up from the same module list as the menu rows.
        AppConfig.Instance(mContext).setupMenuForMessageCentre(mMenuContainer, mContext, moduleData);

        // After recreation, a saved value reloads its page. Recreation without a value opens
        // nothing, leaving the Scan button to start a scan. Only a first start opens the camera
        // automatically.
        if (savedInstanceState != null) {
            lastBarcodeValue = savedInstanceState.getString(LAST_VALUE_KEY, "");
        }
        if (lastBarcodeValue.length() > 0) {
            openModuleLink(lastBarcodeValue);
        } else if (savedInstanceState == null) {
            // the module is a scanner: go straight to the camera
            openScanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns to the front, this module's link is set again as the
        // current menu URL.
        if (schemaLink.length() > 0) {
            UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
        }
        // When analytics is enabled and a tracker exists, a screen view named after the module is
        // sent.
        if (AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()) {
            Tracker mTracker = ((Application_PoweredBy) getApplication()).getDefaultTracker();
            if (mTracker != null) {
                mTracker.setScreenName("Native Barcode " + moduleName + " - Android");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The value is put in before the superclass saves the state, so it is part of the saved
        // bundle.
        outState.putString(LAST_VALUE_KEY, lastBarcodeValue);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onUserInteraction() {
        Log.d(TAG, "onUserInteraction");
        // Every touch or key event renews the application's activity timestamp.
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the menu, then steps back through the web history, then closes this
        // screen when the stack size is above 1.
        if (mMenuContainer.getVisibility() == View.VISIBLE) {
            AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
        } else if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else if (stackSize() > 1) {
            finish();
        } else {
            // first screen of the task: go home instead of leaving the app empty
            Intent mainIntent = new Intent(this, MainActivity.class);
            // With only this screen left, the main screen starts in a cleared task instead of the
            // app closing.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of other requests have nothing to do with the scanner.
        if (requestCode != RC_BARCODE_CAPTURE) {
            return;
        }
        // A success without a barcode extra, or without a display value, changes nothing. A cancel
        // or failure only logs.
        if (resultCode == CommonStatusCodes.SUCCESS && data != null) {
            Barcode barcode = data.getParcelableExtra("Barcode");
            if (barcode != null && barcode.displayValue != null) {
                Log.d(TAG, "Barcode read: " + barcode.displayValue);
                openModuleLink(barcode.displayValue);
            }
        } else {
            Log.d(TAG, "No barcode captured, intent data is null");
        }
    }

    //----------------------------------------------------------------------------------------------
    //  SCAN + LINK
    //----------------------------------------------------------------------------------------------

    private void openScanner() {
        Intent intent = new Intent(mContext, BarcodeCaptureActivity.class);
        // The capture screen is asked for autofocus and no flash.
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        startActivityForResult(intent, RC_BARCODE_CAPTURE);
    }

    private void openModuleLink(String value) {
        // The value is stored and shown before any link check, so a scan with no link or no
        // network still appears on screen, and refresh retries it.
        lastBarcodeValue = value;
        mValueTextView.setText(value);
        mValueTextView.setVisibility(View.VISIBLE);
        mHintTextView.setVisibility(View.GONE);

        if (schemaLink.length() == 0) {
            return;
        }
        String fullUrlStr;
        try {
            // A link without a query gets "?barcode=", one with a query gets "&barcode=". For
            // example, "A B&1" on ".../scan" gives ".../scan?barcode=A+B%261".
            fullUrlStr = schemaLink + (schemaLink.contains("?") ? "&" : "?") + "barcode=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "encoding", e);
            return;
        }
        // Set before loading, even when offline, so a session renewal redirect reloads this
        // barcode page.
        mPageClient.lastAttemptedUrl = fullUrlStr;
        // Offline, the WebView keeps its current page and visibility.
        if (isConnected(mContext)) {
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadUrl(fullUrlStr);
        }
    }

    //----------------------------------------------------------------------------------------------
    //  GESTURES
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // The detector sees each touch first; the normal dispatch still runs, so gestures do not
        // consume touches.
        this.detector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {
        // Only an upward swipe while the menu is open has an effect: it closes the menu.
        if (direction == SimpleGestureFilter.SWIPE_UP && mMenuContainer.getVisibility() == View.VISIBLE) {
            AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
        }
    }

    /**
     * Double taps have no action here.
     */
    @Override
    public void onDoubleTap() {
    }

    /**
     * Pans have no action here.
     */
    @Override
    public void onPan(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    }

    @Override
    public void onLeftEdgeSwipe() {
        // The edge swipe finishes the screen only when swipe navigation is enabled and another
        // activity lies beneath it in the task.
        if (AppConfig.Instance(mContext).isApp_NavEnableSwipeNavigation() && !isTaskRoot()) {
            finish();
        }
    }
}
