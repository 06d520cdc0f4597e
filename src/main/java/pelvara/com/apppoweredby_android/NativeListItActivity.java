/*
 * Runs a voice-driven list editor: a WebView page shows the list, while the activity keeps the
 * rows in a JSONArray and pushes them into the page with JavaScript. On creation it fetches the
 * module structure. Fields with display-where value 3 become the columns, and the key field names
 * each row; the template page is then loaded. Speech results build up a transcript, made of a
 * frozen prefix plus the latest recognition, and after a 250 ms pause the transcript is checked
 * for trailing command words such as add, delete and clear. Pan gestures move a cut point back
 * through that transcript. The same add, delete and edit actions can also be reached from dialogs
 * and from special URLs that the page navigates to, which the WebView client intercepts; shared
 * singletons supply the domain, the current menu URL and an offline pending action.
 */
package pelvara.com.apppoweredby_android;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeListItActivity extends PelvaRaActivity implements SimpleGestureFilter.SimpleGestureListener, RecognitionListener {

    /**
     * Request code sent with the RECORD_AUDIO permission request made in onCreate.
     */
    private static final int AUDIO_REQUEST_CODE = 67;
    private Context mContext;
    private WebView mWebView;
    private Button mWebBackButton;
    private TextView mHeadingTextView;
    private RelativeLayout mParentLayout;
    private Button mMenuBtn;
    private LinearLayout mMenuContainer;
    private ListView mMenuListView;
    private ModuleAdapter mModuleAdapter;
    private ProgressBar mSpinner;
    private Button mRefreshButton;
    private String moduleName;
    private String schemaLink;
    private SimpleGestureFilter detector;
    /**
     * Time of the latest touch or key interaction, passed on to the application class each time it
     * changes.
     */
    private Date lastOnActivityDate;
    private NativeListItModule startModuleDetails;
    /**
     * Rows of the list, one JSONObject per item keyed by column title. It starts empty on each
     * creation, and each change is followed by setCurrentData so the page shows the same rows.
     */
    private JSONArray currentData;
    /**
     * Module structure from the server. It stays null until the structure task returns a module;
     * while it is null, adding does nothing and no key column is known.
     */
    private NativeListItStructureResponseResult structureResponse;
    /**
     * Time of the last pan step applied to the cut point, used to rate-limit steps in
     * editCurrentCommandWithDistance.
     */
    private Date lastEditDate;
    /**
     * Text after the pan cut point, which the next startListeningForCommands or intercepted URL
     * strips from the transcript; an empty string means no cut is pending.
     */
    private String prefixDeletedTranscription;
    /**
     * Cut point as a character offset into the full transcript: reportRecognition puts it at the
     * end, and each pan step moves it by one.
     */
    private Integer editTranscriptionIndex;
    /**
     * Lower-cased top result of the latest recognition, not yet frozen into the prefix.
     */
    private String currentTranscription;
    /**
     * Transcript frozen from earlier listening sessions; getFullCommand joins it with
     * currentTranscription.
     */
    private String prefixTranscription;
    private Button addItemBtn;
    private Button deleteItemBtn;
    private Button editItemBtn;
    private Button micBtn;
    /**
     * True from startListeningForCommands until the next stop, and read by the mic button to
     * toggle; the recognizer's end and error callbacks only stop listening when it is set.
     */
    private boolean listening = false;
    /**
     * Red-to-black colour animation that pulses the mic button while listening; update listeners
     * are added on each start and all removed on stop.
     */
    private ValueAnimator valueAnimator;
    private SpeechRecognizer speechRecognizer;
    private Intent recognizerIntent;
    /**
     * When true, investigateForCommands also accepts a yes or no answer for
     * currentConfirmationAction, after the other commands fail to match.
     */
    private boolean listeningForConfirmation;
    private NativeListItConfirmationAction currentConfirmationAction;
    /**
     * Debounce timer: each recognition result cancels the previous one, so a result is acted on
     * only if no other follows within 250 ms.
     */
    private Timer processInstructionsTimer;
    private TextToSpeech textToSpeech;
    private boolean speechReady;
    private static String TAG = "NativeListItActivity";
    /**
     * Builds the whole screen: window styling, WebView, menu, the three dialog buttons, the mic,
     * speech recognition and speech output. It then starts the structure fetch that later loads
     * the list page.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android M the status bar colour comes from config and its icon shade from the
        // light-status setting; older versions get a full-screen theme instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(AppConfig.Instance(this).getApp_NavBackgroundColor());

            int flags = window.getDecorView().getSystemUiVisibility(); // get current flag
            // When the config asks for the light status style, the LIGHT_STATUS_BAR flag is
            // cleared so the bar draws light icons; otherwise the flag is set and the icons are
            // dark.
            if (AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle()) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // remove LIGHT_STATUS_BAR from flag

            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(flags);

        } else {
            this.setTheme(R.style.AppThemeOldFull);
        }
        this.setContentView(R.layout.base_activity_native_list_it);

        // The gesture filter sees every touch through dispatchTouchEvent and reports gestures to
        // this activity's listener methods.
        detector = new SimpleGestureFilter(this,this);
        mContext = this;
        currentData = new JSONArray();

        // A new instance always starts with a null date, so the creation time is recorded as the
        // first interaction.
        if (lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        mParentLayout = findViewById(R.id.nativelistit_parent_layout);
        mWebView = findViewById(R.id.nativelistit_webview);
        mWebView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on because setListItData and setTranscriptionString are called on the
        // loaded page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);

        mSpinner = findViewById(R.id.nativelistit_progressbar);
        mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(mContext).getApp_IndicatorViewColor(), PorterDuff.Mode.MULTIPLY);
        Bundle bundle = this.getIntent().getExtras();
        // Defaults used when the launching intent carries no extras: the heading 'List It' and an
        // empty schema link, which onResume treats as nothing to register.
        moduleName = "List It";
        schemaLink = "";
        if (bundle != null) {
            if (bundle.containsKey("ModuleName")) {
                moduleName = bundle.getString("ModuleName");
            }
            if (bundle.containsKey("ModuleSchemaLink")) {
                schemaLink = bundle.getString("ModuleSchemaLink");
                // The schema link also becomes the shared current menu URL, and onResume writes it
                // again whenever it is non-empty.
                UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
            }
        }
        mHeadingTextView = findViewById(R.id.nativelistit_heading_textview);
        mHeadingTextView.setText(moduleName);

        mMenuContainer = findViewById(R.id.nativelistit_menu_container);
        AppConfig.Instance(mContext).styleMenu(mMenuContainer,mContext);

        LinearLayout headingLayout = findViewById(R.id.nativelistit_heading_layout);

        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        mMenuBtn = findViewById(R.id.nativelistit_menu_button);
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button toggles. A visible menu closes; a hidden one first refreshes its
                // list from the adapter's data and then opens.
                if (mMenuContainer.getVisibility() == View.VISIBLE) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);
                } else {
                    mModuleAdapter.notifyDataSetChanged();
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,true);
                }
            }
        });

        mMenuListView = findViewById(R.id.common_menu_listview);
        // Copied into a new list, so the adapter holds its own list object rather than the
        // singleton's.
        ArrayList<ModuleData> menuData = new ArrayList<>(UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray());

        mModuleAdapter = new ModuleAdapter(mContext, menuData);
        mMenuListView.setAdapter(mModuleAdapter);
        // Tapping a module closes the menu first, then hands the chosen module to the shared
        // navigation handler.
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(TAG,"cliked on item " + i);
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);
                ModuleData item = (ModuleData) mModuleAdapter.getItem(i);

                AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext,item);

            }
        });
        mWebBackButton = findViewById(R.id.common_menu_back_button);
        mWebBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);
                // The menu's back button closes this screen rather than stepping the WebView back.
                finish();
            }
        });
        mRefreshButton = findViewById(R.id.common_menu_refresh_button);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);
                // Refresh reloads only the page; currentData is not reset by it.
                mWebView.reload();
            }
        });
        Button mMenuCloseButton = findViewById(R.id.common_menu_header_close_button);
        mMenuCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);
            }
        });


        // Add dialog: the typed name becomes the key value of a new row. An empty entry is
        // ignored, and addItemCommand rejects a duplicate with the error tone.
        addItemBtn = findViewById(R.id.nativelistit_add_btn);
        addItemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                final EditText edittext = new EditText(mContext);
                alert.setMessage("Add item with supplied name");
                alert.setTitle("Add Item");
                alert.setView(edittext);
                alert.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String itemName = edittext.getText().toString();
                        Log.d(TAG, "adding " + itemName);
                        if (itemName.length() > 0) {
                            addItemCommand(itemName);
                        }
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                alert.show();
            }
        });
        // Delete dialog: removes the first row whose key value matches the typed name, ignoring
        // case; when nothing matches, nothing changes.
        deleteItemBtn = findViewById(R.id.nativelistit_delete_btn);
        deleteItemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                final EditText edittext = new EditText(mContext);
                alert.setMessage("Delete item with supplied name");
                alert.setTitle("Delete Item");
                alert.setView(edittext);
                alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String itemName = edittext.getText().toString();
                        Log.d(TAG, "deleting " + itemName);
                        if (itemName.length() > 0) {
                            deleteItemCommand(itemName);
                        }
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                alert.show();
            }
        });
        editItemBtn = findViewById(R.id.nativelistit_edit_btn);
        // Edit dialog collecting key value, field, action and value. OK acts only when key value,
        // field and action are all filled; an empty value is passed on and is refused only when
        // the field is the key column.
        editItemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater dialogInflater = LayoutInflater.from(mContext);
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                View myView = dialogInflater.inflate(R.layout.base_dialog_native_list_it_edit, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                alertDialog.setTitle("Edit item");
                alertDialog.setCancelable(true);
                alertDialog.setMessage("");
                final EditText etKeyValue = myView.findViewById(R.id.nativelistit_dialog_keyValue_edittext);
                final EditText etValue = myView.findViewById(R.id.nativelistit_dialog_value_edittext);
                final EditText etField = myView.findViewById(R.id.nativelistit_dialog_field_edittext);
                final EditText etAction = myView.findViewById(R.id.nativelistit_dialog_action_edittext);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (etKeyValue.getText().length() > 0 && etAction.getText().length() > 0 && etField.getText().length() > 0) {
                                    editItemCommand(etKeyValue.getText().toString(),etField.getText().toString(),etAction.getText().toString(),etValue.getText().toString());
                                }
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                alertDialog.setView(myView);
                alertDialog.show();
            }
        });

        // Transcript state starts empty with the cut point at 0, and lastEditDate is set so the
        // first pan step is timed from creation.
        currentTranscription = "";
        prefixTranscription = "";
        editTranscriptionIndex = 0;
        lastEditDate = new Date();
        prefixDeletedTranscription = "";
        micBtn = findViewById(R.id.nativelistit_mic_btn);
        micBtn.setTypeface(font);
        micBtn.setText(R.string.mic_icon);
        micBtn.setTextSize(28);
        micBtn.setTextColor(Color.WHITE);
        micBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!listening) {
                    startListeningForCommands();
                } else {
                    stopListeningForCommands();
                }
            }
        });

        // The mic background must be a GradientDrawable; it is grey when idle and animated by
        // valueAnimator while listening.
        final GradientDrawable drawable = (GradientDrawable) micBtn.getBackground();
        drawable.setColor(Color.GRAY);
        valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.RED, Color.BLACK);

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQUEST_CODE);

        // The structure request is built from the shared domain and the intent's module name and
        // schema link; getModuleStructure adds the user ID before sending.
        startModuleDetails = new NativeListItModule();
        startModuleDetails.List_It_Module_Domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
        Log.d(TAG,"Start Module domain = " + startModuleDetails.List_It_Module_Domain);
        startModuleDetails.List_It_Module_Cell_Layout = 1;
        startModuleDetails.List_It_Module_Name = moduleName;
        Log.d(TAG,"Start Module moduleName = " + startModuleDetails.List_It_Module_Name);
        startModuleDetails.List_It_Module_Schema_Url = schemaLink;
        Log.d(TAG,"Start Module schemaLink = " + startModuleDetails.List_It_Module_Schema_Url);
        startModuleDetails.List_It_Module_Domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
        getModuleStructure(startModuleDetails);

        // The recognizer reports to this activity's RecognitionListener methods. The intent asks
        // for English, up to three results (only the first is used) and a 3000 ms silence window
        // for a possibly complete utterance.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(this);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        recognizerIntent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 3000);
        listeningForConfirmation = false;

        speechReady = false;
        // Speech output switches to the device locale once initialisation succeeds.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.getDefault());
                    speechReady = true;
                }
            }
        });
        // Utterance callbacks drive the voice confirmation flow only for the confirmation
        // utterance ID; the message and read-list IDs only log.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {
                Log.d(TAG,"STARTED VOICE REPLY " + s);
            }

            @Override
            public void onDone(String s) {
                Log.d(TAG,"DONE VOICE REPLY " + s);

                if (s.equalsIgnoreCase("com.apppoweredby.listit.confirmation")) {
                    // Listening has to start on the main thread, so the work is posted to the main
                    // looper. It begins only if a confirmation action is still pending, and
                    // listeningForConfirmation is set so that a yes or no answer is understood.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentConfirmationAction != null) {
                                listeningForConfirmation = true;
                                startListeningForCommands();
                            }
                        }
                    });
                }

            }

            @Override
            public void onError(String s) {
                Log.d(TAG,"ERROR VOICE REPLY " + s);
                // If the confirmation prompt fails to play, the pending add or delete is carried
                // out without asking, and the confirmation state is cleared either way.
                if (s.equalsIgnoreCase("com.apppoweredby.listit.confirmation")) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentConfirmationAction != null) {
                                if (currentConfirmationAction.command != null) {
                                    if (currentConfirmationAction.command.equalsIgnoreCase("add item")) {
                                        addItemCommand(currentConfirmationAction.itemKey);
                                    } else if (currentConfirmationAction.command.equalsIgnoreCase("delete item")) {
                                        deleteItemCommand(currentConfirmationAction.itemKey);
                                    }
                                }
                            }
                            currentConfirmationAction = null;
                            listeningForConfirmation = false;
                        }
                    });

                }
            }
        });

        // Style chosen options
        // 1. Style the main screen passed in.
        AppConfig.Instance(mContext).styleNativeListItScreen(this.findViewById(R.id.nativelistit_parent_layout),mContext);
        // 2. Style the menu passed in.
        AppConfig.Instance(mContext).setupMenuForMessageCentre(mMenuContainer, mContext,menuData);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume, this screen's schema link is registered again as the shared current
        // menu URL, provided it is non-empty.
        if (schemaLink.length() > 0) {
            UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
        }
        // With analytics on, each resume sends a screen view named 'Native <module> - Android'; it
        // is skipped when the application has no tracker.
        if (AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()) {
            Application_PoweredBy application = (Application_PoweredBy) getApplication();
            Tracker mTracker = application.getDefaultTracker();
            if (mTracker != null) {
                mTracker.setScreenName("Native " + moduleName + " - Android");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The recognizer and the speech engine hold service connections until released, and the
        // mic animation repeats until it is stopped.
        speechRecognizer.destroy();
        textToSpeech.shutdown();
        valueAnimator.cancel();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling the debounce timer stops a recognition result that arrived just before
        // pausing from running commands while the screen is away.
        if (this.processInstructionsTimer != null) {
            this.processInstructionsTimer.cancel();
        }
    }

    public void onUserInteraction(){
        Log.d(TAG,"onUserInteraction");
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }
    @Override
    public void onBackPressed() {

        // stackSize comes from the base activity. With more than one entry this screen just
        // finishes; otherwise the main activity is started in a new, cleared task.
        if (this.stackSize() > 1) {
            finish();
        } else {
            // show main activity
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me){
        // Every touch goes to the gesture filter first and then through normal dispatch, so
        // buttons and the WebView still receive it.
        detector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {
        switch (direction) {
            // An upward swipe only closes the menu when it is open; other directions are ignored.
            case SimpleGestureFilter.SWIPE_UP:
                if (mMenuContainer.getVisibility() == View.VISIBLE) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);
                }
                break;
        }
    }

    @Override
    public void onLeftEdgeSwipe() {
        Log.d("onLeftEdgeSwipe", "EDGE ************************");
        // The edge swipe closes the screen only when swipe navigation is enabled and this activity
        // is not the root of its task.
        if (AppConfig.Instance(mContext).isApp_NavEnableSwipeNavigation()) {
            if (!this.isTaskRoot()){
                this.finish();
            }
        }
    }

    @Override
    public void onDoubleTap() {

    }

    @Override
    public void onPan(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Pans edit the transcript only while the menu is hidden. Listening is stopped first
        // because stopping folds the current recognition into the prefix, so the cut point then
        // moves over a fixed string.
        if (this.mMenuContainer.getVisibility() != View.VISIBLE) {
            Log.d("onPan", "distanceX ************************  " + distanceX);
            if (listening) {
                stopListeningForCommands();
            }
            editCurrentCommandWithDistance(distanceX);
        }
    }

    /**
     * Fetches the module structure in the background with the spinner shown. The task must deliver
     * a non-null result, and a null module inside it is the failure case.
     */
    public void getModuleStructure(NativeListItModule module) {

        Log.d(TAG, "module domain = " + module.List_It_Module_Domain);

        this.mSpinner.setVisibility(View.VISIBLE);
        module.UsersID = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
        new NativeListItStructureTask() {
            @Override
            protected void onPostExecute(NativeListItStructureResponseResult result) {
                NativeListItActivity.this.mSpinner.setVisibility(View.INVISIBLE);
                // A missing module is shown as an error dialog, and any structure loaded earlier
                // stays in place; on success the template page loads only if its URL is non-empty.
                if (result.module != null) {
                    Log.d(NativeListItActivity.TAG,"WE HAVE THE STRUCTURE");
                    NativeListItActivity.this.structureResponse = result;
                    if (result.module.List_It_Module_Template_Url != null) {
                        if (result.module.List_It_Module_Template_Url.length() > 0) {
                            NativeListItActivity.this.mWebView.loadUrl(result.module.List_It_Module_Template_Url);
                        }
                    }
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(NativeListItActivity.this).create();
                    alertDialog.setTitle("Error updating structure");
                    alertDialog.setMessage("");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        }.execute(module);
    }

    /**
     * Builds [{"header": title}, ...] for every field shown in the list (display-where 3 with a
     * non-empty title), in field order. Example: fields Item (3), Qty (3) and Notes (1) give two
     * headers, Item then Qty. The result is empty when no structure is loaded.
     */
    private JSONArray generateTableHeaders() {
        // calculate the table headers from the fields
        JSONArray toReturn = new JSONArray();
        if (structureResponse != null) {
            if (structureResponse.fields != null) {
                ArrayList<NativeListItField> tempList = structureResponse.fields;
                for (int j = 0; j < tempList.size(); j++) {
                    NativeListItField f = tempList.get(j);
                    if (f.List_It_Module_Field_Display_Title != null) {
                        String fieldTitle = f.List_It_Module_Field_Display_Title;
                        if (fieldTitle.length() > 0) {
                            if (f.List_It_Module_Field_Display_Where == 3) {
                                JSONObject jo = new JSONObject();
                                try {
                                    jo.put("header", fieldTitle);
                                    toReturn.put(jo);
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Returns the title of the key column, meaning a displayed field with IsKey 1. If several
     * qualify the last one wins, and with none, or no structure, the result is empty, which the
     * row lookups then find in no row.
     */
    private String getItemKey() {

        String toReturn = "";
        if (structureResponse != null) {
            if (structureResponse.fields != null) {
                ArrayList<NativeListItField> tempList = structureResponse.fields;
                for (int j = 0; j < tempList.size(); j++) {
                    NativeListItField f = tempList.get(j);
                    if (f.List_It_Module_Field_Display_Title != null) {
                        String fieldTitle = f.List_It_Module_Field_Display_Title;
                        if (fieldTitle.length() > 0) {
                            if (f.List_It_Module_Field_Display_Where == 3) {
                                if (f.List_It_Module_Field_IsKey == 1) {
                                    toReturn = fieldTitle;
                                }
                            }
                        }
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Compares the candidate with the key column of every row, ignoring case: adding "Milk" when
     * "milk" exists returns false. It works on a parsed copy of currentData; an empty list always
     * counts as unique, and rows whose key value cannot be read are skipped.
     */
    private boolean isItemKeyValueUnique(String key) {

        JSONArray data;
        try {
            data = new JSONArray(this.currentData.toString());
        } catch (JSONException e) {
            data = new JSONArray();
        }
        if (data.length() > 0) {
            String dataKey = getItemKey();
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject row = data.getJSONObject(i);
                    if (row.has(dataKey)) {
                        String checkKey = row.getString(dataKey);
                        if (checkKey.equalsIgnoreCase(key)) {
                            return false;
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        return true;
    }

    /**
     * Sends the headers and rows to the page. Both are JSON placed inside single-quoted JavaScript
     * strings, so backslashes and single quotes are escaped: Bob's becomes Bob\'s and the JSON
     * escape \" becomes \\". evaluateJavascript must be called on the UI thread.
     */
    private void setCurrentData() {

        String headersJson = "";
        headersJson = headersJson + generateTableHeaders().toString();
        headersJson = headersJson.replace("\\", "\\\\").replace("'", "\\'");
        String rowsJson = currentData.toString().replace("\\", "\\\\").replace("'", "\\'");
        mWebView.evaluateJavascript("setListItData('2','" + rowsJson + "','0','" + headersJson + "')", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d(NativeListItActivity.TAG, "setListItData = " + s);
            }
        });
    }

    /**
     * Adds a row only when the structure and its fields are loaded. The key column gets the item
     * text and every other displayed column an empty string; for example, columns Item (key) and
     * Qty with item "eggs" give {"Item":"eggs","Qty":""}.
     */
    private void addItemCommand(String item) {
        if (item.length() > 0) {
            // check to see if the itemKey is unique
            boolean isKeyUnique = isItemKeyValueUnique(item);
            if (!isKeyUnique) {
                Log.d(TAG,"Key already exists");
                startTone("error");
                return;
            }
            JSONObject jo = new JSONObject();

            if (structureResponse != null) {
                if (structureResponse.fields != null) {
                    ArrayList<NativeListItField> tempList = structureResponse.fields;
                    for (int j = 0; j < tempList.size(); j++) {
                        NativeListItField f = tempList.get(j);
                        if (f.List_It_Module_Field_Display_Title != null) {
                            String fieldTitle = f.List_It_Module_Field_Display_Title;
                            if (fieldTitle.length() > 0) {
                                if (f.List_It_Module_Field_Display_Where == 3) {
                                    boolean isAdded = false;
                                    if (f.List_It_Module_Field_IsKey == 1) {
                                        try {
                                            jo.put(fieldTitle, item);
                                            isAdded = true;
                                        } catch (JSONException e) {

                                        }
                                    }
                                    if (!isAdded) {
                                        try {
                                            jo.put(fieldTitle, "");
                                        } catch (JSONException e) {

                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A row with no columns means no field is displayed, so the error tone plays.
                    // On success the confirm tone plays, the page is refreshed and the transcript
                    // is cleared.
                    if (jo.length() > 0) {
                        currentData.put(jo);
                        Log.d(TAG,"adding " + jo.toString());
                        startTone("confirm");
                        setCurrentData();
                        resetRuntimeVariables();
                        clearTranscriptionDisplay();
                    } else {
                        startTone("error");
                    }
                }
            }
        }
    }

    /**
     * Finds the first row whose key value equals the item, ignoring case, and removes it from
     * currentData at the same index. Scanning a copy keeps the indices aligned because the method
     * returns straight after its single removal. With no match nothing is removed and no tone
     * plays.
     */
    private void deleteItemCommand(String item) {
        JSONArray data;
        try {
            data = new JSONArray(this.currentData.toString());
        } catch (JSONException e) {
            data = new JSONArray();
        }
        if (data.length() > 0) {
            String dataKey = getItemKey();
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject row = data.getJSONObject(i);
                    if (row.has(dataKey)) {
                        String checkKey = row.getString(dataKey);
                        if (checkKey.equalsIgnoreCase(item)) {
                            currentData.remove(i);
                            setCurrentData();
                            startTone("confirm");
                            resetRuntimeVariables();
                            clearTranscriptionDisplay();
                            return;
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Sets one field of every row whose key value matches key, ignoring case, then speaks the
     * outcome and restarts listening. The only action known is "set", and the field name must
     * equal a column title exactly, including case.
     */
    private void editItemCommand(String key, String field, String action, String value) {
        Log.d(TAG,"editing *" + key + "* field *" + field + "* action *" + action + "* value *" + value + "*");
        String itemKey = getItemKey();
        Log.d(TAG,"editing itemKey " + itemKey.toString());
        // Edits to the key column are checked against all rows, the edited row included, so
        // renaming "milk" to "Milk" on its own row is refused as a duplicate; an empty new value
        // is refused as well.
        if (itemKey.equalsIgnoreCase(field)) {
            boolean isKeyUnique = isItemKeyValueUnique(value);
            if (!isKeyUnique || value.length() == 0) {
                Log.d(TAG,"editing item is not unquie");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textToSpeech.speak("Either the item you are setting is already added or the value has no value", TextToSpeech.QUEUE_FLUSH,null,"com.apppoweredby.listit.message");
                } else {
                    textToSpeech.speak("Either the item you are setting is already added or the value has no value", TextToSpeech.QUEUE_FLUSH, null);
                }
                return;
            }
        }

        // The edit goes into a parsed copy collected into newData, so currentData is replaced only
        // when something changed.
        JSONArray data;
        try {
            data = new JSONArray(this.currentData.toString());
        } catch (JSONException e) {
            data = new JSONArray();
        }
        JSONArray newData = new JSONArray();
        boolean actionTaken = false;
        boolean rowFound = false;
        boolean columnFound = false;
        boolean actionFound = false;
        for (int i = 0; i < data.length(); i++) {
            JSONObject row;
            try {
                row = data.getJSONObject(i);
            } catch (JSONException e) {
                row = new JSONObject();
            }
            Log.d(TAG,"editing data found " + row.toString());
            if (row.has(itemKey)) {
                String rowKey = "";
                try {
                    rowKey = row.getString(itemKey);
                } catch (JSONException e) {
                }
                Log.d(TAG,"editing row found *" + rowKey + "*");
                // A blank key never matches, not even a row whose key value is blank.
                if (key.length() > 0 && rowKey.equalsIgnoreCase(key)) {
                    rowFound = true;
                    Log.d(TAG,"editing item found");
                    if (row.has(field)) {
                        columnFound = true;
                        if (action.equalsIgnoreCase("set")) {
                            actionFound = true;
                            try {
                                row.put(field, value);
                            } catch (JSONException e) {
                            }
                            actionTaken = true;
                        }
                    }
                }
            }
            // Rows that could not be parsed become empty objects and are left out of newData.
            if (row.length() > 0) {
                newData.put(row);
            }
        }
        if (actionTaken) {
            currentData = newData;
            setCurrentData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech.speak("Done",TextToSpeech.QUEUE_FLUSH,null,"com.apppoweredby.listit.message");
            } else {
                textToSpeech.speak("Done", TextToSpeech.QUEUE_FLUSH, null);
            }
        } else {
            // Only one reason is spoken, checked in order: no matching row, then no such column,
            // then an unknown action. Example: key 'eggs' is found but field 'qty' is absent, so
            // the heading message is spoken.
            if (!rowFound) {
                String sorry = "Sorry I could not find " + key + " in your list";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textToSpeech.speak(sorry,TextToSpeech.QUEUE_FLUSH,null,"com.apppoweredby.listit.message");
                } else {
                    textToSpeech.speak(sorry, TextToSpeech.QUEUE_FLUSH, null);
                }
            } else if (!columnFound) {
                String sorry = "Sorry I could not find the heading " + field + " in your list";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textToSpeech.speak(sorry,TextToSpeech.QUEUE_FLUSH,null,"com.apppoweredby.listit.message");
                } else {
                    textToSpeech.speak(sorry, TextToSpeech.QUEUE_FLUSH, null);
                }
            } else if (!actionFound){
                String sorry = "Sorry I could not find the action " + action + " in your list";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textToSpeech.speak(sorry,TextToSpeech.QUEUE_FLUSH,null,"com.apppoweredby.listit.message");
                } else {
                    textToSpeech.speak(sorry, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
        // Whatever the outcome, listening restarts and any pending confirmation is cleared, also
        // when the edit came from the dialog.
        startListeningForCommands();
        currentConfirmationAction = null;
        listeningForConfirmation = false;
    }

    /**
     * Maps a tone name to a ToneGenerator tone and plays it for 1000 ms on the music stream, with
     * a new generator for each call. A name not in the list keeps toneType 0.
     */
    protected void startTone(String toneName) {
        int toneType = 0;
        if(toneName.equals("beep")) toneType = ToneGenerator.TONE_PROP_BEEP;
        else if(toneName.equals("beep_beep_beep")) toneType = ToneGenerator.TONE_CDMA_CONFIRM;
        else if(toneName.equals("long_beep")) toneType = ToneGenerator.TONE_CDMA_ABBR_ALERT;
        else if(toneName.equals("doodly_doo")) toneType = ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE;
        else if(toneName.equals("chirp_chirp_chirp")) toneType = ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD;
        else if(toneName.equals("dialtone")) toneType = ToneGenerator.TONE_SUP_RINGTONE;
        else if(toneName.equals("confirm")) toneType = ToneGenerator.TONE_SUP_CONFIRM;
        else if(toneName.equals("error")) toneType = ToneGenerator.TONE_SUP_ERROR;
        int volume = 500;
        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, volume);
        int durationInMs = 1000;
        toneG.startTone(toneType, durationInMs);

    }

    @Override
    public void onBeginningOfSpeech() {

    }

    /**
     * End of speech and recognizer errors stop listening only if it was on; stopping freezes the
     * recognised text into the prefix.
     */
    @Override
    public void onEndOfSpeech() {
        if (listening) {
            listening = false;
            stopListeningForCommands();
        }
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onError(int errorCode) {
        if (listening) {
            listening = false;
            stopListeningForCommands();
        }
    }

    /**
     * Final and partial results take the same path, so each newer result replaces
     * currentTranscription and restarts the debounce.
     */
    @Override
    public void onResults(Bundle results) {
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        Log.d(TAG, "matches = " + matches);
        reportRecognition(matches);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        Log.d(TAG, "matches = " + matches);
        reportRecognition(matches);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    /**
     * Takes the top match, or an empty string, lower-cases it, and treats it as the newest part of
     * the transcript. The cut point moves to the end of the full transcript, and command parsing
     * waits 250 ms; if another result comes first, the timer is cancelled and only the newer
     * transcript is parsed.
     */
    private void reportRecognition(ArrayList<String> matches) {

        String text = "";
        if (matches != null) {
            if (matches.size() > 0) {
                text = matches.get(0);
            }
        }
        currentTranscription = "" + text;
        currentTranscription = currentTranscription.toLowerCase();

        // Example: prefix "milk" and match "Eggs Add" give "milk eggs add", with the cut point at
        // 13.
        String fullCommand = getFullCommand();
        editTranscriptionIndex = fullCommand.length();

        if (this.processInstructionsTimer != null) {
            this.processInstructionsTimer.cancel();
        }
        this.processInstructionsTimer = new Timer();
        // The timer fires on its own thread, so the parse is handed to the UI thread; fullCommand
        // is the value captured when this result arrived.
        this.processInstructionsTimer.schedule(new TimerTask() {

            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        investigateForCommands(fullCommand);
                    }
                });
            }
        },250); // short delay to wait for more results before acting on them

        // The text ends up inside a single-quoted JavaScript string, so quotes are escaped there
        // only, not in the text the commands use.
        String td = "<p>" + fullCommand.replace("'", "\\'") + "</p>";
        mWebView.evaluateJavascript("setTranscriptionString('" + td + "')", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d(NativeListItActivity.TAG, "setListItData = " + s);
            }
        });
    }

    /**
     * Shows an empty paragraph, holding a single space, in the page's transcript area.
     */
    private void clearTranscriptionDisplay() {
        String td = "<p>" + " " + "</p>";
        mWebView.evaluateJavascript("setTranscriptionString('" + td + "')", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d(NativeListItActivity.TAG, "setListItData = " + s);
            }
        });
    }

    /**
     * Checks the transcript in a fixed order: a trailing add (or the shorter ' ad'), a trailing
     * delete, a trailing clear, 'read list' anywhere, then yes or no, but only while awaiting
     * confirmation. If nothing matches, the transcript is left to grow with the next result.
     */
    private void investigateForCommands(String fullCommand) {
        if (fullCommand.endsWith(" add") || fullCommand.endsWith(" ad")) {
            // Example: "bread ad" and "bread add" both cut at the last " ad", index 5, giving
            // "bread". Add then restarts listening, while delete and clear do not.
            int stopIndex = fullCommand.lastIndexOf(" ad");
            String item = fullCommand.substring(0,stopIndex);
            Log.d(TAG,"add item = " + item);
            addItemCommand(item);
            resetRuntimeVariables();
            clearTranscriptionDisplay();
            startListeningForCommands();
        } else if (fullCommand.endsWith(" delete")) {
            int stopIndex = fullCommand.lastIndexOf(" delete");
            String item = fullCommand.substring(0,stopIndex);
            Log.d(TAG,"delete item = " + item);
            deleteItemCommand(item);
            resetRuntimeVariables();
            clearTranscriptionDisplay();
        } else if (fullCommand.endsWith(" clear")) {
            resetRuntimeVariables();
            clearTranscriptionDisplay();
        } else if (fullCommand.contains("read list")) {
            // Reading speaks each row that has the key column: first the key title and value, then
            // each other column in the row's key order, with blank values read as 'no value'.
            // Example: {"Item":"milk","Qty":""} adds ' Item milk.  Qty no value. '.
            String key = getItemKey();
            JSONArray data;
            try {
                data = new JSONArray(this.currentData.toString());
            } catch (JSONException e) {
                data = new JSONArray();
            }
            String speech = "Reading list. ";
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject row = data.getJSONObject(i);
                    if (row.has(key)) {
                        String rowKey = row.getString(key);
                        speech += " " + key + " " + rowKey + ". ";
                        Iterator<String> it = row.keys();
                        while (it.hasNext()) {
                            String k = it.next();
                            try {
                                String rowValue = row.getString(k);
                                if (!k.equalsIgnoreCase(key)) {
                                    if (rowValue.trim().length() == 0) {
                                        rowValue = "no value";
                                    }
                                    speech += " " + k + " " + rowValue + ". ";
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech.speak(speech, TextToSpeech.QUEUE_FLUSH, null, "com.apppoweredby.listit.readlist");
            } else {
                textToSpeech.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
            }
            resetRuntimeVariables();
            clearTranscriptionDisplay();

        } else if (listeningForConfirmation) {
            // A transcript containing "yes" runs the pending add or delete; otherwise one
            // containing "no" drops it. Either answer restarts listening and leaves confirmation
            // mode, while neither keeps it waiting.
            if (fullCommand.toLowerCase().contains("yes")) {
                if (currentConfirmationAction != null) {
                    if (currentConfirmationAction.command != null) {
                        if (currentConfirmationAction.command.equalsIgnoreCase("add item")) {
                            addItemCommand(currentConfirmationAction.itemKey);
                        } else if (currentConfirmationAction.command.equalsIgnoreCase("delete item")) {
                            deleteItemCommand(currentConfirmationAction.itemKey);
                        }
                    }
                }
                startListeningForCommands();
                currentConfirmationAction = null;
                listeningForConfirmation = false;
            } else if (fullCommand.toLowerCase().contains("no")) {
                startListeningForCommands();
                currentConfirmationAction = null;
                listeningForConfirmation = false;
            }
        }
    }

    /**
     * Before starting, a pending pan cut is applied: the prefix is cut at the last occurrence of
     * the deleted tail, and the current recognition is discarded. Example: "milk eggs bread" cut
     * after "milk eggs" leaves the tail " bread", so the prefix becomes "milk eggs". If the tail
     * is not found, the prefix stays as it is, but the tail and current text are still cleared.
     */
    private void startListeningForCommands() {
        Log.d("START VARIABLES 1", " pre:" + prefixTranscription + "  suf: " + currentTranscription);
        String fullCommand = getFullCommand();
        if (prefixDeletedTranscription.length() > 0) {
            Integer startIndex = fullCommand.lastIndexOf(prefixDeletedTranscription);
            if (startIndex >= 0) {
             prefixTranscription = fullCommand.substring(0,startIndex);
            }
            prefixDeletedTranscription = "";
            currentTranscription = "";
        }
        listening = true;
        speechRecognizer.startListening(recognizerIntent);
        final GradientDrawable drawable = (GradientDrawable) micBtn.getBackground();
        // Another update listener is added on every start; stopListeningForCommands removes them
        // all.
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                drawable.setColor((int) animator.getAnimatedValue());
            }

        });

        // A one-second red-to-black fade that reverses and repeats until stopped.
        valueAnimator.setDuration(1000);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.start();
        Log.d("START VARIABLES 2", " pre:" + prefixTranscription + "  suf: " + currentTranscription);
    }

    /**
     * Stops the recognizer and the pulse, and freezes the whole transcript into the prefix so that
     * the next session's text is appended after it.
     */
    private void stopListeningForCommands() {
        Log.d("STOP VARIABLES 1", " pre:" + prefixTranscription + "  suf: " + currentTranscription);
        listening = false;
        speechRecognizer.stopListening();
        valueAnimator.removeAllUpdateListeners();
        // Listeners are removed before end() so the jump to the final colour is not drawn; grey is
        // then set as the idle colour.
        valueAnimator.end();
        GradientDrawable drawable = (GradientDrawable) micBtn.getBackground();
        drawable.setColor(Color.GRAY);
        String fullCommand = getFullCommand();
        setPrefixTranscription(fullCommand);
        currentTranscription = "";
        Log.d("STOP VARIABLES 2", " pre:" + prefixTranscription + "  suf: " + currentTranscription);
    }

    /**
     * Joins prefix and current recognition with one space, only when both are non-empty and the
     * prefix does not already end in a space. So "milk" and "eggs" give "milk eggs", "milk " and
     * "eggs" give "milk eggs", and "milk" and "" give "milk".
     */
    private String getFullCommand() {
        Log.d("Command VARIABLES", " pre:" + prefixTranscription + "  suf: " + currentTranscription);
        String fullCommand = "";
        if (prefixTranscription != null) {
            fullCommand += prefixTranscription;
        }

        if (fullCommand.length() > 0 && !fullCommand.endsWith(" ") && currentTranscription.length() > 0) {
            fullCommand += " ";
        }
        fullCommand += currentTranscription;
        return fullCommand;
    }

    private void setPrefixTranscription(String text) {
        prefixTranscription = text;
    }

    /**
     * Clears the transcript and cut point but not prefixDeletedTranscription, which is cleared
     * where the cut gets applied.
     */
    private void resetRuntimeVariables() {
        prefixTranscription = "";
        currentTranscription = "";
        editTranscriptionIndex = 0;
    }

    /**
     * Moves the transcript cut point one character per step, rate-limited by pan speed. The
     * minimum gap is 500 ms divided by the pan distance, so distance 10 allows a step every 50 ms
     * and distance 2 every 250 ms. Distances under 1, and calls before lastEditDate is set, do
     * nothing.
     */
    private void editCurrentCommandWithDistance(float distance) {
        if (lastEditDate == null) {
            return;
        }
        if (Math.abs(distance) < 1) {
            return;
        }
        float minIntervalMs = (500 / Math.abs(distance));
        Date currentDate = new Date();
        long timeSinceLastEditInMills = currentDate.getTime() - lastEditDate.getTime();
        if (timeSinceLastEditInMills > minIntervalMs) { // time to update the data
            Log.d("Pan","UPDATE!");
            String fullCommand = getFullCommand();
            lastEditDate = currentDate;
            // A positive distance moves the cut point toward the start, clamped at 0. The text
            // after it is stored as the tail to delete and shown faded after a scissors mark, with
            // each of its spaces highlighted so removed spaces are visible.
            if (distance > 0) { // LEFT
                Log.d("Pan","LEFT!");
                editTranscriptionIndex = editTranscriptionIndex -1;
                if (editTranscriptionIndex < 0) {
                    editTranscriptionIndex = 0;
                }
                Log.d("Pan","editTranscriptionIndex = " + editTranscriptionIndex);
                String start = fullCommand.substring(0,editTranscriptionIndex);
                Log.d("Pan","start = " + start);
                String end = fullCommand.substring(editTranscriptionIndex, fullCommand.length());
                Log.d("Pan","end = " + end);

                prefixDeletedTranscription = "" + end;

                end = end.replace(" ","<mark> </mark>");

                String td = "<p>" + start.replace("'", "\\'") + "<sup>\u2702</sup>" +
                        "<span style=\"color:rgba(128, 128, 128, 0.5); font-size: 70%\">" + end.replace("'", "\\'") +
                        "</span>" + "</p>";
                mWebView.evaluateJavascript("setTranscriptionString('" + td + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            } else if (distance < 0) { // RIGHT
                // A negative distance moves the cut point toward the end, clamped at the
                // transcript length; at the end the tail is empty and no cut is pending.
                Log.d("Pan","RIGHT!");
                editTranscriptionIndex = editTranscriptionIndex + 1;
                if (editTranscriptionIndex > fullCommand.length()) {
                    editTranscriptionIndex = fullCommand.length();
                }
                Log.d("Pan","editTranscriptionIndex = " + editTranscriptionIndex);
                String start = fullCommand.substring(0,editTranscriptionIndex);
                Log.d("Pan","start = " + start);
                String end = fullCommand.substring(editTranscriptionIndex, fullCommand.length());
                Log.d("Pan","end = " + end);

                prefixDeletedTranscription = "" + end;

                end = end.replace(" ","<mark> </mark>");

                String td = "<p>" + start.replace("'", "\\'")
                        + "<sup>\u2702</sup>" +
                        "<span style=\"color:rgba(128, 128, 128, 0.5); font-size: 70%\">" + end.replace("'", "\\'")
                        + "</span>" + "</p>";
                mWebView.evaluateJavascript("setTranscriptionString('" + td + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        }

    }

    /**
     * Intercepts page navigations: phone links, custom screens, command URLs from the list page,
     * external and file links, and links followed while offline.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String fullUrlStr) {

            Log.d(TAG, "shouldOverrideUrlLoading url = " + fullUrlStr);

            // for tel links
            if (fullUrlStr.contains("tel:")) {
                // Any URL containing 'tel:' opens the dialer with that whole URL.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(fullUrlStr));
                startActivity(intent);
                return true;
            } else if (fullUrlStr.contains("/xxcustomscreenxx")) {
                AppConfig.Instance(mContext).handleCustomScreenUrlNavigation(fullUrlStr);
                return true;
            } else {
                // find current transcript
                // if there is a deleted part then adjust for it
                String fullTranscription = getFullCommand();
                // Command URLs use the transcript minus any pending pan tail, cut at the tail's
                // last occurrence. The tail marker is cleared here for every other URL too, while
                // prefixTranscription itself is left unchanged.
                if (prefixDeletedTranscription.length() > 0) {
                    Integer startIndex = fullTranscription.lastIndexOf(prefixDeletedTranscription);
                    if (startIndex >= 0) {
                        fullTranscription = fullTranscription.substring(0,startIndex);
                    }
                    prefixDeletedTranscription = "";
                }
                // Add, delete and clear mirror the spoken commands; add and clear restart
                // listening, delete does not. An empty transcript makes add and delete do nothing,
                // but the URL is still consumed.
                if (fullUrlStr.contains("/xxaddcurrenttranscriptionxx")) {
                    Log.d(TAG, "xxaddcurrenttranscriptionxx detected");
                    if (fullTranscription.length() > 0) {
                        addItemCommand(fullTranscription);
                        resetRuntimeVariables();
                        clearTranscriptionDisplay();
                        startListeningForCommands();
                    }
                    return true;
                } else if (fullUrlStr.contains("/xxdeletecurrenttranscriptionxx")) {
                    Log.d(TAG, "xxdeletecurrenttranscriptionxx detected");
                    if (fullTranscription.length() > 0) {
                        deleteItemCommand(fullTranscription);
                        resetRuntimeVariables();
                        clearTranscriptionDisplay();
                    }
                    return true;
                } else if (fullUrlStr.contains("/xxclearcurrenttranscriptionxx")) {
                    Log.d(TAG, "xxclearcurrenttranscriptionxx detected");
                    resetRuntimeVariables();
                    clearTranscriptionDisplay();
                    startListeningForCommands();
                    return true;
                } else if (fullUrlStr.contains("/xxxrequestlistitdataxxx")) {
                    // The page asks for its data with this URL, and the headers and rows are
                    // pushed back through setCurrentData.
                    Log.d(TAG, "xxxrequestlistitdataxxx detected");
                    setCurrentData();
                    return true;
                } else if (fullUrlStr.contains("/xxxtablerowselectedxxx")) {
                    // The row parameter is 1-based here: row=1 selects index 0, and 0, negative or
                    // non-numeric values are ignored. The selection is only logged.
                    Log.d(TAG, "xxxtablerowselectedxxx detected");
                    Uri myUri = Uri.parse(fullUrlStr);
                    String dataString = myUri.getQueryParameter("row");
                    if (dataString == null) {
                        dataString = "";
                    }
                    Integer row_index = -1;
                    try {
                        row_index = Integer.valueOf(dataString);
                    } catch (NumberFormatException e) {
                    }
                    if (row_index > 0) {
                        row_index = row_index - 1;
                        if (row_index < currentData.length()) {
                            try {
                                JSONObject row = currentData.getJSONObject(row_index);
                                String key = getItemKey();
                                if (!row.isNull(key)) {
                                    String value = row.getString(key);
                                    String finalMessage = "Selected item named '" + value + "'";
                                    Log.d(TAG, "" + finalMessage);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                    return true;
                } else if (fullUrlStr.contains("/xxdeletelistitrowxx")) {
                    // The row parameter here is 0-based, so row=0 is the first row. The dialog
                    // shows the row's key value; DELETE, on the negative button, removes the first
                    // row with that key value ignoring case, and CLOSE does nothing.
                    Log.d(TAG, "xxdeletelistitrowxx detected");
                    Uri myUri = Uri.parse(fullUrlStr);
                    String dataString = myUri.getQueryParameter("row");
                    if (dataString == null) {
                        dataString = "";
                    }
                    Integer row_index = -1;
                    try {
                        row_index = Integer.valueOf(dataString);
                    } catch (NumberFormatException e) {
                    }
                    if (row_index >= 0) {
                        if (row_index < currentData.length()) {
                            try {
                                JSONObject row = currentData.getJSONObject(row_index);
                                String key = getItemKey();
                                if (!row.isNull(key)) {
                                    String value = row.getString(key);
                                    String finalMessage = "Delete item named '" + value + "'";

                                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                                    alert.setMessage(finalMessage);
                                    alert.setTitle("Delete Item");

                                    alert.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    });

                                    alert.setNegativeButton("DELETE", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            deleteItemCommand(value);
                                        }
                                    });
                                    alert.show();
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                    return true;
                } else if (fullUrlStr.contains("xxexternalcatchmexx")) {
                    // Removing the marker leaves the link, which then opens in an outside app.
                    String cleanUrl = fullUrlStr.replace("xxexternalcatchmexx","");
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(cleanUrl));
                    startActivity(intent);
                    return true;
                } else {
                    // Links to documents and images with a listed extension open through an app
                    // chooser instead of the WebView.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(fullUrlStr);
                    if (extension.length() > 0) {
                        Log.d(TAG, "extension = " + extension);
                        if (extension.equalsIgnoreCase("pdf") || extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("xlsx") || extension.equalsIgnoreCase("docx") ||
                                extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("jpeg")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(fullUrlStr), MimeTypeMap.getSingleton().getMimeTypeFromExtension('.' + extension));
                            Intent chooser = Intent.createChooser(intent, "Open with");
                            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivity(chooser);
                            return true;
                        }
                    }


                    String domainName = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();

                    // Exact host comparison, so any other host, a subdomain included, or none
                    // (mailto:) counts as external.
                    String host = Uri.parse(fullUrlStr).getHost();
                    boolean isExternalLink = host == null || !host.equals(domainName);

                    // Only same-host links containing '?preview' count as previews; they are
                    // handed to an outside app.
                    boolean isPreview = false;
                    if (!isExternalLink) {
                        if (fullUrlStr.contains("?preview")) {
                            isPreview = true;
                        }
                    }

                    // Online, every other link loads inside the WebView by returning false.
                    // Offline, the link becomes the single shared pending action, replacing any
                    // earlier one, and the navigation is blocked.
                    if (isConnected(mContext)) {
                        if (!isExternalLink && isPreview) {
                            Log.d(TAG,"IS A PREVIEW");
                            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(fullUrlStr));
                            startActivity(intent);
                            return true;
                        }

                        return false;
                   } else {
                       // save the current action
                       PendingAction pendingAction = new PendingAction();
                       pendingAction.isAnExternalLink = isExternalLink;
                       pendingAction.fullUrlStr = fullUrlStr;
                       UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(pendingAction);
                       return true;
                   }
                }
            }
        }

        /**
         * When a page finishes, a saved pending action is replayed if the device is online again:
         * outside links open in another app, and same-host links load here. It is cleared only
         * once replayed, so while offline it waits for a later page load.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            CookieManager.getInstance().getCookie(url);

            NativeListItActivity.this.mSpinner.setVisibility(View.INVISIBLE);

            PendingAction pendingAction = UserSingleton.Instance(mContext.getApplicationContext()).getPendingAction();
            if (pendingAction != null) {
                if (isConnected(mContext)) {
                    if (pendingAction.isAnExternalLink) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingAction.fullUrlStr));
                        startActivity(intent);
                        UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(null);
                    } else {
                        mWebView.loadUrl(pendingAction.fullUrlStr);
                        UserSingleton.Instance(mContext.getApplicationContext()).setPendingAction(null);
                    }
                }
            }


        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG,"onPageStarted url = " + url);
            CookieManager.getInstance().getCookie(url);

            // The native spinner shows on page start only when the config enables it;
            // onPageFinished hides it.
            if (AppConfig.Instance(mContext).isApp_WebViewsUseNativeSpinners()) {
                NativeListItActivity.this.mSpinner.setVisibility(View.VISIBLE);
            }
            String domainName = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
            String host = Uri.parse(url).getHost();
            boolean isExternalLink = host == null || !host.equals(domainName);

        }


        /**
         * Defers to the base WebViewClient, which cancels a load that hits an SSL error.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view,handler,error);
        }

    }



}
