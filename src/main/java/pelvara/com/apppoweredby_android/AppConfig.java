/*
 * Builds one flat JSON configuration per process by laying a previously downloaded config over the
 * bundled asset, and answers typed getters that read one key and fall back to a default through
 * str, bool, integer, dbl, colour and font. Screen activities pass their root view to the style
 * methods, which look up known view ids, skip any that are missing, and apply colours, fonts and
 * visibility taken from those getters. The menu and navigation methods open and close module menus
 * and route a chosen ModuleData to a custom screen, a native activity, logout or the main web
 * view, through UserSingleton's pending action. Shortcut data from the login reply is kept in
 * memory and in the preferences, and feeds launcher shortcuts, triggers and voice phrases.
 * Instance has to be called before anything else, and the config and shortcut list are swapped as
 * whole objects rather than edited, so a single read sees either the old object or the new one.
 */
package pelvara.com.apppoweredby_android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide configuration and the shared screen behaviour built on it (styling, the module menu,
 * menu navigation, shortcuts/triggers, logout).
 * <p/>
 * The configuration is one flat JSON object. It starts from the bundled asset "appconfig.json"
 * (read with Utils.loadJSONFromAsset); a config that SplashActivity downloaded and saved in the
 * preferences under "lastJSONDOWNLOADED" is laid over it when the instance is created, and
 * setConfigFromData lays further configs over the current one. Every getter reads its key (the
 * getter name without the getApp_/isApp_ prefix) and falls back to a default when the key is
 * missing or unreadable.
 * <p/>
 * Thread-safe singleton: Instance is synchronized and the merged config is never changed in
 * place, only replaced, so getters can run on background threads (LoginTask).
 */
public class AppConfig {

    private static String TAG = "AppConfig";

    private static final String CONFIG_ASSET_NAME = "appconfig.json";
    /**
     * Preferences file that holds the downloaded config, the user shortcuts and the install UUID;
     * all three keys below are stored in it.
     */
    private static final String SHAREDPREFERENCES_NAME = "com.pelvara.quickcheck_android.SharedPrefs";
    private static final String DOWNLOADED_CONFIG_KEY = "lastJSONDOWNLOADED";
    private static final String USER_SHORTCUTS_KEY = "user_shortcuts_save_key";
    private static final String INSTALL_UUID_KEY = "install_uuid_save_key";
    private static final String ICON_FONT_ASSET = "fontawesome-webfont.ttf";
    /**
     * Intent action set on every published launcher shortcut; the intents target
     * VoiceSearchActivity.
     */
    private static final String TRIGGER_SHORTCUT_ACTION = "TRIGGER_SHORTCUT";
    /**
     * Path marker that a module link carries to name a custom screen; the account screen treats
     * links that contain it as not usable as URLs.
     */
    private static final String CUSTOM_SCREEN_MARKER = "xxcustomscreenxx";

    /**
     * Created lazily by Instance and only read or assigned inside that synchronized method.
     */
    private static AppConfig instance = null;

    // Application context the config was loaded with; null only for an instance created before
    // any context was available (DownloadJSONTask asks with null).
    private final Context mAppContext;
    // Latest activity that asked for the instance; used where a caller passes no context
    // (handleCustomScreenUrlNavigation).
    private volatile WeakReference<Activity> mLastActivity;

    // Replaced as a whole, never modified, so concurrent readers always see a complete object.
    private volatile JSONObject mConfig;
    /**
     * User shortcuts from the last login, replaced as a whole like mConfig; readers copy the
     * reference into a local before looping over it.
     */
    private volatile JSONArray mUserShortcuts;
    /**
     * Cached install UUID, filled by the first getUser_DeviceUUID call while the instance lock is
     * held.
     */
    private String mDeviceUUID;
    /**
     * The icon font and a flag recording that loading it was attempted, so a missing asset is
     * tried once and not on every menu button; iconTypeface's lock guards both.
     */
    private Typeface mIconTypeface;
    private boolean mIconTypefaceLoaded;
    // asset fonts by file name, loaded once (menu rows ask for their font on every getView)
    private final Map<String, Typeface> mFonts = new HashMap<String, Typeface>();

    //----------------------------------------------------------------------------------------------
    //  INSTANCE
    //----------------------------------------------------------------------------------------------

    /**
     * Returns the shared instance, loading the config with the application context of the first
     * caller.
     */
    public static synchronized AppConfig Instance(Context context) {
        // The first caller decides which context the config is loaded with, and later callers'
        // contexts only update mLastActivity. When the first context is null, the instance keeps
        // only default values and has no access to the preferences for its whole life.
        if (instance == null) {
            // The application context keeps an activity from being held for the life of the
            // process; if it is null, the given context is used as it is.
            Context appContext = context == null ? null : context.getApplicationContext();
            instance = new AppConfig(appContext != null ? appContext : context);
        }
        // instanceof is false for null, so a null context leaves the last activity unchanged.
        if (context instanceof Activity) {
            instance.mLastActivity = new WeakReference<Activity>((Activity) context);
        }
        return instance;
    }

    private AppConfig(Context appContext) {
        mAppContext = appContext;
        // Merge order is the asset, then the downloaded config, with later keys replacing earlier
        // ones; a missing or unreadable source adds nothing because parseObject returns an empty
        // object for it.
        JSONObject merged = new JSONObject();
        JSONArray shortcuts = new JSONArray();
        if (appContext != null) {
            mergeInto(merged, parseObject(new Utils().loadJSONFromAsset(appContext, CONFIG_ASSET_NAME)));
            SharedPreferences prefs = prefs();
            // a downloaded config survives restarts and wins over the bundled one
            mergeInto(merged, parseObject(prefs.getString(DOWNLOADED_CONFIG_KEY, null)));
            // Shortcuts saved by saveUserBasedShortCuts at the last login, so triggers and voice
            // phrases work after a restart before any new login happens.
            shortcuts = parseArray(prefs.getString(USER_SHORTCUTS_KEY, null));
        }
        // Assigned only after the merge has finished, so no getter ever sees a half-built object.
        mConfig = merged;
        mUserShortcuts = shortcuts;
    }

    /**
     * Lays the given config over the current one: its keys replace the current values, keys it
     * lacks keep theirs. Saving it for the next start is the caller's job (SplashActivity).
     */
    public synchronized void setConfigFromData(JSONObject json) {
        // A null config leaves the current one untouched.
        if (json == null) {
            return;
        }
        // Round-trips the current config through its text to get a separate copy, nested objects
        // and arrays included; the old object stays unchanged for any reader still holding it.
        JSONObject merged = parseObject(mConfig.toString());
        // Merges top-level keys only: a nested object in json replaces the whole nested value. For
        // example, a new VoiceKeyPhrases holding one phrase drops every previously configured
        // phrase.
        mergeInto(merged, json);
        // A single volatile write publishes the finished copy to every thread.
        mConfig = merged;
        Log.d(TAG, "config updated, " + json.length() + " keys applied");
    }

    //----------------------------------------------------------------------------------------------
    //  API / LOGIN SETTINGS
    //----------------------------------------------------------------------------------------------

    public String getApp_APIHttpString() { return str("APIHttpString", "http://"); }

    /** True only when the scheme string is https, so LoginTask's HttpsURLConnection cast holds. */
    public boolean isApp_APIHttpsEnabled() {
        return bool("APIHttpsEnabled", true) && getApp_APIHttpString().trim().toLowerCase(Locale.US).startsWith("https");
    }

    /**
     * Host with an optional port and no scheme; moduleUrl and logoutUser put APIHttpString in
     * front of it.
     */
    public String getApp_MainDomainString() { return str("MainDomainString", "127.0.0.1:8080"); }
    public String getApp_APIConnectivityString() { return str("APIConnectivityString", "http://127.0.0.1"); }
    public String getApp_APIKeyString() { return str("APIKeyString", "poweredapp-local-api-key"); }

    /**
     * Route path with a leading slash, so it can be joined directly after the domain string.
     */
    public String getApp_APIRouteLoginString() { return str("APIRouteLoginString", "/cicms/api/v2/poweredapp/login"); }
    public String getApp_APIRouteLoginIdentityServerKey() { return str("APIRouteLoginIdentityServerKey", "identity"); }
    public String getApp_APIRouteLoginPasswordServerKey() { return str("APIRouteLoginPasswordServerKey", "password"); }
    /**
     * logoutUser also uses this as the form field name that carries getApp_APIKeyString().
     */
    public String getApp_APIRouteLoginAPIKeyServerKey() { return str("APIRouteLoginAPIKeyServerKey", "api_key"); }
    public String getApp_APIRouteLoginTimeZoneServerKey() { return str("APIRouteLoginTimeZoneServerKey", "timezone"); }
    public String getApp_APIRouteLoginPushTokenServerKey() { return str("APIRouteLoginPushTokenServerKey", "push_token"); }
    public String getApp_APIRouteLoginDeviceServerKey() { return str("APIRouteLoginDeviceServerKey", "device"); }
    public String getApp_APIRouteLoginBuildServerKey() { return str("APIRouteLoginBuildServerKey", "build"); }

    public String getApp_APIResponseLoginUserObjectKey() { return str("APIResponseLoginUserObjectKey", "user"); }
    public String getApp_APIResponseLoginUserFirstNameKey() { return str("APIResponseLoginUserFirstNameKey", "first_name"); }
    public String getApp_APIResponseLoginUserLastNameKey() { return str("APIResponseLoginUserLastNameKey", "last_name"); }
    public String getApp_APIResponseLoginUserIDKey() { return str("APIResponseLoginUserIDKey", "user_id"); }
    public String getApp_APIResponseLoginUserEmailKey() { return str("APIResponseLoginUserEmailKey", "email"); }
    public String getApp_APIResponseLoginUserProfileImageKey() { return str("APIResponseLoginUserProfileImageKey", "profile_image"); }
    public String getApp_APIResponseLoginUserEnvironmentKey() { return str("APIResponseLoginUserEnvironmentKey", "environment"); }
    public String getApp_APIResponseLoginUserNameKey() { return str("APIResponseLoginUserNameKey", "username"); }

