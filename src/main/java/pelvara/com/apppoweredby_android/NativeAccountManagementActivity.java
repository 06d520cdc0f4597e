/*
 * Hosts an account-management web page in a WebView, with two native buttons: one closes the
 * screen and the other opens LoginActivity. onCreate styles the status bar and picks the start
 * URL, which is the configured login/sign-up link unless the launching intent carries a non-null
 * "urlAction" extra. It then wires the WebView clients and loads the page only when isConnected
 * reports a connection; otherwise it finishes at once. The inner MyWebViewClient turns special
 * link patterns into native actions and drives the spinner and analytics events. Page file pickers
 * go out through startActivityForResult and come back in onActivityResult, which hands the chosen
 * URIs to the callback kept in uploadMessage.
 */
package pelvara.com.apppoweredby_android;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class NativeAccountManagementActivity extends PelvaRaActivity {

    /**
     * Log tag for the debug output of the inner web client.
     */
    private static String TAG = "AccountActivity";

    private WebView mWebView;
    private ProgressBar mSpinner;
    /**
     * Holds this activity so that the anonymous listeners and the inner client can reach
     * AppConfig, UserSingleton and Toast without naming the outer instance.
     */
    private Context mContext;
    /**
     * Start URL, fixed in onCreate before the first and only load made there.
     */
    private String homeUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Light status-bar icons exist only from Marshmallow (API 23), so the transparent,
        // edge-to-edge bar is set up only there; older devices get a full-screen theme instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Window window = getWindow();
            // Translucency must be cleared and system bar backgrounds drawn by the window, or
            // setStatusBarColor has no effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(android.graphics.Color.TRANSPARENT);

            // The layout runs behind the status bar, so the transparent bar shows the content
            // beneath it.
            getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE);

            // The flags just set are read back, so only the light-bar bit changes and the layout
            // flags are kept.
            int flags = window.getDecorView().getSystemUiVisibility();
            // A true config value clears the light-bar flag, which gives light icons on a dark
            // bar; false sets it for dark icons. changeStatusBarStyle repeats this same mapping.
            if(AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle()) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; //set to default status bar
            }
            else
            {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(flags);

        }
        else
        {
            // setTheme runs before setContentView so that the theme applies to the inflated
            // layout.
            setTheme(R.style.AppThemeOldFull);
        }

        setContentView(R.layout.base_activity_native_account_management);

        mContext = this;

        Button backButton = (Button) findViewById(R.id.account_management_testing_1_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button logInButton = (Button) findViewById(R.id.account_management_testing_2_button);
        logInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(NativeAccountManagementActivity.this, LoginActivity.class);
                // CLEAR_TOP brings back an existing LoginActivity in the task and removes the
                // activities above it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        Bundle extras = getIntent().getExtras();
        // This is the default start page. Only an extra that is present and non-null replaces it,
        // so a "urlAction" key mapped to null keeps the default.
        homeUrl = AppConfig.Instance(mContext).getApp_LoginSignUpLink();
        if(extras != null) {
            if (extras.containsKey("urlAction")) {
                String temp = extras.getString("urlAction");
                if(temp != null)
                    homeUrl = temp;
            }
        }

        mSpinner = (ProgressBar) findViewById(R.id.account_management_progressbar);
        // MULTIPLY tints the indeterminate drawable with the configured indicator colour.
        mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(mContext).getApp_IndicatorViewColor(), PorterDuff.Mode.MULTIPLY);
        mWebView = (WebView) findViewById(R.id.account_management_webview);

        mWebView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // A permission request is granted in full only when the origin's authority exactly
                // equals the user's domain. When the user has no domain, the configured main
                // domain is used instead. For example, with domain "a.example" an origin of
                // "a.example:8443" is denied, because the authority includes the port.
                String currentDomain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
                if (currentDomain.length() == 0)
                    currentDomain = AppConfig.Instance(mContext).getApp_MainDomainString();
                Uri origin = request.getOrigin();
                // A null origin gives a null host, which always takes the deny branch.
                String originHost = origin != null ? origin.getAuthority() : null;
                if (originHost != null && originHost.equals(currentDomain)) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Only one chooser can be pending. An earlier unanswered callback is completed
                // with null first, so WebView is not left waiting on it.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;

                Log.d("Main WEb", "mode for file chooser = " + fileChooserParams.getMode());
                String[] types = fileChooserParams.getAcceptTypes();
                String acceptType = "";
                for(int i = 0; i < types.length; i++)
                {
                    if(types[i] != null && types[i].length() != 0)
                    {
                        acceptType = acceptType + (acceptType.length() == 0 ? "" : ",") + types[i];
                    }
                }

                if(acceptType.length() == 0)
                    acceptType = "*/*";

                Log.d("Main WEb", "acceptType for file chooser = " + acceptType);

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType(acceptType.contains(",") ? "*/*" : acceptType);
                intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptType.split(","));
                // Multi-select is offered only when the page asked for it.
                if(fileChooserParams.getMode() == fileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }

                try{
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                    return true;
                }catch(ActivityNotFoundException e)
                {
                    // When no picker app exists, the stored callback is dropped and false is
                    // returned, telling WebView the chooser was not handled here.
                    uploadMessage = null;
                    Toast.makeText(mContext.getApplicationContext(),
                            "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
            }

        });
        if(isConnected(mContext)){
            mWebView.loadUrl(homeUrl);
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


    /**
     * Single-URI callback, read only by the pre-Lollipop branch of onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * Pending multi-URI callback from onShowFileChooser. It is cleared after each answer, so one
     * WebView request gets exactly one reply.
     */
    public ValueCallback<Uri[]> uploadMessage;

    /**
     * REQUEST_SELECT_FILE is the code onShowFileChooser sends. FILECHOOSER_RESULTCODE is the code
     * the pre-Lollipop branch expects.
     */
    public static final int REQUEST_SELECT_FILE = 5600;
    private final static int FILECHOOSER_RESULTCODE = 56;

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {

        // Results for any other request code are ignored.
        if (requestCode == FILECHOOSER_RESULTCODE || requestCode == REQUEST_SELECT_FILE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (requestCode == REQUEST_SELECT_FILE){
                    Log.d("Main WEb", "uploadMessage = " + uploadMessage);
                    Uri[] results = null;
                    //Collect the picked files, if any
                    if (intent != null && resultCode == RESULT_OK) {
                        // Multi-select pickers return ClipData; three chosen files, for example,
                        // give a three-element array in pick order. A single pick comes back
                        // through getData instead.
                        if (intent.getClipData() != null) {
                            results = new Uri[intent.getClipData().getItemCount()];
                            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                                ClipData.Item item = intent.getClipData().getItemAt(i);
                                Uri file_url = item.getUri();
                                Log.d("Main WEb", "file url = " + file_url.toString());
                                results[i] = file_url;
                            }

                        } else {
                            Uri file_url = intent.getData();
                            Log.d("Main WEb", "file url = " + file_url);
                            // Cancellation, a non-OK result or missing data leaves results null,
                            // which tells the page that nothing was chosen.
                            results = file_url == null ? null : new Uri[]{file_url};
                        }
                    }

                    // A result that arrives with no pending callback is dropped.
                    if (uploadMessage == null) {
                        return;
                    }

                    uploadMessage.onReceiveValue(results);
                    uploadMessage = null;
                }
            }else {
                if (requestCode == FILECHOOSER_RESULTCODE) {
                    if (null == this.mUploadMessage) {
                        return;
                    }
                    // Null is passed on when the picker was cancelled or returned no intent.
                    Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }else
                {
                    // On older devices, a REQUEST_SELECT_FILE result cannot be delivered here, so
                    // the user is told the upload failed.
                    Toast.makeText(mContext.getApplicationContext(),
                            "Failed to Upload Image", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {

        /**
         * "light" or "dark", in any case, overrides the configured default, and any other value
         * keeps it. The resulting style is then applied with the same flag mapping as onCreate, on
         * Marshmallow and later only.
         */
        private void changeStatusBarStyle(String theme) {
            boolean use_light_version = AppConfig.Instance(NativeAccountManagementActivity.this).isApp_NavCommonUseLightStatusStyle();
            if(theme.equalsIgnoreCase("light")) {
                use_light_version = true;
            }else if(theme.equalsIgnoreCase("dark")) {
                use_light_version = false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = getWindow();

                int flags = window.getDecorView().getSystemUiVisibility();
                if (use_light_version) {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; //set to default status bar
                } else {
                    flags |=  View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                window.getDecorView().setSystemUiVisibility(flags);
            }
        }

        /**
         * Returning true stops the WebView from loading the URL. Patterns are matched by substring
         * and in this order, so a URL that contains both "tel:" and a marker takes the dial
         * branch.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){

            Log.d(TAG, "shouldOverrideUrlLoading url = " + url);

            if (url.contains("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no dialer on this device (a tablet): the page stays
                }
                return true;
            } else if(url.contains("/xxdirectionsxx")) {
                Uri uri = Uri.parse(url);
                String lat = uri.getQueryParameter("lat");
                if(lat == null)
                    lat = "";

                String lng = uri.getQueryParameter("lng");
                if(lng == null)
                    lng = "";

                if(lat.length() > 0 && lng.length() > 0) {
                    String fullString = "google.navigation:q=" + lat + "," + lng;
                    Uri gmmIntentUri = Uri.parse(fullString);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
                return true;
            } else if(url.contains("/xxchangestatusbarcolorxx")) {
                Uri uri = Uri.parse(url);
                String theme = uri.getQueryParameter("theme");
                if(theme == null)
                    theme = "";

                if(theme.length() > 0)
                {
                    changeStatusBarStyle(theme);
                }
                return true;
            } else if(url.contains("/xxsirishortcutsetupxx")) {
                // The link is swallowed with no native action.
                return true;
            } else if(url.contains("xxexternalcatchmexx")) {
                url = url.replace("xxexternalcatchmexx", "");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else

            {
                // getFileExtensionFromUrl gives "" when the URL has no extension. The listed
                // document and image types, in any case, are sent to a chooser with the MIME type
                // from MimeTypeMap instead of loading in the WebView.
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                if(extension.length() > 0) {

                    Log.d(TAG, "extension = " + extension);
                    if (extension.equalsIgnoreCase("pdf") || extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("xlsx") || extension.equalsIgnoreCase("docx")|| extension.equalsIgnoreCase("png")|| extension.equalsIgnoreCase("jpg")|| extension.equalsIgnoreCase("gif")|| extension.equalsIgnoreCase("jpeg")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                        Intent j = Intent.createChooser(intent, "Open with");
                        j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(j);
                        return true;
                    }
                }

                // Links on the user's own domain that contain "?preview" open outside the app.
                // Everything else falls through to false and loads in the WebView.
                String domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
                String host = Uri.parse(url).getAuthority();
                boolean isIntercept = host != null && host.equals(domain);
                // isPreview can only be true when isIntercept is, so the check below comes down to
                // isPreview.
                boolean isPreview = isIntercept && url.contains("?preview");

                PelvaRaActivity.isConnected(mContext);

                if(isIntercept && isPreview){
                    Log.d(TAG, "IS A PREVIEW");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

            }
            return false;
        }


        @Override
        public void onPageFinished(WebView view, String url) {

            CookieManager cookieManager = CookieManager.getInstance();

            String cookie = cookieManager.getCookie(url);

            mSpinner.setVisibility(View.INVISIBLE);

            if (AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()) {
                Tracker tracker = ((Application_PoweredBy) NativeAccountManagementActivity.this.getApplication()).getDefaultTracker();
                if (tracker != null) {
                    String lastPath = Uri.parse(url).getLastPathSegment();
                    if (lastPath == null)
                        lastPath = "" + url;

                    String host = url.toLowerCase().replace("http://", "").replace("https://", "");

                    if (host.contains("?")) {
                        int index = host.indexOf("?");
                        host = host.substring(0, index);
                    }

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("account_screen_android")
                            .setAction(lastPath)
                            .setLabel(host)
                            .build());
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            Log.d(TAG, "onPageStarted url = " + url);
            CookieManager cookieManager = CookieManager.getInstance();

            String cookie = cookieManager.getCookie(url);

            // The spinner is shown only when native spinners are configured, while onPageFinished
            // hides it either way.
            if(AppConfig.Instance(mContext).isApp_WebViewsUseNativeSpinners())
                mSpinner.setVisibility(View.VISIBLE);

        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

    }

}
