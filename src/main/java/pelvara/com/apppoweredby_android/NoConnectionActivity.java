/*
 * Screen shown while the app has no connection. It only lets the user leave once isConnected
 * reports a connection, and it offers the pull-up module menu to logged-in users. onCreate styles
 * the status bar, wires the try-again, menu, back, refresh and close buttons, and builds the menu
 * from UserSingleton's module array. It also applies AppConfig styling and sends an analytics
 * screen view when that is enabled. Menu taps are routed by module type to a pending web action, a
 * native activity or an AppConfig custom screen, and every user touch refreshes a last-activity
 * time passed to Application_PoweredBy.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;

public class NoConnectionActivity extends PelvaRaActivity {

    private Button mTryAgainButton;

    private Context mContext;
    private Button mMenuBtn;
    private Button mRefreshButton;

    private Button mSettingsButton;

    private LinearLayout mMenuContainer;
    private ListView mMenuListView;

    private ModuleAdapter mModuleAdapter;
    private static String TAG = "NoConnectionActivity";
    /**
     * Time of the latest user interaction on this screen; it is forwarded to Application_PoweredBy
     * on each update.
     */
    private Date lastOnActivityDate;
    private Button mWebBackButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The light-status-bar flag needs Android M, so older devices get a full-screen theme
        // instead of a coloured status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(AppConfig.Instance(this).getApp_NoConnectionBackgroundColor());

            // Only the light-status-bar bit of the current flags is changed, so other system UI
            // bits already set on the decor view are kept.
            int flags = window.getDecorView().getSystemUiVisibility();

            if(AppConfig.Instance(this).isApp_NoConnectionUseLightStatusStyle()) {
                // use light status bar
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                //use dark status bar
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }

            window.getDecorView().setSystemUiVisibility(flags);

        }else{

            // The theme is set before setContentView so that the inflated layout picks it up.
            setTheme(R.style.AppThemeOldFull);
        }


        setContentView(R.layout.base_activity_noconnection);

        mContext = this;

        // The field starts null on each new instance, so opening this screen counts as an
        // interaction.
        if(lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        mTryAgainButton = (Button)findViewById(R.id.noconnection_try_again_button);
        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While still offline the tap does nothing and the screen stays open.
                if(isConnected(mContext)) {
                    finish();
                }
            }
        });

        //SETUP MENU STUFF HERE
        //PUP UP MENU STUFF
        mMenuContainer = (LinearLayout) findViewById(R.id.noconnection_menu_container);
        AppConfig.Instance(mContext).styleMenu(mMenuContainer, mContext);

        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        mMenuBtn = (Button) findViewById(R.id.noconnection_menu_button);
        // The menu opens only for a logged-in user; for anyone else the tap always animates it
        // closed.
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Toggle the pull up menu
                if(UserSingleton.Instance(mContext.getApplicationContext()).isThereALoggedInUser()) {
                    if (mMenuContainer.getVisibility() == View.VISIBLE) {
                        AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                    } else {
                        //Menu is hidden -> Show it
                        mModuleAdapter.notifyDataSetChanged();
                        // The adapter is refreshed just before the menu opens, but it reads the
                        // list copied in onCreate, so modules added to UserSingleton afterwards do
                        // not appear.
                        AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, true);
                    }
                }else{

                    //No logged in user -> keep the menu hidden
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                }
            }
        });

        //SETTING MEU LISTVIEW
        mMenuListView = (ListView) findViewById(R.id.common_menu_listview);
        // The menu works on a copy of the module array taken once here; the same copy is passed to
        // setupMenuForMessageCentre further down.
        ArrayList mSchemaModuleArray = new ArrayList(UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray());
        mModuleAdapter = new ModuleAdapter(mContext, mSchemaModuleArray);
        mMenuListView.setAdapter(mModuleAdapter);
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                Log.d(TAG, "cliked on item " + position);

                //HIDE MENU
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);

                ModuleData mModuleItem = (ModuleData) mModuleAdapter.getItem(position);

                Log.d(TAG, "link = " + mModuleItem.link);

                // CUSTOM / NATIVE EVALUATION
                // A menu item may set both a native module and a custom screen; native wins.
                if((mModuleItem.nativeModule == 0) &&
                        (mModuleItem.customScreen <= 0)){



                    //IS a URL
                    //Check if it is connected

                    if(isConnected(mContext)) {

                        // Reached only for a plain link item, and only while connected; when
                        // offline the tap just closes the menu.
                        PendingAction mAction = new PendingAction();
                        mAction.isAnExternalLink = mModuleItem.isExternalLink;
                        // External links are used as given. Relative ones are joined as the API
                        // prefix, the user's domain, a slash and then the link.
                        if(mAction.isAnExternalLink) { //External
                            mAction.fullUrlStr = mModuleItem.link;
                        }else{ //Relative

                            //GENERATE FULL URL
                            String url = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + mModuleItem.link;
                            mAction.fullUrlStr = url;
                        }
                        // The action is stored on UserSingleton before finish, so it outlives this
                        // activity.
                        UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(mAction);
                        finish();
                    }
                }else if(mModuleItem.nativeModule > 0) {

                    //OPEN NATIVE ANDROID CODE
                    Log.d(TAG, "IS A NATIVE CASE");
                    // This list check is a separate if from the chain below, so the location,
                    // grid, barcode and logout checks still run after it. A code matching none of
                    // them starts nothing. Native modules open with no connection check and
                    // without finishing this screen.
                    if (mModuleItem.nativeModule == AppConfig.Instance(mContext).getApp_NativeListCode()) {

                        //Open listview of items with next level URL
                        String url = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + mModuleItem.link;
                        UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(url);
                        Intent intent = new Intent(NoConnectionActivity.this, NativeListActivity.class);
                        intent.putExtra("ModuleName", mModuleItem.title);
                        intent.putExtra("ModuleSchemaLink", url);
                        // With CLEAR_TOP, if the target activity is already in the task, the
                        // activities above it (this one included) are closed instead of another
                        // copy being stacked.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    }

                    if (mModuleItem.nativeModule == AppConfig.Instance(mContext).getApp_NativeLocationCode()) {

                        //Open location list with next level URL
                        String url = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + mModuleItem.link;
                        UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(url);
                        Intent intent = new Intent(NoConnectionActivity.this, LocationListActivity.class);
                        intent.putExtra("ModuleName", mModuleItem.title);
                        intent.putExtra("ModuleSchemaLink", url);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    } else if (mModuleItem.nativeModule == AppConfig.Instance(mContext).getApp_NativeGridCode()) {

                        //Open gridview of items with next level URL
                        String url = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + mModuleItem.link;
                        UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(url);
                        Intent intent = new Intent(NoConnectionActivity.this, NativeGridviewActivity.class);
                        intent.putExtra("ModuleName", mModuleItem.title);
                        intent.putExtra("ModuleSchemaLink", url);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    } else if (mModuleItem.nativeModule == AppConfig.Instance(mContext).getApp_NativeBarscannerCode()) {

                        //native barcode scanner
                        String url = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + mModuleItem.link;
                        UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(url);
                        // mContext is this activity, so starting the activity from it behaves as
                        // in the other branches.
                        Intent intent = new Intent(mContext, NativeBarcodeActivity.class);


                        intent.putExtra("ModuleName", mModuleItem.title);
                        intent.putExtra("ModuleSchemaLink", url);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(intent);

                    } else if (mModuleItem.nativeModule == AppConfig.Instance(mContext).getApp_NativeLogoutCode()) {

                        //logout the current user
                        Log.d(TAG, "LOGOUT");

                        // The credentials come from UserSingleton plus the context.
                        // AppConfig.logoutUser does the rest, and this screen is not finished
                        // here.
                        LogoutCredentials logoutCredentials = new LogoutCredentials();
                        logoutCredentials.userid = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
                        logoutCredentials.jwtkey = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();
                        logoutCredentials.domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
                        logoutCredentials.mContext = mContext;

                        Log.d(TAG, "LOGOUT domain is " + logoutCredentials.domain);

                        AppConfig.Instance(mContext).logoutUser(logoutCredentials);

                    }
                }else if(mModuleItem.customScreen > 0){

                    //OPEN CUSTOM SCREEN

                    AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext, mModuleItem);

                    // AppConfig handles the navigation, then this screen closes. This branch is
                    // reached only when nativeModule is not positive; a negative nativeModule with
                    // customScreen 0 or less matches no branch at all.
                    finish();

                }

                //END MENU TOPUP EVALUATION
            }
        });

        //END LOADING OF POPUP MENU


        mWebBackButton = (Button)findViewById(R.id.common_menu_back_button);
        // The back and refresh buttons use the Font Awesome font loaded from assets above, so
        // their labels render as icons.
        mWebBackButton.setTypeface(iconFont);
        mWebBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //HIDE MENU
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);

            }
        });
        mRefreshButton = (Button)findViewById(R.id.common_menu_refresh_button);
        mRefreshButton.setTypeface(iconFont);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            // Refresh always closes the menu, but it leaves this screen only when connected.
            public void onClick(View v) {

                //HIDE MENU
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);

                //Try to go to previous screen
                if(isConnected(mContext)) {

                    finish();
                }


            }
        });

        //SETUP CLOSE BUTTON FUNCTIONALITY
        Button mCloseBtn = (Button) findViewById(R.id.common_menu_header_close_button);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide menu
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
            }
        });



        //STYLING
        AppConfig.Instance(mContext).styleNoConnectionScreen(findViewById(R.id.activity_noconnection), mContext);
        // Styling runs after all views are found and listeners are set; the menu setup gets the
        // same module list copy as the adapter.
        AppConfig.Instance(mContext).setupMenuForMessageCentre(mMenuContainer, mContext, mSchemaModuleArray);



        //Google Analytics
        if(AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()) {
            // The screen view is sent only when analytics is enabled in AppConfig and the
            // application returns a tracker.
            Application_PoweredBy application = (Application_PoweredBy) getApplication();
            Tracker mTracker = application.getDefaultTracker();
            if (mTracker != null) {
                mTracker.setScreenName("No Connection  - Android");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }




    }

    @Override
    public void onUserInteraction(){
        // Android calls this for each touch, key or trackball event dispatched to the activity,
        // before the event reaches the views.
        Log.d(TAG, "onUserInteraction");
        //Helpful for determining user inaction - eg: check if x mins elapsed -> initate timeout
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    @Override
    public void onBackPressed() {

        // Back closes the screen only while connected. When offline the press is consumed, because
        // the default back handling is never called.
        if(isConnected(mContext)) {

            finish();
        }



    }
}