    /** Marker in a page URL that asks for a silent re-login; never empty (contains("") is always true). */
    public String getApp_MainSessionRenewalCatch() { return nonEmpty("MainSessionRenewalCatch", "/xxsessionrenewalxx"); }

    public boolean isApp_LoginEnabled() { return bool("LoginEnabled", true); }
    public String getApp_LoginGuestIdentity() { return str("LoginGuestIdentity", "guest"); }
    public String getApp_LoginGuestChallenge() { return str("LoginGuestChallenge", "guest"); }
    public boolean isApp_LoginTwoStepAuthEnabled() { return bool("LoginTwoStepAuthEnabled", false); }
    public boolean isApp_LoginOptionsEnabled() { return bool("LoginOptionsEnabled", false); }
    public boolean isApp_LoginRightTopSignUpButtonEnabled() { return bool("LoginRightTopSignUpButtonEnabled", false); }
    /**
     * styleLoginScreen compares this with 2; any other value hides the forgot-password link.
     */
    public int getApp_LoginTableViewDisplayType() { return integer("LoginTableViewDisplayType", 1); }
    public String getApp_LoginSignUpLink() { return str("LoginSignUpLink", "http://127.0.0.1:8080/signup"); }
    public String getApp_LoginForgotPasswordLink() { return str("LoginForgotPasswordLink", "http://127.0.0.1:8080/forgot-password"); }
    public boolean isApp_LoadsSignUpAndPasswordResetExternally() { return bool("LoadsSignUpAndPasswordResetExternally", false); }
    /**
     * styleLoginScreen shows the domain field and its icon only when this is true.
     */
    public boolean isApp_DomainSetByUser() { return bool("DomainSetByUser", false); }
    public boolean isApp_ForceLogoutOnBuildUpdate() { return bool("ForceLogoutOnBuildUpdate", false); }
    public boolean isApp_ConfirmUserEnabled() { return bool("ConfirmUserEnabled", false); }
    public boolean isApp_BiometricsScreenEnabled() { return bool("BiometricsScreenEnabled", false); }
    /** Seconds of inactivity before the lock screen is shown again. */
    public double getApp_BiometricsTimeOutInterval() { return dbl("BiometricsTimeOutInterval", 300.0); }
    public boolean isApp_MessageCentreModuleEnabled() { return bool("MessageCentreModuleEnabled", false); }

    //----------------------------------------------------------------------------------------------
    //  APP SETTINGS
    //----------------------------------------------------------------------------------------------

    public String getApp_AlertMainTitle() { return str("AlertMainTitle", "PoweredBy"); }
    public boolean isApp_GoogleAnalyticsEnabled() { return bool("GoogleAnalyticsEnabled", false); }
    /**
     * Empty by default, unlike most string settings here, which default to a usable value.
     */
    public String getApp_GoogleAnalyticsTrackerId() { return str("GoogleAnalyticsTrackerId", ""); }
    public boolean isApp_CanDownloadJSONConfig() { return bool("CanDownloadJSONConfig", false); }
    public boolean isApp_NotificationsEnabled() { return bool("NotificationsEnabled", true); }
    /**
     * nonEmpty rather than str: an empty string in the config falls back to the default, so a
     * channel id or name is never blank.
     */
    public String getApp_NotificationChannelGeneralID() { return nonEmpty("NotificationChannelGeneralID", "poweredby_general"); }
    public String getApp_NotificationChannelGeneralName() { return nonEmpty("NotificationChannelGeneralName", "General"); }
    public String getApp_NotificationChannelLocationServiceID() { return nonEmpty("NotificationChannelLocationServiceID", "poweredby_location_service"); }
    public String getApp_NotificationChannelLocationServiceName() { return nonEmpty("NotificationChannelLocationServiceName", "Location Service"); }

    public boolean isApp_SplashHoldsForButtons() { return bool("SplashHoldsForButtons", false); }
    public boolean isApp_SplashHoldButtonSignUpEnabled() { return bool("SplashHoldButtonSignUpEnabled", false); }
    public boolean isApp_OnBoardingEnabled() { return bool("OnBoardingEnabled", false); }
    public boolean isApp_PostLoginOnboardingEnabled() { return bool("PostLoginOnboardingEnabled", false); }
    /** Pages {title, text, image} of the pre-login onboarding. */
    public JSONArray getApp_OnBoardingPages() { return array("OnBoardingPages"); }
    /** Pages {title, text, image} of the post-login onboarding. */
    public JSONArray getApp_PostLoginOnboardingPages() { return array("PostLoginOnboardingPages"); }

    public boolean isApp_WelcomeEnabled() { return bool("WelcomeEnabled", false); }
    public boolean isApp_WelcomeMenuEnabled() { return bool("WelcomeMenuEnabled", true); }
    public String getApp_WelcomeUrlString() { return str("WelcomeUrlString", "http://127.0.0.1:8080/welcome"); }
    /** Bare host of the welcome pages (compared with Uri.getHost()). */
    public String getApp_WelcomeDomainString() { return str("WelcomeDomainString", "127.0.0.1"); }

    public boolean isApp_MainWebViewFullScreen() { return bool("MainWebViewFullScreen", false); }
    public boolean isApp_MainWebViewAnimatesBackNav() { return bool("MainWebViewAnimatesBackNav", true); }
    public boolean isApp_MainWhenNotInDomainLoadExternally() { return bool("MainWhenNotInDomainLoadExternally", false); }
    public boolean isApp_WebViewsUseNativeSpinners() { return bool("WebViewsUseNativeSpinners", true); }
    public boolean isApp_ForcedHomeViewEnabled() { return bool("ForcedHomeViewEnabled", false); }
    /** Seconds after the last login before the main screen jumps back to its home module. */
    public double getApp_ForcedHomeViewInterval() { return dbl("ForcedHomeViewInterval", 3600.0); }
    /** Seconds between retries of a pending API call. */
    public double getApp_PendingCallLastCheckThreshold() { return dbl("PendingCallLastCheckThreshold", 20.0); }

    public boolean isApp_NavShowBackButton() { return bool("NavShowBackButton", true); }
    public boolean isApp_NavBackButtonIncludesSeparateText() { return bool("NavBackButtonIncludesSeparateText", false); }
    public boolean isApp_NavEnableSwipeNavigation() { return bool("NavEnableSwipeNavigation", true); }
    /**
     * Each screen has its own light-status flag, and all of them default to true.
     */
    public boolean isApp_NavCommonUseLightStatusStyle() { return bool("NavCommonUseLightStatusStyle", true); }
    public boolean isApp_SplashUseLightStatusStyle() { return bool("SplashUseLightStatusStyle", true); }
    public boolean isApp_LoginUseLightStatusStyle() { return bool("LoginUseLightStatusStyle", true); }
    public boolean isApp_LoginOptionsUseLightStatusStyle() { return bool("LoginOptionsUseLightStatusStyle", true); }
    public boolean isApp_NoConnectionUseLightStatusStyle() { return bool("NoConnectionUseLightStatusStyle", true); }

    //----------------------------------------------------------------------------------------------
    //  MODULE CODES (ModuleData.nativeModule values and push "nativeid" values)
    //----------------------------------------------------------------------------------------------

    public Integer getApp_NativeListCode() { return integer("NativeListCode", 1); }
    public Integer getApp_NativeLocationCode() { return integer("NativeLocationCode", 2); }
    public Integer getApp_NativeGridCode() { return integer("NativeGridCode", 3); }
    public Integer getApp_NativeBarscannerCode() { return integer("NativeBarscannerCode", 4); }
    public Integer getApp_NativeNumberScannerCode() { return integer("NativeNumberScannerCode", 5); }
    public Integer getApp_NativeListItCode() { return integer("NativeListItCode", 6); }
    public Integer getApp_NativeMessageCentreCode() { return integer("NativeMessageCentreCode", 7); }
    public Integer getApp_NativeLogoutCode() { return integer("NativeLogoutCode", 8); }
    /** Push code of a plain message whose link opens in the main web view. */
    public Integer getApp_NativeMessageCode() { return integer("NativeMessageCode", 9); }

    /**
     * Custom screen ids are a separate number space from native codes: openCustomScreen checks
     * ModuleData.customScreen against these, so a default of 1 here does not clash with
     * NativeListCode 1.
     */
    private int customScreenSettings() { return integer("CustomScreenSettingsCode", 1); }
    private int customScreenMessageCentre() { return integer("CustomScreenMessageCentreCode", 2); }
    private int customScreenOnboarding() { return integer("CustomScreenOnboardingCode", 3); }
    private int customScreenAccount() { return integer("CustomScreenAccountCode", 4); }

    //----------------------------------------------------------------------------------------------
    //  COLOURS AND FONTS
    //----------------------------------------------------------------------------------------------

    public int getApp_SplashBackgroundColor() { return colour("SplashBackgroundColor", "#1E5AA8"); }
    public int getApp_LoginBackgroundColor() { return colour("LoginBackgroundColor", "#1E5AA8"); }
    public int getApp_NoConnectionBackgroundColor() { return colour("NoConnectionBackgroundColor", "#1E5AA8"); }
    public int getApp_NavBackgroundColor() { return colour("NavBackgroundColor", "#1E5AA8"); }
    public int getApp_IndicatorViewColor() { return colour("IndicatorViewColor", "#1E5AA8"); }

