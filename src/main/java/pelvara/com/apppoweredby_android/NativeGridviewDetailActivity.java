/*
 * Shows one entry of a native grid module as a detail screen. It reads the module name, schema
 * link, LinkerID and heading from the intent extras, looks up the cached module in the local
 * database, and right away builds image, text, phone and HTML rows from the cached field values,
 * sorted by display order. If a push action or the module's flush or refresh setting asks for it,
 * and the device is connected, it runs a chain of steps. It fetches the module structure, replaces
 * the cached module when the server reports a new version, fetches the data, downloads images not
 * yet saved, then rebuilds the rows. A slide-in menu lists the user's modules, and gestures close
 * the menu or finish the screen.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * The async callbacks and the UI handlers share startModuleDetails and listRows, so the module
 * they act on can change after a server fetch finishes.
 */
public class NativeGridviewDetailActivity extends PelvaRaActivity implements SimpleGestureFilter.SimpleGestureListener {
	private static String TAG = "NativeGridDetActivity";
	private String headingName;
	private Button mMenuBtn;
	private ListView mMenuListView;
	private Button mWebBackButton;
	private Button mRefreshButton;
	private LinearLayout mMenuContainer;
	private ModuleAdapter mModuleAdapter;
	private String schemaLink;
	private ProgressBar mSpinner;
	private String moduleName;
    private LinearLayout mScrollViewContainer;
    /**
     * Filled from the database after a data download and scanned for images still to fetch.
     * setUpView reads field details from the database, not from this list.
     */
    private ArrayList<NativeGridviewRow> listRows;
    /**
     * Starts as the cached module looked up by schema URL and name. It is replaced by the server's
     * module once data arrives, and its local ID decides whether setUpView draws anything.
     */
    private NativeGridviewModule startModuleDetails;
    /**
     * Defaults to 0 when the extra is missing, and setUpView then draws no rows.
     */
    private Long linkerID;
    private Button mSettingsButton;
    private ScrollView mScrollView;
	private TextView mHeadingTextView;
    private Context mContext;
	private SimpleGestureFilter detector;
    /**
     * Time of the last touch or key event, passed on to Application_PoweredBy so it can track
     * activity across screens.
     */
    private Date lastOnActivityDate;

    /**
     * Orders field details by ascending display order, so orders 3, 1, 2 come out as 1, 2, 3.
     * Collections.sort is stable, so fields with equal orders keep the order the database gave
     * them.
     */
    public class nativeDetailComparator implements Comparator<NativeGridviewFieldDetail>
    {
        @Override
        public int compare(NativeGridviewFieldDetail o1, NativeGridviewFieldDetail o2) {
            return Long.valueOf(o1.fieldData.Gridview_Module_Field_Display_Order).compareTo(Long.valueOf(o2.fieldData.Gridview_Module_Field_Display_Order));
        }
    }

