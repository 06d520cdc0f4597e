/*
 * Shows a configured welcome web page in a WebView with a slide-in menu of links, and decides for
 * each navigation whether it stays in the WebView, opens in another app, opens the login screen or
 * goes to an AppConfig handler for special marker paths. onCreate wires the views and listeners,
 * and every menu open or close goes through AppConfig.animateWelcomeMenuState. When a link is
 * tapped while offline, MyWebViewClient stores it as a PendingAction in UserSingleton. onResume
 * replays that action once connected, or reloads the welcome page if nothing was ever loaded.
 * Touches are fed to SimpleGestureFilter, so a swipe up closes the menu and a left-edge swipe
 * steps back in web history.
 */
package pelvara.com.apppoweredby_android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements the gesture listener so the detector created in onCreate reports swipes and edge
 * swipes back to this activity.
 */
public class WelcomeActivity extends PelvaRaActivity implements SimpleGestureFilter.SimpleGestureListener {
    // simple gesture filter
    private SimpleGestureFilter detector;
    // context
    private Context mContext;
    // webview
    private WebView mWebView;
    // sign in mMenuBtn
    private Button mMenuBtn;
    // menu container
    private LinearLayout mMenuContainer;
    // a menu footer sign in button
    private Button mMenuFooterSignInButton;
    // a list view for website links
    private ListView mMenuListView;
    // adapter for the list view
    private ModuleWelcomeAdapter mModuleAdapter;