    public int getApp_MenuTextColor() { return colour("MenuTextColor", "#212121"); }
    public int getApp_MenuTextDisabledColor() { return colour("MenuTextDisabledColor", "#9E9E9E"); }
    public int getApp_MenuTextSelectedColor() { return colour("MenuTextSelectedColor", "#1E5AA8"); }
    public int getApp_MenuIndicatorColor() { return colour("MenuIndicatorColor", "#F28C28"); }
    public boolean isApp_MenuTextAllCaps() { return bool("MenuTextAllCaps", false); }
    /** Minimum menu row height in dp. */
    public float getApp_MenuModuleCellHeight() { return (float) dbl("MenuModuleCellHeight", 48.0); }
    /**
     * The size key defaults to 16 sp; with no font name set, the PBFont carries only a size.
     */
    public PBFont getApp_MenuItemFont() { return font("MenuItemFontName", "MenuItemFontSize", 16); }

    public int getApp_WelcomeMenuTextColor() { return colour("WelcomeMenuTextColor", "#212121"); }
    public int getApp_WelcomeMenuTextDisabledColor() { return colour("WelcomeMenuTextDisabledColor", "#9E9E9E"); }
    public int getApp_WelcomeMenuTextSelectedColor() { return colour("WelcomeMenuTextSelectedColor", "#1E5AA8"); }
    public int getApp_WelcomeMenuIndicatorColor() { return colour("WelcomeMenuIndicatorColor", "#F28C28"); }
    public boolean isApp_WelcomeMenuTextAllCaps() { return bool("WelcomeMenuTextAllCaps", false); }
    /** Minimum welcome menu row height in dp. */
    public float getApp_WelcomeMenuModuleCellHeight() { return (float) dbl("WelcomeMenuModuleCellHeight", 48.0); }
    public PBFont getApp_WelcomeMenuItemFont() { return font("WelcomeMenuItemFontName", "WelcomeMenuItemFontSize", 16); }

    // screen parts without a public getter (used by the style methods below)
    private int navTextColor() { return colour("NavTextColor", "#FFFFFF"); }
    private int backgroundColor() { return colour("BackgroundColor", "#FFFFFF"); }
    private int buttonBackgroundColor() { return colour("ButtonBackgroundColor", "#1E5AA8"); }
    private int buttonTextColor() { return colour("ButtonTextColor", "#FFFFFF"); }
    private int menuBackgroundColor() { return colour("MenuBackgroundColor", "#F4F4F4"); }
    private int menuHeaderTextColor() { return colour("MenuHeaderTextColor", "#212121"); }
    private int menuButtonTextColor() { return colour("MenuButtonTextColor", "#212121"); }
    /**
     * applyFont checks these name keys again, so only a configured font name replaces a view's
     * typeface.
     */
    private PBFont buttonFont() { return font("ButtonFontName", "ButtonFontSize", 16); }
    private PBFont headingFont() { return font("HeadingFontName", "HeadingFontSize", 18); }
    private boolean showTestingButtons() { return bool("ShowTestingButtons", false); }

    //----------------------------------------------------------------------------------------------
    //  SCREEN STYLING
    //----------------------------------------------------------------------------------------------

    /** Splash: background, hold buttons (hidden until the splash decides to show them). */
    public void styleSplashScreen(View root, Context ctx) {
        // Each style method returns early on a null root, and every lookup below goes through
        // find, so a layout that lacks an id is skipped instead of failing.
        if (root == null) return;
        root.setBackgroundColor(getApp_SplashBackgroundColor());
        int buttonBg = colour("SplashButtonBackgroundColor", "#F28C28");
        int buttonText = colour("SplashButtonTextColor", "#FFFFFF");
        // The two hold buttons share one colour pair and are tinted now, so they are already
        // styled when the splash makes them visible.
        styleButton(root, R.id.splash_progress_button, buttonBg, buttonText);
        styleButton(root, R.id.splash_sign_up_button, buttonBg, buttonText);
        setVisibility(root, R.id.splash_progress_button, View.GONE);
        setVisibility(root, R.id.splash_sign_up_button, View.GONE);
    }

    /**
     * Login: the top bar takes the login colour (as the status bar does), the form the screen
     * background; the views that only exist for certain login settings are shown or hidden.
     */
    public void styleLoginScreen(View root, Context ctx) {
        if (root == null) return;
        int textColor = colour("LoginTextColor", "#212121");
        int hintColor = colour("LoginHintTextColor", "#757575");
        int linkColor = colour("LoginLinkTextColor", "#1E5AA8");
        // The whole screen takes the general background; only the top bar gets
        // LoginBackgroundColor.
        root.setBackgroundColor(backgroundColor());
        setBackground(root, R.id.login_navigation_layout, getApp_LoginBackgroundColor());

        // The two-step field is styled even when two-step login is off; styling a hidden field has
        // no visible effect.
        int[] fields = {R.id.login_domain_editText, R.id.login_username_editText, R.id.login_password_editText, R.id.login_twostep_editText};
        for (int id : fields) {
            View v = root.findViewById(id);
            // instanceof covers both a missing id (null) and a layout that puts a view other than
            // an EditText under that id.
            if (v instanceof EditText) {
                ((EditText) v).setTextColor(textColor);
                ((EditText) v).setHintTextColor(hintColor);
            }
        }
        setTextColor(root, R.id.login_domain_icon, textColor);
        setTextColor(root, R.id.login_username_icon, textColor);
        setTextColor(root, R.id.login_password_icon, textColor);

        // domain entry only when the user chooses the domain
        int domainVisibility = isApp_DomainSetByUser() ? View.VISIBLE : View.GONE;
        setVisibility(root, R.id.login_domain_editText, domainVisibility);
        setVisibility(root, R.id.login_domain_icon, domainVisibility);

        // back only leads somewhere when login options or the welcome screen exist
        boolean canGoBack = isApp_LoginOptionsEnabled() || isApp_WelcomeEnabled();
        // INVISIBLE rather than GONE keeps the button's space, so the top bar does not shift when
        // the button is hidden.
        setVisibility(root, R.id.login_back_button, canGoBack ? View.VISIBLE : View.INVISIBLE);
        setTextColor(root, R.id.login_back_button, navTextColor());
        // The separate back text needs both a usable back button and the setting; for example,
        // with options off and welcome off it stays GONE even when the setting is on.
        setVisibility(root, R.id.login_back_separate_textview, (canGoBack && isApp_NavBackButtonIncludesSeparateText()) ? View.VISIBLE : View.GONE);
        setTextColor(root, R.id.login_back_separate_textview, navTextColor());

        // INVISIBLE again, so the sign-up slot keeps its place in the top bar.
        setVisibility(root, R.id.login_signup_button, isApp_LoginRightTopSignUpButtonEnabled() ? View.VISIBLE : View.INVISIBLE);
        setTextColor(root, R.id.login_signup_button, navTextColor());

        // display type 2: password reset link and strength warning (shown once a weak password is typed)
        boolean typeTwo = getApp_LoginTableViewDisplayType() == 2;
        setVisibility(root, R.id.login_password_forgot_button, typeTwo ? View.VISIBLE : View.GONE);
        setTextColor(root, R.id.login_password_forgot_button, linkColor);
        setVisibility(root, R.id.login_password_warning_imageview, View.GONE);

        int buttonBg = colour("LoginButtonBackgroundColor", "#F28C28");
        int buttonText = colour("LoginButtonTextColor", "#FFFFFF");
        // The two-step submit button shares the login button's colours.
        styleButton(root, R.id.login_login_button, buttonBg, buttonText);
        styleButton(root, R.id.login_login_twostep_button, buttonBg, buttonText);
    }

    /** Login options: background and the login button. */
    public void styleLoginOptions(View root, Context ctx) {
        if (root == null) return;
        root.setBackgroundColor(backgroundColor());
        styleButton(root, R.id.login_options_login_button, colour("LoginButtonBackgroundColor", "#F28C28"), colour("LoginButtonTextColor", "#FFFFFF"));
    }

    /** Welcome: background, sign-in buttons, and the welcome menu (closed at start). */
    public void styleWelcomeScreen(View root, Context ctx) {
        if (root == null) return;
        root.setBackgroundColor(colour("WelcomeBackgroundColor", "#FFFFFF"));
        // the sign-in button sits on the top bar; the footer one is a plain button
        View signIn = root.findViewById(R.id.welcome_signin_button);
        if (signIn instanceof TextView) {
            ((TextView) signIn).setTextColor(navTextColor());
            // Only text colour and font are set, with no background tint, unlike the footer button
            // that styleButton handles.
            applyFont((TextView) signIn, buttonFont(), "ButtonFontName");
        }
        styleButton(root, R.id.welcome_menu_footer_signin_button, colour("WelcomeButtonBackgroundColor", "#1E5AA8"), colour("WelcomeButtonTextColor", "#FFFFFF"));

        int menuBg = colour("WelcomeMenuBackgroundColor", "#F4F4F4");
        // The menu is forced closed: clearAnimation drops any running slide so GONE takes effect
        // at once, which matches slideMenu using visibility as the open state.
        View menu = root.findViewById(R.id.welcome_menu_container);
        if (menu != null) {
            menu.setBackgroundColor(menuBg);
            menu.clearAnimation();
            menu.setVisibility(View.GONE);
        }
        setBackground(root, R.id.welcome_menu_listview, menuBg);
        setTextColor(root, R.id.welcome_menu_header_close_button, colour("WelcomeMenuHeaderTextColor", "#212121"));
    }

    /** Main: background, heading, menu button, nav back button; the test logout button is hidden. */
    public void styleMainScreen(View root, Context ctx) {
        if (root == null) return;
        root.setBackgroundColor(backgroundColor());
        styleHeadingText(root, R.id.main_heading_textview);
        styleMenuButton(root, R.id.main_menu_button, ctx);
        setTextColor(root, R.id.main_nav_back_button, navTextColor());
        // ShowTestingButtons defaults to false, so the test button appears only when the config
        // turns it on.
        setVisibility(root, R.id.main_testing_button, showTestingButtons() ? View.VISIBLE : View.GONE);
    }

