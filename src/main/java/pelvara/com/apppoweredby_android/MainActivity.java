/*
 * Runs the app's main screen: a WebView with a slide-in module menu, a heading bar and routing to
 * native screens. onCreate styles the window, sets up the WebView with a chrome client that limits
 * permission prompts to the user's domain, builds the menu and a URL-to-heading map from the
 * stored module list, then loads the first plain web module. MyWebViewClient turns URLs that carry
 * marker paths into native actions. While offline it stores the navigation as a PendingAction on
 * UserSingleton, and onResume and onPageFinished replay it once a connection returns. Results from
 * the file chooser, the drawing screen and the barcode scanner come back through onActivityResult
 * and reach the page through the stored file callback or evaluateJavascript.
 */
package pelvara.com.apppoweredby_android;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.BitmapCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

/**
 * Also acts as the gesture listener for SimpleGestureFilter: every touch is passed to it in
 * dispatchTouchEvent, and it calls back onSwipe and onLeftEdgeSwipe.
 */
public class MainActivity extends PelvaRaActivity  implements SimpleGestureFilter.SimpleGestureListener{

    /**
     * Request code for the older single-file chooser path. Only the pre-Lollipop branch of
     * onActivityResult checks it, together with mUploadMessage.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    private static String  TAG = "MainActivity";
    private WebView mWebView;
    private Context mContext;
    private ProgressBar mSpinner;
    private Button mMenuBtn;
    private Button mTestButton;
    private Button mNavBackButton;
    private ModuleAdapter mModuleAdapter;
    private ListView mMenuListView;
    private LinearLayout mMenuContainer;
    private Button mWebBackButton;
    private Button mRefreshButton;
    /**
     * Set on every onPageStarted. refreshLoginUser reloads this URL after the session is renewed,
     * so it holds the last page that started loading, not the last URL that was tapped.
     */
    private String lastAttemptedUrl = "";
    private SimpleGestureFilter detector;
    /**
     * Stamped on create and in onUserInteraction, and passed to
     * Application_PoweredBy.onUserInteraction each time.
     */
    private Date lastOnActivityDate;
    /**
     * Maps a URL, or any substring a later URL will contain, to the heading shown for it. Because
     * TreeMap iterates in sorted key order, checkHeadingUrlTree picks the alphabetically first key
     * contained in the URL, not the longest one.
     */
    private TreeMap<String, String> headingTitleByUrl;
    private TextView headingTextView;

    @Override
    protected void  onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // On API 23 and above the status bar is coloured or made transparent here. Older versions
        // get a full-screen theme instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Window w = getWindow();

            // When not full screen, the bar takes the configured nav background colour.
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set, and the translucent flag cleared, for
            // setStatusBarColor to have any effect.
            if (!AppConfig.Instance(MainActivity.this).isApp_MainWebViewFullScreen()) {

                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(AppConfig.Instance(MainActivity.this).getApp_NavBackgroundColor());

            } else {

                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(Color.TRANSPARENT);

                // In full-screen mode the content is laid out under the transparent status bar.
                // LAYOUT_STABLE keeps the insets fixed while the bars show and hide.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }

            // Read-modify-write keeps the layout flags set just above. When the light-status
            // setting is on, LIGHT_STATUS_BAR is cleared, so the icons are drawn light. Otherwise
            // it is set, so they are drawn dark. changeStatusBarStyle uses the same mapping.
            int flags = w.getDecorView().getSystemUiVisibility();
            if (AppConfig.Instance(MainActivity.this).isApp_NavCommonUseLightStatusStyle()) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            w.getDecorView().setSystemUiVisibility(flags);

        } else {
            // Applied before setContentView so the inflated layout picks the theme up.
            setTheme(R.style.AppThemeOldFull);
        }

        setContentView(R.layout.base_activity_main);
        // Everything below passes mContext to AppConfig and UserSingleton, so it must be assigned
        // first.
        mContext = this;

        detector = new SimpleGestureFilter(MainActivity.this,this);

        RelativeLayout activity_main =  (RelativeLayout)findViewById(R.id.activity_main);
        checkPermissionLocation(mContext);

        // The field is null on every fresh creation, so the creation time is recorded as the first
        // interaction.
        if (lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        mSpinner =  (ProgressBar)findViewById(R.id.main_progressbar);
        // MULTIPLY tints the indeterminate drawable with the configured indicator colour.
        mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(mContext).getApp_IndicatorViewColor(), PorterDuff.Mode.MULTIPLY);

        headingTextView = (TextView) findViewById(R.id.main_heading_textview);
        // Created before any page can load, because the menu loop below and onPageStarted both
        // read and write this map.
        headingTitleByUrl = new TreeMap<String, String>();

        mWebView      = (WebView) findViewById(R.id.main_webview);
        // Every link navigation inside the WebView is routed through
        // MyWebViewClient.shouldOverrideUrlLoading.
        mWebView.setWebViewClient(new MyWebViewClient());

        WebSettings webSettings = mWebView.getSettings();
        // The evaluateJavascript calls later in this class (updateFieldImage, updateFieldData,
        // setTriggerData) need JavaScript enabled. File and content access let the WebView open
        // content URIs such as those returned by the file chooser.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setGeolocationEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                String currentDomain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
                Uri origin = request.getOrigin();
                String originHost = origin != null ? origin.getAuthority() : null;
                if (originHost != null && originHost.equals(currentDomain)) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            // A callback still pending from an earlier chooser is answered with null first, which
            // cancels that request, before the new one is stored.
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {

                if (MainActivity.this.uploadMessage != null) {
                    MainActivity.this.uploadMessage.onReceiveValue(null);
                    MainActivity.this.uploadMessage = null;
                }

                MainActivity.this.uploadMessage = filePathCallback;

                Log.d("Main WEb","mode for file chooser = " + fileChooserParams.getMode());

                String theAcceptType = "";
                String acceptTypes[] = fileChooserParams.getAcceptTypes();

                for (int index = 0; index < acceptTypes.length; index++) {
                    if ((acceptTypes[index] != null) && (acceptTypes[index].length() != 0)) {
                        theAcceptType += (theAcceptType.length() == 0 ? "" : ",") + acceptTypes[index];
                    }
                }

                if (theAcceptType.length() == 0) {
                    theAcceptType = "*/*";
                }

                Log.d("Main WEb","acceptType for file chooser = " + theAcceptType);

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType(theAcceptType.contains(",") ? "*/*" : theAcceptType);
                intent.putExtra(Intent.EXTRA_MIME_TYPES, theAcceptType.split(","));
                if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }

                try
                {
                    // The picked files come back in onActivityResult under REQUEST_SELECT_FILE and
                    // are delivered to uploadMessage there.
                    MainActivity.this.startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e)
                {
                    // Clearing the stored callback and returning false tells the WebView that no
                    // chooser was shown.
                    MainActivity.this.uploadMessage = null;
                    Toast.makeText(mContext.getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                String currentDomain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED || !currentDomain.equals(Uri.parse(origin).getAuthority())) {
                    callback.invoke(origin, false, false);
                } else {
                    callback.invoke(origin, true, true);
                }
            }
        });
        mMenuBtn = (Button)findViewById(R.id.main_menu_button);
        // Toggles the menu. Before opening, the adapter is notified so its rows are redrawn from
        // the current data.
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (mMenuContainer.getVisibility() == View.VISIBLE) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);
                } else {

                    mModuleAdapter.notifyDataSetChanged();
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,true);
                }
            }
        });

        // Assigned after the menu button's listener is installed. This works because that listener
        // reads it only on click.
        mMenuContainer = (LinearLayout)findViewById(R.id.main_menu_container);
        AppConfig.Instance(mContext).styleMenu(mMenuContainer,mContext);

        mWebBackButton = (Button)findViewById(R.id.common_menu_back_button);
        // Closes the menu, then steps back through the WebView history if there is any.
        mWebBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);
                if (mWebView.canGoBack()) {
                    animateWebBack(mWebView);
                }
            }
        });

        mRefreshButton = (Button)findViewById(R.id.common_menu_refresh_button);
        // Closes the menu and reloads the current page.
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);
                mWebView.reload();
            }
        });

        Button menuHeaderButton = (Button)findViewById(R.id.common_menu_header_close_button);
        menuHeaderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);
            }
        });

        mNavBackButton = (Button)findViewById(R.id.main_nav_back_button);
        // Starts hidden. onPageStarted and onPageFinished show it only while the WebView has
        // history and the show-back-button setting is on.
        mNavBackButton.setVisibility(View.INVISIBLE);
        mNavBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    animateWebBack(mWebView);
                }
            }
        });

        mMenuListView = (ListView)findViewById(R.id.common_menu_listview);
        // A copy of the singleton's module list, shared by the heading loop, the adapter and
        // setupMenuForMessageCentre.
        ArrayList<ModuleData> copiedArray = new ArrayList<ModuleData>(UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray());

        for (int index = 0; index < copiedArray.size(); index++) {
            ModuleData obj = copiedArray.get(index);
            if (obj.nativeModule == 0) {
                if (obj.isExternalLink == true) {
                    // external link (to another site)
                } else {
                    if (obj.customScreen > 0) {
                        // resolves to a screen with a custom ID
                    } else {
                        // normal dashboard links
                        if (obj.link.length() > 0) {
                            String fullUrlStr = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + obj.link;
                            String theTitleKept = obj.title;
                            headingTitleByUrl.put(fullUrlStr,theTitleKept);
                            fullUrlStr = Uri.parse(fullUrlStr).toString();
                            headingTitleByUrl.put(fullUrlStr,theTitleKept);
                        }
                    }
                }
            }
        }

        mModuleAdapter = new ModuleAdapter(mContext,copiedArray);
        mMenuListView.setAdapter(mModuleAdapter);
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {

                Log.d(TAG,"cliked on item " + position);

                AppConfig.Instance(MainActivity.this).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);

                ModuleData obj = (ModuleData) mModuleAdapter.getItem(position);
                Log.d(TAG, "link = " + obj.link);

                handleModuleNavigation(obj);

            }
        });

        // Loads only when online. Offline, the WebView stays empty until onResume sees no current
        // URL and tries again.
        loadWelcomePage();

        mTestButton = (Button) findViewById(R.id.main_testing_button);
        // This button logs out using the stored user id, JWT and domain. The logout module and the
        // /xxmobilesignoutxx URL go through the same steps.
        mTestButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG,"LOGOUT");
                LogoutCredentials cred = new LogoutCredentials();
                cred.userid = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
                cred.jwtkey = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();
                cred.domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
                cred.mContext = mContext;

                Log.d(TAG,"LOGOUT domain is " + cred.domain);
                AppConfig.Instance(mContext).logoutUser(cred);
            }
        });

        // Styling runs last, once every view has been found and the menu adapter attached.
        AppConfig.Instance(mContext).styleMainScreen(activity_main,mContext);
        AppConfig.Instance(mContext).setupMenuForMessageCentre(mMenuContainer,mContext,copiedArray);
    }

    @Override
    public void onResume() {
        super.onResume();

        // There are three cases. With no page yet, the welcome page loads. With a pending action
        // left from an offline tap, it is replayed if now online. Otherwise the current URL is
        // recorded, and the forced home view may fire.
        PendingAction pendingAction = UserSingleton.Instance(mContext.getApplicationContext()).getPendingAction();
        String currentUrlStr = mWebView.getUrl();

        if (currentUrlStr == null || currentUrlStr.length() == 0) {
            loadWelcomePage();
        } else {

            if (pendingAction != null) {

                // While still offline the pending action stays stored, to be tried again on the
                // next resume or page finish.
                if (isConnected(mContext)) {
                    if (pendingAction.isAnExternalLink == true) {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingAction.fullUrlStr));
                        startActivity(browserIntent);
                        // Cleared after it fires, so each pending action runs once.
                        UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(null);

                    } else {

                        mWebView.loadUrl(pendingAction.fullUrlStr);
                        UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(pendingAction.fullUrlStr);
                        UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(null);
                    }
                }

            } else {

                UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(currentUrlStr);

                // The interval is in seconds and its fractional part is dropped. With an interval
                // of 3600 and a last login two hours ago, 7,200,000 ms exceeds 3,600,000 ms, so
                // the login time is reset and the first module opens. With no recorded last login,
                // nothing happens.
                if (AppConfig.Instance(mContext).isApp_ForcedHomeViewEnabled()) {
                    Date lastLoginDate = UserSingleton.Instance(mContext.getApplicationContext()).getLastLogin();
                    long now = new Date().getTime();
                    
                    if (lastLoginDate != null) {
                        if ((now - lastLoginDate.getTime()) > (Double.valueOf(AppConfig.Instance(mContext).getApp_ForcedHomeViewInterval()).longValue() * 1000L)) {
                            UserSingleton.Instance(mContext.getApplicationContext()).setLastLogin();
                            loadForcedHomeScreen();
                        }
                    }
                }
            }
        }

        // Runs on every resume so the menu's user details reflect any relogin done elsewhere.
        AppConfig.Instance(mContext).setMenuUserDetails(mMenuContainer,mContext);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Back walks the WebView history. On the first page it finishes the activity. Returning true
     * stops the default back handling from also running.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (mWebView.canGoBack()) {
                animateWebBack(mWebView);

            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Two file request codes are accepted. On API 21 and above only REQUEST_SELECT_FILE (from
        // onShowFileChooser) is answered. Below that only FILECHOOSER_RESULTCODE is answered,
        // through mUploadMessage.
        if (requestCode == FILECHOOSER_RESULTCODE || requestCode == REQUEST_SELECT_FILE) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(requestCode == REQUEST_SELECT_FILE) {

                    Log.d("Main WEb","uploadMessage = "+ uploadMessage);

                    Uri[] results = null;
                    // A cancelled picker or a missing intent leaves results null, which the
                    // WebView treats as cancellation. The callback is still answered below.
                    if (intent != null && resultCode == RESULT_OK) {

                        // A multi-select result arrives as ClipData with one Uri per item, so
                        // picking two files gives an array of length 2. A single pick arrives in
                        // getData instead.
                        ClipData mClipData = intent.getClipData();
                        if (mClipData != null) {
                             results = new Uri[intent.getClipData().getItemCount()];
                            for(int i = 0; i < intent.getClipData().getItemCount(); i++) {
                                ClipData.Item item = intent.getClipData().getItemAt(i);
                                Uri mUri = item.getUri();
                                Log.d("Main WEb","file url = "+ mUri.toString());
                                results[i] = mUri;
                            }
                        } else {
                            Uri mUri = intent.getData();
                            Log.d("Main WEb","file url = "+ mUri);
                            results = mUri == null ? null : new Uri[]{mUri};
                        }
                    }

                    // Returns without doing anything if no callback is waiting.
                    if (uploadMessage == null) {
                        return;
                    }

                    uploadMessage.onReceiveValue(results);
                    // Cleared so that the next onShowFileChooser does not cancel a request that is
                    // already finished.
                    uploadMessage = null;
                }

            } else {

                if (requestCode == FILECHOOSER_RESULTCODE) {

                    if (null == mUploadMessage) {
                        return;
                    }

                    Uri result = null;
                    if (intent != null && resultCode == RESULT_OK) {

                        result = intent.getData();
                    }

                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;

                } else {
                    // On old APIs a REQUEST_SELECT_FILE result cannot be delivered, so the user
                    // only sees this toast.
                    Toast.makeText(mContext.getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
                }

            }
        }

        // The drawing screen returns the name of a file in app-private storage under "image" and
        // the page field reference under "ref". Both must be present for the page to be updated.
        if (requestCode == RC_DRAWING) {
            if (resultCode == DrawingActivity.RESULT_DRAWING_CANCELLED) {
                Log.d(TAG,"WAS CANCELLED");
            } else if (resultCode == DrawingActivity.RESULT_DRAWING_DONE) {
                Log.d(TAG,"DONE WAS PRESSED");

                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Bitmap theBitmap = null;
                    String theFile = bundle.getString("image", "");
                    if (theFile.length() > 0) {
                        try {
                            FileInputStream is = openFileInput(theFile);
                            // A decode or I/O failure is only logged. theBitmap then stays null
                            // and the update below is skipped.
                            theBitmap = BitmapFactory.decodeStream(is);
                            is.close();
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }

                    String theRef = bundle.getString("ref", "");

                    if (theBitmap != null && theRef.length() > 0) {
                        // The allocation size is computed only for the log line.
                        int bitmapSize = BitmapCompat.getAllocationByteCount(theBitmap);
                        Log.d(TAG,"WE HAVE A BITMAP AND REF. The size is " + bitmapSize + " bytes");

                        // convert to base 64
                        Utils util = new Utils();
                        // The bitmap is recycled right after encoding to free its pixel memory, so
                        // it must not be touched after this point.
                        String encoded = util.convertToBase64(theBitmap);
                        theBitmap.recycle();

                        Log.d(TAG,"java = " + encoded);

                        try {
                            // Base64 can contain '+', '/' and '='. URL-encoding turns these into
                            // %2B, %2F and %3D inside the single-quoted JS string. theRef is
                            // inserted as it is.
                            final String retFunction = "updateFieldImage('" + theRef + "','" + URLEncoder.encode(encoded, "UTF-8") + "');";
                            // evaluateJavascript must be called on the UI thread. runOnUiThread
                            // runs the block at once if already on it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.evaluateJavascript(retFunction, new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            Log.d(TAG,"updateFieldImage = " + s);
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // The scanned value is sent to the page's updateFieldData together with the field id taken
        // from the /xxopenscannerxx URL.
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (intent != null) {
                    Barcode barcode = intent.getParcelableExtra("Barcode");
                    Log.d(TAG, "Barcode read: " + barcode.displayValue);

                    // The leading "" turns a null displayValue into the text "null".
                    String barcodeStr = "" + barcode.displayValue;
                    // Backslashes are doubled before quotes are escaped. Doing it the other way
                    // would double the backslash just added in front of each quote. For example,
                    // it's\ becomes it\'s\\.
                    barcodeStr = barcodeStr.replace("\\","\\\\").replace("'","\\'");
                    final String retFunction = "updateFieldData('" + barcodeStr + "','" + currentBarScannerReferenceID + "')";

                    mWebView.evaluateJavascript(retFunction, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d(TAG,"updateFieldData = " + s);
                        }
                    });
                } else {
                    Log.d(TAG, "No barcode captured, intent data is null");
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        /*
         * Call onTouchEvent of SimpleGestureFilter class
         */
        this.detector.onTouchEvent(ev);
        // The detector sees every touch before normal dispatch, so swipes are noticed even when
        // the WebView consumes the event.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onSwipe(int direction) {
        // this swipe direction closes an open menu
        if (direction == SimpleGestureFilter.SWIPE_UP && mMenuContainer.getVisibility() == View.VISIBLE) {
            // Only an upward swipe acts here, and only while the menu is open: it closes the menu.
            AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);
        }
    }

    @Override
    public void onDoubleTap() {
    }

    @Override
    public void onPan(MotionEvent e1, MotionEvent e2, float distanceX,
                      float distanceY) {
    }


    /**
     * Behaves like back when swipe navigation is enabled. At the start of history the activity
     * finishes only if it is not the task root, so a swipe does not close the last screen of the
     * task.
     */
    @Override
    public void onLeftEdgeSwipe() {
        Log.d("onLeftEdgeSwipe","EDGE ************************");

        if (AppConfig.Instance(mContext).isApp_NavEnableSwipeNavigation()) {
            if (mWebView.canGoBack()) {
                animateWebBack(mWebView);

            } else {
                if (!isTaskRoot()) {
                    finish();
                }
            }
        }
    }

    // ==================================================================================
    // ==================================================================================
    // private methods
    // ==================================================================================
    // ==================================================================================

    private class MyWebViewClient extends WebViewClient {

        /**
         * Returning true means this code handled the URL and the WebView does not load it.
         * Returning false lets the WebView load it. Checks run in this order: tel links,
         * onboarding, marker paths (matched anywhere in the URL through contains), document
         * extensions, then domain, drawing, session renewal, preview, offline and external-domain
         * handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {

            Log.d(TAG,"shouldOverrideUrlLoading url = " + urlStr);

            // Uses contains, not a scheme check, so a URL with "tel:" anywhere in it, such as in a
            // query value, also opens the dialer.
            if (urlStr.contains("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(urlStr));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no dialer on this device (a tablet): the page stays
                }
                return true;
            } else {

                if (AppConfig.Instance(mContext).isApp_OnBoardingEnabled()) {
                    // Only recognised while onboarding is enabled. Otherwise the URL falls through
                    // to the later checks.
                    if (urlStr.contains("/xxopenonboardingxx")) {
                        Intent i = new Intent(mContext,OnboardingActivity.class);
                        i.putExtra("nav_id",0);
                        mContext.startActivity(i);
                        return true;
                    }
                }

                if (urlStr.contains("/xxcustomscreenxx")) {

                    // AppConfig parses the URL itself to choose the custom screen.
                    AppConfig.Instance(mContext).handleCustomScreenUrlNavigation(urlStr);
                    return true;

                } else if (urlStr.contains("/xxopenscannerxx")) {

                    // Reset first, so a scan opened without a fieldid parameter does not send its
                    // result to the previous field.
                    currentBarScannerReferenceID = "";
                    Uri barcodeUri = Uri.parse(urlStr);
                    String fieldID = barcodeUri.getQueryParameter("fieldid");
                    if (fieldID != null) {
                        currentBarScannerReferenceID = fieldID;
                    }

                    Intent intent = new Intent(mContext, BarcodeCaptureActivity.class);
                    intent.putExtra("AutoFocus", true);
                    intent.putExtra("UseFlash", false);
                    startActivityForResult(intent, RC_BARCODE_CAPTURE);
                    return true;
                } else if (urlStr.contains("/xxdirectionsxx")) {

                    // Both lat and lng are needed. If either is missing or empty the URL is still
                    // swallowed, with no action.
                    Uri directionsUri = Uri.parse(urlStr);
                    String latStr = directionsUri.getQueryParameter("lat");
                    if (latStr == null) {latStr = "";}
                    String lngStr = directionsUri.getQueryParameter("lng");
                    if (lngStr == null) {lngStr = "";}

                    if (latStr.length() > 0 && lngStr.length() > 0) {
                        // Create a gmmIntentUri Uri from the intent query string
                        String intentQuery = "google.navigation:q=" + latStr + "," + lngStr;
                        Uri gmapsLocation = Uri.parse(intentQuery);

                        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmapsLocation);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    }

                    return true;
                } else if (urlStr.contains("/xxchangestatusbarcolorxx")) {

                    // "light" or "dark" picks the status icon style. Any other non-empty value
                    // resets it to the configured default in changeStatusBarStyle.
                    Uri themeUri = Uri.parse(urlStr);
                    String theTheme = themeUri.getQueryParameter("theme");
                    if (theTheme == null) {
                        theTheme = "";
                    }

                    if (theTheme.length() > 0) {
                        changeStatusBarStyle(theTheme);
                    }

                    return true;
                } else if (urlStr.contains("/xxmobilesignoutxx")) {

                    // Uses the same logout credentials as the menu logout and the logout button.
                    LogoutCredentials cred = new LogoutCredentials();
                    cred.userid = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
                    cred.jwtkey = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();
                    cred.domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
                    cred.mContext = mContext;

                    Log.d(TAG,"LOGOUT domain is " + cred.domain);
                    AppConfig.Instance(mContext).logoutUser(cred);
                    return true;

                } else if (urlStr.contains("/xxmobilebacknavxx")) {

                    finish();
                    return true;

                } else if (urlStr.contains("/xxsirishortcutsetupxx")) {
                    // Swallowed without any action.
                    return true;
                } else if (urlStr.contains("/xxxtriggerxxx")) {

                    // Runs the trigger only if the identifier names a known trigger shortcut and
                    // the last matching shortcut object is non-empty.
                    Uri theUri = Uri.parse(urlStr);
                    String identifierStr = theUri.getQueryParameter("identifier");
                    if (identifierStr == null) {
                        identifierStr = "";
                    }

                    if (identifierStr.length() > 0) {
                        if (AppConfig.Instance(mContext).checkIfShortcutIsATrigger(identifierStr)) {
                            JSONObject shortcutObject = AppConfig.Instance(mContext).getLastShortcutWithIdentifier(identifierStr);
                            if (shortcutObject != null && shortcutObject.length() > 0) {
                                AppConfig.Instance(mContext).handleTrigger(mContext,shortcutObject,false,false,mSpinner);
                            }
                        }
                    }
                    return true;
                } else if (urlStr.contains("/xxxrequesttriggerdataxxx")) {
                    // All triggers are serialised and the single quotes escaped, so the text fits
                    // inside the '...' literal passed to the page's setTriggerData.
                    String stringToReturn = "" + AppConfig.Instance(mContext).getAllTriggers().toString();

                    stringToReturn = stringToReturn.replace("'","\\'");
                    final String retFunction = "setTriggerData('2','" + stringToReturn + "','0')";

                    mWebView.evaluateJavascript(retFunction, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d(TAG,"setTriggerData = " + s);
                        }
                    });

                    return true;
                } else if (urlStr.contains("/xxupdatebadgexx")) {

                    // A missing or non-numeric badge counts as 0 and clears the launcher badge.
                    // "5" sets the badge to 5.
                    Uri theUri = Uri.parse(urlStr);

                    String theBadge = theUri.getQueryParameter("badge");

                    if (theBadge == null) {
                        theBadge = "0";
                    }

                    Integer actualBadge = 0;

                    try {
                        actualBadge = Integer.valueOf(theBadge);
                    } catch (NumberFormatException e) {
                    }

                    if (actualBadge > 0) {
                        ShortcutBadger.applyCount(mContext, actualBadge);
                    } else {
                        ShortcutBadger.removeCount(mContext);
                    }

                    // An optional page_title replaces the heading and is remembered for this URL
                    // in both raw and Uri-normalised form.
                    String theTitleOverridden = theUri.getQueryParameter("page_title");
                    if (theTitleOverridden != null) {
                        headingTextView.setText(theTitleOverridden);
                        headingTitleByUrl.put(urlStr, theTitleOverridden);
                        String rawStr = Uri.parse(urlStr).toString();
                        headingTitleByUrl.put(rawStr, theTitleOverridden);
                    }

                    return true;
                } else if (urlStr.contains("xxexternalcatchmexx")) {
                    String parsedUrl = urlStr.replace("xxexternalcatchmexx","");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(parsedUrl));
                    startActivity(browserIntent);
                    return true;
                }

                // documents and images are opened with an external viewer
                String extension = MimeTypeMap.getFileExtensionFromUrl(urlStr);
                if (extension.length() > 0) {
                    Log.d(TAG,"extension = " + extension);
                    if (extension.equalsIgnoreCase("pdf") ||
                            extension.equalsIgnoreCase("xls") ||
                            extension.equalsIgnoreCase("doc") ||
                            extension.equalsIgnoreCase("xlsx") ||
                            extension.equalsIgnoreCase("docx") ||
                            extension.equalsIgnoreCase("png") ||
                            extension.equalsIgnoreCase("jpg") ||
                            extension.equalsIgnoreCase("gif") ||
                            extension.equalsIgnoreCase("jpeg")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(urlStr),MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                        Intent chooser = Intent.createChooser(intent, "Open with");
                        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(chooser);
                        return true;
                    }
                }

                // "In domain" means the URL's authority exactly equals the stored domain.
                String currentDomain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
                String urlHost = Uri.parse(urlStr).getAuthority();
                boolean isInDomain = urlHost != null && urlHost.equals(currentDomain);

                boolean preview = false;
                // Here the renewal marker is checked on every URL. In onPageStarted it is checked
                // only for in-domain URLs.
                boolean needsSessionRenewal = urlStr.contains(AppConfig.Instance(mContext).getApp_MainSessionRenewalCatch());

                if (isInDomain) {
                    // Matches only "?preview", so preview counts only when it is the first query
                    // parameter. "&preview" does not count.
                    preview =  urlStr.contains("?preview");// check if it is a preview

                    // The drawing screen opens only for in-domain URLs that carry a ref. The URL
                    // is consumed either way.
                    if (urlStr.contains("/xxxopendrawingxxx")) {

                        Uri drawingUri = Uri.parse(urlStr);

                        String theDesc = drawingUri.getQueryParameter("desc");
                        if (theDesc == null) {theDesc = "";}

                        String theType =  drawingUri.getQueryParameter("type");
                        if (theType == null) {theType = "";}

                        String theRef = drawingUri.getQueryParameter("ref");
                        if (theRef == null) {theRef = "";}

                        if (theRef.length() > 0) {
                            Intent intent = new Intent(MainActivity.this, DrawingActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("ref",theRef);
                            intent.putExtra("desc",theDesc);
                            intent.putExtra("type",theType);

                            startActivityForResult(intent, RC_DRAWING);

                        }
                        return true;
                    } else {

                        // The heading is updated already at navigation time, before the page
                        // starts loading.
                        if (!needsSessionRenewal && !preview) {
                            checkHeadingUrlTree(urlStr);
                        }
                    }

                }

                // Online, a renewal URL starts a relogin instead of loading. refreshLoginUser then
                // reloads lastAttemptedUrl, the last page that started, because this URL never
                // starts.
                if (PelvaRaActivity.isConnected(mContext)) {

                    if (needsSessionRenewal == true) {
                        UserCredentials cred = UserSingleton.Instance(mContext.getApplicationContext()).getUserCredentials();
                        refreshLoginUser(cred);
                        return true;
                    }

                    if (isInDomain) {
                        if (preview == true) {
                            Log.d(TAG, "IS A PREVIEW");
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                            startActivity(browserIntent);
                            return true;
                        }
                    }
                } else {

                    // Offline, any URL that gets this far is stored as the pending action and not
                    // loaded. It is marked external when outside the domain. A newer tap replaces
                    // an older pending action.
                    PendingAction pendingAction = new PendingAction();
                    pendingAction.isAnExternalLink = !isInDomain;
                    pendingAction.fullUrlStr = urlStr;

                    UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(pendingAction);
                    return true;
                }

                // An online URL outside the domain goes to the external browser when the config
                // asks for it. Otherwise it falls through and loads in the WebView.
                if (!isInDomain) {
                    if (AppConfig.Instance(mContext).isApp_MainWhenNotInDomainLoadExternally()) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                        startActivity(browserIntent);
                        return true;
                    }
                }

            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String urlStr) {
            CookieManager cookieManager = CookieManager.getInstance();
            String mCookiez = cookieManager.getCookie(urlStr);

            // Hidden on every finish, whether or not onPageStarted showed it.
            mSpinner.setVisibility(View.INVISIBLE);

            // Replays an offline navigation the same way onResume does. Unlike there, the in-app
            // branch does not update the current menu URL.
            PendingAction pendingAction = UserSingleton.Instance(mContext.getApplicationContext()).getPendingAction();

            if (pendingAction != null) {

                if (isConnected(mContext)) {
                    if (pendingAction.isAnExternalLink == true) {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingAction.fullUrlStr));
                        startActivity(browserIntent);
                        UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(null);

                    } else {

                        mWebView.loadUrl(pendingAction.fullUrlStr);
                        UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(null);
                    }
                }
            }

            if (AppConfig.Instance(mContext).isApp_NavShowBackButton()) {
                if (mWebView.canGoBack()) {
                    mNavBackButton.setVisibility(View.VISIBLE);
                } else {
                    mNavBackButton.setVisibility(View.INVISIBLE);
                }
            }

            if (AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()) {
                // analytics
                Tracker tracker = ((Application_PoweredBy) getApplication()).getDefaultTracker();

                if (tracker != null) {
                    String lastSection = Uri.parse(urlStr).getLastPathSegment();

                    if (lastSection == null) {
                        lastSection = "" + urlStr;
                    }

                    String category = "main_screen_android";
                    String action = lastSection;
                    String label = urlStr.toLowerCase();

                    label = label.replace("http://","");
                    label = label.replace("https://","");

                    int paramStart = label.indexOf("?");
                    if (paramStart >= 0) {
                        label = label.substring(0, paramStart);
                    }

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .build());
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String urlStr, Bitmap favicon) {

            Log.d(TAG,"onPageStarted url = " + urlStr);

            // Records every started load, redirects included, for refreshLoginUser to reload after
            // a relogin.
            lastAttemptedUrl = urlStr;

            CookieManager cookieManager = CookieManager.getInstance();
            String mCookiez = cookieManager.getCookie(urlStr);

            // Shown only when native spinners are enabled. onPageFinished hides it
            // unconditionally.
            if (AppConfig.Instance(mContext).isApp_WebViewsUseNativeSpinners()) {
                mSpinner.setVisibility(View.VISIBLE);
            }


            String currentDomain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
            String urlHost = Uri.parse(urlStr).getAuthority();
            boolean isInDomain = urlHost != null && urlHost.equals(currentDomain);

            boolean needsSessionRenewal = false;
            boolean preview = false;

            // The renewal and preview flags are computed only for in-domain URLs. Outside URLs
            // therefore always go through the heading check.
            if (isInDomain) {
                needsSessionRenewal = urlStr.contains(AppConfig.Instance(mContext).getApp_MainSessionRenewalCatch());
                preview =  urlStr.contains("?preview");// check if it is a preview
                if (preview == true) {
                    Log.d(TAG,"IS A PREVIEW");
                }
            }

            if (AppConfig.Instance(mContext).isApp_NavShowBackButton()) {
                if (mWebView.canGoBack()) {
                    mNavBackButton.setVisibility(View.VISIBLE);
                } else {
                    mNavBackButton.setVisibility(View.INVISIBLE);
                }
            }

            if (!needsSessionRenewal && !preview) {

                checkHeadingUrlTree(urlStr);
            }
        }

        /**
         * Leaves the decision to WebViewClient's default handling, which cancels the load.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view,handler,error);
        }
    }

    /**
     * With back animation on, the view slides out to the right over 200 ms, then slides in from
     * the left over another 200 ms while goBack runs. The width is read at each step. With
     * animation off it just goes back.
     */
    private void animateWebBack(final WebView v) {

        if(AppConfig.Instance(mContext).isApp_MainWebViewAnimatesBackNav()) {

            ObjectAnimator anim = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, 0, v.getWidth());
            anim.setDuration(200);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    ObjectAnimator anim = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, -v.getWidth(), 0);
                    anim.setDuration(200);
                    anim.start();
                    mWebView.goBack();
                }
            });

            anim.start();
        } else {
            mWebView.goBack();
        }
    }

    /**
     * Priority order is custom screen first, then native module codes, then web link. A native
     * code that matches none of the configured codes does nothing. Each native screen receives the
     * module title and its full URL with CLEAR_TOP, after the URL is recorded as the current menu
     * URL.
     */
    private void handleModuleNavigation(ModuleData obj) {

        if (obj.customScreen > 0) {

            // Non-web screens are left to AppConfig, which receives the whole module.
            AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext,obj);

        } else {
            if (obj.nativeModule > 0) {

                if (obj.nativeModule == AppConfig.Instance(mContext).getApp_NativeListCode()) {

                    String fullUrlStr = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + obj.link;
                    UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(fullUrlStr);

                    Intent intent = new Intent(MainActivity.this, NativeListActivity.class);
                    intent.putExtra("ModuleName", obj.title);
                    intent.putExtra("ModuleSchemaLink",fullUrlStr);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.this.startActivity(intent);

                } else if (obj.nativeModule == AppConfig.Instance(mContext).getApp_NativeLocationCode()) {

                    String fullUrlStr = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + obj.link;
                    UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(fullUrlStr);

                    Intent intent = new Intent(MainActivity.this, LocationListActivity.class);
                    intent.putExtra("ModuleName", obj.title);
                    intent.putExtra("ModuleSchemaLink",fullUrlStr);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.this.startActivity(intent);

                } else if (obj.nativeModule == AppConfig.Instance(mContext).getApp_NativeGridCode()) {

                    String fullUrlStr = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + obj.link;
                    UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(fullUrlStr);

                    Intent intent = new Intent(MainActivity.this, NativeGridviewActivity.class);
                    intent.putExtra("ModuleName", obj.title);
                    intent.putExtra("ModuleSchemaLink",fullUrlStr);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.this.startActivity(intent);

                } else if (obj.nativeModule == AppConfig.Instance(mContext).getApp_NativeBarscannerCode()) {

                    String fullUrlStr = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + obj.link;
                    UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(fullUrlStr);

                    Intent intent = new Intent(MainActivity.this, NativeBarcodeActivity.class);
                    intent.putExtra("ModuleName", obj.title);
                    intent.putExtra("ModuleSchemaLink",fullUrlStr);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.this.startActivity(intent);

                } else if (obj.nativeModule == AppConfig.Instance(mContext).getApp_NativeLogoutCode()) {

                    Log.d(TAG,"LOGOUT");
                    LogoutCredentials cred = new LogoutCredentials();
                    cred.userid = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
                    cred.jwtkey = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();
                    cred.domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
                    cred.mContext = mContext;

                    Log.d(TAG,"LOGOUT domain is " + cred.domain);
                    AppConfig.Instance(mContext).logoutUser(cred);

                } else if (obj.nativeModule == AppConfig.Instance(mContext).getApp_NativeNumberScannerCode()) {

                    String fullUrlStr = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + obj.link;
                    UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(fullUrlStr);

                    Intent intent = new Intent(MainActivity.this, NativeNumberScannerActivity.class);
                    intent.putExtra("ModuleName", obj.title);
                    intent.putExtra("ModuleSchemaLink",fullUrlStr);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.this.startActivity(intent);

                } else if (obj.nativeModule == AppConfig.Instance(mContext).getApp_NativeListItCode()) {

                    String fullUrlStr = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + obj.link;
                    UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(fullUrlStr);

                    Intent intent = new Intent(MainActivity.this, NativeListItActivity.class);
                    intent.putExtra("ModuleName", obj.title);
                    intent.putExtra("ModuleSchemaLink",fullUrlStr);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.this.startActivity(intent);

                } else if (obj.nativeModule == AppConfig.Instance(mContext).getApp_NativeMessageCentreCode()) {

                    String fullUrlStr = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + obj.link;
                    UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(fullUrlStr);

                    Intent intent = new Intent(MainActivity.this, NativeMessageSendToActivity.class);
                    intent.putExtra("ModuleName", obj.title);
                    intent.putExtra("ModuleSchemaLink",fullUrlStr);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.this.startActivity(intent);

                }
            } else {


                // An external link opens its raw link in the browser. Any other module loads its
                // prefix, domain and link in the WebView.
                if (PelvaRaActivity.isConnected(mContext)) {
                    if (obj.isExternalLink == true) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(obj.link));
                        startActivity(browserIntent);
                    } else {

                        String fullUrlStr = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + obj.link;
                        mWebView.loadUrl(fullUrlStr);
                    }
                } else {

                    // Offline, the target is stored as a pending action in the same form it would
                    // have been opened in, for onResume or onPageFinished to run later.
                    PendingAction pendingAction = new PendingAction();
                    pendingAction.isAnExternalLink = obj.isExternalLink;

                    if (pendingAction.isAnExternalLink == true) {
                        // an external link
                        pendingAction.fullUrlStr = obj.link;
                    } else {

                        pendingAction.fullUrlStr = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + obj.link;
                    }

                    UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(pendingAction);
                }
            }
        }
    }



    /**
     * Writes the bitmap as a PNG to the public Pictures/saved_images folder, under a random name
     * between Image-0 and Image-9999. An existing file with the same name is replaced. PNG is
     * lossless, so the quality value of 100 has no effect. Writing there needs the storage
     * permissions asked for in askPermissions.
     */
    private void SaveImage(Bitmap finalBitmap) {

        String root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
        File myDir = new File(root + "/saved_images");
        myDir.mkdirs();
        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fname = "Image-"+ n +".png";
        File file = new File (myDir, fname);
        if (file.exists ()) file.delete ();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The media scan makes the new file visible to gallery apps. The callback only logs the
        // resulting path and Uri.
        MediaScannerConnection.scanFile(this, new String[] { file.toString() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    /**
     * Does nothing while offline. Otherwise it loads the first module that is not native, not
     * external and has no custom screen. Unlike the heading loop in onCreate, an empty link is not
     * skipped, so such a module loads the domain root followed by "/".
     */
    private void loadWelcomePage() {

        Log.d("Main","loadWelcomePage ************************");


        if (isConnected(mContext)) {

            ArrayList<ModuleData> copiedArray = new ArrayList<ModuleData>(UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray());

            for (int index = 0; index < copiedArray.size(); index++) {
                ModuleData obj = copiedArray.get(index);
                if (obj.nativeModule == 0) {
                    if (obj.isExternalLink == true) {
                        // do nothing
                    } else {
                        if (obj.customScreen > 0) {
                            // do nothing
                        } else {
                            String fullUrlStr = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + obj.link;
                            UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(fullUrlStr);

                            Log.d("Main","FOUND ************************");
                            mWebView.loadUrl(fullUrlStr);

                            // Stops at the first match, so only one page is loaded.
                            break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Opens the first module of any kind through handleModuleNavigation, so a native or external
     * module can serve as the home screen. An empty module list does nothing.
     */
    private void loadForcedHomeScreen() {
        ArrayList<ModuleData> copiedArray = new ArrayList<ModuleData>(UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray());

        if (copiedArray.size() > 0) {
            handleModuleNavigation(copiedArray.get(0));
        }
    }

    /**
     * Android calls this for every key, touch or trackball event dispatched to the activity, so
     * the stamp tracks the latest user activity.
     */
    @Override
    public void onUserInteraction()
    {
        Log.d(TAG,"onUserInteraction");

        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    protected boolean shouldAskPermissions() {
        // True from API 23, when storage permissions are granted at runtime.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @TargetApi(23)
    protected void askPermissions() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        int requestCode = 200;
        // Requests storage read and write permissions under request code 200.
        requestPermissions(permissions, requestCode);
    }

    /**
     * Logs in again with the stored credentials. On success it stores the new session values,
     * reloads lastAttemptedUrl and refreshes the menu's user details. On failure nothing changes.
     */
    public void refreshLoginUser(UserCredentials cred) {
        LoginTask loginTask = new LoginTask() {

            @Override
            protected void onPostExecute(LoginResponseResult result) {

                if (result.succeeded) {

                    if (result.requiresLocationPermissions) {
                        // The new login may require location, so the location permission check
                        // runs again.
                        checkPermissionLocation(mContext);
                    }

                    UserSingleton.Instance(mContext.getApplicationContext()).setLoginValues(result.userName,result.cred.domain,result.cred.password,result.firstName,result.lastName,result.modules,result.rawModules,result.userid,result.jwt,result.picture,result.email);

                    mWebView.loadUrl(lastAttemptedUrl);

                    AppConfig.Instance(mContext).setMenuUserDetails(mMenuContainer,mContext);

                }
            }
        };

        loginTask.execute(cred);
    }

    private boolean checkHeadingUrlTree(String urlStr) {

        Log.d(TAG, "url = " + urlStr);

        boolean hasMatch = false;

        for (Map.Entry<String,String> currentEntry : headingTitleByUrl.entrySet()) {

            String key = currentEntry.getKey();
            Log.d(TAG, "key = " + key);

            String val = currentEntry.getValue();
            Log.d(TAG, "val = " + val);

            if (urlStr.contains(key)) {
                hasMatch = true;
                setNavHeadingTitle(val, urlStr);
                break;
            }
        }

        if (hasMatch == false) {
            // last resort. keep the webview title and use the URL as an identifier
            if (headingTextView.getText().toString().length() > 0) {

                headingTitleByUrl.put(urlStr,headingTextView.getText().toString());
            }
        }

        // Callers in this file ignore the returned value.
        return hasMatch;
    }

    /**
     * Besides setting the text, it records the URL as the current menu URL and redraws the menu
     * adapter with it.
     */
    private void setNavHeadingTitle(String theHeading, String theUrl) {
        headingTextView.setText(theHeading);

        UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(theUrl);
        mModuleAdapter.notifyDataSetChanged();
    }

    /**
     * "light" and "dark" override the configured default, and any other value keeps it. As in
     * onCreate, light mode clears LIGHT_STATUS_BAR. Below API 23 nothing changes.
     */
    private void changeStatusBarStyle(String theTheme) {

        boolean shouldUseLightMode = AppConfig.Instance(MainActivity.this).isApp_NavCommonUseLightStatusStyle();
        if (theTheme.equalsIgnoreCase("light")) {
            shouldUseLightMode = true;
        } else if (theTheme.equalsIgnoreCase("dark")) {
            shouldUseLightMode = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Window w = getWindow();

            int flags = w.getDecorView().getSystemUiVisibility();

            if (shouldUseLightMode) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }

            w.getDecorView().setSystemUiVisibility(flags);
        }


    }

    /**
     * Callback for the older chooser path. onActivityResult answers it once and clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * The file chooser callback now waiting, set in onShowFileChooser. It must be answered exactly
     * once, either with results in onActivityResult or with null when a new chooser replaces it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Request code for onShowFileChooser's picker. onActivityResult answers it only on API 21 and
     * above.
     */
    public static final int REQUEST_SELECT_FILE = 100;

    /**
     * Request code for BarcodeCaptureActivity, started from the /xxopenscannerxx URL.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    /**
     * The fieldid from the last scanner URL, sent back as the second argument of updateFieldData.
     */
    private String currentBarScannerReferenceID = "";

    /**
     * Request code for DrawingActivity, started from the /xxxopendrawingxxx URL.
     */
    private static final int RC_DRAWING = 8091;


}