	/**
	 * Sets the window style, reads the extras, draws the cached detail at once, may start a
	 * network refresh, then wires up the menu. The cached draw comes before the fetch, so
	 * something shows even offline.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
            // On Android M and later the status bar takes the configured nav colour. When the
            // light status style is set, the light-status-bar flag is cleared so icons draw light;
            // otherwise dark icons are requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(AppConfig.Instance(this).getApp_NavBackgroundColor());
                int flags;
                flags = getWindow().getDecorView().getSystemUiVisibility();
                if (AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle()) {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                window.getDecorView().setSystemUiVisibility(flags);
            }
            else {
                // Older versions cannot tint the status bar this way, so a full-screen theme is
                // used instead.
                setTheme(R.style.AppThemeOldFull);
            }
            setContentView(R.layout.base_activity_native_gridview_detail);
            mContext = this;
            // Created before any touch arrives, because dispatchTouchEvent feeds every event to
            // it.
            detector = new SimpleGestureFilter(NativeGridviewDetailActivity.this, this);

            // On a fresh instance the field is null, so opening the screen counts as user
            // activity.
            if (lastOnActivityDate == null) {
                lastOnActivityDate = new Date();
                Application_PoweredBy.onUserInteraction(lastOnActivityDate);
            }
	        // Defaults are set first so every field has a value when extras are missing or
	        // partial. pushAction "doNothing" matches neither the flush nor the refresh branch.
	        Bundle extras = getIntent().getExtras();
            moduleName = "Gridview Detail";
			schemaLink = "";
            linkerID = 0L;
			headingName = "Detail";
            String pushAction = "doNothing";
	        if (extras != null) {
                if (extras.containsKey("ModuleName")) {
                    moduleName = extras.getString("ModuleName");
                }
				if (extras.containsKey("ModuleSchemaLink")) {
					schemaLink = extras.getString("ModuleSchemaLink");
                    // Records this module's link as the shared current menu URL; onResume sets it
                    // again.
                    UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
				}
                if (extras.containsKey("LinkerID")) {
                    linkerID = extras.getLong("LinkerID");
                }
				if (extras.containsKey("HeadingName")) {
					headingName = extras.getString("HeadingName");
				}
                if (extras.containsKey("PushAction")) {
                    pushAction = extras.getString("PushAction");
                }
	        }

            listRows = new ArrayList<>();
            mSpinner = findViewById(R.id.nativegriddetail_progressbar);
            // Tints the progress spinner with the configured indicator colour using MULTIPLY
            // blending.
            mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(mContext).getApp_IndicatorViewColor(), PorterDuff.Mode.MULTIPLY);
            mHeadingTextView = findViewById(R.id.nativegriddetail_heading_textview);
            mHeadingTextView.setText(headingName);
            mScrollView = findViewById(R.id.nativegriddetail_scrollview);
            mScrollViewContainer = findViewById(R.id.nativegriddetail_container);
            // Only the schema URL and name of this object are used, as keys for the database
            // lookup that replaces it.
            startModuleDetails = new NativeGridviewModule();
            startModuleDetails.Gridview_Module_Domain =  UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
            Log.d(TAG, "Start Module domain = " +  startModuleDetails.Gridview_Module_Domain);
            startModuleDetails.Gridview_Module_Cell_Layout = 1L;
            startModuleDetails.Gridview_Module_Name = moduleName;
            startModuleDetails.Gridview_Module_Schema_Url = schemaLink;
            // The object returned here is used from now on; the values set just above, such as
            // cell layout 1, do not carry over.
            startModuleDetails = Application_PoweredBy.dbHelper.getNativeGridviewModule(startModuleDetails.Gridview_Module_Schema_Url, startModuleDetails.Gridview_Module_Name);
            Log.d(TAG, "Start Module domain 2= " +  startModuleDetails.Gridview_Module_Domain);
            Log.d(TAG, "Start Module local 2= " +  startModuleDetails.Gridview_Module_Local_ID);
            // The domain is set again after the lookup, so requests use the signed-in user's
            // domain whatever the stored row held.
            startModuleDetails.Gridview_Module_Domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
            // Draws from the local database before any network request, using the module just
            // loaded.
            setUpView();
            // Flush wins over refresh: a "doFlush" push or an always-flush module takes this
            // branch even when refresh is also set. The case of the value is ignored. Without a
            // connection nothing is fetched and the cached view stays.
            if (pushAction.equalsIgnoreCase("doFlush") || startModuleDetails.Gridview_Module_Always_Flush.equalsIgnoreCase("true")) {
                Log.d(TAG, "ALWAYS FLUSH");
                if(isConnectedForOfflineModules(mContext)) {
                    // Marks the module as always-flush before it is sent, so a push-triggered
                    // flush is carried in the request.
                    startModuleDetails.Gridview_Module_Always_Flush = "true";
                    getModuleStructure(startModuleDetails);
                }
            }
            else if (pushAction.equalsIgnoreCase("doRefresh") || startModuleDetails.Gridview_Module_Always_Refresh.equalsIgnoreCase("true")) {
                Log.d(TAG, "ALWAYS REFRESH");
                if(isConnectedForOfflineModules(mContext)) {
                    getModuleStructure(startModuleDetails);
                }
            }
            else {
                Log.d(TAG, "DO NOTHING");
            }
            mMenuContainer = findViewById(R.id.nativegriddetail_menu_container);
            AppConfig.Instance(mContext).styleMenu(mMenuContainer, mContext);
            LinearLayout mHeading  = findViewById(R.id.nativegriddetail_heading_layout);
            Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
            mMenuBtn = findViewById(R.id.nativegriddetail_menu_button);
            mMenuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the menu. Before it opens, the adapter is told to redraw so the
                    // module list reflects current state.
                    if(mMenuContainer.getVisibility() == View.VISIBLE){
                        AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                    }
                    else{
                        mModuleAdapter.notifyDataSetChanged();
                        AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, true);
                    }

                }
            });

            mMenuListView = findViewById(R.id.common_menu_listview);
            // The module array is copied into a new list before it goes to the adapter, so the
            // adapter does not share the singleton's list object.
            ArrayList<ModuleData> arrayOfModules = new ArrayList<ModuleData>(UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray());
            mModuleAdapter = new ModuleAdapter(mContext, arrayOfModules);
            mMenuListView.setAdapter(mModuleAdapter);
            mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    Log.d(TAG, "cliked on item " + position);
                    // The menu closes first, then the config handles navigation to the tapped
                    // module.
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext,mMenuBtn, false);
                    ModuleData module = (ModuleData) mModuleAdapter.getItem(position);
                    AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext, module);
                }
            });

            mWebBackButton = findViewById(R.id.common_menu_back_button);
            mWebBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the menu, then finishes, returning to whatever screen launched this
                    // one.
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext,mMenuBtn, false);
                    finish();
                }
            });

            mRefreshButton = findViewById(R.id.common_menu_refresh_button);
            mRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                    if(isConnectedForOfflineModules(mContext)) {
                        // Refresh refetches using startModuleDetails, which after an earlier fetch
                        // holds the server's module, not the first cached one.
                        getModuleStructure(startModuleDetails);
                    }
                }
            });

            Button mMenuHeaderCloseButton = findViewById(R.id.common_menu_header_close_button);
            mMenuHeaderCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext,mMenuBtn, false);
                }
            });
            // Styling runs after all views are wired so it can reach the finished layout.
            AppConfig.Instance(mContext).styleNativeGridDetailScreen(findViewById(R.id.activity_native_grid_detail), mContext);
            AppConfig.Instance(mContext).setupMenuForMessageCentre(mMenuContainer, mContext, arrayOfModules);
	}
	

	/**
	 * Runs each time the screen comes to the front. The current menu URL is set again only when a
	 * schema link was passed, that is when the string is not empty.
	 */
	@Override protected void onResume() {
		super.onResume();

        if (schemaLink.length() > 0){
            UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
        }
        // A screen view is sent only when analytics is enabled in the config and the application
        // returns a tracker; the screen name includes the heading.
        if(AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()) {
            Tracker mTracker = ((Application_PoweredBy) getApplication()).getDefaultTracker();
            if (mTracker != null) {
                mTracker.setScreenName("Native Grid Detail " + headingName + " - Android");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
	}

    /**
     * Each touch or key event resets the activity time and reports it, so Application_PoweredBy
     * always has the latest interaction.
     */
    @Override
    public void onUserInteraction() {
        Log.d(TAG, "onUserInteraction");
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    @Override
	public void onBackPressed() {
        // With more than one activity on the stack, back simply finishes this one.
        if(stackSize() > 1) {
            finish();
        }
        else{
            // Clear all Activities and create the main activity, because this is the only activity present
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP, NEW_TASK and CLEAR_TASK together start MainActivity in a fresh task with
            // the old activities removed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
	}

    /**
     * Each touch goes to the gesture detector first and is then dispatched as normal, so swipes
     * are seen without stealing taps from the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        this.detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onSwipe(int direction) {
        switch (direction) {
            // Only an up swipe acts: it closes the menu if it is open. Other directions are
            // ignored.
            case SimpleGestureFilter.SWIPE_DOWN:
                break;
            case SimpleGestureFilter.SWIPE_LEFT:
                break;
            case SimpleGestureFilter.SWIPE_UP:
                // Closing is animated only when the menu is visible, so a swipe up with the menu
                // closed does nothing.
                if(mMenuContainer.getVisibility() == View.VISIBLE){
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext,mMenuBtn, false);
                }
                break;
        }
    }

    /**
     * Finishes the screen only when swipe navigation is enabled and this is not the task root, so
     * the last activity in the task is not closed by a swipe.
     */
    @Override
    public void onLeftEdgeSwipe() {
        Log.d("onLeftEdgeSwipe", "EDGE ************************");
        if (AppConfig.Instance(mContext).isApp_NavEnableSwipeNavigation() && !isTaskRoot()){
            finish();
        }
    }

    /**
     * Rebuilds the detail rows from the database. Images take a square the width of the screen and
     * are loaded by ImageHolderSetTask. Text and phone fields get a label plus a styled value, and
     * HTML fields get a label plus a WebView. The spinner shows during the build and hides at the
     * end.
     */
    private void setUpView() {
        mSpinner.setVisibility(View.VISIBLE);
        // Draws only when the module is cached (local ID above 0) and a LinkerID above 0 was
        // passed. Otherwise the spinner just flashes and the container keeps its current children.
        if (startModuleDetails.Gridview_Module_Local_ID  > 0 && linkerID > 0){
            Log.d(TAG, "HAVE LOCAL DATA module id = " + startModuleDetails.Gridview_Module_Local_ID + "  linkerID = " + linkerID + "  Heading = " + headingName);
            // Field definitions come first because the detail query needs them to fetch this
            // entry's values.
            ArrayList<NativeGridviewField> fields = Application_PoweredBy.dbHelper.getNativeGridviewModuleFields(startModuleDetails.Gridview_Module_Local_ID);
            ArrayList<NativeGridviewFieldDetail> listData = Application_PoweredBy.dbHelper.getNativeGridviewDetail(fields, linkerID);
            Collections.sort(listData, new nativeDetailComparator());
            // Get device width
            int deviceWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            int labelWidth = 0;
            // Converts 180dp to pixels for the landscape label width. At density 2.0 that is
            // 360px; intValue truncates any fraction.
            Float widthDpi = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, mContext.getResources().getDisplayMetrics());
            labelWidth = widthDpi.intValue();
            // 16dp of top and bottom margin per row, which is 32px at density 2.0.
            Float marginDpi = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mContext.getResources().getDisplayMetrics());
            int marginInt = marginDpi.intValue();
            int orientation = mContext.getResources().getConfiguration().orientation;
            boolean isLandscape;
            // Landscape puts the label and value side by
            // side with a fixed label width. Portrait stacks them.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape
                isLandscape = true;

            } else {
                // Portrait
                isLandscape = false;
            }

            // Clearing first means a second call, after images download, replaces the rows instead
            // of adding copies.
            mScrollViewContainer.removeAllViews();

            // The first displayed image field is shown at the top; the search stops at that field
            String imageFile = "dsfgdfsh";
            for (int i = 0; i < listData.size(); i++){
                NativeGridviewFieldDetail fieldDetail = listData.get(i);
                NativeGridviewField field = fieldDetail.fieldData;
                // Only fields shown where the value is 2 or 3 and of type image qualify; the type
                // check ignores case.
                if ((field.Gridview_Module_Field_Display_Where == 2L || field.Gridview_Module_Field_Display_Where == 3L) && (field.Gridview_Module_Field_Type.equalsIgnoreCase("image"))){
                    // Logo
                    if (fieldDetail.Gridview_Module_Field_Detail_Saved_File != null && fieldDetail.Gridview_Module_Field_Detail_Saved_File.length() > 0) {
                        // create the image
                        ImageView img = new ImageView(this);
                        // The image is a square with both sides equal to the screen width in
                        // pixels, so a 1080px-wide screen gets 1080x1080 scaled with FIT_CENTER.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(deviceWidth, deviceWidth);
                        params.gravity = Gravity.CENTER;
                        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        img.setLayoutParams(params);
                        mScrollViewContainer.addView(img);
                        // Remembers the header file so the second pass can skip this image and not
                        // draw it twice.
                        imageFile = fieldDetail.Gridview_Module_Field_Detail_Saved_File;
                        // create a thread to update the image
                        ImageHolder holder = new ImageHolder();
                        holder.mImageView = img;
                        holder.file = fieldDetail.Gridview_Module_Field_Detail_Saved_File;
                        holder.width = deviceWidth;
                        holder.height = deviceWidth;
                        new ImageHolderSetTask().execute(holder);
                        break;

                    }
                    // A qualifying image field with no saved file also stops the search, so
                    // imageFile keeps its initial value and no later image becomes the header.
                    break;
                }
            }
            // The second pass draws the remaining fields in display order, under the header image
            // if there is one.
            for (int i = 0; i < listData.size(); i++) {
                NativeGridviewFieldDetail fieldDetail = listData.get(i);
                NativeGridviewField field = fieldDetail.fieldData;
                if (fieldDetail.fieldData != null && (fieldDetail.fieldData.Gridview_Module_Field_Display_Where == 2 || fieldDetail.fieldData.Gridview_Module_Field_Display_Where == 3)) {
                   // Other images are drawn only when their saved file differs from the header
                   // file, compared ignoring case. Each one gets its own square view loaded the
                   // same way as the header.
                   if (field.Gridview_Module_Field_Type.equalsIgnoreCase("image") && imageFile != null && fieldDetail.Gridview_Module_Field_Detail_Saved_File != null && !fieldDetail.Gridview_Module_Field_Detail_Saved_File.equalsIgnoreCase(imageFile)) {
                        if (fieldDetail.Gridview_Module_Field_Detail_Saved_File != null && fieldDetail.Gridview_Module_Field_Detail_Saved_File.length() > 0) {
                            // create the image
                            ImageView img = new ImageView(this);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(deviceWidth, deviceWidth);
                            params.gravity = Gravity.CENTER;
                            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            img.setLayoutParams(params);
                            mScrollViewContainer.addView(img);
                            // create a thread to update the image
                            ImageHolder holder = new ImageHolder();
                            holder.mImageView = img;
                            holder.file = fieldDetail.Gridview_Module_Field_Detail_Saved_File;
                            holder.width = deviceWidth;
                            holder.height = deviceWidth;
                            new ImageHolderSetTask().execute(holder);
                        }
                    }
                    // Text and phone fields make a row only when their value is not empty. In
                    // landscape the label and value sit side by side; in portrait they stack.
                    if ((field.Gridview_Module_Field_Type.equalsIgnoreCase("text") || field.Gridview_Module_Field_Type.equalsIgnoreCase("phone")) && fieldDetail.Gridview_Module_Field_Detail_Data != null && fieldDetail.Gridview_Module_Field_Detail_Data.length() > 0) {
                        LinearLayout mLinear = new LinearLayout(this);
                        LinearLayout.LayoutParams mLinearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        if (isLandscape) {
                            mLinear.setOrientation(LinearLayout.HORIZONTAL);
                        } else {
                            mLinear.setOrientation(LinearLayout.VERTICAL);
                        }
                        // Only top and bottom margins are set, so rows span the full container
                        // width.
                        mLinearParams.setMargins(0, marginInt, 0, marginInt); //substitute parameters for left, top, right, bottom
                        mLinear.setLayoutParams(mLinearParams);
                        mScrollViewContainer.addView(mLinear);

                        TextView TV2 = new TextView(this);
                        TV2.setText(fieldDetail.fieldData.Gridview_Module_Field_Display_Title);
                        TV2.setTextSize(12);
                        if (isLandscape) {
                            // In landscape the label has a fixed width, so values line up in a
                            // column; in portrait it wraps its text.
                            TV2.setLayoutParams(new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                        } else {
                            TV2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                        mLinear.addView(TV2);
                        TextView TV = new TextView(this);
                        Log.d(TAG, "text = " + fieldDetail.Gridview_Module_Field_Detail_Data);
                        TV.setText(fieldDetail.Gridview_Module_Field_Detail_Data, TextView.BufferType.SPANNABLE);
                        Log.d(TAG, "Size = " + fieldDetail.Gridview_Module_Field_Detail_Font_Size);
                        // setTextSize without a unit uses scaled pixels, so the stored size
                        // follows the user's font scale.
                        TV.setTextSize(fieldDetail.Gridview_Module_Field_Detail_Font_Size);
                        Log.d(TAG, "Color = " + fieldDetail.Gridview_Module_Field_Detail_Color);
                        // The colour is stored without a leading '#'; "FF0000" becomes "#FF0000".
                        // Color.parseColor throws IllegalArgumentException on a value it cannot
                        // read.
                        TV.setTextColor(Color.parseColor("#" + fieldDetail.Gridview_Module_Field_Detail_Color));
                        Log.d(TAG, "weight = " + fieldDetail.Gridview_Module_Field_Detail_Font_Weight);
                        // Only a weight of exactly 1 makes the value bold; any other value keeps
                        // the default style.
                        if (fieldDetail.Gridview_Module_Field_Detail_Font_Weight == 1) {
                            TV.setTypeface(TV.getTypeface(), Typeface.BOLD);
                        }
                        if (field.Gridview_Module_Field_Type.equalsIgnoreCase("phone")) {
                            // The number is copied to a final local so the click listener can use
                            // it. ACTION_DIAL opens the dialer with the number filled in and does
                            // not place the call.
                            final String phone = fieldDetail.Gridview_Module_Field_Detail_Data;
                            TV.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    intent.setData(Uri.parse("tel:" + phone));
                                    startActivity(intent);
                                }
                            });
                        }
                        // The view ID is the field's index in the sorted list, so IDs follow
                        // display order.
                        TV.setId(i);
                        TV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        mLinear.addView(TV);
                    }
                    // HTML fields need only a non-null value, so an empty string still makes a
                    // label and an empty WebView.
                    if (field.Gridview_Module_Field_Type.equalsIgnoreCase("html") && fieldDetail.Gridview_Module_Field_Detail_Data != null) {
                        LinearLayout mLinear = new LinearLayout(this);
                        LinearLayout.LayoutParams mLinearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        if (isLandscape) {
                            mLinear.setOrientation(LinearLayout.HORIZONTAL);
                        } else {
                            mLinear.setOrientation(LinearLayout.VERTICAL);
                        }
                        mLinearParams.setMargins(0, marginInt, 0, marginInt); //substitute parameters for left, top, right, bottom
                        mLinear.setLayoutParams(mLinearParams);
                        mScrollViewContainer.addView(mLinear);

                        TextView TV2 = new TextView(this);
                        TV2.setText(fieldDetail.fieldData.Gridview_Module_Field_Display_Title);
                        TV2.setTextSize(12);
                        if (isLandscape) {
                            TV2.setLayoutParams(new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                        } else {
                            TV2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                        mLinear.addView(TV2);
                        WebView webview = new WebView(this);
                        // The HTML is loaded with no base URL and UTF-8 encoding, so relative
                        // links in it have nothing to resolve against.
                        webview.loadDataWithBaseURL(null, fieldDetail.Gridview_Module_Field_Detail_Data, "text/html; charset=utf-8", "UTF-8", null);
                        webview.setId(i);
                        webview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        mLinear.addView(webview);
                    }
                }
            }
        }
        mSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * First step of the refresh chain. It fills in the user ID if missing, shows the spinner and
     * runs NativeGridviewStructureTask. The callback may replace the cached module and always
     * hands off to getModuleData when a module came back.
     */
    public void getModuleStructure(NativeGridviewModule module) {
        Log.d(TAG, "module domain = " + module.Gridview_Module_Domain);
        if (module.UsersID == null){
            module.UsersID = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
        }
        mSpinner.setVisibility(View.VISIBLE);
        new NativeGridviewStructureTask() {
            @Override protected void onPostExecute(NativeGridviewStructureResponseResult result) {
                mSpinner.setVisibility(View.INVISIBLE);
                // A result with no module ends the chain here, with only the spinner hidden.
                if (result.module != null) {
                    Log.d(TAG, "WE HAVE THE STRUCTURE");
                    // A new version replaces the whole cache. Details, fields, layouts and then
                    // the module row are deleted; that order clears rows that point to the field
                    // IDs before the fields themselves are removed.
                    if (result.isNewVersion) {
                        Log.d(TAG, "NEED TO DELETE EVERYTHING AND SAVE NEW");
                        // Deletion runs only when the returned module carries a local ID above 0.
                        // With none, the new module is saved without removing anything.
                        if (result.module.Gridview_Module_Local_ID > 0) {
                            Log.d(TAG, "DELETING STUFF");
                            // start by getting the fieldIDs
                            ArrayList<NativeGridviewField> currentFields = Application_PoweredBy.dbHelper.getNativeGridviewModuleFields(result.module.Gridview_Module_Local_ID);
                            ArrayList<Long> fieldIDs = Application_PoweredBy.getNativeGridviewFieldIDs(currentFields);
                            // now get all the detail data
                            ArrayList<NativeGridviewFieldDetail> detailList = Application_PoweredBy.dbHelper.getAllNativeGridviewModuleFieldDetails(fieldIDs);

                            // now delete
                            Application_PoweredBy.dbHelper.deleteNativeGridviewDetails(detailList, fieldIDs);
                            Application_PoweredBy.dbHelper.deleteNativeGridviewFields(fieldIDs);
                            Application_PoweredBy.dbHelper.deleteNativeGridviewLayouts(result.module.Gridview_Module_Local_ID);
                            Application_PoweredBy.dbHelper.deleteNativeGridviewModule(result.module.Gridview_Module_Local_ID);
                        } else {
                            Log.d(TAG, "******** NO LOCAL ID *****************");
                        }
                        // Saving yields a new local ID, which the fields and layouts saved next
                        // depend on, so it must be set on the module first. The updated value is
                        // reset to 0.
                        long newID = Application_PoweredBy.dbHelper.saveNativeGridviewModule(result.module);
                        result.module.Gridview_Module_Local_ID = newID;
                        result.module.Gridview_Module_Updated = 0L;
                        // The field save returns an updated result, which replaces the old one so
                        // the layout save and the data fetch see it.
                        result = Application_PoweredBy.dbHelper.saveNativeGridviewModuleFields(result);
                        Application_PoweredBy.dbHelper.saveNativeGridviewModuleLayouts(result);
                    } else {
                        Log.d(TAG, "Version has not changed");
                    }
                    // now get the data
                    Date now = new Date();
                    // The data fetch runs whether or not the version changed; the time taken here
                    // is stored as the update time once data is saved.
                    getModuleData(result, now);
                }
            }
        }.execute(module);
    }

    /**
     * Second step of the chain. It runs NativeGridviewDataTask for the structure result and, when
     * rows come back, saves them, records the update time and moves on to the image download.
     */
    public void getModuleData(NativeGridviewStructureResponseResult module, Date time){
        mSpinner.setVisibility(View.VISIBLE);
        new NativeGridviewDataTask() {
            @Override protected void onPostExecute(ArrayList<NativeGridviewFieldDetail> result) {
                mSpinner.setVisibility(View.INVISIBLE);
                if (result != null) {
                    Log.d(TAG, "WE HAVE THE DATA size = " + result.size());
                    // A null or empty result saves nothing, and the chain stops with the view
                    // unchanged and listRows as before.
                    if (result.size() > 0) {
                        Application_PoweredBy.dbHelper.saveNativeGridviewModuleFieldDetail(result);
                        // The update time is the moment the structure returned, passed in by
                        // getModuleStructure, not the moment the data arrived.
                        Application_PoweredBy.dbHelper.saveNativeGridviewDateUpdated(module, time);
                        listRows = Application_PoweredBy.dbHelper.getNativeGridviewRows(module.module);
                        Log.d(TAG, "ROW NUMBER = " + listRows.size());
                        // From here startModuleDetails is the server's module, so setUpView,
                        // Refresh and the row reload after images use it.
                        startModuleDetails = module.module;
                        getAllNativeGridviewRequiredImages();
                    }
                }
            }
        }.execute(module);

    }

    /**
     * Last step of the chain. It gathers every image field in listRows with no saved file and
     * turns each value into a full URL. A relative path "/a.png" becomes the API string, then the
     * domain, then "/a.png". It then downloads them into the app's external files folder and
     * always rebuilds the view after.
     */
    public void getAllNativeGridviewRequiredImages(){
        ArrayList<NativeGridviewFieldDetail> nativeGridviewData = new ArrayList<NativeGridviewFieldDetail>();
        for (int i = 0; i < listRows.size(); i++) {
            NativeGridviewRow row = listRows.get(i);
            for (Map.Entry<Long, NativeGridviewFieldDetail> entry : row.orderedDataTree.entrySet()) {
                Long key = entry.getKey();
                NativeGridviewFieldDetail data = entry.getValue();
                if (data.fieldData.Gridview_Module_Field_Type.equalsIgnoreCase("image")) {
                    if (data.Gridview_Module_Field_Detail_Saved_File == null) {
                        // This changes the detail objects held in listRows in place, so the new
                        // URLs are also what the download task receives.
                        data.Gridview_Module_Field_Detail_Data = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + data.Gridview_Module_Field_Detail_Data;
                        nativeGridviewData.add(data);
                    }
                }
            }
        }
        ImageDownloaderGridviewData params = new ImageDownloaderGridviewData();
        params.nativeGridviewData = nativeGridviewData;
        // Uses the first external files directory returned for this app as the download folder.
        params.path = ContextCompat.getExternalFilesDirs(mContext, null)[0].getAbsolutePath();
        new ImageGridviewDownloaderTask() {
            @Override protected void onPostExecute(ImageDownloaderGridviewData result) {
                if (result != null) {
                    Log.d(TAG, "WE HAVE THE DATA size = " + result.nativeGridviewData.size());
                    if (result.nativeGridviewData.size() > 0) {
                        Application_PoweredBy.dbHelper.updateNativeGridviewImages(result.nativeGridviewData);
                        // Rows are reloaded only after images were saved, so later code sees their
                        // stored file paths.
                        listRows = Application_PoweredBy.dbHelper.getNativeGridviewRows(startModuleDetails);
                    }
                }
                // Rebuilds the view even when the download returned null or nothing, so fresh text
                // data still shows.
                setUpView();
            }
        }.execute(params);
    }

    /**
     * A link span that behaves as URLSpan but draws its text with no underline.
     */
    public class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }

    }
    /**
     * Replaces every URLSpan in the text with a URLSpanNoUnderline over the same range and with
     * the same URL. The spans are read into an array first, so removing them in the loop does not
     * disturb the walk.
     */
    public void removeUnderlines(Spannable p_Text) {
        URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = p_Text.getSpanStart(span);
            int end = p_Text.getSpanEnd(span);
            p_Text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            p_Text.setSpan(span, start, end, 0);
        }
    }

    /**
     * Required by SimpleGestureFilter.SimpleGestureListener; a double tap does nothing on this
     * screen.
     */
    @Override
    public void onDoubleTap() {

    }

    /**
     * Also required by the gesture listener; panning is ignored here and scrolling is left to the
     * ScrollView.
     */
    @Override
    public void onPan(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

    }
}