    /** No connection: background, retry button; the menu button only for a logged-in user. */
    public void styleNoConnectionScreen(View root, Context ctx) {
        if (root == null) return;
        root.setBackgroundColor(backgroundColor());
        styleButton(root, R.id.noconnection_try_again_button, colour("NoConnectionButtonBackgroundColor", "#F28C28"), colour("NoConnectionButtonTextColor", "#FFFFFF"));
        styleMenuButton(root, R.id.noconnection_menu_button, ctx);
        // Without a context the user counts as logged out and the menu button is hidden; INVISIBLE
        // keeps its slot in the layout.
        boolean loggedIn = ctx != null && UserSingleton.Instance(ctx.getApplicationContext()).isThereALoggedInUser();
        setVisibility(root, R.id.noconnection_menu_button, loggedIn ? View.VISIBLE : View.INVISIBLE);
    }

    /** Voice search / shortcut entry: screen background. */
    public void styleVoiceSearchScreen(View root, Context ctx) {
        if (root == null) return;
        root.setBackgroundColor(backgroundColor());
    }

    public void styleNativeListScreen(View root, Context ctx) {
        styleNativeScreen(root, ctx, R.id.nativelist_heading_layout, R.id.nativelist_heading_textview, R.id.nativelist_menu_button);
    }

    public void styleNativeListDetailScreen(View root, Context ctx) {
        styleNativeScreen(root, ctx, R.id.nativelistdetail_heading_layout, R.id.nativelistdetail_heading_textview, R.id.nativelistdetail_menu_button);
    }

    public void styleNativeListItScreen(View root, Context ctx) {
        styleNativeScreen(root, ctx, R.id.nativelistit_heading_layout, R.id.nativelistit_heading_textview, R.id.nativelistit_menu_button);
    }

    public void styleNativeGridScreen(View root, Context ctx) {
        styleNativeScreen(root, ctx, R.id.nativegrid_heading_layout, R.id.nativegrid_heading_textview, R.id.nativegrid_menu_button);
    }

    public void styleNativeGridDetailScreen(View root, Context ctx) {
        styleNativeScreen(root, ctx, R.id.nativegriddetail_heading_layout, R.id.nativegriddetail_heading_textview, R.id.nativegriddetail_menu_button);
    }

    public void styleNativeLocationScreen(View root, Context ctx) {
        // this screen has no heading bar id; heading text and menu button only
        styleNativeScreen(root, ctx, View.NO_ID, R.id.locationlist_heading_textview, R.id.locationlist_menu_button);
    }

    public void styleNativeLocationDetailScreen(View root, Context ctx) {
        styleNativeScreen(root, ctx, R.id.nativelocationdetail_heading_layout, R.id.nativelocationdetail_heading_textview, R.id.nativelocationdetail_menu_button);
        // root is checked here because styleNativeScreen's null check only returns from that call.
        View directions = root == null ? null : root.findViewById(R.id.nativelocationdetail_directions_btn);
        if (directions != null) {
            // A background tint, rather than setBackgroundColor, keeps the view's drawable shape
            // and only recolours it.
            ViewCompat.setBackgroundTintList(directions, ColorStateList.valueOf(buttonBackgroundColor()));
        }
    }

    /** Message centre: as the other native screens; its test button is hidden. */
    public void styleNativeMessageCentreScreen(View root, Context ctx) {
        styleNativeScreen(root, ctx, R.id.native_messagecentre_heading_layout, R.id.native_messagecentre_heading_textview, R.id.native_messagecentre_menu_button);
        setTextColor(root, R.id.native_messagecentre_plus_button, navTextColor());
        setVisibility(root, R.id.native_messagecentre_test_button, showTestingButtons() ? View.VISIBLE : View.GONE);
    }

    public void styleNativeSendToScreen(View root, Context ctx) {
        styleNativeScreen(root, ctx, R.id.native_sendtolist_heading_layout, R.id.native_sendtolist_heading_textview, R.id.native_sendtolist_menu_button);
    }

    /** Thread messages: heading bar, both heading texts and the back button (no module menu here). */
    public void styleNativeThreadMessagesScreen(View root, Context ctx) {
        // View.NO_ID makes find return null, so no menu button is styled on this screen.
        styleNativeScreen(root, ctx, R.id.native_thread_messages_heading_layout, R.id.native_thread_messages_heading_textview, View.NO_ID);
        setTextColor(root, R.id.native_thread_messages_heading2_textview, navTextColor());
        setTextColor(root, R.id.native_thread_messages_back_button, navTextColor());
    }

    /**
     * Shared by the native screens; a heading layout id of View.NO_ID skips the bar colour, which
     * then stays as the layout defines it.
     */
    private void styleNativeScreen(View root, Context ctx, int headingLayoutId, int headingTextId, int menuButtonId) {
        if (root == null) return;
        root.setBackgroundColor(backgroundColor());
        setBackground(root, headingLayoutId, getApp_NavBackgroundColor());
        styleHeadingText(root, headingTextId);
        styleMenuButton(root, menuButtonId, ctx);
    }

