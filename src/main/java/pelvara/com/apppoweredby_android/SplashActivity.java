/*
 * Runs the launch screen: it styles the window, starts background setup such as collecting the
 * Firebase push token and emptying cookie stores, then either downloads a remote JSON
 * configuration or waits two seconds before deciding where to go. That decision, in
 * moveOnWithDelay, may force a logout once per build, sign in with guest credentials when login is
 * disabled, or show hold buttons. actionMoveOn then reads any push-notification extras from the
 * launching intent and routes to onboarding, a lock or confirm screen, the main screen, a native
 * detail screen or a login screen. The login helpers run LoginTask asynchronously and call back
 * into actionMoveOn or start a saved target intent.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Date;

public class SplashActivity extends PelvaRaActivity {

    /**
     * Log tag shared by most log calls here; a few calls use literal tags such as "Splash"
     * instead.
     */
    private static String TAG = "SplashActivity";
    /**
     * Set to the activity itself in onCreate and read by the anonymous listeners, tasks and
     * runnables, so it must be assigned before any of them fire.
     */
    private Context mContext;
    /**
     * Both buttons are made visible only by checkHoldForButtonAction when the splash holds for
     * input.
     */
    private Button mSignUpButton;
    private Button mLogInButton;

    /**
     * Counts failed guest logins in loginUser: at zero a failure triggers one silent retry, and
     * after that the user is moved on or shown a toast. It is reset in onCreate so each new
     * activity instance gets one retry.
     */
    private int splashLoginAttempts = 0;

    //----------------------------------------------------------------------------------------------
    //  CYCLE
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashLoginAttempts = 0;
        // On Marshmallow and later the window is drawn edge to edge with a transparent status bar.
        // The layout flags let content extend under the status and navigation bars while staying
        // stable when those bars change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            // Reads back the flags just set, so the light-status bit can be toggled without losing
            // the layout bits.
            int flags = w.getDecorView().getSystemUiVisibility();
            // When the config asks for the light status style, the LIGHT_STATUS_BAR bit is
            // cleared, giving light icons; otherwise it is set, giving dark icons.
            if(AppConfig.Instance(this).isApp_SplashUseLightStatusStyle()) {
                flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags = flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            w.getDecorView().setSystemUiVisibility(flags);
        } else {
            // Older versions take a full-screen theme instead; it is applied after super.onCreate
            // but before setContentView so the layout inflates with it.
            setTheme(R.style.AppThemeOldFull);
        };
        setContentView(R.layout.base_activity_splash);

        mContext = this;

        // SIGN UP BUTTON
        mSignUpButton = (Button) findViewById(R.id.splash_sign_up_button);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign up either hands the configured link to whatever app handles ACTION_VIEW or,
                // when handled in-app, opens the native account screen with the link as
                // "urlAction". The in-app route is blocked with a toast when isConnected reports
                // no connection.
                boolean loadsExternally = AppConfig.Instance(mContext).isApp_LoadsSignUpAndPasswordResetExternally();
                String actionUrl = AppConfig.Instance(mContext).getApp_LoginSignUpLink();
                if(loadsExternally) {
                    Intent viewIntent =
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(actionUrl));
                    startActivity(viewIntent);
                } else {
                    if (isConnected(mContext)) {
                        Intent theIntent = new Intent(SplashActivity.this, NativeAccountManagementActivity.class);
                        theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        theIntent.putExtra("urlAction", actionUrl);
                        startActivity(theIntent);
                    } else {
                        Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_SHORT).show();
                    };
                }
            }
        });

        // HOLD BUTTON
        mLogInButton = (Button) findViewById(R.id.splash_progress_button);
        mLogInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hold-screen button skips the remaining checks and goes straight to routing,
                // which sends users without a session to onboarding, welcome or a login screen.
                actionMoveOn();
            }
        });

        // Installs a fresh in-memory java.net cookie store as the process default; further down
        // the WebView cookie store is emptied as well, so each launch starts without cookies from
        // a previous session.
        CookieHandler.setDefault(new CookieManager());

        // RECEIVE REGISTRATION ID FROM FIREBASE
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // The token arrives asynchronously. A failure is only logged and an empty
                        // token is not saved, so loginWith may later find no token to send.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        try {
                            String token = task.getResult().getToken();
                            if (token.length() > 0) {
                                Utils ut = new Utils();
                                ut.saveFCMToken(mContext, token);
                            }
                        } catch (NullPointerException e) {
                            // not catered
                        }
                    }
                });
        CookieHandler.setDefault(new CookieManager());
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        mContext.getSharedPreferences(
                "com.pelvara.quickcheck_android.SharedPrefs", Context.MODE_PRIVATE);
        // Styling is delegated to AppConfig with the root splash view, so colours and images come
        // from configuration rather than from the layout alone.
        AppConfig.Instance(this).styleSplashScreen(findViewById(R.id.activity_splash),this);

        // Touching the singleton with the application context creates or loads it early, so the
        // log below and later routing see the stored user.
        UserSingleton.Instance(mContext.getApplicationContext());

        Log.d("SplashActivity", "USERID = " + UserSingleton.Instance(mContext.getApplicationContext()).getUserID());

        // The version code becomes theBuildStr for the config download key; if the package lookup
        // fails it stays empty and the key ends without a build number.
        PackageInfo pInfo = null;
        String theBuildStr = "";
        try {
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            theBuildStr = "" + pInfo.versionCode;
            Log.d("Splash", "" + pInfo.versionCode);
            Log.d("Splash", "" + pInfo.versionName);
            Log.d("Splash", "" + pInfo.packageName);
            Log.d("Splash", "" + pInfo.applicationInfo.name);
            String appName = ""+mContext.getPackageManager().getApplicationLabel(pInfo.applicationInfo);
            Log.d("Splash",""+appName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // A screen view is sent only when analytics is enabled and the application supplies a
        // non-null tracker.
        if(AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()) {
            Application_PoweredBy application = (Application_PoweredBy) getApplication();
            Tracker mTracker = application.getDefaultTracker();
            if (mTracker != null) {
                mTracker.setScreenName("Splash - Android");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // With remote config enabled, the wait happens inside downloadJSON, which moves on one
        // second after the download finishes; otherwise routing starts after a fixed two-second
        // delay.
        if(AppConfig.Instance(mContext).isApp_CanDownloadJSONConfig()) {
            DownloadJSONResponse cred = new DownloadJSONResponse();
            String packageClear = "com.pelvara.quickcheck_android";
            String androidStr = "android";

            // The key is the package string with its dots removed, followed by "config", "android"
            // and the version code; with version code 12 it ends in "configandroid12".
            cred.code =  ((packageClear.replace(".","")) + "config" + androidStr + theBuildStr);
            Log.d(TAG, "cred.code = " + cred.code);
            downloadJSON(cred);
        } else {
            moveOnWithDelay(2000);
        }
    }

    //----------------------------------------------------------------------------------------------
    //  MOVE ON
    //----------------------------------------------------------------------------------------------

    private void moveOnWithDelay(long delay) {
        // The Handler is bound to the calling thread's looper; from onCreate and onPostExecute
        // that is the main thread, so the runnable may touch views and start activities.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = mContext.getSharedPreferences(
                        "com.pelvara.quickcheck_android.SharedPrefs", Context.MODE_PRIVATE);
                // Forced logout happens once per build: the marker key is "Forced" plus the
                // version code, e.g. "Forced12", and once written the logout is skipped on later
                // launches of that build. A failed package lookup only prints the trace and skips
                // the logout.
                boolean forceLogoutOnUpdate = AppConfig.Instance(mContext).isApp_ForceLogoutOnBuildUpdate();
                if(forceLogoutOnUpdate == true) {
                    try {
                        PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(getPackageName(), 0);
                        String versionCodeStr = "Forced" + pInfo.versionCode;
                        if(!(prefs.contains(versionCodeStr))) {
                            // log out once per build version
                            UserSingleton.Instance(mContext.getApplicationContext()).logoutUser();
                            SharedPreferences.Editor editor = prefs.edit();
                            // apply writes to disk asynchronously, but the in-memory preferences
                            // hold the marker at once, so a second pass in the same process also
                            // skips the logout.
                            editor.putString(versionCodeStr, "y");
                            editor.apply();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }


                // With login disabled the app signs in silently with the configured guest domain,
                // identity and challenge, and routing continues from the login callback; otherwise
                // the hold-button check decides.
                boolean loginEnabled = AppConfig.Instance(mContext).isApp_LoginEnabled();
                UserSingleton.Instance(mContext.getApplicationContext()).isThereALoggedInUser();
                if(loginEnabled == false) {
                    String domain = AppConfig.Instance(mContext).getApp_MainDomainString();
                    String identity = AppConfig.Instance(mContext).getApp_LoginGuestIdentity();
                    String password = AppConfig.Instance(mContext).getApp_LoginGuestChallenge();
                    loginWith(domain, identity, password);
                } else {
                    checkHoldForButtonAction();
                }
            }
        }, delay);
    }

    /**
     * Shows the hold buttons only when there is no logged-in user and the config asks the splash
     * to hold; otherwise routing continues immediately. The sign-up button also needs its own
     * flag, while the log-in button is always shown in the hold case.
     */
    private void checkHoldForButtonAction() {
        boolean does_hold = AppConfig.Instance(mContext).isApp_SplashHoldsForButtons();
        if((UserSingleton.Instance(mContext.getApplicationContext()).isThereALoggedInUser() == false) && (does_hold)) {
            // show buttons
            boolean signUpEnabled = AppConfig.Instance(mContext).isApp_SplashHoldButtonSignUpEnabled();
            if(signUpEnabled) {
                mSignUpButton.setVisibility(View.VISIBLE);
            }
            mLogInButton.setVisibility(View.VISIBLE);
        } else {
            actionMoveOn();
        }
    }

    /**
     * Routes the user out of the splash. Onboarding wins on first run when enabled; otherwise push
     * extras from the launching intent are decoded and the target activity is picked depending on
     * whether a user is logged in. The splash finishes at the end unless a dialog is shown, the
     * confirm screen is started, or a login refresh will start the target later.
     */
    private void actionMoveOn() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "com.pelvara.quickcheck_android.SharedPrefs", Context.MODE_PRIVATE);

        boolean seenFirstRun = false;
        // The "have_seen_onboarding" flag is only read here, so onboarding keeps showing on each
        // launch until something else sets it.
        seenFirstRun = prefs.getBoolean("have_seen_onboarding", false);
        boolean showOnBoarding = AppConfig.Instance(mContext).isApp_OnBoardingEnabled();
        AppConfig.Instance(mContext).isApp_LoginEnabled();
        if((showOnBoarding)&&(!seenFirstRun)) {
            Intent intent = new Intent(this, OnboardingActivity.class);
            intent.putExtra("nav_id", 1);
            startActivity(intent);
            finish();
        } else {
            // These defaults describe a plain launch: no push, action "doNothing" and nativePush
            // 0. They are only replaced when the launching intent carries extras.
            String receivedSchemaLink = "";
            String receivedRecord = "";
            String receivedThreadId = "";
            String receivedMessage = "";
            String receivedLink = "";
            String receivedDomain = "";
            String receivedAction = "doNothing";
            boolean triggerInbox = false;
            int nativePushInt = 0;
            boolean messageOnly = false;
            if (getIntent().getExtras() != null) {
                Intent intent = getIntent();
                if (intent.hasExtra("recordid")) {
                    receivedRecord = intent.getStringExtra("recordid");
                    Log.d(TAG, "recordid = " + intent.getStringExtra("recordid"));
                }

                if (intent.hasExtra("nativePush")) {
                    // The extra is turned into a string first so it parses whether it arrived as a
                    // number or as text. A non-numeric value leaves 0, which only matches a native
                    // route if some configured code is also 0.
                    String nativePushStr = "" + intent.getExtras().get("nativePush");
                    nativePushInt = 0;
                    try {
                        nativePushInt = Integer.valueOf(nativePushStr).intValue();
                    } catch (NumberFormatException e) {
                        // not catered
                    }
                    Log.d(TAG, "nativePush = " + nativePushInt);
                }

                if (intent.hasExtra("message")) {
                    receivedMessage = intent.getStringExtra("message");
                    Log.d(TAG, "message = " + intent.getStringExtra("message"));
                }
                // A "link" extra always marks this as a push to open, and it counts as
                // message-only when the link is empty but a message exists. Without a link, a
                // non-empty message alone marks a message-only push.
                if (intent.hasExtra("link")) {
                    receivedLink = intent.getStringExtra("link");
                    receivedSchemaLink = intent.getStringExtra("link");
                    triggerInbox = true;
                    if((receivedSchemaLink.length() == 0)&&(receivedMessage.length() > 0)) {
                        messageOnly = true;
                    }
                } else {
                    if((receivedMessage.length() > 0)) {
                        triggerInbox = true;
                        messageOnly = true;
                    }
                }
                if (intent.hasExtra("domain")) {
                    receivedDomain = intent.getStringExtra("domain");
                    // A link and domain are combined into an absolute address using the API base:
                    // link "news/5" with domain "d1" becomes base + "d1/news/5". receivedLink
                    // keeps the raw value for the dialog path.
                    if((receivedSchemaLink.length() > 0)&&(receivedDomain.length() > 0)) {
                        receivedSchemaLink = AppConfig.Instance(mContext).getApp_APIHttpString() + receivedDomain + "/" + receivedSchemaLink;
                    }
                }
                Log.d(TAG, "linkPush = " + receivedSchemaLink);

                String doFlushStr = "false";
                if (intent.hasExtra("doFlush")) {
                    doFlushStr = intent.getStringExtra("doFlush");
                }
                String doRefreshStr = "false";
                if (intent.hasExtra("doRefresh")) {
                    doRefreshStr = intent.getStringExtra("doRefresh");
                }
                receivedAction = "doNothing";

                // Flush takes precedence over refresh when both are "true" (case-insensitive); any
                // other value leaves "doNothing".
                if (doFlushStr.equalsIgnoreCase("true")) {
                    receivedAction = "doFlush";
                } else if (doRefreshStr.equalsIgnoreCase("true")) {
                    receivedAction = "doRefresh";
                }


                if (intent.hasExtra("threadid")) {
                    receivedThreadId = intent.getStringExtra("threadid");
                }
            }

            UserSingleton user = UserSingleton.Instance(mContext.getApplicationContext());
            boolean isUserLoggedIn = user.isThereALoggedInUser();
            boolean userChangedViaRefresh = false;

            if(isUserLoggedIn) {
                Log.d(TAG, "User is logged in");
                // Takes a copy of the user's modules; only the first entry is consulted, to decide
                // on a direct launch.
                ArrayList<ModuleData> theModules = new ArrayList<ModuleData>(user.getModuleArray());
                // The default target is the lock screen. It is only replaced when biometrics are
                // off or the push logic below decides the lock can be skipped.
                Intent intent = new Intent(this, LockScreenActivity.class);
                intent.putExtra("fromSplash", true);

                boolean bioMetricsEnabled = AppConfig.Instance(mContext).isApp_BiometricsScreenEnabled();
                boolean confirmUserEnabled = AppConfig.Instance(mContext).isApp_ConfirmUserEnabled();

                boolean launchedIntoFirstScreen = false;
                boolean openThread = false;
                // With biometrics off, a non-push launch goes to the confirm-user screen when that
                // is enabled, returning without finish because that start clears the task.
                // Otherwise the target becomes MainActivity, and if the first module is native and
                // this is not a push, AppConfig navigates there itself and launchedIntoFirstScreen
                // stops the intent from also being started.
                if(bioMetricsEnabled == false) {
                    // check for confirm user now
                    if((confirmUserEnabled)&&(triggerInbox==false)) {
                        Intent theIntent =
                                new Intent(this, UserConfirmActivity.class);
                        theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(theIntent);
                        return;
                    } else {
                        intent =
                                new Intent(this, MainActivity.class);
                        Log.d(TAG,"***** MainActivity *******");
                        if (theModules.size() > 0) {
                            ModuleData modData = theModules.get(0);
                            Log.d(TAG, "first module data = " + modData.link);
                            if ((modData.nativeModule > 0) && (triggerInbox == false)) {
                                AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext, modData);
                                launchedIntoFirstScreen = true;
                            }
                        }
                    }
                }

                if(triggerInbox) {


                    // The last activity time is stored as milliseconds in a string; a missing or
                    // unparseable value counts as 0, making the difference the whole current epoch
                    // time. The timeout is configured in seconds, so 300 becomes 300000 ms, and
                    // activity 120000 ms ago falls inside it, so the lock screen is skipped.
                    String lastOnActivityStr = prefs.getString("lastOnActivityTime", "0");
                    boolean skipLockScreen = false;
                    Double lastTimeDouble = Double.valueOf(0);
                    try {
                        lastTimeDouble = Double.valueOf(lastOnActivityStr);
                    } catch(NumberFormatException nfe) {
                        // not handled
                    }
                    Date now = new Date();
                    Long nowLong = now.getTime();
                    Double nowDouble = nowLong.doubleValue();
                    Double timeDifferenceDouble = nowDouble - lastTimeDouble;
                    Double biometricTimeOutInterval = AppConfig.Instance(mContext).getApp_BiometricsTimeOutInterval() * 1000;

                    if(timeDifferenceDouble < biometricTimeOutInterval) { // compare
                        // consider this a set screen and go to main
                        intent =
                                new Intent(this, MainActivity.class);
                        skipLockScreen = true;
                    } else {
                        // Outside the timeout, biometrics keep the lock-screen intent so the user
                        // must unlock first; without biometrics the lock is skipped anyway.
                        if(bioMetricsEnabled){
                            // remain on lock screen
                        } else {
                            // consider this a set screen and go to main
                            intent =
                                    new Intent(this, MainActivity.class);
                            skipLockScreen = true;
                        }
                    }

                    // A push whose code matches the message code shows an alert with the message
                    // and returns before finish, so the splash stays underneath until a button is
                    // pressed. Each button starts MainActivity in a cleared task.
                    if(nativePushInt == AppConfig.Instance(mContext).getApp_NativeMessageCode()) {
                        //   WEBVIEW
                        Log.d(TAG,"IS A WEBVIEW PUSH");
                        final String theDomain = "" + receivedDomain;
                        final String theLink = "" + receivedLink;
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage("" + receivedMessage).setTitle(AppConfig.Instance(mContext).getApp_AlertMainTitle());
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Links lacking an http or https scheme are treated as relative
                                // and rebuilt from the API base, domain and link; full URLs are
                                // passed on as external. In both cases the link travels as a
                                // pending action on the user singleton for MainActivity to pick
                                // up.
                                if((!theLink.contains("http://"))&&(!theLink.contains("https://"))) {
                                    PendingAction action = new PendingAction();
                                    action.isAnExternalLink = false;
                                    String fullUrlStr = AppConfig.Instance(mContext).getApp_APIHttpString() + theDomain + "/" + theLink;
                                    action.fullUrlStr = fullUrlStr;
                                    Log.d("OK Action", "full url = " + action.fullUrlStr);
                                    UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(action);
                                    Intent theIntent =
                                            new Intent(SplashActivity.this, MainActivity.class);
                                    theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(theIntent);
                                } else {
                                    PendingAction action = new PendingAction();
                                    action.isAnExternalLink = true;
                                    action.fullUrlStr = theLink;
                                    Log.d("OK Action", "full url = " + action.fullUrlStr);
                                    UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(action);
                                    Intent theIntent =
                                            new Intent(SplashActivity.this, MainActivity.class);
                                    theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(theIntent);
                                }
                            }
                        });
                        // Close opens MainActivity without setting a pending action.
                        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent theIntent =
                                        new Intent(SplashActivity.this, MainActivity.class);
                                theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(theIntent);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return;
                    } else {
                        Log.d(TAG,"IS NOT A WEBVIEW PUSH");
                        // For location and native list codes, a record id targets the detail
                        // screen and a missing one targets the list. When the lock screen is not
                        // skipped, the lock-screen intent is kept and only receives the LinkerID
                        // extra.
                        if(nativePushInt == AppConfig.Instance(mContext).getApp_NativeLocationCode()) {
                            //  lOCATION
                            if(receivedRecord.length() > 0) {
                                Log.d(TAG,"SETTING LocationListDetailActivity AS ACTIVITY TO ENTER");
                                if(skipLockScreen) {
                                    intent =
                                            new Intent(this, LocationListDetailActivity.class);
                                }
                                intent.putExtra("LinkerID", Long.parseLong(receivedRecord)); // needs error catch
                            } else {
                                if(skipLockScreen) {
                                    intent =
                                            new Intent(this, LocationListActivity.class);
                                }
                            }
                        } else if(nativePushInt == AppConfig.Instance(mContext).getApp_NativeListCode()) {
                            //   NATIVE LIST
                            if(receivedRecord.length() > 0) {
                                if(skipLockScreen) {
                                    intent =
                                            new Intent(this, NativeListDetailActivity.class);
                                }
                                intent.putExtra("LinkerID", Long.parseLong(receivedRecord)); // needs error catch
                            } else {
                                if(skipLockScreen) {
                                    intent =
                                            new Intent(this, NativeListActivity.class);
                                }
                            }
                        } else if(nativePushInt == AppConfig.Instance(mContext).getApp_NativeMessageCentreCode()) {
                                //   INBOX
                                if((receivedThreadId == null)||(receivedThreadId.length()==0)) {
                                    // do nothing
                                } else {
                                    // With a thread id and the lock skipped, the message centre is
                                    // opened after a login refresh; under the lock screen the
                                    // thread id is only attached. An empty or null id leaves the
                                    // current target unchanged.
                                    if(skipLockScreen) {
                                        intent = new Intent(this, NativeMessageCentreActivity.class);
                                        openThread = true;
                                    }
                                    intent.putExtra("ThreadID", receivedThreadId);
                                }
                        }


                        // EXTRA TRANSLATIONS
                        intent.putExtra("ModuleName", "");
                        // These extras go on whichever target was chosen, including MainActivity
                        // or the lock screen when no native code matched, so the next screen
                        // receives the push data.
                        intent.putExtra("ModuleSchemaLink", receivedSchemaLink);
                        intent.putExtra("PushAction", receivedAction);
                        intent.putExtra("nativePush", nativePushInt);
                        if(messageOnly) {
                            intent.putExtra("messageOnly", "Y");
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                }

                // When AppConfig already navigated to the first module, nothing more is started
                // here. Opening a thread defers both the start and the finish to refreshLoginUser,
                // which reuses the stored credentials.
                if(launchedIntoFirstScreen == false) {
                    if(openThread) {
                        // refresh the login before opening the message thread
                        userChangedViaRefresh = true;
                        refreshLoginUser(UserSingleton.Instance(mContext.getApplicationContext()).getUserCredentials(), intent);
                    } else {
                        startActivity(intent);
                    }
                }
            } else {
                Log.d(TAG, "No logged in user");

                // A logged-out user arriving from a push with a link goes to the login screen
                // carrying the push data. Message-only pushes and plain launches fall through to
                // welcome, then login options, then plain login, in that order of preference.
                if((triggerInbox)&&(!messageOnly)) {
                    Intent intent =
                            new Intent(this, LoginActivity.class);
                    intent.putExtra("ModuleName", "");
                    intent.putExtra("ModuleSchemaLink", receivedSchemaLink);
                    if(receivedRecord.length() > 0) {
                        intent.putExtra("LinkerID", Long.parseLong(receivedRecord));
                    }
                    intent.putExtra("PushAction", receivedAction);
                    intent.putExtra("nativePush", nativePushInt);
                    intent.putExtra("ThreadID", receivedThreadId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    if (AppConfig.Instance(mContext).isApp_WelcomeEnabled()) {
                        Intent intent = new Intent(this, WelcomeActivity.class);
                        startActivity(intent);
                    } else {
                        boolean showLoginOptions = AppConfig.Instance(mContext).isApp_LoginOptionsEnabled();
                        if (showLoginOptions) {
                            Log.d(TAG, "LOGIN OPTIONS ENABLED");

                            Intent intent = new Intent(this, LoginOptionsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            Log.d(TAG, "LOGIN OPTIONS DISABLED");

                            Intent intent = new Intent(this, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                }
            }
            // Skipped only when refreshLoginUser will finish the splash itself from its callback.
            if(!userChangedViaRefresh) {
                finish();
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    //  DOWNLOAD JSON
    //---------------------------------------------------------------------------------------------

    public void downloadJSON(DownloadJSONResponse response) {

        // onPostExecute runs on the main thread after the background download. A successful result
        // replaces the live config and stores its JSON text under "lastJSONDOWNLOADED". Whether or
        // not it succeeded, routing starts one second later, so a failed download continues with
        // the config already held.
        DownloadJSONTask mDownloadJSONTask = new DownloadJSONTask () {
            @Override
            protected void onPostExecute(final DownloadJSONResponse theResponse) {

                if(theResponse.succeeded) {
                    Log.d(TAG, "JUST succeeded JSON = " + theResponse.returnedJSON);
                    AppConfig.Instance(mContext).setConfigFromData(theResponse.returnedJSON);
                    SharedPreferences prefs = mContext.getSharedPreferences(
                            "com.pelvara.quickcheck_android.SharedPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("lastJSONDOWNLOADED", theResponse.returnedJSON.toString());
                    editor.apply();
                }

                moveOnWithDelay(1000);
            }
        };
        mDownloadJSONTask.execute(response);
    }

    //---------------------------------------------------------------------------------------------
    //  LOGIN
    //---------------------------------------------------------------------------------------------

    public void loginWith(String theDomain, String theUsername, String thePassword) {
        // Packs the given values into credentials for LoginTask. The push token is added only when
        // notifications are enabled and a non-empty token was saved by the Firebase listener
        // started in onCreate.
        Log.d("Splash","attempting login with domain: " + theDomain+ " username: " + theUsername);
        UserCredentials cred = new UserCredentials();
        cred.domain = theDomain;
        cred.identity = theUsername;
        cred.password = thePassword;
        if(AppConfig.Instance(mContext).isApp_NotificationsEnabled()) {
            Utils ut = new Utils();
            String mFCMToken = ut.getSavedFCMToken(this);
            if ((mFCMToken != null) && (mFCMToken.length() > 0)) {
                cred.fcmToken = mFCMToken;
            }
        }
        cred.apiKey = AppConfig.Instance(mContext).getApp_APIKeyString();
        cred.mContext = mContext;
        loginUser(cred);
    }

    /**
     * Runs a login asynchronously. On success the server's environment must match the requested
     * domain, ignoring case; if it does, location permission may be requested, the user singleton
     * is filled and routing continues. A different environment updates the stored domain and
     * restarts the login against it.
     */
    public void loginUser(UserCredentials credentials) {

        LoginTask mLoginTask = new LoginTask () {
            @Override
            protected void onPostExecute(final LoginResponseResult theResult) {

                if(theResult.succeeded) {
                    if(theResult.cred.domain.equalsIgnoreCase(theResult.environment)) {
                        if(theResult.requiresLocationPermissions) {
                            checkPermissionLocation(mContext);
                        }
                        UserSingleton.Instance(mContext.getApplicationContext()).setIdentity(theResult.identity);
                        UserSingleton.Instance(mContext.getApplicationContext()).setLoginValues(
                                theResult.userName, theResult.cred.domain, theResult.cred.password,
                                theResult.firstName, theResult.lastName, theResult.modules, theResult.rawModules,
                                theResult.userid, theResult.jwt, theResult.picture, theResult.email);
                        UserSingleton.Instance(mContext.getApplicationContext()).setLastLogin();
                        actionMoveOn();
                    } else {
                        Log.d("Login", "CHANGING ENVIRONMENT");
                        UserSingleton.Instance(mContext.getApplicationContext()).setDomain(theResult.environment);
                        loginWith(theResult.environment, theResult.identity, theResult.cred.password);
                    }
                } else {
                    // On failure the first attempt is repeated once with the same credentials.
                    // After that an existing session still lets routing continue; otherwise a
                    // toast is shown and the splash stays open.
                    boolean loggedIn = false;
                    loggedIn = UserSingleton.Instance(mContext.getApplicationContext()).isThereALoggedInUser();
                    if(splashLoginAttempts==0) {
                        splashLoginAttempts++;
                        loginUser(credentials);
                    } else {
                        if(loggedIn) {
                            actionMoveOn();
                        } else {
                            Toast.makeText(mContext, "Please try again later as there appears to be an issue connecting", Toast.LENGTH_LONG).show();
                        };
                    }
                }
            }
        };
        mLoginTask.execute(credentials);
    }

    /**
     * Refreshes the stored user's session before opening the chosen screen. Unlike loginUser it
     * neither checks the environment nor records identity or last-login time. After a successful
     * refresh a null target leaves the splash open, while any failure sends the user to
     * LoginActivity and finishes the splash.
     */
    public void refreshLoginUser(UserCredentials credentials, final Intent whereToIntent) {

        LoginTask mLoginTask = new LoginTask () {
            @Override
            protected void onPostExecute(final LoginResponseResult theResult) {

                if(theResult.succeeded) {
                    if(theResult.requiresLocationPermissions) {
                        checkPermissionLocation(mContext);
                    }
                    UserSingleton.Instance(mContext.getApplicationContext()).setLoginValues(theResult.userName, theResult.cred.domain, theResult.cred.password, theResult.firstName, theResult.lastName, theResult.modules, theResult.rawModules, theResult.userid, theResult.jwt, theResult.picture, theResult.email);
                    if(whereToIntent != null) {
                        startActivity(whereToIntent);
                        finish();
                    }
                } else {
                    Intent intent =
                            new Intent(SplashActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                };
            }
        };
        mLoginTask.execute(credentials);
    }


}