    /**
     * JavaScript must be on for the page scripts and for the setTriggerData call made through
     * evaluateJavascript below. The click listeners read fields such as mModuleAdapter only when
     * clicked, so those fields can be assigned after the listeners are set.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // style the status bar, or fall back to the old full theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the window draws its own status bar in the configured nav color, and the
            // translucent flag is cleared so that color is not overlaid.
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(AppConfig.Instance(this).getApp_NavBackgroundColor());

            // Only the light-status bit is changed, so other visibility bits already on the decor
            // view are kept.
            int flags = w.getDecorView().getSystemUiVisibility();
            // With the light style configured the bit is cleared, giving light icons on the
            // colored bar; otherwise it is set for dark icons.
            if (AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle()) {
                flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags = flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            w.getDecorView().setSystemUiVisibility(flags);
        } else {
            // Older versions cannot color the status bar this way, so a separate theme is used
            // instead.
            this.setTheme(R.style.AppThemeOldFull);
        }

        // activity's layout settings
        setContentView(R.layout.base_activity_welcome);

        // assign the element a local member scope variable
        mContext = this;

        // detector
        detector = new SimpleGestureFilter(WelcomeActivity.this, this);

        // assign the webview a local member scope variable
        mWebView = (WebView) findViewById(R.id.welcome_webview);
        // Routes in-page link taps through shouldOverrideUrlLoading and page loads through
        // onPageFinished in MyWebViewClient.
        mWebView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // load the welcome page initially
        loadWelcomePage();

        // menu
        mMenuContainer = (LinearLayout) findViewById(R.id.welcome_menu_container);
        mMenuBtn = (Button) findViewById(R.id.welcome_signin_button);
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                // With the welcome menu turned off in config, the button goes straight to login;
                // otherwise it toggles the menu based on its current visibility.
                if(!AppConfig.Instance(mContext).isApp_WelcomeMenuEnabled()){
                    Intent loginIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                }
                else if(mMenuContainer.getVisibility() == View.VISIBLE){
                    AppConfig.Instance(mContext).animateWelcomeMenuState(mMenuContainer, mContext, mMenuBtn, false);
                }
                else{
                    // Refreshes the rows before opening so the highlight set by setCurrentLink in
                    // onPageFinished matches the page now shown.
                    mModuleAdapter.notifyDataSetChanged();
                    AppConfig.Instance(mContext).animateWelcomeMenuState(mMenuContainer, mContext, mMenuBtn, true);
                }


            }
        });
        mMenuListView = (ListView) findViewById(R.id.welcome_menu_listview);
        // This is the same list that shouldOverrideUrlLoading and isAppHost scan to classify
        // links.
        ArrayList<ModuleData> welcomeMenuItems = AppConfig.Instance(mContext).getWelcomeMenuItems();
        mModuleAdapter = new ModuleWelcomeAdapter(mContext, welcomeMenuItems);
        mMenuListView.setAdapter(mModuleAdapter);
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu closes on every tap, even when the tap is then dropped for being
                // offline.
                AppConfig.Instance(mContext).animateWelcomeMenuState(mMenuContainer, mContext, mMenuBtn, false);
                ModuleData item = (ModuleData) mModuleAdapter.getItem(position);

                // Offline taps are discarded, unlike WebView link taps, which are stored as a
                // pending action.
                if (!isConnected(mContext)) {
                    return;
                }


                // External entries open through an ACTION_VIEW intent; the others replace the
                // WebView page.
                if(item.isExternalLink){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link));
                    startActivity(intent);
                }
                else{
                    String urlString = item.link;
                    mWebView.loadUrl(urlString);
                }


            }
        });
        mMenuFooterSignInButton = (Button) findViewById(R.id.welcome_menu_footer_signin_button);
        mMenuFooterSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                // The footer button opens login whether or not the menu is enabled in config.
                Intent loginIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(loginIntent);
            }
        });

        // header close button
        Button headerCloseBtn = (Button) findViewById(R.id.welcome_menu_header_close_button);
        headerCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateWelcomeMenuState(mMenuContainer, mContext, mMenuBtn, false);
            }
        });

        // style the activity
        AppConfig.Instance(WelcomeActivity.this).styleWelcomeScreen(findViewById(R.id.activity_welcome), this);
    }

    @Override
    public void onResume(){

        // super
        super.onResume();

        // Runs after onCreate as well as on every return to the screen, picking up any action
        // stored while offline.
        PendingAction pendingTriggerAction = UserSingleton.Instance(mContext.getApplicationContext()).getPendingAction();
        String currentUrlString = mWebView.getUrl();
        // A missing URL means the first load was skipped, for example while offline, so the
        // welcome page is tried again; any pending action then waits for a later resume.
        if(currentUrlString == null || currentUrlString.length() == 0){
            loadWelcomePage();
        }
        else if(pendingTriggerAction != null && isConnected(mContext)){
            // The action is cleared right after it is used, so each stored link is replayed only
            // once.
            if(pendingTriggerAction.isAnExternalLink){
                Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(pendingTriggerAction.fullUrlStr));
                startActivity(intent);
                UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(null);
            }
            else{
                mWebView.loadUrl(pendingTriggerAction.fullUrlStr);
                UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(null);
            }
        }


        // Records a screen view on every resume when analytics is enabled and a tracker exists.
        if (AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()) {
            // make sure google analytics is loaded
            Application_PoweredBy application = (Application_PoweredBy)getApplication();
            Tracker tracker = application.getDefaultTracker();
            if (tracker != null) {
                tracker.setScreenName("Welcome - Android");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me){
        // this is used for simple gesture detection
        this.detector.onTouchEvent(me);
        // The detector sees each event first, and normal dispatch still runs, so buttons, the list
        // and the WebView keep getting their touches.
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {

        // only this swipe direction closes the open menu
        if(direction == SimpleGestureFilter.SWIPE_UP && mMenuContainer.getVisibility() == View.VISIBLE){
            AppConfig.Instance(mContext).animateWelcomeMenuState(mMenuContainer, mContext, mMenuBtn, false);
        }
    }

    /**
     * Double taps and pans have no effect on this screen; the empty bodies only satisfy the
     * listener interface.
     */
    @Override
    public void onDoubleTap() {

    }

