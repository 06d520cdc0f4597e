/*
 * Shows the user's modules in a settings list that ends with a Logout entry, plus a drop-down menu
 * that lists the same modules without the added entry. Tapping Logout hands the stored user id,
 * JWT and domain to AppConfig.logoutUser. Tapping a module with nativeModule 0 stores a
 * PendingAction on UserSingleton and returns to MainActivity. Values 1 to 4 open a native activity
 * with the module title and a URL built from the API base, the domain and the link. Both lists are
 * built from UserSingleton's module array in onCreate and rebuilt when refreshLoginUser's
 * LoginTask succeeds. logoutPosition ties the list building to the click handler and is recomputed
 * on every rebuild.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class SettingsActivity extends PelvaRaActivity {
    private final static String TAG = "SettingsActivity";

    /**
     * Set to the activity itself in onCreate; the listeners and the LoginTask callback use it for
     * AppConfig, UserSingleton and toasts.
     */
    private Context mContext;
    /**
     * Time of the latest user interaction, also passed to Application_PoweredBy each time it
     * changes.
     */
    private Date lastOnActivityDate;
    private RelativeLayout mParentLayout;
    private ProgressBar mSpinner;
    private ListView mListView;
    private SettingsAdapter mSettingsAdapter;
    private TextView mHeadingTextView;
    /**
     * Index of the Logout row in the settings list; a tap at this position logs out instead of
     * opening a module.
     */
    private int logoutPosition;

    private LinearLayout mMenuContainer;
    private Button mMenuBtn;
    private ListView mMenuListView;
        private ModuleAdapter mModuleAdapter;
        private Button mSettingsButton;
        private Button mWebBackButton;
        private Button mRefreshButton;
        /**
         * The module list without the added Logout entry; it backs the drop-down menu and is
         * replaced on a successful refresh.
         */
        ArrayList<ModuleData> moduledata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity_settings);
        mContext = this;
        // The field has no initializer, so on a new instance this records the creation time as the
        // first interaction.
        if (lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        mSpinner = (ProgressBar) findViewById(R.id.settings_progressbar);
        // Tints the indeterminate spinner with the configured indicator color using MULTIPLY
        // blending.
        mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(this.mContext).getApp_IndicatorViewColor(), android.graphics.PorterDuff.Mode.MULTIPLY);

        mListView = (ListView) findViewById(R.id.settings_listview);
        // Copies UserSingleton's module array into a list this activity owns.
        moduledata = new ArrayList<ModuleData>(UserSingleton.Instance(getApplicationContext()).getModuleArray());
        // A second copy, so that appending Logout below changes only the settings list and not the
        // menu's moduledata.
        ArrayList<ModuleData> settingsModuleData = new ArrayList<>(moduledata);
        // the settings list always ends with a "Logout" entry
        this.logoutPosition = -1;
        // The loop does not break, so when several titles equal "Logout" the last one wins; this
        // also routes a server-sent Logout module to the logout path.
        for (int index = 0; index < settingsModuleData.size(); index++) {
            ModuleData m = settingsModuleData.get(index);
            if (m.title.equals("Logout")) {
                this.logoutPosition = index;
            }
        }
        // With no Logout found, a bare ModuleData titled Logout is appended. For example, three
        // modules give logoutPosition 3, the index of the appended row.
        if (this.logoutPosition == -1) {
            this.logoutPosition = settingsModuleData.size();
            ModuleData m = new ModuleData();
            m.title = "Logout";
            settingsModuleData.add(m);
        }
        mSettingsAdapter = new SettingsAdapter(this.mContext, settingsModuleData);
        mListView.setAdapter(mSettingsAdapter);
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Log.d(SettingsActivity.TAG, "cliked on item " + position);

                // This check runs before getItem, so the appended Logout row, which has only a
                // title, never reaches the nativeModule dispatch below.
                if (position == SettingsActivity.this.logoutPosition) {
                    Log.d(SettingsActivity.TAG, "cliked on logout ");
                    LogoutCredentials cred = new LogoutCredentials();
                    cred.userid = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
                    cred.jwtkey = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();
                    cred.domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
                    cred.mContext = mContext;
                    AppConfig.Instance(mContext).logoutUser(cred);
                } else {
                    ModuleData moduleDataItem = (ModuleData)SettingsActivity.this.mSettingsAdapter.getItem(position);
                    // Value 0 is a web module; values 1 to 4 each pick a native activity, and any
                    // other value does nothing.
                    if (moduleDataItem.nativeModule == 0) {
                        PendingAction pa = new PendingAction();
                        pa.isAnExternalLink = moduleDataItem.isExternalLink;
                        if (pa.isAnExternalLink) {
                            pa.fullUrlStr = moduleDataItem.link;
                        } else {
                            // Internal links are joined as API base + domain + "/" + link; for
                            // example, domain d and link "news" give base + "d/news". External
                            // links are used as they are.
                            pa.fullUrlStr = AppConfig.Instance(SettingsActivity.this.mContext).getApp_APIHttpString() + UserSingleton.Instance(SettingsActivity.this.mContext.getApplicationContext()).getDomain() + "/" + moduleDataItem.link;
                        }
                        // The action is stored on UserSingleton before MainActivity starts.
                        // CLEAR_TOP closes any activities above an existing MainActivity in the
                        // task, this one included.
                        UserSingleton.Instance(SettingsActivity.this.mContext.getApplicationContext()).setPendingAction(pa);
                        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (moduleDataItem.nativeModule == 1) {
                        // Each native case builds the URL the same way as an internal web link and
                        // passes it as the "ModuleSchemaLink" extra, with the title as
                        // "ModuleName".
                        String urlString = AppConfig.Instance(SettingsActivity.this.mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + moduleDataItem.link;

                        Intent intent  = new Intent(SettingsActivity.this, NativeListActivity.class);
                        intent.putExtra("ModuleName", moduleDataItem.title);
                        intent.putExtra("ModuleSchemaLink", urlString);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (moduleDataItem.nativeModule == 2) {
                        String urlString = AppConfig.Instance(SettingsActivity.this.mContext).getApp_APIHttpString() + UserSingleton.Instance(SettingsActivity.this.mContext.getApplicationContext()).getDomain() + "/" + moduleDataItem.link;

                        Intent intent = new Intent(SettingsActivity.this, LocationListActivity.class);
                        intent.putExtra("ModuleName", moduleDataItem.title);
                        intent.putExtra("ModuleSchemaLink", urlString);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (moduleDataItem.nativeModule == 3) {
                        String urlString = AppConfig.Instance(SettingsActivity.this.mContext).getApp_APIHttpString() + UserSingleton.Instance(SettingsActivity.this.mContext.getApplicationContext()).getDomain() + "/" + moduleDataItem.link;

                        Intent intent = new Intent(SettingsActivity.this, NativeGridviewActivity.class);
                        intent.putExtra("ModuleName", moduleDataItem.title);
                        intent.putExtra("ModuleSchemaLink", urlString);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (moduleDataItem.nativeModule == 4) {
                        String urlString = AppConfig.Instance(SettingsActivity.this.mContext).getApp_APIHttpString() + UserSingleton.Instance(SettingsActivity.this.mContext.getApplicationContext()).getDomain() + "/" + moduleDataItem.link;

                        Intent intent = new Intent(SettingsActivity.this, NativeBarcodeActivity.class);
                        intent.putExtra("ModuleName", moduleDataItem.title);
                        intent.putExtra("ModuleSchemaLink", urlString);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }

            }
        });

        // Only a right fling reacts: it shows a toast and finishes the activity, returning to the
        // screen below. The other gesture callbacks are left empty.
        mListView.setOnTouchListener(new OnSwipeTouchListener(this.mContext) {
            public void onTap() {
            }

            public void onSideFlingRight() {
                Toast.makeText(mContext, "SIDE FLING RIGHT", Toast.LENGTH_SHORT).show();
                SettingsActivity.this.finish();
            }

            public void onScrollYAxis(float distance) {

            }
            public void onSwipeRight() {
            }
            public void onSwipeLeft() {
            }
            public void onSwipeTop() {
            }
            public void onSwipeBottom() {
            }

        });

        this.mMenuContainer = (LinearLayout) findViewById(R.id.settings_menu_container);
        // Loads the icon font used by the four menu buttons. Unlike PBFont, there is no fallback,
        // so a missing asset makes createFromAsset throw here.
        Typeface typeFaceLabels = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        mMenuBtn = (Button) findViewById(R.id.settings_menu_button);
        mMenuBtn.setTypeface(typeFaceLabels);
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the drop-down menu and swaps the arrow glyph to match. The menu is
                // INVISIBLE rather than GONE, so it keeps its layout space.
                if (mMenuContainer.getVisibility() == View.VISIBLE) {
                    mMenuContainer.setVisibility(View.INVISIBLE);
                    mMenuBtn.setText(R.string.down_icon);
                } else {
                    // mModuleAdapter is assigned further down in onCreate; this code runs only on
                    // a click, after it is set. Refreshing just before showing makes the menu
                    // reflect the adapter's current list.
                    mModuleAdapter.notifyDataSetChanged();
                    mMenuContainer.setVisibility(View.VISIBLE);
                    mMenuBtn.setText(R.string.up_icon);
                }
            }
        });

        mMenuListView = (ListView) findViewById(R.id.settings_menu_listview);
        mModuleAdapter = new ModuleAdapter(this.mContext, moduledata);
        mMenuListView.setAdapter(mModuleAdapter);
        mMenuListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Log.d(SettingsActivity.TAG, "cliked on item " + position);
                // The menu is closed first, so it is not left open when a module opens or the tap
                // does nothing.
                mMenuContainer.setVisibility(View.INVISIBLE);
                mMenuBtn.setText(R.string.down_icon);

                // Positions here index moduledata, which has no appended Logout row, so this
                // handler has no logout branch.
                ModuleData moduleDataItem = (ModuleData) mModuleAdapter.getItem(position);
                Log.d(SettingsActivity.TAG, "link = " + moduleDataItem.link);

                if (moduleDataItem.nativeModule == 0) {
                    PendingAction pa = new PendingAction();
                    pa.isAnExternalLink = moduleDataItem.isExternalLink;
                    if (pa.isAnExternalLink) {
                        pa.fullUrlStr = moduleDataItem.link;
                    } else {
                        pa.fullUrlStr = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" +  moduleDataItem.link;
                    }
                    UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(pa);
                    Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Log.d(SettingsActivity.TAG, "IS A NATIVE CASE");
                    // This is a plain if followed by a separate if/else-if chain. A value of 1
                    // fails every later test, so only one activity starts, the same as in the
                    // settings list handler.
                    if (moduleDataItem.nativeModule == 1) {
                        String urlString = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" +  moduleDataItem.link;
                        Intent intent  = new Intent(SettingsActivity.this, NativeListActivity.class);
                        intent.putExtra("ModuleName", moduleDataItem.title);
                        intent.putExtra("ModuleSchemaLink", urlString);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    if (moduleDataItem.nativeModule == 2) {
                        String urlString = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" +  moduleDataItem.link;

                        Intent intent = new Intent(SettingsActivity.this, LocationListActivity.class);
                        intent.putExtra("ModuleName", moduleDataItem.title);
                        intent.putExtra("ModuleSchemaLink", urlString);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (moduleDataItem.nativeModule == 3) {
                        String urlString = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" +  moduleDataItem.link;

                        Intent intent = new Intent(SettingsActivity.this, NativeGridviewActivity.class);

                        intent.putExtra("ModuleName", moduleDataItem.title);
                        intent.putExtra("ModuleSchemaLink", urlString);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                    } else if (moduleDataItem.nativeModule == 4) {
                        String urlString = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" +  moduleDataItem.link;

                        Intent intent = new Intent(SettingsActivity.this, NativeBarcodeActivity.class);

                        intent.putExtra("ModuleName", moduleDataItem.title);
                        intent.putExtra("ModuleSchemaLink", urlString);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                    }
                }
            }
        });

        mSettingsButton = (Button) findViewById(R.id.settings_menu_settings_button);
        mSettingsButton.setTypeface(typeFaceLabels);
        // The label is the full name, three spaces, then the settings glyph. An empty name shows
        // "Guest" with no glyph.
        String username = UserSingleton.Instance(mContext.getApplicationContext()).getFullUsername();
        String sToSet = username + "   " + getString(R.string.settings_icon);
        if (username.length() == 0) {
            sToSet = "Guest";
        }
        mSettingsButton.setText(sToSet);
        // Already in settings, so this button only closes the menu.
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mMenuContainer.setVisibility(View.INVISIBLE);
                mMenuBtn.setText(R.string.down_icon);
            }
        });
        mWebBackButton = (Button) findViewById(R.id.settings_menu_back_button);
        mWebBackButton.setTypeface(typeFaceLabels);
        // Closes the menu, then finishes the activity to go back to the previous screen.
        mWebBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mMenuContainer.setVisibility(View.INVISIBLE);
                mMenuBtn.setText(R.string.down_icon);
                SettingsActivity.this.finish();
            }
        });
        mRefreshButton = (Button) findViewById(R.id.settings_menu_refresh_button);
        mRefreshButton.setTypeface(typeFaceLabels);
        // Closes the menu, then logs in again with the credentials stored on UserSingleton, which
        // rebuilds both lists on success.
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mMenuContainer.setVisibility(View.INVISIBLE);
                mMenuBtn.setText(R.string.down_icon);
                UserCredentials up = UserSingleton.Instance(mContext.getApplicationContext()).getUserCredentials();
                refreshLoginUser(up);

            }
        });
    }

    /**
     * Android calls this for each key, touch or trackball event sent to the activity, so the
     * stored interaction time and Application_PoweredBy stay current.
     */
    public void onUserInteraction(){
        Log.d(SettingsActivity.TAG, "onUserInteraction");
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    /**
     * Shows the spinner, then runs a LoginTask with the given credentials. The result handler
     * hides the spinner whether or not the login succeeded, and on failure it leaves both lists as
     * they were.
     */
    public void refreshLoginUser(UserCredentials userCredential) {
        mSpinner.setVisibility(View.VISIBLE);

        LoginTask lt = new LoginTask() {
            protected void onPostExecute(LoginResponseResult msgResponse) {
                mSpinner.setVisibility(View.INVISIBLE);
                if (msgResponse.succeeded) {

                    // When the response asks for it, location permission is checked using this
                    // activity's helper before the new values are stored.
                    if (msgResponse.requiresLocationPermissions) {
                        SettingsActivity.this.checkPermissionLocation(mContext);
                    }

                    // This must run before the module array is read back on the next line, because
                    // both lists are rebuilt from UserSingleton's updated modules.
                    UserSingleton.Instance(mContext.getApplicationContext()).setLoginValues(msgResponse.userName, msgResponse.cred.domain, msgResponse.cred.password, msgResponse.firstName, msgResponse.lastName, msgResponse.modules, msgResponse.rawModules, msgResponse.userid, msgResponse.jwt, msgResponse.picture, msgResponse.email);

                    moduledata = new ArrayList<ModuleData>(UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray());
                    ArrayList<ModuleData> settingsModuleData = new ArrayList<>(moduledata);
                    // The reset is needed: without it the old index would survive, the append
                    // below would be skipped, and taps on that row would log out even if it now
                    // holds a module.
                    SettingsActivity.this.logoutPosition = -1;
                    for (int index = 0; index < settingsModuleData.size(); index++) {
                        ModuleData m = settingsModuleData.get(index);
                        if (m.title.equals("Logout")) {
                            SettingsActivity.this.logoutPosition = index;
                        }
                    }
                    if (SettingsActivity.this.logoutPosition == -1) {
                        SettingsActivity.this.logoutPosition = settingsModuleData.size();
                        ModuleData m = new ModuleData();
                        m.title = "Logout";
                        settingsModuleData.add(m);
                    }
                    // New adapters replace the old ones, so both lists show the refreshed modules,
                    // and mModuleAdapter again matches the list the menu toggle refreshes.
                    SettingsActivity.this.mSettingsAdapter = new SettingsAdapter(SettingsActivity.this.mContext, settingsModuleData);
                    SettingsActivity.this.mListView.setAdapter(SettingsActivity.this.mSettingsAdapter);
                    SettingsActivity.this.mSettingsAdapter.notifyDataSetChanged();

                    SettingsActivity.this.mModuleAdapter = new ModuleAdapter(SettingsActivity.this.mContext, moduledata);
                    SettingsActivity.this.mMenuListView.setAdapter(SettingsActivity.this.mModuleAdapter);
                    SettingsActivity.this.mModuleAdapter.notifyDataSetChanged();

                }
            }
        };
        // Starts the login with the given credentials; the result arrives later in onPostExecute
        // above.
        lt.execute(userCredential);

    }
}
