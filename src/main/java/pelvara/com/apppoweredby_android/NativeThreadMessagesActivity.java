/*
 * Shows one encrypted message thread and lets the user compose a reply with text and attachments.
 * On each resume it loads the thread's device keys and starts a timer that polls thread metadata
 * every 10 seconds. Each poll rebuilds the rows, decrypts text from the local database or fetches
 * it per message, and downloads, decrypts and thumbnails attachment zips. Camera, gallery and PDF
 * picks are copied into the app's files "tmp" folder and added to a
 * NativeThreadMessagesNewMessageModel draft by background tasks. Sending posts the draft and, when
 * attachments exist, zips their encrypted files and queues the upload for a foreground service.
 * Maps keyed by message ID carry decrypted text, shared keys and download state from one poll to
 * the next.
 */
package pelvara.com.apppoweredby_android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the gesture listener so that dispatchTouchEvent can feed every touch to a
 * SimpleGestureFilter; of its callbacks, only the left-edge swipe does anything here.
 */
public class NativeThreadMessagesActivity extends PelvaRaActivity
        implements SimpleGestureFilter.SimpleGestureListener {

    private static String TAG = "NativeThreadMessagesActivity";

    private Context mContext;
    public String threadID;
    private RelativeLayout mParentLayout;
    /**
     * Static handle to the most recently created instance, set in onCreate and handed to
     * ZipDownloader's download call in startAZipDownload as the hosting activity.
     */
    private static NativeThreadMessagesActivity mActivity;
    /**
     * Message IDs whose encrypted text has been requested from the server. IDs are appended on
     * each poll that requests them, and an ID is removed only when its request fails.
     */
    private ArrayList<Long> messagesBeingCheckedFortextContent;
    /**
     * The draft being composed. The background attachment tasks add to it, and the draft adapter
     * shows its attachment list. After a successful send it is replaced by a fresh model that is
     * given deviceKeysOfThread, so the keys survive the reset.
     */
    private NativeThreadMessagesNewMessageModel mCurrentNewMessage;

    // for checking for new messages during period of use.
    private Timer refreshTimer;
    /**
     * Valid device key entries from the last successful getDevicesOfThread response. They are kept
     * separately so that each new draft made after a send can be given the same keys without
     * another request.
     */
    private ArrayList<NativeMessageCentreKeyExchangeModel> deviceKeysOfThread;
    private String currentUserID;
    /**
     * Time of the last user interaction, also passed to Application_PoweredBy each time it
     * changes.
     */
    private Date lastOnActivityDate;
    /**
     * Decrypted text by message ID, kept across polls so each message is decrypted only once. A
     * message whose server text is empty gets an empty entry, which stops further attempts for it.
     */
    private TreeMap<Long, String> decryptedTextContentTreeMap;
    /**
     * Bundle keys under which onSaveInstanceState stores the two fields below, so the values
     * survive recreation such as rotation.
     */
    private static final String haveAlreadyCheckedDataKey = "haveAlreadyCheckedDataKey";
    private static final String timeSinceLastAPICallKey = "timeSinceLastAPICallKey";
    /**
     * Holds an epoch time in milliseconds, not an elapsed time; onCreate compares it with the
     * current time to decide whether the saved check flag is stale.
     */
    private boolean haveAlreadyCheckedData;
    private long timeSinceLastAPICall;

    private TextView mHeadingTextView;
    private ProgressBar mSpinner;
    private RecyclerView mRecyclerView;
    /**
     * Request codes. The two permission codes are passed to requestPermissions, and the four
     * activity codes let onActivityResult tell the camera, video, gallery and PDF results apart.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 102;
    public static final int MY_PERMISSIONS_REQUEST_STORAGE = 103;
    static final int REQUEST_TAKE_PHOTO = 301;
    static final int REQUEST_TAKE_VIDEO = 302;
    /**
     * Buffer size in bytes for reading each encrypted file into the zip in zipAttachments.
     */
    private static final int ZIP_BUFFER = 2048;
    private static final int REQUEST_PICK_PHOTO = 200;
    private static final int REQUEST_PICK_PDF = 201;
    /**
     * Path and extension-less name of the last file created in the tmp folder. The capture apps
     * write straight into that file, so these must be set before the capture intent starts;
     * onActivityResult then reads them back.
     */
    String currentFilePath;
    String currentFileName;
    private NativeThreadMessagesSectionRecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * Rows from the latest metadata response. Each successful poll replaces the whole list rather
     * than merging into it.
     */
    private ArrayList<NativeThreadMessagesSectionModel> listRows;

    private LinearLayoutManager linearLayoutManager;
    /**
     * Highest message ID already reported as read. Only a larger ID is reported, so scrolling back
     * to older messages sends nothing.
     */
    private Long lastReportedMessageID;
    private EditText editText;
    /**
     * Makes the list jump to the newest message only on the first poll that returns rows, so later
     * polls do not move the user's scroll position.
     */
    private boolean haveScrolledToBottomOnFirstLoad;
    private NativeThreadMessagesDraftAttachmentsRecyclerViewAdapter mAttachmentsRecyclerViewAdapter;
    private RecyclerView mAttachmentsRecyclerView;

    /**
     * Hex shared secrets by message ID, collected from metadata.
     * getEncryptedTextContentForMessageID uses them to decrypt fetched text without going through
     * the identity key.
     */
    private TreeMap<Long,String> sharedKeys;
    /**
     * Messages whose attachment zip may need fetching, keyed by message ID. ZipDownloader
     * callbacks look models up here by download ID, which is the message ID.
     */
    private TreeMap<Long,NativeThreadMessagesSectionModel> messageAttachmentsBeingChecked;
    /**
     * IDs of zip downloads in flight. Both collections are filled in startAZipDownload and cleared
     * in the completion and failure callbacks. The list is what
     * checkAllAttachmentZipsThatMayNeedDownloading consults, so a second download of the same zip
     * is not started.
     */
    private ArrayList<Long> messageAttachmentsBeingDownloaded;
    private TreeMap<Long,Long> messageAttachmentsDownloadIDS;

    /**
     * Thread members from the ThreadData extra; getThreadMetadata uses the two member fields to
     * label each row with a sender name.
     */
    private NativeMessageCentreThreadData threadData;
    private NativeMessageCentreMember currentUserMember;
    private NativeMessageCentreMember otherMember;

    /**
     * Screen name sent to analytics in onResume, so it reads "Native Thread Messages - Android".
     */
    private String moduleName;

    /**
     * Builds the screen in this order: styling, restoring saved flags, creating the shared maps,
     * reading intent extras, setting up the header, then the message list, scroll reporting and
     * draft controls. No data is loaded here; the polling and the device key request start in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ################################  Handle Theming and Styling ########################
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            int color = AppConfig.Instance(this).getApp_NavBackgroundColor();
            window.setStatusBarColor(color);

            // Choose light or dark status bar icons to suit the status bar colour.
            View decor = window.getDecorView();
            // Reads the current flags first, so only the light-status bit is changed and any other
            // system UI flags stay as they were.
            int statusStyle = decor.getSystemUiVisibility();
            if (AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle()) {
                // Light icons: remove the SYSTEM_UI_FLAG_LIGHT_STATUS_BAR flag
                statusStyle = statusStyle & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                // Dark icons: add the SYSTEM_UI_FLAG_LIGHT_STATUS_BAR flag
                statusStyle = statusStyle | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(statusStyle);
        } else {
            // Before API 23 the status bar colour is not set; this theme is used instead. It is
            // applied before setContentView, so the views inflated there pick it up.
            setTheme(R.style.AppThemeOldFull);
        }

        setContentView(R.layout.base_activity_native_thread_messages);

        // Restores the flag that says data was checked recently; onRestoreInstanceState sets it
        // again later from the same bundle.
        if(savedInstanceState != null) {
            if (savedInstanceState.containsKey(haveAlreadyCheckedDataKey)) {
                this.haveAlreadyCheckedData =
                        savedInstanceState.getBoolean(haveAlreadyCheckedDataKey);
            }
        }

        // Starts at zero, so with no saved state the time since the last call is always more than
        // 5 seconds and the check flag is cleared below.
        this.timeSinceLastAPICall = 0;
        if(savedInstanceState != null) {
            if (savedInstanceState.containsKey(timeSinceLastAPICallKey)) {
                this.timeSinceLastAPICall =
                        savedInstanceState.getLong(timeSinceLastAPICallKey,0);
                Log.d(TAG,"timeSinceLastAPICall = "+this.timeSinceLastAPICall);
            }
        }

        // Created before any touch can arrive, because dispatchTouchEvent calls the detector on
        // every event without a null check.
        detector = new SimpleGestureFilter(this, this);

        this.mContext = this;
        this.mActivity = this;
        this.haveScrolledToBottomOnFirstLoad = false;
        lastReportedMessageID = 0L;
        // The current user's ID is compared with each message's sender ID, and is used below to
        // pick the current and the other member of the thread.
        currentUserID = UserSingleton.Instance(this.mContext).getUserID();
        this.messagesBeingCheckedFortextContent = new ArrayList<Long>();
        this.messageAttachmentsBeingChecked = new TreeMap<>();
        this.messageAttachmentsBeingDownloaded = new ArrayList<>();
        this.messageAttachmentsDownloadIDS = new TreeMap<>();
        this.decryptedTextContentTreeMap = new TreeMap<Long,String>();
        this.mCurrentNewMessage = new NativeThreadMessagesNewMessageModel();
        this.deviceKeysOfThread = new ArrayList<NativeMessageCentreKeyExchangeModel>();
        this.sharedKeys = new TreeMap<Long, String>();

        // Record the current time as user activity, since opening this screen counts as activity.
        if(lastOnActivityDate == null){
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        this.mParentLayout = findViewById(R.id.native_thread_messages_parent_layout);

        this.mSpinner = findViewById(R.id.native_thread_messages_progressbar);
        // Tints the spinner with the configured indicator colour; MULTIPLY blends that colour with
        // the drawable's own pixels.
        this.mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(mContext).getApp_IndicatorViewColor(), PorterDuff.Mode.MULTIPLY);

        // ############### Set text heading passed from previous screen ####################################
        Bundle extras = getIntent().getExtras();
        // Empty defaults, so the length checks below still work when the screen is opened without
        // these extras.
        String contactName = "";
        String regarding = "";
        String contactImage = "";
        this.moduleName = "Thread Messages";
        this.threadID = "";
        if (extras != null) {
            if (extras.containsKey("ContactName")) {
                contactName = extras.getString("ContactName");
            }
            if (extras.containsKey("Regarding")) {
                regarding = extras.getString("Regarding");
            }
            if (extras.containsKey("ContactImage")) {
                contactImage = extras.getString("ContactImage");
            }
            if (extras.containsKey("ThreadID")) {
                this.threadID = extras.getString("ThreadID");
            }
            if (extras.containsKey("ThreadData")) {
                String threadDataString = extras.getString("ThreadData");
                if(threadDataString != null && threadDataString.length() > 0){
                    // The thread's members come from a JSON string extra. If it is missing or
                    // empty, an empty NativeMessageCentreThreadData is used below so the member
                    // lookups still have an object to call.
                    this.threadData = new NativeMessageCentreThreadData(threadDataString);
                }
            }
        }

        if(this.threadData == null) {
            this.threadData = new NativeMessageCentreThreadData();
        }

        this.otherMember = this.threadData.getOppositeMemberIfUser(currentUserID);
        this.currentUserMember = this.threadData.getMemberWithID(currentUserID);

        this.mHeadingTextView = this.findViewById(R.id.native_thread_messages_heading_textview);
        this.mHeadingTextView.setText(contactName);
        TextView heading2TextView = this.findViewById(R.id.native_thread_messages_heading2_textview);
        heading2TextView.setText(regarding);

        ImageView mProfileImageView = this.findViewById(R.id.native_thread_messages_profile_imageview);
        boolean usingImage = false;
        // A relative image path is joined to the API base and domain. For example "/img/a.png"
        // becomes base+domain+"/img/a.png", and "img/a.png" gets the slash added; a path that
        // starts with "http" is used unchanged.
        if(contactImage.length() > 0) {
            String newApiURL = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext).getDomain();
            if(!contactImage.startsWith("http")){
                if(contactImage.startsWith("/")){
                    contactImage = newApiURL+contactImage;
                }else{
                    contactImage = newApiURL+"/"+contactImage;
                }
            }
            Glide.with(mContext)
                    .load(contactImage)
                    .into(mProfileImageView);
            usingImage = true;
        }
        // Without a contact image the placeholder is shown, so the view never keeps a stale image.
        if(!usingImage){
            mProfileImageView.setImageResource(R.drawable.base_placeholder);
        }

        // The back button's label is a glyph drawn with this font from the app's assets, so the
        // font must be set before the text.
        Typeface font = Typeface.createFromAsset( getAssets(), "fontawesome-webfont.ttf" );
        Button backButton = this.findViewById(R.id.native_thread_messages_back_button);
        backButton.setTypeface(font);
        backButton.setText("\uF053");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back if not first activity
                if(stackSize() > 1){
                    finish();
                }else{
                    // otherwise go to main activity
                    Intent intent = new Intent(NativeThreadMessagesActivity.this, MainActivity.class);
                    // Clear the previous activity from the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // Start the MainActivity.
                    startActivity(intent);
                }
            }
        });

        this.listRows = new ArrayList<NativeThreadMessagesSectionModel>();

        this.mRecyclerView = (RecyclerView) findViewById(R.id.native_thread_messages_recyclerview);

        // Tells the RecyclerView that content changes do not resize the view itself, which lets it
        // skip a full layout pass on each adapter update.
        this.mRecyclerView.setHasFixedSize(true);
        this.linearLayoutManager = new LinearLayoutManager(this);
        this.mRecyclerView.setLayoutManager(linearLayoutManager);

        // ###################### Size relative to device #####################################
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // The widths are raw pixels despite the names. Dividing by density gives dp, and each 90
        // dp makes one column, truncated. Example: 1080 px at density 3 is 360 dp, and 360/90
        // gives 4 columns for the row adapter.
        float density  = getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels;
        float dpWidth  = outMetrics.widthPixels;

        Float f = dpWidth/density/90;
        int columns = f.intValue();

        mRecyclerViewAdapter = new NativeThreadMessagesSectionRecyclerViewAdapter(mContext, listRows,columns);
        this.mRecyclerView.setAdapter(mRecyclerViewAdapter);

        // Reports reading only when a scroll settles, not on every frame, which keeps
        // report-user-activity calls down.
        this.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d(TAG,"newState = "+newState);

                // If scrolling has ended
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    int lastIndexVisible = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    Log.d(TAG, "Last pos = " + lastIndexVisible);
                    // findLastCompletelyVisibleItemPosition returns -1 when no row is fully
                    // visible, and the list may have shrunk since the layout; both cases are
                    // skipped.
                    if(listRows.size() > lastIndexVisible && lastIndexVisible >= 0){
                        // Report the id of the last completely visible message
                        // if it is the first time we have seen it
                        Long lastVisibleMessageID = listRows.get(lastIndexVisible).getMsg_id();
                        Log.d(TAG, "message id = " + lastVisibleMessageID);
                        if (lastVisibleMessageID > lastReportedMessageID){
                            lastReportedMessageID = lastVisibleMessageID;
                            Log.d(TAG, "Report viewing of "+lastReportedMessageID);
                            reportReadingOfMessage(lastReportedMessageID);
                        }
                    }
                }
            }
        });

        //###################################### Check for new data from API ######################################
        Long currentTime = new Date().getTime();
        if((currentTime-timeSinceLastAPICall) > 5000){
            haveAlreadyCheckedData = false;
        }
        if(isConnectedForOfflineModules(this.mContext) && !haveAlreadyCheckedData){
            this.timeSinceLastAPICall = currentTime;
            Log.d(TAG,"timeSinceLastAPICall set as "+this.timeSinceLastAPICall);
        }
        haveAlreadyCheckedData = true;

        // ###########################   New Message Section    ###############################################################
        LinearLayout headerHeadingLayout = (LinearLayout) findViewById(R.id.native_thread_messages_heading_layout);

        this.editText = (EditText) findViewById(R.id.native_thread_messages_draft_edittext);

        //########################   Work out max height of Edittext to 1/4 device height ####################################
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        // Caps the draft box at a quarter of the screen height, but never below 40 dp. Example: on
        // a 1920 px screen the cap is 480 px. On a 400 px screen a quarter is 100 px, which is
        // below 40 dp at 480 dpi (120 px), so 120 px is used.
        Double height = Integer.valueOf(displayMetrics.heightPixels).doubleValue();
        Double editTextMaxHeight = height/4;
        Float usablePixels = this.convertDpToPixel(40f, this.mContext);
        if (editTextMaxHeight < usablePixels){
            editTextMaxHeight = usablePixels.doubleValue();
        }
        this.editText.setMaxHeight(Double.valueOf(editTextMaxHeight).intValue());

        Button attachButton = (Button) findViewById(R.id.native_thread_messages_draft_attach_button);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupFileImport();
            }
        });

        Button sendButton = (Button) findViewById(R.id.native_thread_messages_draft_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is copied into the draft only on send; sendNewMessage then reads
                // the encrypted text and IV from the same model.
                String plainText = editText.getText().toString();
                Log.d(TAG, "plaintext length = "+plainText.length());
                mCurrentNewMessage.setPlain_text(plainText);
                sendNewMessage();
            }
        });

        Button cameraButton = (Button) findViewById(R.id.native_thread_messages_draft_camera_button);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        // Horizontal strip of draft attachments. Its adapter starts with the draft's attachment
        // list, and it is shown only when that list is non-empty. Send and delete later hide it
        // again.
        this.mAttachmentsRecyclerView = (RecyclerView) this.findViewById(R.id.native_thread_messages_draft_attachments_hr_list);
        this.mAttachmentsRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        this.mAttachmentsRecyclerViewAdapter = new NativeThreadMessagesDraftAttachmentsRecyclerViewAdapter(mContext, mCurrentNewMessage.getAttachments());
        this.mAttachmentsRecyclerView.setAdapter(mAttachmentsRecyclerViewAdapter);
        if(mCurrentNewMessage.getAttachments() != null && mCurrentNewMessage.getAttachments().size() > 0){
            mAttachmentsRecyclerView.setVisibility(View.VISIBLE);
        }

        // Screen-wide styling runs last, after every view above has been found and set up.
        AppConfig.Instance(mContext).styleNativeThreadMessagesScreen(findViewById(R.id.native_thread_messages_parent_layout), mContext);
    }


    /**
     * Each resume reloads the thread's device keys, starts polling at once (delay 0, then every 10
     * s) and registers both local receivers. onPause cancels the timer and unregisters the same
     * receivers, so the two methods must stay paired.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Start using Tracker with google analytics.
        if (AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()){
            // The tracker comes from the application object and may be null, in which case no
            // screen view is sent.
            Tracker mTracker = ((Application_PoweredBy) getApplication()).getDefaultTracker();
            if (mTracker != null) {
                mTracker.setScreenName("Native " + moduleName + " - Android");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        getDevicesOfThread();

        startRefreshTimer(0);

        // ######################################  Listen for local attachment actions and notifications ##################################
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
                new IntentFilter("action_attachment"));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mFirebaseMessageReceiver,
                new IntentFilter("firebase_notification_broadcast"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not visible, so no metadata requests or UI updates run
        // in the background.
        stopRefreshTimer();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mFirebaseMessageReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called for every touch or key event on this activity; it refreshes the activity time both
     * here and at application level.
     */
    @Override
    public void onUserInteraction() {
        Log.d(TAG, "onUserInteraction");
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    /**
     * If more than one screen is on the stack, this one simply finishes. Otherwise MainActivity
     * replaces the task, so back never leaves the user without a screen of this app.
     */
    @Override
    public void onBackPressed() {
        // Go back if not first activity
        if(stackSize() > 1){
            finish();
        }else{
            // otherwise go to main activity
            Intent intent = new Intent(NativeThreadMessagesActivity.this, MainActivity.class);
            // Clear the previous activity from the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Start the MainActivity.
            startActivity(intent);
        }
    }

    /**
     * Saves both values under their keys before calling super; onCreate and onRestoreInstanceState
     * read them back.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(haveAlreadyCheckedDataKey, haveAlreadyCheckedData);
        savedInstanceState.putLong(timeSinceLastAPICallKey, timeSinceLastAPICall);
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Runs after onCreate, so the flag onCreate set to true is replaced by the saved value; the
     * timestamp is restored only in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        this.haveAlreadyCheckedData = savedInstanceState.getBoolean(haveAlreadyCheckedDataKey);
        super.onRestoreInstanceState(savedInstanceState);
    }

    //###################### Manage swipe events ##########################
    private SimpleGestureFilter detector;

    /**
     * Every event goes to the gesture filter first, and its result is ignored, so the views below
     * still get the touch as normal.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //Call onTouchEvent of SimpleGestureFilter class
        this.detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Required by the gesture listener interface; swipes, double taps and pans do nothing on this
     * screen.
     */
    @Override
    public void onSwipe(int direction) {
    }

    @Override
    public void onDoubleTap() {
    }

    @Override
    public void onPan(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    }

    /**
     * An edge swipe acts like going back, but only when swipe navigation is enabled in config and
     * this is not the task's root. On the root, finishing would leave the task empty.
     */
    @Override
    public void onLeftEdgeSwipe(){
        Log.d("onLeftEdgeSwipe", "EDGE ************************");
        if(AppConfig.Instance(mContext).isApp_NavEnableSwipeNavigation()) {
            // only when edge has been dragged into current activity from previous one
            if (!isTaskRoot()) {
                finish();
            }
        }
    }

    /**
     * Any running timer is cancelled first, because a cancelled Timer cannot be scheduled again
     * and two timers would poll twice. The timer thread only posts getThreadMetadata to the UI
     * thread, since that method touches views and starts an AsyncTask. Polls run at fixed
     * 10-second intervals after the given delay.
     */
    private void startRefreshTimer(int delay){
        if(refreshTimer != null) {
            refreshTimer.cancel();
        }
        this.refreshTimer = new Timer();
        //initialize the TimerTask's job
        TimerTask mTimerTask = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getThreadMetadata();
                    }
                });
            }
        };
        refreshTimer.scheduleAtFixedRate(mTimerTask, delay, 10 * 1000);
    }

    /**
     * Clears the field after cancelling, so a later startRefreshTimer does not cancel a timer that
     * is already dead.
     */
    private void stopRefreshTimer(){
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    // convert from dp to pixel
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline. Example: 40 dp at 480 dpi is 40 × 3 =
        // 120 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Dispatches on request code. Camera photo and video results are rebuilt from currentFilePath
     * and currentFileName, which were set before the capture app was launched, because the capture
     * app writes straight to that file. Pick results carry a content URI that must be copied or
     * decoded first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                Log.d("ThreadMessages", "Photo taker url = " + (data != null ? data.getData() : null));
                if (data != null) {
                    if (data.getExtras() != null) {
                        Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                    }
                }
                // The name is rebuilt from the path only if it was lost. Example:
                // ".../tmp/abc123.jpg" gives "abc123"; if the name has no dot, fileName keeps its
                // empty or null value.
                if (this.currentFilePath != null) {
                    Log.d("ThreadMessages", "currentFilePath = " + this.currentFilePath);
                    String fileName = this.currentFileName;
                    // Extract file name without path and extension from file path if not available
                    if (fileName == null || fileName.length() == 0) {
                        String nameWithExt = this.currentFilePath.substring(this.currentFilePath.lastIndexOf("/") + 1);
                        int pos = nameWithExt.lastIndexOf('.');
                        if (pos != -1) {
                            fileName = nameWithExt.substring(0, pos);
                        }
                    }
                    NativeMessageCentreAttachment attachment =
                            new NativeMessageCentreAttachment(fileName,
                                    "jpg", this.currentFilePath);
                    // Thumbnailing and adding to the draft run off the UI thread in
                    // EncryptAndAddAttachment, whose onPostExecute then refreshes the attachment
                    // strip.
                    new EncryptAndAddAttachment().execute(attachment);
                }
            }
        }

        if (requestCode == REQUEST_PICK_PHOTO) {
            if (resultCode == RESULT_OK) {
                Log.d("ThreadMessages", "Photo picker url = " + data.getData());
                // Grab the file from its picked uri
                if (data.getData() != null) {
                    Uri imageUri = data.getData();
                    // Decoding, scaling and re-saving the picked image happen in
                    // ProcessGalleryImage, not here, because reading a content URI can be slow.
                    new ProcessGalleryImage().execute(imageUri);
                }
            }
        }

        if (requestCode == REQUEST_PICK_PDF) {
            if (resultCode == RESULT_OK) {
                Log.d("ThreadMessages", "PDF picker url = " + data.getData());
                // Copy the file from its picked uri to the temp folder
                if (data.getData() != null) {
                    // The picked PDF is copied into tmp, and the copy step also sets
                    // currentFilePath and currentFileName, which the block below reads. An empty
                    // return means the copy failed, and nothing is added to the draft.
                    String newFilePath = this.copyFileUriToTempDir(data.getData(), "pdf");
                    if(newFilePath.length() > 0) {
                        if (this.currentFilePath != null) {
                            Log.d("ThreadMessages", "currentFilePath = " + this.currentFilePath);
                            String fileName = this.currentFileName;
                            // Extract file name without path and extension from file path if not available
                            if (fileName == null || fileName.length() == 0) {
                                String nameWithExt = this.currentFilePath.substring(this.currentFilePath.lastIndexOf("/") + 1);
                                int pos = nameWithExt.lastIndexOf('.');
                                if (pos != -1) {
                                    fileName = nameWithExt.substring(0, pos);
                                }
                            }
                            NativeMessageCentreAttachment attachment = new NativeMessageCentreAttachment(fileName, "pdf", this.currentFilePath);
                            new EncryptAndAddAttachment().execute(attachment);
                        }
                    }
                }
            }
        }

        //############### Video taker #############
        if (requestCode == REQUEST_TAKE_VIDEO) {
            if (resultCode == RESULT_OK) {
                Log.d("ThreadMessages", "Video taker url = " + (data != null ? data.getData() : null));
                if (this.currentFilePath != null) {
                    Log.d("ThreadMessages", "currentFilePath = " + this.currentFilePath);
                    String fileName = this.currentFileName;
                    // Extract file name without path and extension from file path if not available
                    if (fileName == null || fileName.length() == 0) {
                        String nameWithExt = this.currentFilePath.substring(this.currentFilePath.lastIndexOf("/") + 1);
                        int pos = nameWithExt.lastIndexOf('.');
                        if (pos != -1) {
                            fileName = nameWithExt.substring(0, pos);
                        }
                    }
                    NativeMessageCentreAttachment attachment = new NativeMessageCentreAttachment(fileName, "mp4", this.currentFilePath);
                    new EncryptAndAddAttachment().execute(attachment);
                }
            }
        }
    }

    /**
     * The storage check comes first and && stops early, so a missing storage permission means the
     * camera permission is not even checked or requested. The camera dialog opens only when both
     * are already granted; otherwise this tap ends after the request.
     */
    private void openCamera(){
        if(this.testWeHavePermissionToCreateFiles()) {
            if(this.testWeHavePermissionToUseCamera()){
                this.popupCamera();
            }
        }
    }

    // #################   Testing we have permission to create files   #####################
    private boolean testWeHavePermissionToCreateFiles() {
        boolean havePermission = true;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            havePermission = false;

            // request the permission
            ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_STORAGE);
        }

        return havePermission;
    }

    // #################   Testing we have permission to the camera   #####################
    private boolean testWeHavePermissionToUseCamera() {

        boolean havePermission = true;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            havePermission = false;

            // request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }

        return havePermission;
    }

    /**
     * Creates an empty jpg in filesDir/tmp, records its path and extension-less name, and passes a
     * FileProvider content URI as EXTRA_OUTPUT. A content URI is used because the camera app
     * cannot write to a raw private-file path; the authority string must match the provider
     * declared for the app. If no camera app resolves or the file cannot be created, nothing is
     * launched.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            Log.d("Thread", "exception io");
            // Create the File where the photo should go
            File photoFile = null;
            String userId = UserSingleton.Instance(mContext).getUserID();
            Utils utils = new Utils();
            try {
                File storageDir = new File(mContext.getFilesDir(), "tmp");
                if(!storageDir.exists()) {
                    if (!storageDir.mkdirs()) {
                        Log.e("Threads", "Problem creating Image folder");
                    }
                }
                photoFile = utils.createFile(userId,storageDir, "jpg");
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.d("Thread", "exception io");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                this.currentFilePath = photoFile.getAbsolutePath();
                String fileName = photoFile.getName();
                int pos = fileName.lastIndexOf(".");
                // Strips the extension only when the dot is after the first character. For example
                // "u12_abc.jpg" becomes "u12_abc", while ".jpg" is kept whole.
                if (pos > 0) {
                    fileName = fileName.substring(0, pos);
                }
                this.currentFileName = fileName;
                Log.d("Thread", "path = " + this.currentFilePath);
                Uri photoURI = FileProvider.getUriForFile(mContext, "pelvara.com.apppoweredby_android.provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Lets any app that can return an image offer content; the result arrives as
     * REQUEST_PICK_PHOTO with a content URI in the data.
     */
    public void openGallery() {
        Intent chooseIntent = new Intent();
        chooseIntent.setType("image/*");
        chooseIntent.setAction(Intent.ACTION_GET_CONTENT);
        chooseIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent i = Intent.createChooser(chooseIntent, "Select Picture");
        startActivityForResult(i, REQUEST_PICK_PHOTO);
    }

    /**
     * Same as openGallery but limited to PDF content, and its result comes back under
     * REQUEST_PICK_PDF.
     */
    public void openPDFPicker() {
        Intent chooseIntent = new Intent();
        chooseIntent.setType("application/pdf");
        chooseIntent.setAction(Intent.ACTION_GET_CONTENT);
        chooseIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent i = Intent.createChooser(chooseIntent, "Select Picture");
        startActivityForResult(i, REQUEST_PICK_PDF);
    }

    /**
     * Needs storage permission first, since every import is copied into the tmp folder. In the
     * dialog, item 1 opens the PDF picker and any other choice opens the gallery.
     */
    private void popupFileImport() {
        if(testWeHavePermissionToCreateFiles()) {
            // Strings to Show In Dialog
            final CharSequence[] items = {"Import Photo", "Import PDF"};

            // Creating and Building the Dialog
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle("Import a file")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();// dismiss prev dialog
                            if (item == 1) {
                                openPDFPicker();
                            } else {
                                openGallery();
                            }
                        }
                    })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    })
                    .show();
        }
    }

    /**
     * Item 1 records video and any other choice takes a photo. Cancelling just closes the dialog.
     */
    private void popupCamera() {
        if(testWeHavePermissionToCreateFiles()) {
            // Strings to Show In Dialog
            final CharSequence[] items = {"Take Photo", "Take Video"};

            // Creating and Building the Dialog
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle("Camera options")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();// dismiss prev dialog
                            if (item == 1) {
                                dispatchTakeVideoIntent();
                            } else {
                                dispatchTakePictureIntent();
                            }
                        }
                    })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    })
                    .show();
        }
    }

    /**
     * Same file and FileProvider steps as dispatchTakePictureIntent, but with an mp4 file.
     * Recording is limited to 30 seconds, and quality 0 asks the capture app for low quality,
     * which keeps attachment zips small.
     */
    private void dispatchTakeVideoIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            Log.d("Thread", "exception io");
            // Create the File where the video should go
            File videoFile = null;
            String userId = UserSingleton.Instance(mContext).getUserID();
            Utils utils = new Utils();
            try {
                File storageDir = new File(mContext.getFilesDir(), "tmp");
                if(!storageDir.exists()) {
                    if (!storageDir.mkdirs()) {
                        Log.e("Threads", "Problem creating Image folder");
                    }
                }
                videoFile = utils.createFile(userId,storageDir, "mp4");
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.d("Thread", "exception io");
            }
            // Continue only if the File was successfully created
            if (videoFile != null) {
                this.currentFilePath = videoFile.getAbsolutePath();
                String fileName = videoFile.getName();
                int pos = fileName.lastIndexOf(".");
                if (pos > 0) {
                    fileName = fileName.substring(0, pos);
                }
                this.currentFileName = fileName;
                Log.d("Thread", "path = " + this.currentFilePath);
                Uri videoURI = FileProvider.getUriForFile(mContext, "pelvara.com.apppoweredby_android.provider", videoFile);
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        videoURI);
                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                startActivityForResult(takeVideoIntent, REQUEST_TAKE_VIDEO);
            }
        }

    }

    /**
     * Copies the picked content into a new tmp file in 1024-byte chunks and returns its absolute
     * path, or "" if the file could not be created or the copy failed. currentFilePath and
     * currentFileName are set as soon as the file exists, before the copy is tried.
     */
    private String copyFileUriToTempDir(Uri originalFileUri, String extension){
        boolean success = false;
        String userId = UserSingleton.Instance(mContext).getUserID();
        Utils utils = new Utils();
        File destinationFile = null;
        try {
            File storageDir = new File(mContext.getFilesDir(), "tmp");
            if(!storageDir.exists()) {
                if (!storageDir.mkdirs()) {
                    Log.e("Threads", "Problem creating Image folder");
                }
            }
            destinationFile = utils.createFile(userId,storageDir, extension);
        } catch (IOException ex) {
            // Error occurred while creating the File
            Log.d("Thread", "exception io");
        }
        // Continue only if the File was successfully created
        if (destinationFile != null) {
            this.currentFilePath = destinationFile.getAbsolutePath();
            String fileName = destinationFile.getName();
            int pos = fileName.lastIndexOf(".");
            if (pos > 0) {
                fileName = fileName.substring(0, pos);
            }
            this.currentFileName = fileName;
            Log.d("Thread", "path = " + this.currentFilePath);
            try {
                InputStream in = this.getContentResolver().openInputStream(originalFileUri);
                OutputStream out = new FileOutputStream(destinationFile);
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                success = true;
            } catch (IOException e) {
                // Do nothing.
            }
        }
        String fileValue = "";
        if(success) {
            fileValue = fileValue + this.currentFilePath;
        }
        return fileValue;
    }

    private static int getPowerOfTwoForSampleRatio(double ratio){
        // Rounds a scale ratio down to a power of two for inSampleSize. Examples: 3.7 floors to 3,
        // giving 2; 5.0 gives 4; a ratio below 1 floors to 0, and 1 is returned instead so the
        // image is not scaled.
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0) return 1;
        else return k;
    }

    /**
     * One poll. The call is sent with the user, device and thread IDs. Then, in order: the rows
     * are rebuilt, text is filled from the cache or decrypted from the local database, the list is
     * updated, missing text is requested, and attachments are checked. The spinner is shown during
     * the request and hidden on both outcomes.
     */
    private void getThreadMetadata() {
        mSpinner.setVisibility(View.VISIBLE);
        CommonAPIQueryDetails apiQueryDetails = new CommonAPIQueryDetails();

        apiQueryDetails.jwt = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();
        apiQueryDetails.domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
        apiQueryDetails.mContext = mContext;
        apiQueryDetails.requestContentType = "application/x-www-form-urlencoded";
        String userID = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
        String deviceUUID = UserSingleton.Instance(mContext.getApplicationContext()).getUserDeviceID();
        String jwtToken = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("user_id",userID).
                appendQueryParameter("userid",userID).
                appendQueryParameter("deviceUUID",deviceUUID).
                appendQueryParameter("thread_id",this.threadID).
                appendQueryParameter("jwt", jwtToken);

        apiQueryDetails.requestUrl = "/cicms/api/v2/poweredapp/enc_messaging/get-thread-metadata";
        apiQueryDetails.requestMethod = "GET";
        apiQueryDetails.requestQuery = builder.build().getEncodedQuery();

        new CommonAPITask(){

            @Override
            protected void onPostExecute(CommonAPIQueryDetails apiQueryDetails) {
                if(apiQueryDetails.success) {
                    Log.d(TAG, "getThreadMetadata SUCCEEDED");
                    Log.d(TAG, "getThreadMetadata = " + apiQueryDetails.jsonStr);
                    // Empty defaults: a missing, null or unparsable "data" leaves the array empty,
                    // and the current rows are then kept unchanged.
                    JSONArray dataJSON = new JSONArray();
                    JSONObject newThreadJSON = new JSONObject();
                    try {
                        if(apiQueryDetails.jsonStr != null && apiQueryDetails.jsonStr.length() > 0) {
                            newThreadJSON = new JSONObject(apiQueryDetails.jsonStr);
                        }
                        // Pull the result from the main query string if used.
                        if(newThreadJSON.has("data") && !newThreadJSON.isNull("data")) {
                            dataJSON = newThreadJSON.getJSONArray("data");
                            Log.d(TAG, "getThreadMetadata data = " + dataJSON);
                        }
                    } catch (JSONException e) {
                    }

                    // If successful and we have data perform process
                    if(dataJSON.length() > 0){
                        ArrayList<NativeThreadMessagesSectionModel> newList = new ArrayList<NativeThreadMessagesSectionModel>();
                        ArrayList<String> messageIDs = new ArrayList<String>();
                        ArrayList<String> needsTextContent = new ArrayList<String>();
                        for(int i=0;i<dataJSON.length();i++) {
                            JSONObject messageObject;
                            try {
                                messageObject = dataJSON.getJSONObject(i);
                                Log.d(TAG, "getThreadMetadata msg data = "+messageObject);
                                NativeThreadMessagesSectionModel model = new NativeThreadMessagesSectionModel(messageObject, mContext);
                                // The sender ID is turned into a string and compared
                                // case-insensitively with the current user's ID; any other sender
                                // is labelled with the other member's name.
                                if((""+model.getSender_id()).equalsIgnoreCase(currentUserID)){
                                    model.setSenderName(currentUserMember.contact_name);
                                }else{
                                    model.setSenderName(otherMember.contact_name);
                                }

                                Long msg_id = model.getMsg_id();
                                // Extract shared keys as we receive the contents.
                                if(model.getShared_secret().length() > 0){
                                    sharedKeys.put(msg_id, model.getShared_secret());
                                }

                                messageIDs.add(""+msg_id);

                                // Add Decrypted content if present.
                                if (decryptedTextContentTreeMap.containsKey(msg_id)) {
                                    String msg = decryptedTextContentTreeMap.get(msg_id);
                                    model.setTextContent(msg);
                                }else{
                                    needsTextContent.add(""+msg_id);
                                }

                                // Check if we have the attachment zip
                                int zippedContentLength = model.getAttachment_url().length();
                                Log.d(TAG,"zip = "+model.getAttachment_url());
                                if (zippedContentLength > 0 && model.getContent_available() == 1) {
                                    messageAttachmentsBeingChecked.put(msg_id, model);
                                }
                                newList.add(model);
                            } catch (JSONException e) {

                            }

                        }

                        // Load locally stored encrypted text for the messages without decrypted content
                        ArrayList<NativeDatabaseFileModel> encFiles = Application_PoweredBy.dbHelper.getAllFilesForMessageIDs(needsTextContent);
                        TreeMap<Long, String> validEncFileModels = new TreeMap<Long, String>();
                        for (int i = 0; i < encFiles.size(); i++) {
                            NativeDatabaseFileModel model = encFiles.get(i);
                            if (model.getFile_Extension().equalsIgnoreCase("txt") && model.getFile_Enc().length() > 0 && model.getMsg_id().length() > 0) {
                                validEncFileModels.put(Long.valueOf(model.getMsg_id()), model.getFile_Enc());
                            }
                        }


                        ArrayList<Long> missingTextContent = new ArrayList<Long>();

                        // Loop over messages and decrypt their stored text content or note it as missing
                        for (int i = 0; i < newList.size(); i++) {
                            NativeThreadMessagesSectionModel threadsSectionModel = newList.get(i);

                            // Get the ID of the message
                            Long msg_id = threadsSectionModel.getMsg_id();


                            // Check if we already have the text so we don't waste resource decrypting
                            if (!decryptedTextContentTreeMap.containsKey(msg_id)) {

                                // decrypt or check if its missing
                                if (validEncFileModels.containsKey(msg_id)) {

                                    String encText = validEncFileModels.get(msg_id);

                                    Log.d("Threads", "enc text = " + encText);

                                    // Decryption chain: the per-message secret is first decrypted
                                    // with the user's identity. That gives bytes holding a hex
                                    // string, which is decoded into the key used with the message
                                    // IV. If the identity is empty or the key comes back null, the
                                    // text stays unset, and the message is not marked missing
                                    // because a record exists.
                                    byte[] encOnlyBytes = CryptographyUtils.decodeHexString(encText);

                                    byte[] ivBytes = CryptographyUtils.decodeHexString(threadsSectionModel.getIv());

                                    byte[] messageKey = null;

                                    String enc_shared_secret = null;
                                    try {
                                        // Re-reads the secret's UTF-8 bytes as ISO-8859-1, giving
                                        // a one-char-per-byte string for
                                        // decryptSharedSecretKeyForIdentity. An unsupported
                                        // charset leaves it null.
                                        enc_shared_secret = new String(threadsSectionModel.getEnc_shared_secret().getBytes("UTF-8"), "ISO-8859-1");
                                    } catch (UnsupportedEncodingException e) {
                                    }

                                    String identity = UserSingleton.Instance(mContext).getIdentity();
                                    Log.d("Model", "identity length = " + identity.length());

                                    CryptographyUtils cryptographyUtils = new CryptographyUtils(mContext);
                                    if (identity.length() > 0) {
                                        // Decrypt using non public identity
                                        messageKey = cryptographyUtils.decryptSharedSecretKeyForIdentity(identity, enc_shared_secret);
                                    }

                                    if (messageKey != null) {
                                        byte[] messageKeyBytes = CryptographyUtils.decodeHexString(new String(messageKey, StandardCharsets.UTF_8));
                                        if (messageKeyBytes != null) {
                                            byte[] decBytes = CryptographyUtils.decryptByteArray(encOnlyBytes, ivBytes, messageKeyBytes);
                                            String decodedText = new String(decBytes, StandardCharsets.UTF_8);
                                            threadsSectionModel.setTextContent(decodedText);
                                            decryptedTextContentTreeMap.put(msg_id, decodedText);
                                        }
                                    }
                                } else {
                                    // Check that there is any content to get
                                    if (threadsSectionModel.getContent_available() == 1) {
                                        missingTextContent.add(msg_id);
                                    }
                                }
                            }
                        }

                        // The list is replaced before any text requests start; those requests
                        // later update their rows through setDecryptedTextForMsg.
                        listRows = newList;
                        resetRecyclerViewAdapter();
                        // On the first non-empty load the list jumps to the newest row, and that
                        // row is reported as read if its ID is above the last reported one. This
                        // covers a message that is visible without any scroll, which the scroll
                        // listener would not report.
                        if(!haveScrolledToBottomOnFirstLoad && listRows.size() > 0){
                            haveScrolledToBottomOnFirstLoad = true;
                            mRecyclerView.scrollToPosition(listRows.size()-1);

                            // report that last message has been read
                            NativeThreadMessagesSectionModel lastModel = listRows.get(listRows.size()-1);
                            if(lastModel.getMsg_id() != null &&
                                    lastModel.getMsg_id() > lastReportedMessageID){
                                lastReportedMessageID = lastModel.getMsg_id();
                                Log.d(TAG, "Report this message "+lastModel.getMsg_id());
                                reportReadingOfMessage(lastReportedMessageID);
                            }
                        }

                        // Each message still lacking text is requested again on every poll where
                        // it is missing, and its ID is appended to
                        // messagesBeingCheckedFortextContent each time.
                        for(int i=0;i<missingTextContent.size();i++) {
                            Long msg_id = missingTextContent.get(i);
                            messagesBeingCheckedFortextContent.add(msg_id);
                            getEncryptedTextContentForMessageID(msg_id);
                        }

                        // Runs after the rows are in place, so thumbnails created by this step
                        // refresh a list that already holds their models.
                        checkAllAttachmentZipsThatMayNeedDownloading();
                    }
                }else{
                    Log.d(TAG, "getMessageThreads Failed");
                }
                mSpinner.setVisibility(View.INVISIBLE);
            }
        }.execute(apiQueryDetails);

    }

    /**
     * For each candidate not already downloading, only the first attachment is looked at. If its
     * decrypted file is in tmp, a missing thumbnail is made. Otherwise an extracted encrypted file
     * of at least 10240 bytes is decrypted. Failing both, a new download of the message zip is
     * started.
     */
    private void checkAllAttachmentZipsThatMayNeedDownloading(){
        for (Map.Entry<Long, NativeThreadMessagesSectionModel> entry : messageAttachmentsBeingChecked.entrySet()) {
            Long messageID = entry.getKey();
            NativeThreadMessagesSectionModel model = entry.getValue();

            // skip if it is already being downloaded.
            if(!messageAttachmentsBeingDownloaded.contains(messageID)) {
                Utils utils = new Utils();
                boolean hasZip = false;

                ArrayList<NativeMessageCentreAttachment> attachments = model.getAttachmentArrayList();
                if (attachments.size() > 0) {
                    // The message ID is the zip ID if we download it.
                    // Only the first attachment is checked.
                    NativeMessageCentreAttachment attachment = attachments.get(0);

                    // Files are named by attachment ID and extension. For example attachment 55 of
                    // type jpg is tmp/55.jpg when decrypted and 55.jpg inside the message's
                    // extraction folder.
                    String fileNameWithExt = attachment.getAttachment_id() + "." + attachment.getExt();

                    File tempFile = new File(utils.getTmpDirectory(mContext).getAbsolutePath(), fileNameWithExt);

                    if (!tempFile.exists()) {
                        Log.d("Thread", "NO TEMP OF ATTACHMENT");
                        // Try the encrypted file extracted from the zip, which indicates
                        // we have downloaded the files but not decrypted them.
                        File encFile = new File(utils.getZipExtractionDirectory(mContext, messageID), fileNameWithExt);
                        // An encrypted file smaller than 10240 bytes (10 KB) counts as absent, so
                        // the zip is downloaded again instead.
                        if (encFile.exists() && encFile.length() >= 10240) {
                            hasZip = true;

                            decryptAttachments(model);
                        }

                        if (!hasZip) {
                            Log.d("Thread", "NO ENC OF ATTACHMENT AND SINCE Extraction is part of the zip download when will assume we do not have the zip either");
                            startAZipDownload(mContext, model);

                            // The zip for message 812 is zips/812.zip. This check only logs its
                            // size; the download has already been started above.
                            File zipSave = new File(utils.getZipsDirectory(mContext).getAbsolutePath(), messageID + ".zip");
                            if (zipSave.exists() && zipSave.length() >= 10240) {
                                hasZip = true;
                                Log.d("Thread", "ZIP size kb = " + zipSave.length() / 1024);
                            } else {
                                Log.d("Thread", "NO ZIP OF ATTACHMENT");
                            }
                        }
                    } else {
                        Log.d("Thread", "WE HAVE THE ATTACHMENT");

                        Log.d("Thread", "unecrypted size kb = " + tempFile.length() / 1024);

                        // Create a thumbnail if there is none yet.
                        String fileNameThumb = "thumb_" + attachment.getAttachment_id() + ".jpg";
                        File tempFileThumb = new File(utils.getTmpDirectory(mContext).getAbsolutePath(), fileNameThumb);

                        if (!tempFileThumb.exists()) {
                            Log.d("Thread", "Create a thumb from unencrypted file !!!!!!!!!!!");
                            hasZip = true;
                            createTmpThumbForAttachment(attachment,tempFileThumb,utils.getTmpDirectory(mContext), tempFile);
                        }
                    }
                }
            }
        }
    }

    /**
     * The download URL is API base + domain + the message's attachment_url. Any old zip of the
     * same name is deleted first. The request extracts into the message's extraction folder and
     * keeps the zip. The message ID is passed as the download ID, so the callbacks can key every
     * map by it.
     */
    private void startAZipDownload(final Context context, final NativeThreadMessagesSectionModel model){
        if(model.getAttachment_url().length() > 0) {
            Utils utils = new Utils();

            String zipFileName = model.getMsg_id() + ".zip";

            String domain = UserSingleton.Instance(context.getApplicationContext()).getDomain();
            final String downloadUrl = AppConfig.Instance(context).getApp_APIHttpString()+domain+model.getAttachment_url();
            Log.d("Thread","startAZipDownload");
            Log.d("Thread","downloadUrl = "+downloadUrl);

            File zipSave = new File(utils.getZipsDirectory(context), zipFileName);
            if(zipSave.exists()){
                zipSave.delete();
            }

            Log.d("Thread","zipSave = "+zipSave.getAbsolutePath());

            final String pathToSaveZip = zipSave.getAbsolutePath();
            final String pathToExtractZipTo = utils.getZipExtractionDirectory(context,model.getMsg_id()).getAbsolutePath();

            ZipDownloader.DownloadRequest request = new ZipDownloader.DownloadRequest(
                    downloadUrl,
                    pathToSaveZip
            );
            request.setRequiresUnzip(true);
            request.setDeleteZipAfterExtract(false);
            request.setUnzipAtFilePath(pathToExtractZipTo);
            ZipDownloader.OnDownloadStatusListener listener = new ZipDownloader.OnDownloadStatusListener() {

                @Override
                public void onDownloadStarted(Long downloadID) {
                    Log.d("ZipDownloader","onDownloadStarted for "+downloadID);
                }

                @Override
                public void onDownloadCompleted(Long downloadID) {
                    Log.d("ZipDownloader","onDownloadCompleted for "+downloadID);
                    // After extraction, the encrypted files are where decryptAttachments looks for
                    // them, so decryption follows completion straight away.
                    if (messageAttachmentsBeingChecked.containsKey(downloadID)) {
                        NativeThreadMessagesSectionModel model = messageAttachmentsBeingChecked.get(downloadID);
                        if(model != null) {
                            decryptAttachments(model);
                        }
                    }

                    // Remove from downloads being checked.
                    messageAttachmentsDownloadIDS.remove(downloadID);
                    messageAttachmentsBeingDownloaded.remove(downloadID);
                }

                @Override
                public void onDownloadFailed(Long downloadID) {
                    // Remove from downloads being checked.
                    messageAttachmentsDownloadIDS.remove(downloadID);
                    messageAttachmentsBeingDownloaded.remove(downloadID);
                }

                @Override
                public void onDownloadProgress(int progress) {
                }
            };

            // Both records are made before the download starts, so a poll that runs meanwhile
            // skips this message.
            messageAttachmentsDownloadIDS.put(model.getMsg_id(), model.getMsg_id());
            messageAttachmentsBeingDownloaded.add(model.getMsg_id());
            ZipDownloader.FileDownloader downloader = ZipDownloader.FileDownloader.
                    getInstance(request, listener, UserSingleton.Instance(context).getDomain(), model.getMsg_id());
            downloader.download(mActivity);

        }
    }

    private void decryptAttachments(final NativeThreadMessagesSectionModel model) {
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
            }
        });
        thread.start();

        // The message's hex shared secret is decoded once and used for each of its attachments.
        // The loop runs on the caller's thread, which is either the download callback's or the UI
        // thread during a poll.
        Long msg_id = model.getMsg_id();

        // get the shared key if there is one
        String messageSharedSecret = model.getShared_secret();
        // MESSAGE DECRYPTION
        if (messageSharedSecret != null && messageSharedSecret.length() != 0) {
            byte[] messageKeyBytes = CryptographyUtils.decodeHexString(messageSharedSecret);

            // decrypt each attachment of the message
            ArrayList<NativeMessageCentreAttachment> attachments = model.getAttachmentArrayList();
            for (int i = 0; i < attachments.size(); i++) {
                NativeMessageCentreAttachment attachment = attachments.get(i);
                decryptAttachment(attachment, messageKeyBytes, msg_id);
            }

        } else {
            Log.d("Thread", "NO SHARED SECRET");
        }
    }

    /**
     * Needs a non-empty IV and the extracted encrypted file. It records the encrypted path,
     * decrypts into tmp under the same name, records the decrypted path, and makes a thumbnail
     * only if none exists. Without an IV or an encrypted file it only logs.
     */
    private void decryptAttachment(NativeMessageCentreAttachment
                                           attachment, byte[] messageKeyBytes, Long msgID) {
        // Does it have an IV string
        String ivString = attachment.getIv();
        if (ivString == null || ivString.equalsIgnoreCase("")) {
            Log.d("Thread", "NO IV");
        } else {
            byte[] ivBytes = CryptographyUtils.decodeHexString(ivString);

            String fileNameWithExt = attachment.getAttachment_id() + "." + attachment.getExt();
            String fileNameThumb = "thumb_" + attachment.getAttachment_id() + ".jpg";
            Utils utils = new Utils();
            File tmpDIR = utils.getTmpDirectory(mContext);
            File encDIR = utils.getZipExtractionDirectory(mContext, msgID);
            File encFile = new File(encDIR, fileNameWithExt);
            if (encFile.exists()) {
                // THEN WE HAVE THE ENCRYPTED FILE
                Log.d("Thread", "READY TO DECRYPT");
                // set the path after getting it from extracted zip
                attachment.setEnc_path(encFile.getAbsolutePath());

                File tempFile = new File(tmpDIR, fileNameWithExt);
                CryptographyUtils.decryptFile(encFile, tempFile, ivBytes, messageKeyBytes);

                if (tempFile.exists()) {
                    // Set the path of the unencrypted attachment that has been stored
                    attachment.setPath(tempFile.getAbsolutePath());

                    File tempFileThumb = new File(tmpDIR, fileNameThumb);
                    if (!tempFileThumb.exists()) {
                        // Create the thumbnail if it didn't exist
                        createTmpThumbForAttachment(attachment,tempFileThumb, tmpDIR,tempFile);
                    }

                    Log.d(TAG, "attachment " + fileNameWithExt + " decrypted");
                }
            }else{
                Log.d("Thread", "ENCRYPTION FILE NOT FOUND");
            }
        }
    }

    /**
     * Makes a thumbnail named "thumb_" plus the attachment ID, using a different utility for jpg,
     * mp4 or pdf; any other extension gets none. The path recorded is the caller's tmpThumbFile,
     * so that must name the file the utility writes, which is tmp/thumb_<id>.jpg. On success the
     * message list is refreshed to show it.
     */
    private void createTmpThumbForAttachment(NativeMessageCentreAttachment attachment, File tmpThumbFile, File tmpDir, File srcFile){
        Utils utils = new Utils();
        String newName = "thumb_"+attachment.getAttachment_id();
        if(attachment.getExt().equalsIgnoreCase("jpg")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            try {
                Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(srcFile), null, options);
                if (bitmap != null) {

                    int rotation = 0;
                    try {
                        InputStream in = new FileInputStream(srcFile);
                        ExifInterface exif = new ExifInterface(in);
                        // Missing or unreadable EXIF data leaves rotation at 0, and the thumbnail
                        // is then made unrotated.
                        rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        Log.d("Utils", "rotation value = " + rotation);
                        in.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Matrix matrix = new Matrix();
                    int rotationInDegrees = Utils.exifToDegrees(rotation);
                    Log.d(TAG, "********************** The rotation required = " + rotationInDegrees);
                    // In case image is upside down and to be rotated
                    if (rotation != 0) {
                        matrix.preRotate(rotationInDegrees);
                    }

                    //Workaround for null exception on camera
                    int xValue = 0;
                    try {
                        xValue = bitmap.getWidth();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    // rotating bitmap
                    Bitmap rotatedBitmap;
                    // The rotation is applied only when a width could be read; otherwise the
                    // decoded bitmap is used as is.
                    if (xValue > 0) {
                        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    } else {
                        rotatedBitmap = bitmap;
                    }
                    boolean thumbCreated = utils.createAThumbnail(tmpDir.getAbsolutePath(), rotatedBitmap, 320, newName);
                    if(thumbCreated){
                        attachment.setThumbnail_path(tmpThumbFile.getAbsolutePath());
                        resetRecyclerViewAdapter();
                    }

                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if(attachment.getExt().equalsIgnoreCase("mp4")){
            boolean thumbCreated = utils.createAVideoThumbnail(srcFile.getAbsolutePath(),tmpDir.getAbsolutePath(), newName);
            if(thumbCreated){
                attachment.setThumbnail_path(tmpThumbFile.getAbsolutePath());
                resetRecyclerViewAdapter();
            }
        }else if(attachment.getExt().equalsIgnoreCase("pdf")){
            boolean thumbCreated = utils.createAPDFThumbnail(srcFile.getAbsolutePath(),tmpDir.getAbsolutePath(), newName);
            if(thumbCreated){
                attachment.setThumbnail_path(tmpThumbFile.getAbsolutePath());
                resetRecyclerViewAdapter();
            }
        }
    }

    /**
     * Pushes the current listRows to the adapter. It must be called after listRows is replaced or
     * a model in it changes, because the adapter is given the list again rather than watching it.
     */
    private void resetRecyclerViewAdapter(){
        mRecyclerViewAdapter.setDataSet(listRows);
    }

    /**
     * Fetches the public keys of every device in the thread. Only entries with a user ID, device
     * UUID and public key are kept. A successful response replaces both deviceKeysOfThread and the
     * draft's keys, even when the list comes back empty; a failed call leaves the previous keys in
     * place.
     */
    private void getDevicesOfThread() {
        CommonAPIQueryDetails apiQueryDetails = new CommonAPIQueryDetails();

        apiQueryDetails.jwt = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();
        apiQueryDetails.domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
        apiQueryDetails.mContext = mContext;
        String userID = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
        String deviceUUID = UserSingleton.Instance(mContext.getApplicationContext()).getUserDeviceID();

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("user_id", userID).
                appendQueryParameter("userid", userID).
                appendQueryParameter("deviceUUID", deviceUUID).
                appendQueryParameter("thread_id", this.threadID);


        apiQueryDetails.requestUrl = "/cicms/api/v2/poweredapp/enc_messaging/get-devices-of-thread";
        apiQueryDetails.requestMethod = "GET";
        apiQueryDetails.requestContentType = "application/x-www-form-urlencoded";
        apiQueryDetails.requestQuery = builder.build().getEncodedQuery();

        new CommonAPITask() {

            @Override
            protected void onPostExecute(CommonAPIQueryDetails apiQueryDetails) {
                if (apiQueryDetails.success) {
                    Log.d(TAG, "getDevicesOfThread SUCCEEDED");
                    Log.d(TAG, "getDevicesOfThread = " + apiQueryDetails.jsonStr);
                    JSONArray dataJSON = new JSONArray();
                    JSONObject newThreadJSON = new JSONObject();
                    try {
                        if (apiQueryDetails.jsonStr != null && apiQueryDetails.jsonStr.length() > 0) {
                            newThreadJSON = new JSONObject(apiQueryDetails.jsonStr);
                        }
                        // Pull the result from the main query string if used.
                        if (newThreadJSON.has("devices") && !newThreadJSON.isNull("devices")) {
                            dataJSON = newThreadJSON.getJSONArray("devices");
                            Log.d(TAG, "getThreadMetadata data = " + dataJSON);
                        }
                    } catch (JSONException e) {
                    }

                    ArrayList<NativeMessageCentreKeyExchangeModel> keysModel = new ArrayList<>();

                    // If successful and we have data perform process
                    if (dataJSON.length() > 0) {
                        for (int i = 0; i < dataJSON.length(); i++) {
                            JSONObject messageObject;
                            try {
                                messageObject = dataJSON.getJSONObject(i);
                                String user_id = "";
                                if(messageObject.has("user_id") && !messageObject.isNull("user_id")){
                                    user_id = ""+messageObject.getLong("user_id");
                                }
                                String deviceUUID = "";
                                if(messageObject.has("deviceUUID") && !messageObject.isNull("deviceUUID")){
                                    deviceUUID = ""+messageObject.getString("deviceUUID");
                                }
                                String public_key = "";
                                if(messageObject.has("public_key") && !messageObject.isNull("public_key")){
                                    public_key = ""+messageObject.getString("public_key");
                                }

                                if(user_id.length() > 0 && deviceUUID.length() > 0 && public_key.length() > 0){
                                    keysModel.add(new NativeMessageCentreKeyExchangeModel(user_id, deviceUUID, public_key));
                                }
                            } catch (JSONException e) {
                                // Do nothing
                            }
                        }

                    }
                    deviceKeysOfThread = new ArrayList<>(keysModel);

                    // to the current message model.
                    mCurrentNewMessage.setKeysToExchange(keysModel);
                } else {
                    Log.d(TAG, "getDevicesOfThread Failed");
                }
            }
        }.execute(apiQueryDetails);
    }


    /**
     * Fetches one message's encrypted text and IV and saves both in the local database, so later
     * polls can decrypt from there. A blank text is cached as empty so it is not requested again.
     * If the message's shared key is already known, the text is decrypted at once and pushed into
     * the visible row.
     */
    private void getEncryptedTextContentForMessageID(final Long msg_id) {
        CommonAPIQueryDetails apiQueryDetails = new CommonAPIQueryDetails();

        apiQueryDetails.jwt = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();
        apiQueryDetails.domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
        apiQueryDetails.mContext = mContext;
        String userID = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
        String deviceUUID = UserSingleton.Instance(mContext.getApplicationContext()).getUserDeviceID();

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("user_id", userID).
                appendQueryParameter("userid", userID).
                appendQueryParameter("deviceUUID", deviceUUID).
                appendQueryParameter("msg_id", ""+msg_id);

        apiQueryDetails.requestUrl = "/cicms/api/v2/poweredapp/enc_messaging/get-message-content";
        apiQueryDetails.requestMethod = "GET";
        apiQueryDetails.requestContentType = "application/x-www-form-urlencoded";
        apiQueryDetails.requestQuery = builder.build().getEncodedQuery();

        new CommonAPITask() {

            @Override
            protected void onPostExecute(CommonAPIQueryDetails apiQueryDetails) {
                if (apiQueryDetails.success) {
                    Log.d(TAG, "getEncryptedTextContentForMessageID SUCCEEDED");
                    Log.d(TAG, "getEncryptedTextContentForMessageID " + msg_id + " = " + apiQueryDetails.jsonStr);
                    JSONObject newThreadJSON = new JSONObject();
                    try {
                        if (apiQueryDetails.jsonStr != null && apiQueryDetails.jsonStr.length() > 0) {
                            newThreadJSON = new JSONObject(apiQueryDetails.jsonStr);
                        }
                        // Pull the result from the main query string if used.
                        if (newThreadJSON.has("encrypted_text") && !newThreadJSON.isNull("encrypted_text") &&
                                newThreadJSON.has("iv") && !newThreadJSON.isNull("iv")) {
                            // We have content so save it. It is a hex string.
                            String text_enc = newThreadJSON.getString("encrypted_text");
                            Log.d("Thread Mess", "text_enc = " + text_enc);
                            String text_iv = newThreadJSON.getString("iv");
                            Log.d("Thread Mess", "text_enc = " + text_enc);

                            long save_id = Application_PoweredBy.dbHelper.saveNativeMessageCentreTextEncryption(msg_id, text_enc, text_iv);
                            Log.d("Thread Mess", "saved id = " + save_id);
                            if(text_enc.length() == 0){
                                // Save blank as decrypted so no further decryption is attempted
                                decryptedTextContentTreeMap.put(msg_id, text_enc);
                            }
                            // Check if our temporary key exchange storage allows us to decrypt
                            if(sharedKeys.containsKey(msg_id)) {

                                byte[] decryptedBytes = CryptographyUtils.decryptByteArray(CryptographyUtils.decodeHexString(text_enc), CryptographyUtils.decodeHexString(text_iv), CryptographyUtils.decodeHexString(sharedKeys.get(msg_id)));

                                String decryptedText = new String(decryptedBytes, StandardCharsets.UTF_8);
                                // An empty result is not cached here, so the message stays missing
                                // and a later poll tries again through the stored record.
                                if(decryptedText.length() > 0) {

                                    // Put in local cache
                                    decryptedTextContentTreeMap.put(msg_id, decryptedText);

                                    // Notify recycler view adapter of decrypted content
                                    mRecyclerViewAdapter.setDecryptedTextForMsg(decryptedText, msg_id);
                                    resetRecyclerViewAdapter();
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    Log.d(TAG, "getEncryptedTextContentForMessageID Failed");
                    messagesBeingCheckedFortextContent.remove(msg_id);
                }
            }
        }.execute(apiQueryDetails);
    }

    /**
     * Does nothing when the draft has no text and no attachments. The keys, attachment list, IV
     * and encrypted text all come from the draft model. A failed request, or a reply without
     * msg_id, keeps the draft so the user can send again.
     */
    private void sendNewMessage() {
        if(mCurrentNewMessage.getPlain_text().length() > 0 || mCurrentNewMessage.getAttachments().size() > 0) {
            mSpinner.setVisibility(View.VISIBLE);
            CommonAPIQueryDetails apiQueryDetails = new CommonAPIQueryDetails();

            apiQueryDetails.jwt = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();
            apiQueryDetails.domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
            apiQueryDetails.mContext = mContext;
            String userID = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
            String deviceUUID = UserSingleton.Instance(mContext.getApplicationContext()).getUserDeviceID();

            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("user_id", userID).
                    appendQueryParameter("userid", userID).
                    appendQueryParameter("deviceUUID", deviceUUID).
                    appendQueryParameter("thread_id", this.threadID);
            builder.appendQueryParameter("device_type", "0");
            builder.appendQueryParameter("keys", mCurrentNewMessage.getSendKeysJSONString());
            builder.appendQueryParameter("attachments", mCurrentNewMessage.getSendAttachmentsJSONString());
            builder.appendQueryParameter("iv", mCurrentNewMessage.getText_iv_hex());
            builder.appendQueryParameter("encrypted_text", mCurrentNewMessage.getEnc_text());

            apiQueryDetails.requestUrl = "/cicms/api/v2/poweredapp/enc_messaging/send-message";
            apiQueryDetails.requestMethod = "POST";
            apiQueryDetails.requestContentType = "application/x-www-form-urlencoded";
            String queryStr = builder.build().getEncodedQuery();
            Log.d(TAG, "query str = " + queryStr);
            apiQueryDetails.requestQuery = queryStr;

            new CommonAPITask() {

                @Override
                protected void onPostExecute(CommonAPIQueryDetails apiQueryDetails) {
                    mSpinner.setVisibility(View.INVISIBLE);
                    if (apiQueryDetails.success) {
                        Log.d(TAG, "sendNewMessage SUCCEEDED");
                        Log.d(TAG, "sendNewMessage = " + apiQueryDetails.jsonStr);
                        JSONObject newMessageObject = new JSONObject();
                        String msg_id = "";
                        try {
                            if (apiQueryDetails.jsonStr != null && apiQueryDetails.jsonStr.length() > 0) {
                                newMessageObject = new JSONObject(apiQueryDetails.jsonStr);
                                if (newMessageObject.has("msg_id") && !newMessageObject.isNull("msg_id")) {
                                    msg_id = newMessageObject.getString("msg_id");
                                }
                            }

                        } catch (JSONException e) {
                        }
                        if(msg_id.length() > 0){
                            // Attachments go separately: their encrypted files are zipped as
                            // <msg_id>.zip, and a transfer record pointing at that message's
                            // attachment URL is saved. The upload itself is left to
                            // FileTransferForegroundService. The draft is cleared only if the
                            // record was saved with an ID above 0.
                            if (mCurrentNewMessage.getAttachments() != null && mCurrentNewMessage.getAttachments().size() > 0) {

                                // Upload the attachments as a background service.
                                int wrapperServiceCode = AppConfig.Instance(mContext).getApp_NativeMessageCentreCode();

                                // Create the zip
                                String pathToZip = zipAttachments(mCurrentNewMessage.getAttachments(), msg_id);

                                // Create the target URL
                                String appAPIHttpPrefix = AppConfig.Instance(mContext).getApp_APIHttpString();
                                String domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
                                String target_url = appAPIHttpPrefix + domain + "/cicms/api/v2/poweredapp/enc_messaging/send-message-attachment/" + msg_id;

                                // Save the record
                                long dbId = Application_PoweredBy.dbHelper.saveFileTransfer(1L, pathToZip, target_url, "POST", wrapperServiceCode);
                                if (dbId > 0) {
                                    Intent intent = new Intent(mContext, FileTransferForegroundService.class);
                                    intent.setAction(FileTransferForegroundService.ACTION_START_FOREGROUND);
                                    // From API 26 a service that must keep running is started with
                                    // startForegroundService; older versions use startService.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(intent);
                                    } else {
                                        startService(intent);
                                    }
                                    // Clear the text and attachments.
                                    editText.setText("");
                                    mCurrentNewMessage = new NativeThreadMessagesNewMessageModel();
                                    mCurrentNewMessage.setKeysToExchange(deviceKeysOfThread);
                                    mAttachmentsRecyclerViewAdapter.setDataSet(mCurrentNewMessage.getAttachments());
                                    mAttachmentsRecyclerView.setVisibility(View.GONE);
                                }
                            } else {
                                // Text-only messages need no upload, so the draft is reset right
                                // away and given the thread's device keys again.
                                editText.setText("");
                                mCurrentNewMessage = new NativeThreadMessagesNewMessageModel();
                                mCurrentNewMessage.setKeysToExchange(deviceKeysOfThread);
                                mAttachmentsRecyclerViewAdapter.setDataSet(mCurrentNewMessage.getAttachments());
                                mAttachmentsRecyclerView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        Log.d(TAG, "sendNewMessage Failed");
                    }
                }
            }.execute(apiQueryDetails);
        }
    }


    /**
     * Below are the utility methods around the message sending and encryption
     */
    public String zipAttachments(ArrayList<NativeMessageCentreAttachment> attachments, String zipName) {
        // Writes each attachment's encrypted file into <zipName>.zip in the zips folder. Entries
        // are named id.ext, the same names the receiving side looks for after extraction.
        // Attachments without an encrypted path are skipped. It returns the zip's path, or "" when
        // the list is empty or any exception occurs. Example: message 812 with attachments a1
        // (jpg) and a2 (pdf) gives zips/812.zip holding a1.jpg and a2.pdf.
        String zippedPath = "";
        if (attachments != null && attachments.size() != 0) {
            try {
                BufferedInputStream origin = null;

                zipName = zipName + ".zip";
                File zipFileSave = new File(new Utils().getZipsDirectory(mContext), zipName);

                FileOutputStream dest = new FileOutputStream(zipFileSave.getAbsolutePath());
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                        dest));
                byte data[] = new byte[ZIP_BUFFER];

                for (int i = 0; i < attachments.size(); i++) {
                    Log.v("Compress", "Adding: " + attachments.get(i).getAttachment_id());
                    NativeMessageCentreAttachment attachment = attachments.get(i);

                    if (attachment.getEnc_path() != null && attachment.getEnc_path().length() != 0) {
                        FileInputStream fi = new FileInputStream(attachment.getEnc_path());
                        origin = new BufferedInputStream(fi, ZIP_BUFFER);

                        // Entries are named by attachment id and extension
                        String newName = attachment.getAttachment_id() + "." + attachment.getExt();

                        ZipEntry entry = new ZipEntry(newName);
                        out.putNextEntry(entry);
                        int count;

                        while ((count = origin.read(data, 0, ZIP_BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                        origin.close();
                    } else {
                        Log.d(TAG, "attachment without enc = " + attachment.getAttachment_id());
                    }
                }

                out.close();
                zippedPath = zipFileSave.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return zippedPath;
    }

    public static void copyFileOrDirectory(String srcDir) {

        try {

            File src = new File(srcDir);

            // Every file lands directly in the public Downloads folder under its own name.
            // Directories are walked recursively, so their folder structure is flattened. Errors
            // are only printed.
            File destination = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), src.getName());

            if (src.isDirectory()) {

                String files[] = src.list();
                int filesLength = files.length;
                for (int i = 0; i < filesLength; i++) {
                    copyFileOrDirectory(new File(src, files[i]).getPath());
                }

            } else {
                copyFile(src, destination);
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        // Creates the destination's parent folders and the file if needed, then copies channel to
        // channel in chunks of at most 256 MB.
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            long chunkSize = Math.min(1024L * 1024L * 256L, source.size()); //256 MB at most
            // The loop ends when transferFrom moves nothing. Example: for a 600 MB file, chunks
            // start at 0, 256 and 512 MB; the last moves 88 MB, and the call at 768 MB returns 0.
            // For an empty file the chunk size is 0, so the loop ends at once.
            for (long position = 0; destination.transferFrom(source, position, chunkSize) > 0; position += chunkSize) ;
        } finally {

            if (source != null) {

                source.close();

            }

            if (destination != null) {

                destination.close();

            }

        }

    }

    /**
     * Returns a new bitmap rotated clockwise by the given degrees; for angles other than multiples
     * of 90 the size grows to fit the corners.
     */
    public static Bitmap rotate(Bitmap image, float rotateDegree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateDegree);

        Bitmap rotatedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);

        return rotatedImage;
    }

    public static Bitmap flip(Bitmap image, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();

        // A scale of -1 mirrors that axis, so horizontal=true flips left to right, and both true
        // turns the image by 180 degrees.
        float scaleX = horizontal ? -1f : 1f;
        float scaleY = vertical ? -1f : 1f;
        matrix.preScale(scaleX, scaleY);

        Bitmap flippedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);

        return flippedImage;
    }

    /**
     * Opens the URI three times: for EXIF orientation, for bounds only, and for the sampled
     * decode, because a content stream cannot be rewound. It returns null when the bounds cannot
     * be read. Example: a 4000×3000 image with maxDimens 1920 gives a ratio of 2.08 and a sample
     * size of 2, so the image decodes at 2000×1500 before rotation.
     */
    public Bitmap getBitmapFromGalleryUri(Uri imageUri, Double maxDimens) throws IOException{
        //Get Orientation
        InputStream exifInput = mContext.getContentResolver().openInputStream(imageUri);

        ExifInterface exif = new ExifInterface(exifInput);
        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Log.d(TAG,"rotation value = "+rotation);

        // Grab the image details.
        InputStream input = mContext.getContentResolver().openInputStream(imageUri);
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDither=true;
        options.inPreferredConfig=Bitmap.Config.ARGB_8888;//important
        BitmapFactory.decodeStream(input, null, options);
        input.close();

        if ((options.outWidth == -1) || (options.outHeight == -1))
            return null;

        Double orientationDividend = 1.0;
        if (options.outHeight > options.outWidth) {
            orientationDividend = Integer.valueOf(options.outHeight).doubleValue();
        }else{
            orientationDividend = Integer.valueOf(options.outWidth).doubleValue();
        }

        Double ratio = 1.0;
        if (orientationDividend > maxDimens) ratio = orientationDividend / maxDimens;

        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        options2.inDither=true;
        options2.inPreferredConfig=Bitmap.Config.ARGB_8888;//important
        input = mContext.getContentResolver().openInputStream(imageUri);
        bitmap = BitmapFactory.decodeStream(input, null, options2);
        input.close();

        Matrix bitmapTransform = new Matrix();

        //rotate the bitmap according to exif data
        Log.d(TAG,"rotation value = "+rotation);
        int rotationInDegrees = Utils.exifToDegrees(rotation);
        Log.d(TAG,"rotationInDegrees value = "+rotationInDegrees);

        // In case image is upside down and to be rotated
        if(rotation != 0) {
            bitmapTransform.preRotate(rotationInDegrees);
        }

        //Workaround for null exception on camera
        int xValue = 0;
        try{
            xValue = bitmap.getWidth();
        }catch (NullPointerException exc){
            exc.printStackTrace();
        }
        // rotating bitmap
        Bitmap rotatedImage;
        if (xValue > 0){
            rotatedImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), bitmapTransform, true);
        }else{
            rotatedImage = bitmap;
        }

        return rotatedImage;
    }

    /**
     * Posts a read-state report for the given message in this thread, and the result is only
     * logged. Callers update lastReportedMessageID before calling, so a failed report is not
     * retried for that message.
     */
    private void reportReadingOfMessage(final Long lastReportedMessageID) {
        String lastReportedMessageIDStr = "" + lastReportedMessageID;
        CommonAPIQueryDetails apiQueryDetails = new CommonAPIQueryDetails();

        apiQueryDetails.jwt = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();
        apiQueryDetails.domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
        apiQueryDetails.mContext = mContext;
        String userID = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
        String deviceUUID = UserSingleton.Instance(mContext.getApplicationContext()).getUserDeviceID();

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("user_id", userID).
                appendQueryParameter("userid", userID).
                appendQueryParameter("deviceUUID", deviceUUID).
                appendQueryParameter("thread_id", this.threadID);
        builder.appendQueryParameter("msg_id", "" + lastReportedMessageIDStr);
        builder.appendQueryParameter("state_id", "2");


        apiQueryDetails.requestUrl = "/cicms/api/v2/poweredapp/enc_messaging/report-user-activity";
        apiQueryDetails.requestMethod = "POST";
        apiQueryDetails.requestContentType = "application/x-www-form-urlencoded";
        apiQueryDetails.requestQuery = builder.build().getEncodedQuery();

        new CommonAPITask() {

            @Override
            protected void onPostExecute(CommonAPIQueryDetails apiQueryDetails) {
                if (apiQueryDetails.success) {
                    Log.d(TAG, "reportReadingOfMessage SUCCEEDED");
                    Log.d(TAG, "reportReadingOfMessage = " + apiQueryDetails.jsonStr);
                } else {
                    Log.d(TAG, "reportReadingOfMessage Failed");
                }

            }
        }.execute(apiQueryDetails);
    }

    /**
     * Takes one attachment built from a file already on disk. In the background it makes a
     * 320-pixel thumbnail where it can and adds the attachment to the draft; the UI thread then
     * shows the updated strip and hides the spinner.
     */
    private class EncryptAndAddAttachment extends AsyncTask<NativeMessageCentreAttachment,Integer, NativeMessageCentreAttachment>
    {
        @Override
        protected void onPreExecute() {

            mSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected NativeMessageCentreAttachment doInBackground(NativeMessageCentreAttachment... imageArray) {
            NativeMessageCentreAttachment model = imageArray[0];

            // Create thumb of known file path
            if(model.getPath() != null && model.getPath().length() > 0){
                Utils utils = new Utils();
                String newName = "thumb_"+model.getAttachment_id();
                String extension = model.getExt();
                // jpg thumbnails are rotated by the file's EXIF orientation. Missing EXIF data
                // leaves an identity matrix, so the bitmap is copied unrotated.
                if(extension.equalsIgnoreCase("jpg")){
                    File file = new File(model.getPath());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, options);
                        if(bitmap != null) {

                            Matrix bitmapTransform = new Matrix();

                            try {
                                ExifInterface exif = new ExifInterface(model.getPath());
                                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                int rotationInDegrees = Utils.exifToDegrees(rotation);
                                // In case image is upside down and to be rotated
                                if (rotation != 0) {
                                    bitmapTransform.preRotate(rotationInDegrees);
                                }
                            }catch (IOException ex) {
                                ex.printStackTrace();
                            }

                            // rotating bitmap
                            Bitmap rotatedImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), bitmapTransform, true);

                            // create a thumb
                            boolean thumbSuccess = utils.createAThumbnail(utils.getTmpDirectory(mContext).getAbsolutePath(),rotatedImage,320,newName);
                            if(thumbSuccess){
                                Log.d(TAG,"CREATED THUMB");
                                // The thumbnail path is rebuilt as tmp/<newName>.jpg and set even
                                // if the file is not there afterwards; the mp4 and pdf branches
                                // set it only if the file exists.
                                File thumbFile = new File(utils.getTmpDirectory(mContext),newName+".jpg");
                                model.setThumbnail_path(thumbFile.getAbsolutePath());
                                Log.d(TAG," THUMB PATH SET");
                                if(thumbFile.exists()){
                                    if(thumbFile.isFile()){

                                    }
                                }
                            }else{
                                Log.d(TAG,"DID NOT CREATE THUMB");
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                }else if(extension.equalsIgnoreCase("mp4")){
                    String mediaDIRPath = null;
                    try {
                        mediaDIRPath = utils.getTmpDirectory(mContext).getCanonicalPath();
                        utils.createAVideoThumbnail(model.getPath(),mediaDIRPath, newName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    File thumbFile = new File(utils.getTmpDirectory(mContext),newName+".jpg");
                    if(thumbFile.exists()){
                        model.setThumbnail_path(thumbFile.getAbsolutePath());
                        Log.d(TAG," THUMB PATH SET");
                    }
                }else if(extension.equalsIgnoreCase("pdf")){
                    String mediaDIRPath = null;
                    try {
                        mediaDIRPath = utils.getTmpDirectory(mContext).getCanonicalPath();
                        utils.createAPDFThumbnail(model.getPath(),mediaDIRPath, newName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    File thumbFile = new File(utils.getTmpDirectory(mContext),newName+".jpg");
                    if(thumbFile.exists()){
                        model.setThumbnail_path(thumbFile.getAbsolutePath());
                        Log.d(TAG," THUMB PATH SET");
                    }
                }
            }
            // Add to current message model
            mCurrentNewMessage.addAttachment(model, mContext);

            return model;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(NativeMessageCentreAttachment model) {
            if (model != null) {
                mAttachmentsRecyclerView.setVisibility(View.VISIBLE);
                mAttachmentsRecyclerViewAdapter.setDataSet(mCurrentNewMessage.getAttachments());
            }
            mSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles a gallery pick. The image is decoded no larger than the screen's longer side and
     * saved as a new quality-100 JPEG in tmp. A 320-pixel thumbnail named thumb_<name> is made,
     * and the result is added to the draft. It returns null, and nothing is added, when decoding
     * or saving fails.
     */
    private class ProcessGalleryImage extends AsyncTask<Uri,Integer, NativeMessageCentreAttachment>
    {
        @Override
        protected void onPreExecute() {

            Toast.makeText(mContext, "Encrypting and adding file.", Toast.LENGTH_LONG).show();
            mSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected NativeMessageCentreAttachment doInBackground(Uri... uris) {
            Uri imageUri = uris[0];
            // create a copy and add an item, pass it to main UI thread post execute.
            NativeMessageCentreAttachment model = null;

            // #########################  DIMENSIONS OF DEVICE  ##################################
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            Integer width = displayMetrics.widthPixels;
            Integer height = displayMetrics.heightPixels;
            Double maxDimens = height.doubleValue();
            // Use the bigger of the two dimensions as the maximum size of the image
            if (width > height){
                maxDimens = width.doubleValue();
            }

            File storageDir = new File(mContext.getFilesDir(), "tmp");
            if(!storageDir.exists()) {
                if (!storageDir.mkdirs()) {
                    Log.e("Threads", "Problem creating Image folder");
                }
            }

            boolean photoFileCreated = false;
            boolean thumbSuccess = false;
            try {
                Utils utils = new Utils();
                Bitmap bitmap = utils.getBitmapFromGalleryUri(mContext,imageUri,maxDimens);
                if (bitmap != null) {
                    String userId =  UserSingleton.Instance(mContext).getUserID();
                    File photoFile = utils.createFile(userId,storageDir, "jpg");

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // currentFilePath is the absolute target file
                        currentFilePath = photoFile.getAbsolutePath();
                        // currentFileName is the title of the file without extension
                        String fileName = photoFile.getName();
                        int pos = fileName.lastIndexOf(".");
                        if (pos > 0) {
                            fileName = fileName.substring(0, pos);
                        }
                        currentFileName = fileName;
                        Log.d("Thread", "path = " + currentFilePath);

                        FileOutputStream out = new FileOutputStream(photoFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();

                        photoFileCreated = true;

                        // Create the thumb nail
                        thumbSuccess = utils.createAThumbnail(storageDir.getAbsolutePath(),bitmap,320, "thumb_" + currentFileName);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e){
                e.printStackTrace();
            }

            // Add to current message model
            if(photoFileCreated){
                if (currentFilePath != null) {
                    Log.d("ThreadMessages", "currentFilePath = " + currentFilePath);
                    String fileName = currentFileName;
                    // Extract file name without path and extension from file path if not available
                    if (fileName == null || fileName.length() == 0) {
                        String nameWithExt = currentFilePath.substring(currentFilePath.lastIndexOf("/") + 1);
                        int pos = nameWithExt.lastIndexOf('.');
                        if (pos != -1) {
                            fileName = nameWithExt.substring(0, pos);
                        }
                    }
                    model = new NativeMessageCentreAttachment(fileName,
                            "jpg", currentFilePath);

                    // if it has a thumb lets set it.
                    if(thumbSuccess){
                        // Matches the name passed to createAThumbnail above, plus the ".jpg" it
                        // writes, so the path points at the thumbnail just created.
                        String newThumbPath = "thumb_" + fileName + ".jpg";
                        File thumbFile = new File(storageDir,newThumbPath);
                        model.setThumbnail_path(thumbFile.getAbsolutePath());
                    }

                    mCurrentNewMessage.addAttachment(model, mContext);
                }
            }
            return model;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(NativeMessageCentreAttachment model) {
            if (model != null) {
                mAttachmentsRecyclerView.setVisibility(View.VISIBLE);
                mAttachmentsRecyclerViewAdapter.setDataSet(mCurrentNewMessage.getAttachments());
            }
            mSpinner.setVisibility(View.INVISIBLE);
        }
    }

    // Receives local attachment actions (display or delete a draft attachment).
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Handles "display" and "delete" actions for a draft attachment, both sent with its ID and
        // extension. Display opens NativeMediaDisplayActivity on the tmp file, but only if that
        // file exists. Delete always asks first, whether or not the file exists.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String attachment_id = intent.getStringExtra("attachment_id");
            Log.d("receiver", "Got name: " + attachment_id);
            String ext = intent.getStringExtra("ext");
            Log.d("receiver", "Got ext: " + ext);
            String action = intent.getStringExtra("action");
            Log.d("receiver", "Got action: " + action);

            if (attachment_id != null && ext != null) {

                String fileNameWithExt = attachment_id + "." + ext;
                String fileNameThumb = "thumb_" + attachment_id + ".jpg";
                Utils utils = new Utils();

                File encFile = new File(utils.getTmpDirectory(mContext), fileNameWithExt);

                if (encFile.exists() && encFile.isFile()) {
                    if (action.equalsIgnoreCase("display")) {
                        Intent toDisplay = new Intent(mContext, NativeMediaDisplayActivity.class);
                        toDisplay.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        toDisplay.putExtra("ext", ext);
                        toDisplay.putExtra("path", encFile.getAbsolutePath());
                        mContext.startActivity(toDisplay);
                    }
                    if (action.equalsIgnoreCase("delete")) {
                    }
                }

                if (action.equalsIgnoreCase("delete")) {
                    // Ask the user if they want to delete the file
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage("Would you like to delete this file?");
                    builder.setTitle("Delete");
                    final File deleteFile = encFile;
                    // The positive button only closes the dialog; the negative "DELETE" button
                    // removes the file, its thumbnail and the draft entry.
                    builder.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.setNegativeButton("DELETE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deleteFile.delete();

                            ArrayList<NativeMessageCentreAttachment> attachments = new ArrayList<NativeMessageCentreAttachment>();
                            NativeMessageCentreAttachment deleteModel = null;
                            // Rebuilds the draft list without every attachment whose ID matches
                            // case-insensitively. The last match is also passed to
                            // deleteAttachment, and the strip is hidden when nothing is left.
                            for (int i = 0; i < mCurrentNewMessage.getAttachments().size(); i++) {
                                NativeMessageCentreAttachment model = mCurrentNewMessage.getAttachments().get(i);
                                if (model.getAttachment_id().equalsIgnoreCase(attachment_id)) {
                                    deleteModel = model;
                                } else {
                                    attachments.add(model);
                                }
                            }
                            if (deleteModel != null) {
                                mCurrentNewMessage.deleteAttachment(deleteModel);
                            }

                            // Delete the thumbnail.
                            File encFileThumb = new File(utils.getTmpDirectory(mContext), fileNameThumb);
                            if (encFileThumb.exists() && encFileThumb.isFile()) {
                                encFileThumb.delete();
                            }

                            mCurrentNewMessage.setAttachments(attachments);

                            mAttachmentsRecyclerViewAdapter.setDataSet(mCurrentNewMessage.getAttachments());
                            if (attachments.size() == 0) {
                                mAttachmentsRecyclerView.setVisibility(View.GONE);
                            }
                        }
                    });
                    builder.show();
                }
            }
        }
    };

    // Receives Firebase notification broadcasts.
    private BroadcastReceiver mFirebaseMessageReceiver = new BroadcastReceiver() {
        // A notification for this thread starts an immediate poll instead of waiting up to 10
        // seconds for the timer. Notifications for other threads, or with an empty thread ID, are
        // ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String action = intent.getStringExtra("action");
            Log.d("receiver", "Got action: " + action);

            if(action.equalsIgnoreCase("new_message_for_thread") && intent.hasExtra("thread_id")){
                String messageThreadID = intent.getStringExtra("thread_id");

                // If we are on the notified thread
                if(messageThreadID.length() > 0){
                    if(messageThreadID.equalsIgnoreCase(threadID)) {
                        getThreadMetadata();
                    }
                }
            }
        }
    };
}