    private void styleHeadingText(View root, int id) {
        View v = find(root, id);
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setTextColor(navTextColor());
            applyFont(tv, headingFont(), "HeadingFontName");
        }
    }

    /** Menu buttons show a FontAwesome chevron: down while the menu is closed, up while open. */
    private void styleMenuButton(View root, int id, Context ctx) {
        // Resets the chevron to its closed state and clears the selection, matching a menu that
        // styleMenu has just hidden.
        View v = find(root, id);
        if (v instanceof Button) {
            Button b = (Button) v;
            // The icon font is set before the glyph text; if the asset failed to load, the current
            // typeface is left in place.
            setIconFont(b, ctx);
            b.setTextColor(navTextColor());
            b.setText(R.string.down_icon);
            b.setSelected(false);
        }
    }

    /**
     * Any TextView is accepted, not only a Button, so a styled TextView can act as a button.
     */
    private void styleButton(View root, int id, int bgColor, int textColor) {
        View v = find(root, id);
        if (v instanceof TextView) {
            ViewCompat.setBackgroundTintList(v, ColorStateList.valueOf(bgColor));
            ((TextView) v).setTextColor(textColor);
            applyFont((TextView) v, buttonFont(), "ButtonFontName");
        }
    }

    // The typeface is replaced only when a font is configured, so a bold layout style stays
    // otherwise; the size is always applied.
    private void applyFont(TextView tv, PBFont pbFont, String nameKey) {
        if (str(nameKey, "").length() > 0) {
            tv.setTypeface(pbFont.getFontTypeFace());
        }
        // A zero or negative size from the config keeps the size set by the layout.
        if (pbFont.getSize() > 0) {
            tv.setTextSize(pbFont.getSize());
        }
    }

    //----------------------------------------------------------------------------------------------
    //  MENU
    //----------------------------------------------------------------------------------------------

    /** Styles the shared module menu (common_menu_*) inside a screen's menu container; starts closed. */
    public void styleMenu(LinearLayout menuContainer, Context ctx) {
        if (menuContainer == null) return;
        int menuBg = menuBackgroundColor();
        menuContainer.setBackgroundColor(menuBg);
        // Same forced-closed reset as the welcome menu, so slideMenu's visibility check starts
        // from "closed".
        menuContainer.clearAnimation();
        menuContainer.setVisibility(View.GONE);
        setBackground(menuContainer, R.id.common_menu_listview, menuBg);
        setIconFont(menuContainer, R.id.common_menu_back_button, ctx);
        setIconFont(menuContainer, R.id.common_menu_refresh_button, ctx);
        setTextColor(menuContainer, R.id.common_menu_back_button, menuButtonTextColor());
        setTextColor(menuContainer, R.id.common_menu_refresh_button, menuButtonTextColor());
        setTextColor(menuContainer, R.id.common_menu_header_close_button, menuHeaderTextColor());
        // The header shows the user as of this call; it changes later only when setMenuUserDetails
        // is called again.
        setMenuUserDetails(menuContainer, ctx);
    }

    /**
     * Opens (slides down, VISIBLE) or closes (GONE) a module menu. The visibility changes at once,
     * so callers that test getVisibility() see the new state; closing a closed menu does nothing
     * but reset the button.
     */
    public void animateMenuState(LinearLayout menuContainer, Context ctx, Button menuButton, boolean open) {
        if (menuContainer != null) {
            // Module menus slide vertically; the welcome menu passes true for a sideways slide.
            slideMenu(menuContainer, open, false);
        }
        if (menuButton != null) {
            setIconFont(menuButton, ctx);
            // The chevron follows the requested state even when slideMenu did nothing because the
            // menu was already in that state.
            menuButton.setText(open ? R.string.up_icon : R.string.down_icon);
            menuButton.setSelected(open);
        }
    }

    /** Same as animateMenuState for the welcome menu, which slides in from the side; the sign-in button keeps its text. */
    public void animateWelcomeMenuState(LinearLayout menuContainer, Context ctx, Button menuButton, boolean open) {
        if (menuContainer != null) {
            slideMenu(menuContainer, open, true);
        }
        if (menuButton != null) {
            menuButton.setSelected(open);
        }
    }

    private void slideMenu(View menu, boolean open, boolean horizontal) {
        // Visibility is the open state: when the request matches it, nothing animates, so repeated
        // open or close calls leave the menu as it is.
        boolean isOpen = menu.getVisibility() == View.VISIBLE;
        if (open == isOpen) {
            return;
        }
        // Offsets are fractions of the menu's own size: opening goes from 1 (one full width or
        // height away) to 0 (in place), and closing goes the other way. The vertical case negates
        // them, so opening goes from -1 to 0 and drops down from above, while a horizontal opening
        // goes from +1 and comes in from the right.
        float from = open ? 1f : 0f;
        float to = open ? 0f : 1f;
        if (!horizontal) {
            from = -from;
            to = -to;
        }
        // true makes the slide and the fade share one interpolator, and the 250 ms duration set on
        // the set applies to both.
        AnimationSet set = new AnimationSet(true);
        TranslateAnimation slide = horizontal
                ? new TranslateAnimation(Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f)
                : new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
        set.addAnimation(slide);
        set.addAnimation(open ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f));
        set.setDuration(250);
        // Cancels a half-finished slide, so a quick open followed by a close starts from a clean
        // state.
        menu.clearAnimation();
        // a closing view keeps drawing its animation after it is set GONE
        menu.startAnimation(set);
        menu.setVisibility(open ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the logged-in user on the menu's header button (name and the close chevron, as the
     * settings menu does); "Close" when nobody is logged in.
     */
    public void setMenuUserDetails(LinearLayout menuContainer, Context ctx) {
        if (menuContainer == null || ctx == null) return;
        View v = menuContainer.findViewById(R.id.common_menu_header_close_button);
        if (!(v instanceof TextView)) return;
        TextView header = (TextView) v;
        UserSingleton user = UserSingleton.Instance(ctx.getApplicationContext());
        // Null name parts become empty, so an empty first name with last name "B" gives "B" after
        // the trim, not " B".
        String first = user.getFirstName() == null ? "" : user.getFirstName().trim();
        String last = user.getLastName() == null ? "" : user.getLastName().trim();
        String name = (first + " " + last).trim();
        // The username is used only when both name parts are empty.
        if (name.length() == 0 && user.getUsername() != null) {
            name = user.getUsername().trim();
        }
        setIconFont(header, ctx);
        // Both conditions are needed: a logged-in user with no name parts and no username also
        // gets "Close".
        if (user.isThereALoggedInUser() && name.length() > 0) {
            header.setText(name + "   " + ctx.getString(R.string.up_icon));
        } else {
            header.setText(R.string.close_string);
        }
    }

    /**
     * Gives the message centre's inbox a menu entry: when the menu's modules include the message
     * centre module (which itself opens "send to"), an inbox row is inserted after it. The row is
     * a custom-screen module, so every screen's menu hands it to handleNonMainScreenMenuNavigation,
     * which opens NativeMessageCentreActivity. The list is the menu adapter's own list.
     */
    public void setupMenuForMessageCentre(LinearLayout menuContainer, Context ctx, ArrayList<ModuleData> modules) {
        // The list is changed in place; a null list means there is nothing to extend.
        if (modules == null) return;
        int messageCentreCode = getApp_NativeMessageCentreCode();
        int inboxScreen = customScreenMessageCentre();
        int insertAt = -1;
        // The whole list is scanned: an existing inbox row anywhere stops the insertion, so
        // calling this again adds no duplicate. If the message centre module appears more than
        // once, insertAt ends up after the last one.
        for (int i = 0; i < modules.size(); i++) {
            ModuleData m = modules.get(i);
            if (m == null) continue;
            // Inbox rows are recognised by nativeModule 0 together with the inbox custom-screen
            // id, the same values written below.
            if (m.nativeModule == 0 && m.customScreen == inboxScreen) {
                return; // already has an inbox entry
            }
            if (m.nativeModule == messageCentreCode) {
                insertAt = i + 1;
            }
        }
        // With no message centre module, no inbox row is added.
        if (insertAt < 0) return;

        ModuleData inbox = new ModuleData();
        inbox.title = nonEmpty("MenuInboxTitle", "Inbox");
        inbox.link = CUSTOM_SCREEN_MARKER + "?id=" + inboxScreen;
        inbox.isExternalLink = false;
        inbox.nativeModule = 0;
        inbox.customScreen = inboxScreen;
        // Inserted right after the module: with the message centre at index 3 the inbox takes
        // index 4, and every later row moves down by one.
        modules.add(insertAt, inbox);

        // Notifying the adapter makes an already shown menu list redraw with the new row; only a
        // BaseAdapter exposes notifyDataSetChanged.
        if (menuContainer != null) {
            View v = menuContainer.findViewById(R.id.common_menu_listview);
            if (v instanceof ListView) {
                ListAdapter adapter = ((ListView) v).getAdapter();
                if (adapter instanceof BaseAdapter) {
                    ((BaseAdapter) adapter).notifyDataSetChanged();
                }
            }
        }
    }

    /** Menu items of the welcome menu: config "WelcomeMenuItems" [{title, link, externallink}], links made absolute. */
    public ArrayList<ModuleData> getWelcomeMenuItems() {
        ArrayList<ModuleData> items = new ArrayList<ModuleData>();
        JSONArray raw = array("WelcomeMenuItems");
        for (int i = 0; i < raw.length(); i++) {
            JSONObject item = raw.optJSONObject(i);
            if (item == null) continue;
            String title = item.optString("title", "");
            String link = absoluteWelcomeLink(item.optString("link", ""));
            // Items with no title, or with a link that absoluteWelcomeLink rejects, are skipped
            // rather than shown blank.
            if (title.length() == 0 || link == null) continue;
            ModuleData m = new ModuleData();
            m.title = title;
            m.link = link;
            // externallink accepts a boolean, a number or a string such as "yes" through truthy; a
            // missing value counts as false.
            m.isExternalLink = truthy(item.opt("externallink"), false);
            // nativemodule and customscreen are optional and default to 0, which
            // handleNonMainScreenMenuNavigation treats as neither.
            m.nativeModule = item.optInt("nativemodule", 0);
            m.customScreen = item.optInt("customscreen", 0);
            items.add(m);
        }
        return items;
    }

    // Relative welcome links are taken from the welcome URL; links without a host are dropped
    // (WelcomeActivity compares hosts).
    private String absoluteWelcomeLink(String link) {
        // Empty links are dropped.
        if (link.length() == 0) return null;
        try {
            String resolved = new URI(getApp_WelcomeUrlString()).resolve(link).toString();
            // A result with no host, such as a "tel:" link that comes back unchanged, is dropped.
            return Uri.parse(resolved).getHost() == null ? null : resolved;
        } catch (Exception e) {
            return null;
        }
    }

    //----------------------------------------------------------------------------------------------
    //  NAVIGATION
    //----------------------------------------------------------------------------------------------

    /**
     * Opens a menu module from any screen but the main one, as MainActivity.handleModuleNavigation
     * does: custom screens, native modules (extras ModuleName / ModuleSchemaLink, CLEAR_TOP),
     * logout, and web modules (external: browser; own domain: pending action replayed by
     * MainActivity).
     */
    public void handleNonMainScreenMenuNavigation(Context ctx, ModuleData module) {
        if (ctx == null || module == null) return;
        // Order matters: a module with both customScreen and nativeModule set opens the custom
        // screen.
        if (module.customScreen > 0) {
            openCustomScreen(ctx, module);
            return;
        }
        if (module.nativeModule > 0) {
            openNativeModule(ctx, module);
            return;
        }

        String link = module.link == null ? "" : module.link;
        // isExternalLink is a boxed Boolean, and null counts as internal.
        boolean external = module.isExternalLink != null && module.isExternalLink;
        if (external) {
            // External links go straight to ACTION_VIEW and skip both the pending action and the
            // current menu URL.
            startActivity(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            return;
        }
        String fullUrlStr = moduleUrl(ctx, link);
        PendingAction pendingAction = new PendingAction();
        pendingAction.isAnExternalLink = false;
        pendingAction.fullUrlStr = fullUrlStr;
        // The pending action is set before MainActivity starts, so it is already in place when
        // that screen comes to the front.
        UserSingleton.Instance(ctx.getApplicationContext()).setPendingAction(pendingAction);
        UserSingleton.Instance(ctx.getApplicationContext()).setCurrentMenuUrl(fullUrlStr);

        Intent intent = new Intent(ctx, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity in the back stack to
        // the front, finishing the screens above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(ctx, intent);
    }

    private void openNativeModule(Context ctx, ModuleData module) {
        int code = module.nativeModule;
        // Logout is checked before the screen codes and uses the session values that UserSingleton
        // stores.
        if (code == getApp_NativeLogoutCode()) {
            UserSingleton user = UserSingleton.Instance(ctx.getApplicationContext());
            LogoutCredentials cred = new LogoutCredentials();
            cred.userid = user.getUserID();
            cred.jwtkey = user.getJWT();
            cred.domain = user.getDomain();
            cred.mContext = ctx;
            // logoutUser restarts the app at the splash screen, so nothing further is done for
            // this module.
            logoutUser(cred);
            return;
        }

        // Codes are read from the config on every call, so a downloaded config can renumber the
        // modules.
        Class<?> target = null;
        if (code == getApp_NativeListCode()) {
            target = NativeListActivity.class;
        } else if (code == getApp_NativeLocationCode()) {
            target = LocationListActivity.class;
        } else if (code == getApp_NativeGridCode()) {
            target = NativeGridviewActivity.class;
        } else if (code == getApp_NativeBarscannerCode()) {
            target = NativeBarcodeActivity.class;
        } else if (code == getApp_NativeNumberScannerCode()) {
            target = NativeNumberScannerActivity.class;
        } else if (code == getApp_NativeListItCode()) {
            target = NativeListItActivity.class;
        } else if (code == getApp_NativeMessageCentreCode()) {
            // The message centre module opens the send-to screen; the inbox is a separate custom
            // screen that setupMenuForMessageCentre adds.
            target = NativeMessageSendToActivity.class;
        }
        // An unknown code is logged and ignored, and no screen opens.
        if (target == null) {
            Log.d(TAG, "no screen for native module " + code);
            return;
        }

        // Native screens get the absolute schema link in ModuleSchemaLink, built the same way as a
        // web module's URL.
        String fullUrlStr = moduleUrl(ctx, module.link == null ? "" : module.link);
        UserSingleton.Instance(ctx.getApplicationContext()).setCurrentMenuUrl(fullUrlStr);

        Intent intent = new Intent(ctx, target);
        intent.putExtra("ModuleName", module.title);
        intent.putExtra("ModuleSchemaLink", fullUrlStr);
        // CLEAR_TOP without SINGLE_TOP finishes an existing instance of the target in the back
        // stack, and everything above it, and then starts a fresh one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(ctx, intent);
    }

    /**
     * Custom screens by id: settings, message centre inbox, onboarding, account page (the
     * module/URL link, or the sign-up link, in NativeAccountManagementActivity).
     */
    private void openCustomScreen(Context ctx, ModuleData module) {
        int id = module.customScreen;
        String link = module.link == null ? "" : module.link;
        Intent intent;
        if (id == customScreenSettings()) {
            intent = new Intent(ctx, SettingsActivity.class);
        } else if (id == customScreenMessageCentre()) {
            intent = new Intent(ctx, NativeMessageCentreActivity.class);
        } else if (id == customScreenOnboarding()) {
            intent = new Intent(ctx, OnboardingActivity.class);
            // The onboarding screen is opened with nav_id 0.
            intent.putExtra("nav_id", 0);
        } else if (id == customScreenAccount()) {
            intent = new Intent(ctx, NativeAccountManagementActivity.class);
            // The module link is used for the account page only when it is a real path or URL; an
            // empty link, or one that carries the custom-screen marker, falls back to the sign-up
            // link.
            boolean usable = link.length() > 0 && !link.contains(CUSTOM_SCREEN_MARKER);
            intent.putExtra("urlAction", usable ? (isAbsolute(link) ? link : moduleUrl(ctx, link)) : getApp_LoginSignUpLink());
        } else {
            Log.d(TAG, "unknown custom screen " + id);
            return;
        }
        // Only relative links update the current menu URL; an absolute or empty link leaves it as
        // it was.
        if (link.length() > 0 && !isAbsolute(link)) {
            UserSingleton.Instance(ctx.getApplicationContext()).setCurrentMenuUrl(moduleUrl(ctx, link));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(ctx, intent);
    }

    /**
     * Opens the custom screen named by a page URL ".../xxcustomscreenxx?id=N" (also "screen=N" or
     * a last path segment N); optional "title" and "link" parameters are passed on.
     */
    public void handleCustomScreenUrlNavigation(String url) {
        if (url == null) return;
        Uri uri = Uri.parse(url);
        int id = 0;
        // Parameters are tried in this order and the first positive value wins: "?screen=3&id=0"
        // gives 3, because id parses to 0.
        String[] names = {"id", "screen", "customscreen"};
        for (String name : names) {
            // parseInt goes through Double, so "2.0" gives 2; text that is not a number gives 0
            // and the next source is tried.
            if (id <= 0) id = parseInt(uri.getQueryParameter(name), 0);
        }
        // Path form: ".../xxcustomscreenxx/4" gives 4, while a last segment of "xxcustomscreenxx"
        // parses to 0 and the URL is rejected.
        if (id <= 0) id = parseInt(uri.getLastPathSegment(), 0);
        if (id <= 0) {
            Log.d(TAG, "custom screen url without id: " + url);
            return;
        }
        ModuleData module = new ModuleData();
        module.customScreen = id;
        // Title and link are passed on as getQueryParameter returns them, already percent-decoded.
        module.title = uri.getQueryParameter("title") == null ? "" : uri.getQueryParameter("title");
        module.link = uri.getQueryParameter("link") == null ? "" : uri.getQueryParameter("link");
        module.isExternalLink = false;

        // No context is passed in, so the latest activity that is not finishing is used, otherwise
        // the application context, and in that case startActivity adds NEW_TASK.
        Context ctx = currentContext();
        if (ctx != null) {
            openCustomScreen(ctx, module);
        }
    }

    //----------------------------------------------------------------------------------------------
    //  SHORTCUTS, TRIGGERS, VOICE
    //----------------------------------------------------------------------------------------------

    /**
     * Keeps the user's shortcuts from the login reply ({identifier, title, data_url, type
     * "trigger" or is_trigger, voice_phrase / voice_phrases}) and publishes those with a data_url
     * as launcher shortcuts (action TRIGGER_SHORTCUT to VoiceSearchActivity). Runs on LoginTask's
     * background thread.
     */
    public synchronized void saveUserBasedShortCuts(JSONArray shortcuts) {
        // Stores a reparsed copy, so later changes to the caller's array do not reach
        // mUserShortcuts; null is stored as an empty list.
        JSONArray copy = shortcuts == null ? new JSONArray() : parseArray(shortcuts.toString());
        // Memory is updated even without a context; only saving and publishing need one.
        mUserShortcuts = copy;
        if (mAppContext == null) return;
        // commit blocks until the write is done, so the shortcuts are saved before
        // publishLauncherShortcuts runs.
        prefs().edit().putString(USER_SHORTCUTS_KEY, copy.toString()).commit();
        publishLauncherShortcuts(copy);
    }

    private void publishLauncherShortcuts(JSONArray shortcuts) {
        // ShortcutManager exists from API 25 (N_MR1); on older devices the shortcuts serve only
        // triggers and voice phrases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
        try {
            ShortcutManager manager = mAppContext.getSystemService(ShortcutManager.class);
            if (manager == null) return;
            List<ShortcutInfo> infos = new ArrayList<ShortcutInfo>();
            // Stops at the launcher's per-activity limit and takes shortcuts in list order: with a
            // limit of 4, only the first four usable entries are published.
            int max = manager.getMaxShortcutCountPerActivity();
            for (int i = 0; i < shortcuts.length() && infos.size() < max; i++) {
                JSONObject s = shortcuts.optJSONObject(i);
                if (s == null) continue;
                String identifier = s.optString("identifier", "");
                String title = s.optString("title", "");
                // An entry needs an identifier, a title and a data_url; the others are still
                // stored but not published.
                if (identifier.length() == 0 || title.length() == 0 || s.optString("data_url", "").length() == 0) continue;
                Intent intent = new Intent(mAppContext, VoiceSearchActivity.class);
                // The intent carries only the identifier; the full shortcut stays in
                // mUserShortcuts and can be found with getLastShortcutWithIdentifier.
                intent.setAction(TRIGGER_SHORTCUT_ACTION);
                intent.putExtra("identifier", identifier);
                infos.add(new ShortcutInfo.Builder(mAppContext, "shortcut_" + identifier)
                        .setShortLabel(title)
                        .setIntent(intent)
                        .build());
            }
            // setDynamicShortcuts replaces the whole published set, so shortcuts from an earlier
            // login that are no longer listed disappear.
            manager.setDynamicShortcuts(infos);
        } catch (Exception e) {
            // Any launcher failure is logged, and the stored shortcuts stay as saved.
            Log.d(TAG, "launcher shortcuts not updated: " + e.getMessage());
        }
    }

    private void clearUserShortcuts() {
        // Memory and preferences change under the lock; the launcher call runs after it, outside
        // the lock.
        synchronized (this) {
            mUserShortcuts = new JSONArray();
            // With no context only the in-memory list is cleared, and the early return skips the
            // launcher step as well.
            if (mAppContext == null) return;
            prefs().edit().remove(USER_SHORTCUTS_KEY).commit();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                ShortcutManager manager = mAppContext.getSystemService(ShortcutManager.class);
                if (manager != null) manager.removeAllDynamicShortcuts();
            } catch (Exception e) {
                Log.d(TAG, "launcher shortcuts not cleared: " + e.getMessage());
            }
        }
    }

    /** The last saved shortcut with this identifier, or an empty object. */
    public JSONObject getLastShortcutWithIdentifier(String identifier) {
        // Later matches overwrite earlier ones, so with duplicates the last entry in the list
        // wins; an empty object means not found, and the result is never null.
        JSONObject found = new JSONObject();
        if (identifier == null) return found;
        // A local copy of the volatile field, so a concurrent save cannot switch lists partway
        // through the loop.
        JSONArray shortcuts = mUserShortcuts;
        for (int i = 0; i < shortcuts.length(); i++) {
            JSONObject s = shortcuts.optJSONObject(i);
            if (s != null && identifier.equals(s.optString("identifier", null))) {
                found = s;
            }
        }
        return found;
    }

    public boolean checkIfShortcutIsATrigger(String identifier) {
        // An unknown identifier gives the empty object, which isTrigger reports as false.
        return isTrigger(getLastShortcutWithIdentifier(identifier));
    }

    /** All trigger shortcuts (handed to pages as setTriggerData JSON). */
    public JSONArray getAllTriggers() {
        JSONArray triggers = new JSONArray();
        JSONArray shortcuts = mUserShortcuts;
        for (int i = 0; i < shortcuts.length(); i++) {
            JSONObject s = shortcuts.optJSONObject(i);
            // The same objects held in mUserShortcuts are added, not copies.
            if (isTrigger(s)) triggers.put(s);
        }
        return triggers;
    }

    private boolean isTrigger(JSONObject s) {
        if (s == null || s.length() == 0) return false;
        // Either marker makes a shortcut a trigger: type "Trigger" in any letter case, or
        // is_trigger set to true, 1 or "yes".
        return "trigger".equalsIgnoreCase(s.optString("type", "")) || truthy(s.opt("is_trigger"), false);
    }

    /**
     * Spoken phrase -> shortcut data: config "VoiceKeyPhrases" {phrase: {...}} plus each user
     * shortcut's "voice_phrase" / "voice_phrases".
     */
    public Map<String, JSONObject> getAllVoiceKeyPhrases() {
        // LinkedHashMap keeps insertion order, and a phrase that is put again keeps its first
        // position but takes the later value.
        Map<String, JSONObject> phrases = new LinkedHashMap<String, JSONObject>();
        // Config phrases go in first, so a user shortcut with the same phrase replaces the config
        // entry; phrases are matched exactly after trimming, and their case is kept.
        JSONObject global = mConfig.optJSONObject("VoiceKeyPhrases");
        if (global != null) {
            Iterator<String> keys = global.keys();
            while (keys.hasNext()) {
                String phrase = keys.next();
                JSONObject data = global.optJSONObject(phrase);
                // Values that are not objects, and blank phrases, are skipped.
                if (data != null && phrase.trim().length() > 0) phrases.put(phrase.trim(), data);
            }
        }
        JSONArray shortcuts = mUserShortcuts;
        for (int i = 0; i < shortcuts.length(); i++) {
            JSONObject s = shortcuts.optJSONObject(i);
            if (s == null) continue;
            String phrase = s.optString("voice_phrase", "").trim();
            // The whole shortcut object is the value: a shortcut with voice_phrase "open news" and
            // voice_phrases ["news"] maps both phrases to that same object.
            if (phrase.length() > 0) phrases.put(phrase, s);
            JSONArray more = s.optJSONArray("voice_phrases");
            for (int j = 0; more != null && j < more.length(); j++) {
                String p = more.optString(j, "").trim();
                if (p.length() > 0) phrases.put(p, s);
            }
        }
        return phrases;
    }

    /**
     * Runs a trigger shortcut (TriggerTask on its data_url) and shows the reply: spoken when
     * useVoice, else in a dialog titled with the shortcut title. The spinner, if any, shows while
     * it runs. After an app-load trigger the dialog's Close returns to the splash screen.
     */
    public void handleTrigger(final Context ctx, final JSONObject shortcut, boolean useVoice, boolean isAppLoad, final ProgressBar spinner) {
        if (ctx == null || shortcut == null) return;
        String url = shortcut.optString("data_url", "");
        // Without a data_url there is nothing to call, and the spinner is not shown.
        if (url.length() == 0) {
            Log.d(TAG, "trigger without data_url");
            return;
        }
        TriggerCredentials tc = new TriggerCredentials();
        tc.shortcutData = shortcut;
        tc.use_voice = useVoice;
        tc.isAppLoad = isAppLoad;
        tc.mContext = ctx;
        tc.trigger_url = url;

        // The spinner becomes visible here and is hidden in onPostExecute, which AsyncTask runs on
        // the main thread.
        if (spinner != null) spinner.setVisibility(View.VISIBLE);

        // An anonymous subclass captures ctx, shortcut and spinner, and the reply is shown only
        // after the task completes.
        TriggerTask mTriggerTask = new TriggerTask() {
            @Override
            protected void onPostExecute(final TriggerResponseResult result) {
                // INVISIBLE rather than GONE, so the layout does not shift when the spinner goes
                // away.
                if (spinner != null) spinner.setVisibility(View.INVISIBLE);
                showTriggerReply(ctx, shortcut, result);
            }
        };
        mTriggerTask.execute(tc);
    }

    private void showTriggerReply(final Context ctx, JSONObject shortcut, TriggerResponseResult result) {
        String title = shortcut.optString("title", "");
        if (title.length() == 0) title = "Trigger";
        String message;
        // A successful result with no message shows "Done"; a null result or any failure shows a
        // fixed message.
        if (result != null && result.succeeded) {
            message = (result.message == null || result.message.length() == 0) ? "Done" : result.message;
        } else {
            message = "Something went wrong, please try again";
        }
        // isAppLoad is a boxed Boolean on the result, and null counts as false.
        final boolean appLoad = result != null && result.isAppLoad != null && result.isAppLoad;

        // A spoken reply has no dialog, so the app-load return to the splash screen does not
        // happen in this case.
        if (result != null && result.use_voice) {
            speak(ctx, message);
            return;
        }
        // A dialog needs a live activity; otherwise a toast on the application context is shown,
        // and the app-load restart is skipped too.
        if (!(ctx instanceof Activity) || ((Activity) ctx).isFinishing()) {
            Toast.makeText(ctx.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(message)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (appLoad) {
                            Intent mainIntent = new Intent(ctx, SplashActivity.class);
                            // CLEAR_TASK together with NEW_TASK empties the task, so the splash
                            // becomes its only screen.
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            ctx.startActivity(mainIntent);
                        }
                    }
                });
        builder.show();
    }

    // One-off speech engine, released when the reply is spoken.
    private void speak(Context ctx, final String text) {
        // A one-element array lets the listener reach the engine created in the same statement,
        // since a final local could not be used inside its own initializer.
        final TextToSpeech[] engine = new TextToSpeech[1];
        engine[0] = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                final TextToSpeech tts = engine[0];
                // Covers onInit running before engine[0] has been assigned; nothing is spoken
                // then.
                if (tts == null) return;
                // A failed initialisation releases the engine at once.
                if (status == TextToSpeech.ERROR) {
                    tts.shutdown();
                    return;
                }
                tts.setLanguage(Locale.getDefault());
                // The engine shuts down when the utterance ends or fails, so each reply creates
                // and releases its own engine.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) { }

                    @Override
                    public void onDone(String utteranceId) { tts.shutdown(); }

                    @Override
                    public void onError(String utteranceId) { tts.shutdown(); }
                });
                // QUEUE_FLUSH drops anything still queued; the utterance id is what makes the
                // progress listener get called.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "com.apppoweredby.trigger");
            }
        });
    }

    /**
     * A recognised voice phrase that is not a trigger: opens the user's module titled
     * "module_title", else the phrase's "data_url" / "link" (own-domain or relative links in the
     * main web view, others in the browser). Needs a logged-in user; false when nothing was opened.
     */
    public boolean handleVoiceSearchQuery(Context ctx, JSONObject data) {
        if (ctx == null || data == null) return false;
        UserSingleton user = UserSingleton.Instance(ctx.getApplicationContext());
        // Voice navigation works only for a logged-in user; false tells the caller that nothing
        // was opened.
        if (!user.isThereALoggedInUser()) return false;

        String moduleTitle = data.optString("module_title", "");
        if (moduleTitle.length() > 0) {
            // Titles are compared without regard to case, and the first matching module in the
            // user's list is opened.
            for (ModuleData m : user.getModuleArray()) {
                if (m != null && moduleTitle.equalsIgnoreCase(m.title)) {
                    handleNonMainScreenMenuNavigation(ctx, m);
                    return true;
                }
            }
        }

        String link = data.optString("data_url", "");
        // data_url is preferred, and link is the fallback.
        if (link.length() == 0) link = data.optString("link", "");
        if (link.length() == 0) return false;

        ModuleData module = new ModuleData();
        module.title = data.optString("title", "");
        module.nativeModule = 0;
        module.customScreen = 0;
        if (isAbsolute(link)) {
            String host = Uri.parse(link).getHost();
            String domain = user.getDomain() == null ? "" : user.getDomain();
            // the domain may carry a port ("127.0.0.1:8080"), the host never does
            boolean ownDomain = host != null && (domain.equalsIgnoreCase(host) || domain.toLowerCase(Locale.US).startsWith(host.toLowerCase(Locale.US) + ":"));
            if (ownDomain) {
                // own-domain absolute link: open as is in the main web view
                PendingAction pendingAction = new PendingAction();
                pendingAction.isAnExternalLink = false;
                pendingAction.fullUrlStr = link;
                user.setPendingAction(pendingAction);
                Intent intent = new Intent(ctx, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(ctx, intent);
                return true;
            }
            // Absolute links on other hosts open in the browser through the external-link path.
            module.isExternalLink = true;
            module.link = link;
        } else {
            module.isExternalLink = false;
            module.link = link.startsWith("/") ? link.substring(1) : link;
        }
        handleNonMainScreenMenuNavigation(ctx, module);
        return true;
    }

    //----------------------------------------------------------------------------------------------
    //  USER
    //----------------------------------------------------------------------------------------------

    /**
     * Logs the user out: tells the backend (POST APIHttpString + domain + logout route, in the
     * background, result only logged), clears the session (UserSingleton.logoutUser) and the
     * user's shortcuts, and restarts the app at the splash screen in a new task.
     */
    public void logoutUser(LogoutCredentials cred) {
        // The credentials' context is preferred; the fallback is the latest live activity or the
        // application context.
        Context ctx = (cred != null && cred.mContext != null) ? cred.mContext : currentContext();
        // The server call is made only when there is a domain; an empty one skips it, but the
        // local logout still runs.
        if (cred != null && cred.domain != null && cred.domain.length() > 0) {
            CommonAPIQueryDetails request = new CommonAPIQueryDetails();
            request.requestUrl = getApp_APIHttpString() + cred.domain + str("APIRouteLogoutString", "/cicms/api/v2/poweredapp/logout");
            request.requestMethod = "POST";
            request.jwt = cred.jwtkey == null ? "" : cred.jwtkey;
            // Uri.Builder percent-encodes each value, and getEncodedQuery gives
            // "userid=...&jwt=...&install_uuid=...&api_key=..." with the default key field name.
            request.requestQuery = new Uri.Builder()
                    .appendQueryParameter("userid", cred.userid == null ? "" : cred.userid)
                    .appendQueryParameter("jwt", request.jwt)
                    .appendQueryParameter("install_uuid", getUser_DeviceUUID())
                    .appendQueryParameter(getApp_APIRouteLoginAPIKeyServerKey(), getApp_APIKeyString())
                    .build().getEncodedQuery();
            // The task runs asynchronously and nothing waits for it; the session is cleared next
            // whatever the reply turns out to be.
            new CommonAPITask().execute(request);
        }
        // With no context at all, the request above is the only effect.
        if (ctx == null) return;

        UserSingleton.Instance(ctx.getApplicationContext()).logoutUser();
        // Shortcuts belong to the user, so they are cleared together with the session.
        clearUserShortcuts();

        Intent intent = new Intent(ctx, SplashActivity.class);
        // Clearing the task leaves no screen of the logged-out session in the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
    }

    /**
     * True for a strong password: at least "PasswordMinLength" (8) characters with a lower-case
     * letter, an upper-case letter and a digit (and a symbol when "PasswordRequiresSymbol").
     */
    public boolean testPasswordStrength(String password) {
        // The minimum length is read from the config on every call, so "PasswordMinLength" 10
        // rejects a 9-character password whatever characters it contains.
        if (password == null || password.length() < integer("PasswordMinLength", 8)) return false;
        boolean lower = false, upper = false, digit = false, symbol = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // Each character counts toward one class at most, tried as lower, upper, digit, then
            // symbol, and whitespace counts toward none. "Passw0rd" has lower, upper and digit and
            // passes when no symbol is required; "passw0rd" has no upper-case letter and fails.
            if (Character.isLowerCase(c)) lower = true;
            else if (Character.isUpperCase(c)) upper = true;
            else if (Character.isDigit(c)) digit = true;
            else if (!Character.isWhitespace(c)) symbol = true;
        }
        return lower && upper && digit && (symbol || !bool("PasswordRequiresSymbol", false));
    }

    /** Install UUID, made once and kept in the preferences (sent as device_uuid / install_uuid). */
    public synchronized String getUser_DeviceUUID() {
        if (mDeviceUUID != null) return mDeviceUUID;
        // Without a context the UUID is random for each process and not stored, so it changes on
        // every start.
        if (mAppContext == null) {
            mDeviceUUID = UUID.randomUUID().toString();
            return mDeviceUUID;
        }
        SharedPreferences prefs = prefs();
        // An empty default and the null check both mean that no UUID has been saved yet.
        String saved = prefs.getString(INSTALL_UUID_KEY, "");
        if (saved == null || saved.length() == 0) {
            saved = UUID.randomUUID().toString();
            // commit writes before returning, so the same UUID is found on the next start.
            prefs.edit().putString(INSTALL_UUID_KEY, saved).commit();
        }
        mDeviceUUID = saved;
        return mDeviceUUID;
    }

    //----------------------------------------------------------------------------------------------
    //  HELPERS
    //----------------------------------------------------------------------------------------------

    private SharedPreferences prefs() {
        // Needs mAppContext; every caller in this class checks it for null first.
        return mAppContext.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private Context currentContext() {
        // The weak reference lets a finished activity be collected, and an activity that is
        // finishing is not used.
        Activity activity = mLastActivity == null ? null : mLastActivity.get();
        if (activity != null && !activity.isFinishing()) return activity;
        return mAppContext;
    }

    // Starting from a non-activity context needs a new task.
    private static void startActivity(Context ctx, Intent intent) {
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Log.d(TAG, "no activity for " + intent);
        }
    }

    /** Module link on the user's domain: APIHttpString + domain + "/" + link. */
    private String moduleUrl(Context ctx, String link) {
        // Absolute links are returned unchanged.
        if (isAbsolute(link)) return link;
        String domain = UserSingleton.Instance(ctx.getApplicationContext()).getDomain();
        // Before login, or with no saved domain, the configured main domain is used.
        if (domain == null || domain.length() == 0) domain = getApp_MainDomainString();
        return getApp_APIHttpString() + domain + "/" + link;
    }

    private static boolean isAbsolute(String link) {
        String lower = link.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static View find(View root, int id) {
        // NO_ID and a null root both give null, so the setters below do nothing for them.
        if (root == null || id == View.NO_ID) return null;
        return root.findViewById(id);
    }

    private static void setVisibility(View root, int id, int visibility) {
        View v = find(root, id);
        if (v != null) v.setVisibility(visibility);
    }

    private static void setBackground(View root, int id, int color) {
        View v = find(root, id);
        if (v != null) v.setBackgroundColor(color);
    }

    private static void setTextColor(View root, int id, int color) {
        View v = find(root, id);
        if (v instanceof TextView) ((TextView) v).setTextColor(color);
    }

    private void setIconFont(View root, int id, Context ctx) {
        View v = find(root, id);
        if (v instanceof TextView) setIconFont((TextView) v, ctx);
    }

    // FontAwesome for glyph texts; letters fall back to the system font.
    private void setIconFont(TextView tv, Context ctx) {
        Typeface tf = iconTypeface(ctx);
        if (tf != null) tv.setTypeface(tf);
    }

    /**
     * Loads at most once with a context: the flag is set before the attempt, so a failed load
     * stays null instead of retrying; with no context at all the flag stays unset and a later call
     * tries again.
     */
    private synchronized Typeface iconTypeface(Context ctx) {
        if (!mIconTypefaceLoaded) {
            Context c = ctx != null ? ctx : mAppContext;
            if (c == null) return null;
            mIconTypefaceLoaded = true;
            try {
                mIconTypeface = Typeface.createFromAsset(c.getAssets(), ICON_FONT_ASSET);
            } catch (Exception e) {
                mIconTypeface = null;
            }
        }
        return mIconTypeface;
    }

    private Object value(String key) {
        Object v = mConfig.opt(key);
        // JSON null is treated as missing, so a key set to null falls back to the getter's
        // default.
        return (v == null || v == JSONObject.NULL) ? null : v;
    }

    private String str(String key, String def) {
        Object v = value(key);
        // Values that are not strings are turned into text, so the number 8080 gives "8080".
        return v == null ? def : v.toString();
    }

    private String nonEmpty(String key, String def) {
        String s = str(key, def);
        // An empty string takes the default, whereas str on its own returns an empty config value
        // as it is.
        return s.length() == 0 ? def : s;
    }

    private boolean bool(String key, boolean def) {
        return truthy(value(key), def);
    }

    private static boolean truthy(Object v, boolean def) {
        if (v == null || v == JSONObject.NULL) return def;
        if (v instanceof Boolean) return (Boolean) v;
        // For numbers, anything non-zero is true: 0.5 is true and 0 is false.
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = v.toString().trim().toLowerCase(Locale.US);
        if (s.equals("true") || s.equals("1") || s.equals("y") || s.equals("yes")) return true;
        if (s.equals("false") || s.equals("0") || s.equals("n") || s.equals("no")) return false;
        // Unrecognised text such as "maybe" gives the default rather than false.
        return def;
    }

    private int integer(String key, int def) {
        Object v = value(key);
        // intValue truncates, so 2.9 gives 2.
        if (v instanceof Number) return ((Number) v).intValue();
        return v == null ? def : parseInt(v.toString(), def);
    }

    private static int parseInt(String s, int def) {
        if (s == null) return def;
        try {
            // Parsed as a double and then cast, so "3.7" gives 3; values out of range saturate at
            // Integer.MAX_VALUE or MIN_VALUE, and "NaN" gives 0, following Java's cast rules.
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private double dbl(String key, double def) {
        Object v = value(key);
        // Numbers are used as they are; text is trimmed first, so " 20 " gives 20.
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v == null) return def;
        try {
            return Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** "#RRGGBB" / "#AARRGGBB" (or an ARGB number); the default when unreadable. */
    private int colour(String key, String def) {
        Object v = value(key);
        // A number is used as a packed ARGB int; a JSON number above Integer.MAX_VALUE arrives as
        // a Long, and intValue keeps its low 32 bits, which hold the ARGB value.
        if (v instanceof Number) return ((Number) v).intValue();
        if (v != null) {
            try {
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a set of colour names;
                // anything else throws IllegalArgumentException, and the default is used instead.
                return Color.parseColor(v.toString().trim());
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "bad colour for " + key + ": " + v);
            }
        }
        // The defaults are literals in this class, so parsing them does not throw.
        return Color.parseColor(def);
    }

    /** Font asset name key (empty = system font) and size key (sp). */
    private PBFont font(String nameKey, String sizeKey, float defSize) {
        // The size has its own key, so a size can be set without a font name.
        float size = (float) dbl(sizeKey, defSize);
        String name = str(nameKey, "");
        // Without a context no asset can be loaded, so a font with only a size is returned.
        if (name.length() > 0 && mAppContext != null) {
            return new PBFont(assetTypeface(name), size);
        }
        return new PBFont(size);
    }

    // Same fallback as PBFont(Context, String, float): the normal system typeface when the asset
    // cannot be loaded.
    private Typeface assetTypeface(String name) {
        // Locks the map rather than the instance, so font lookups do not wait for config or
        // shortcut updates.
        synchronized (mFonts) {
            Typeface tp = mFonts.get(name);
            if (tp == null) {
                try {
                    tp = Typeface.createFromAsset(mAppContext.getAssets(), name);
                } catch (Exception e) {
                    tp = null;
                }
                // A failed load caches the system typeface, so a bad name is tried only once.
                if (tp == null) {
                    tp = Typeface.defaultFromStyle(Typeface.NORMAL);
                }
                mFonts.put(name, tp);
            }
            return tp;
        }
    }

    /** A copy of a JSON array setting (empty when missing). */
    private JSONArray array(String key) {
        // A value under the key that is not an array also gives an empty array.
        JSONArray a = mConfig.optJSONArray(key);
        return a == null ? new JSONArray() : parseArray(a.toString());
    }

    private static JSONObject parseObject(String json) {
        // Null and blank text give an empty object without logging anything.
        if (json == null || json.trim().length() == 0) return new JSONObject();
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.d(TAG, "config is not a JSON object");
            return new JSONObject();
        }
    }

    private static JSONArray parseArray(String json) {
        if (json == null || json.trim().length() == 0) return new JSONArray();
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            // Invalid text gives an empty array, so a corrupted saved value acts as no shortcuts
            // at all.
            return new JSONArray();
        }
    }

    /**
     * Shallow merge: each top-level key of source replaces target's value as a whole.
     */
    private static void mergeInto(JSONObject target, JSONObject source) {
        if (source == null) return;
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // JSON null values are copied as JSONObject.NULL, which value() then treats as
                // missing, so a later config can set a key back to its default by giving it null.
                target.put(key, source.opt(key));
            } catch (JSONException e) {
                // skip keys that cannot be stored
            }
        }
    }
}