    @Override
    public void onPan(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {

    }

    @Override
    public void onLeftEdgeSwipe() {
        Log.d("onLeftEdgeSwipe", "EDGE ************************");

        // if the user swipes from edge, we simulate a back web nav
        // only if swipe navigation is enabled
        if (AppConfig.Instance(mContext).isApp_NavEnableSwipeNavigation()) {
            // With no WebView history the edge swipe does nothing.
            if(mWebView.canGoBack()){
                animateWebBack(mWebView);
            }
        }
    }

    // just an animated back just so user can understand something is happening
    private void animateWebBack(WebView v){

        if (AppConfig.Instance(mContext).isApp_MainWebViewAnimatesBackNav()) {
            // Slides the view out to the right by its full width in 200 ms, then slides it in from
            // the left. For example, with a width of 1080, translation goes 0 to 1080 and then
            // -1080 to 0, so the previous page enters from the opposite side.
            ObjectAnimator slideFromZeroToRight = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, 0, v.getWidth());

            slideFromZeroToRight.setDuration(200);
            slideFromZeroToRight.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    ObjectAnimator slideFromLeftToZero = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, -v.getWidth(), 0);

                    slideFromLeftToZero.setDuration(200);
                    slideFromLeftToZero.start();
                    // goBack is called as the return slide starts, so the earlier page loads while
                    // it moves into view.
                    mWebView.goBack();
                }
            });
            slideFromZeroToRight.start();
        }
        else{
            // With the animation turned off in config, the WebView goes back at once.
            mWebView.goBack();
        }
    }

    private void loadWelcomePage(){
        // When offline nothing loads and the URL stays null, which lets onResume try again.
        if (!isConnected(mContext)) {
            return;
        }
        String urlString = AppConfig.Instance(mContext).getApp_WelcomeUrlString();
        mWebView.loadUrl(urlString);
    }

    ///////////////////////////////////////////////////////////////////
    //
    //      WEBVIEW
    //
    ///////////////////////////////////////////////////////////////////

    private class MyWebViewClient extends WebViewClient {

        /**
         * Returning true keeps the WebView from loading the URL; returning false lets it load in
         * place.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String fullUrlStr) {

            // Marker paths are obeyed only on app hosts, so the same path on another site is
            // treated as an ordinary link.
            boolean isAppUrl = isAppHost(Uri.parse(fullUrlStr).getHost());

            // contains matches the marker anywhere in the URL, including the query.
            if(isAppUrl && fullUrlStr.contains("/xxcustomscreenxx")){
                AppConfig.Instance(mContext).handleCustomScreenUrlNavigation(fullUrlStr);
                return true;
            }
            else if(isAppUrl && fullUrlStr.contains("/xxsirishortcutsetupxx")){



                // The URL is consumed without loading anything.
                return true;
            }
            else if(isAppUrl && fullUrlStr.contains("/xxxtriggerxxx")){
                // extract the ID string from the URL - Uri does that for us!
                Uri theUri = Uri.parse(fullUrlStr);
                // A missing identifier becomes the empty string and is skipped. For example,
                // ?identifier=abc is handled only if checkIfShortcutIsATrigger accepts "abc" and a
                // non-empty JSON is found for it.
                String idString = theUri.getQueryParameter("identifier");
                idString = idString != null ? idString : "";
                if(idString.length() > 0 && AppConfig.Instance(mContext).checkIfShortcutIsATrigger(idString)){
                    JSONObject theJSON = AppConfig.Instance(mContext).getLastShortcutWithIdentifier(idString);
                    if(theJSON != null && theJSON.length() > 0){
                        AppConfig.Instance(mContext).handleTrigger(mContext, theJSON, false, false, null);
                    }
                }

                // The marker URL is consumed even when no trigger ran, so it never loads in the
                // page.
                return true;
            }
            else if(isAppUrl && fullUrlStr.contains("/xxxrequesttriggerdataxxx")){
                String allTriggersString = "" + AppConfig.Instance(mContext).getAllTriggers().toString();
                // The trigger data is wrapped in a single-quoted JavaScript string below, so its
                // backslashes (the JSON's own escapes) and single quotes must be escaped first or
                // the call breaks.
                allTriggersString = allTriggersString.replace("\\","\\\\").replace("'","\\'");
                // Backslashes must be escaped before quotes; in the other order, the backslash
                // added before a quote would be doubled, so a'b would become a\\'b and end the
                // literal early. The numbers passed alongside the data are sent as they stand.
                final String jsToExecute = "setTriggerData('" + 2 + "','" + allTriggersString + "','" + 0 + "')";
                // The value the script returns is ignored.
                mWebView.evaluateJavascript(jsToExecute, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
                return true;
            }

            // get domain
            String domain = AppConfig.Instance(mContext).getApp_WelcomeDomainString();


            // get the url host
            Uri uri = Uri.parse(fullUrlStr);
            String host = uri.getHost();

            // links on the welcome domain stay in the webview
            boolean isPelvaRaDomain = host != null && host.equals(domain);
            // While this flag is true the link cannot take the external-viewer branch below.
            boolean shouldOpenInNewWindow = isPelvaRaDomain;

            // or if this is a PelvaRa link
            if("pelvara.com/".equals(host)){
                shouldOpenInNewWindow = true;
            }

            Boolean isExternalMenuItem = false;
            Boolean hasBeenHandled = false;
            // A host match with any menu entry keeps the link out of the external branch. An exact
            // URL match records that entry's external flag, and with duplicates the last match
            // wins.
            ArrayList<ModuleData> welcomeMenuItems = AppConfig.Instance(mContext).getWelcomeMenuItems();
            for (int i = 0; i < welcomeMenuItems.size(); i++) {
                ModuleData itemWithURL = welcomeMenuItems.get(i);
                Uri menuItemUri = Uri.parse(itemWithURL.link);
                String menuItemHost = menuItemUri.getHost();
                if (menuItemHost.equals(host)) {
                    shouldOpenInNewWindow = true;
                }
                if(fullUrlStr.equals(itemWithURL.link)){
                    isExternalMenuItem = itemWithURL.isExternalLink;
                    hasBeenHandled = true;
                }
            }

            // This check comes before the connectivity checks, so the sign-in marker opens login
            // even offline.
            if(fullUrlStr.contains("/appsigninGh1ee")){
                Intent loginIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(loginIntent);
                return true;
            }
            else if (isConnected(mContext) && !shouldOpenInNewWindow) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrlStr));
                startActivity(intent);
                return true;
            }
            else if(isConnected(mContext) && hasBeenHandled && isExternalMenuItem){
                // Play Store links are pinned to the Play Store app package; other links go to any
                // app that handles them.
                if (fullUrlStr.contains("https://play.google.com/store/")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(fullUrlStr));
                    intent.setPackage("com.android.vending");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrlStr));
                    startActivity(intent);
                }
                return true;
            }

            else if(!isConnected(mContext)){
                // Offline links are stored as internal pending actions, so onResume loads them
                // into the WebView once a connection returns.
                PendingAction action = new PendingAction();
                action.isAnExternalLink = false;
                action.fullUrlStr = fullUrlStr;

                UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(action);
                return true;
            }
            else{
                // Online app-host links load in the WebView itself.
                return false;
            }

        }

        /**
         * True for the welcome domain or for the host of any non-external menu entry that has a
         * link; a null host is never an app host.
         */
        private boolean isAppHost(String host) {
            if (host == null) {
                return false;
            }
            if (host.equals(AppConfig.Instance(mContext).getApp_WelcomeDomainString())) {
                return true;
            }
            for (ModuleData item : AppConfig.Instance(mContext).getWelcomeMenuItems()) {
                if (!item.isExternalLink && item.link != null && host.equals(Uri.parse(item.link).getHost())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            CookieManager.getInstance().getCookie(url);

            // tell our modules adapter about the current link to help with highlighting of links
            mModuleAdapter.setCurrentLink(url);

            // Sends one analytics event per finished page when analytics is on and a tracker
            // exists.
            if (AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()) {
                // make sure google analytics is loaded
                Application_PoweredBy application = (Application_PoweredBy)getApplication();
                Tracker tracker = application.getDefaultTracker();
                if (tracker != null) {


                    // record the hit

                    String actionString = Uri.parse(url).getLastPathSegment();

                    actionString = actionString == null ? "" + url : actionString;
                    String labelString = url.toLowerCase().replace("http://", "").replace("https://","");
                    // remove search query string
                    if(labelString.contains("?")){
                        labelString = labelString.substring(0, labelString.indexOf("?"));
                    }

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("welcome_screen_android")
                            .setAction(actionString)
                            .setLabel(labelString)
                            .build());

                }
            }

        }
    }


}
