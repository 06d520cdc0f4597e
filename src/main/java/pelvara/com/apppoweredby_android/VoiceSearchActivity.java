/*
 * Screen that answers Google voice search actions and "TRIGGER_SHORTCUT" intents. onCreate styles
 * the window, clears cookies, records an analytics screen view and creates a TextToSpeech engine;
 * checkSearchQuery runs only from the engine's init callback, on success or failure, so intent
 * handling always waits for the engine. checkSearchQuery either matches the spoken query against
 * configured key phrases or looks up a shortcut by identifier, then starts a TriggerTask through
 * trigger or hands the phrase to AppConfig, and falls back to the splash screen when nothing
 * handled it. trigger reports the result by speech when voice is requested and the engine is
 * ready, otherwise in a dialog; spoken replies carry utterance ids that the progress listener uses
 * to return to the splash screen once speech ends or fails.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceSearchActivity extends PelvaRaActivity {

    private Context mContext;
    private TextToSpeech textToSpeech;
    /**
     * Set true only after a successful engine init; trigger's result handler reads it to choose
     * between speaking and showing a dialog.
     */
    private boolean speechReady;
    private static String TAG = "VoiceSearch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppConfig.Instance(this).getApp_SplashBackgroundColor());

            int flags = window.getDecorView().getSystemUiVisibility();
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR gives dark status icons, so the "light status style"
            // setting clears it to keep light icons and sets it otherwise.
            if(AppConfig.Instance(this).isApp_SplashUseLightStatusStyle()){
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }else{
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }

            window.getDecorView().setSystemUiVisibility(flags);

        }else{
            setTheme(R.style.AppThemeOldFull);
        }

        // The layout must be set before findViewById below can find the root view to style.
        setContentView(R.layout.base_activity_voicesearch);
        mContext = this;

        // A fresh in-memory default CookieHandler plus removing all WebView cookies means each
        // launch of this screen starts without stored cookies.
        CookieHandler.setDefault( new CookieManager() );
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        mContext.getSharedPreferences("com.pelvara.quickcheck_android.SharedPrefs", Context.MODE_PRIVATE);
        AppConfig.Instance(this).styleVoiceSearchScreen(this.findViewById(R.id.activity_voicesearch), this);
        //Check user state
        UserSingleton mUserSingleton = UserSingleton.Instance(getApplicationContext());


        //Google analytics
        if(AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()){
            Tracker mTracker;
            Application_PoweredBy application = (Application_PoweredBy) getApplication();
            mTracker = application.getDefaultTracker();
            if(mTracker != null){
                mTracker.setScreenName("VoiceSearchAndShortcuts - Android");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }


        speechReady = false;
        // The callback fires once the engine is bound; the default locale is applied only on
        // success, but checkSearchQuery is called either way.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int initStatus) {

                if (initStatus != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.getDefault());
                    speechReady = true;
                }

                checkSearchQuery();
            }
        });

        // Only the API 21+ speak calls in trigger pass the utterance ids checked below.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                Log.d(TAG,"STARTED VOICE REPLY "+ utteranceId);
            }

            @Override
            public void onDone(String utteranceId) {
                Log.d(TAG,"DONE VOICE REPLY "+ utteranceId);
                // Both a failed and a successful spoken reply end by restarting the splash screen
                // in a cleared task.
                if(utteranceId.equalsIgnoreCase("com.apppoweredby.failed")){
                    // Go to the main screen
                    Intent mainIntent = new Intent(VoiceSearchActivity.this, SplashActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    VoiceSearchActivity.this.startActivity(mainIntent);
                }else if(utteranceId.equalsIgnoreCase("com.apppoweredby.success")){
                    // Go to the main screen
                    Intent mainIntent = new Intent(VoiceSearchActivity.this, SplashActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    VoiceSearchActivity.this.startActivity(mainIntent);
                }
            }

            @Override
            public void onError(String utteranceId) {
                Log.d(TAG,"ERROR VOICE REPLY "+ utteranceId);
                // A reply that cannot be spoken leaves the screen the same way as a finished one,
                // so the user is not left here.
                if(utteranceId.equalsIgnoreCase("com.apppoweredby.failed")){
                    // Go to the main screen
                    Intent mainIntent = new Intent(VoiceSearchActivity.this, SplashActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    VoiceSearchActivity.this.startActivity(mainIntent);
                }else if(utteranceId.equalsIgnoreCase("com.apppoweredby.success")){
                    // Go to the main screen
                    Intent mainIntent = new Intent(VoiceSearchActivity.this, SplashActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    VoiceSearchActivity.this.startActivity(mainIntent);
                }
            }
        });
    }
    private void checkSearchQuery() {


        Intent mIntent = getIntent();
        boolean handled = false;
        // Branch for the Google search action; the spoken text arrives in the "query" extra.
        if(mIntent != null && "com.google.android.gms.actions.SEARCH_ACTION".equals(mIntent.getAction())) {
            String query = mIntent.getStringExtra("query");
            Toast.makeText(mContext, query, Toast.LENGTH_LONG).show();

             Log.d(TAG,"query = "+query);

            Map<String, JSONObject> globalVoice = AppConfig.Instance(mContext).getAllVoiceKeyPhrases();

            // Every configured phrase is visited, but the handled flag lets only the first
            // case-insensitive match act: a query "Open Door" matches the key "open door".
            Iterator it = globalVoice.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                String key = (String) pair.getKey();

                 Log.d(TAG,"phrase = "+key);

                JSONObject data = (JSONObject) pair.getValue();

                Log.d(TAG,"data = "+data);

                if(query.toLowerCase().equalsIgnoreCase(key) && !handled){

                    boolean isTrigger = false;
                    // A phrase whose identifier names a trigger shortcut runs a TriggerTask; any
                    // other phrase, including one without an identifier, goes to
                    // handleVoiceSearchQuery.
                    if (!data.isNull("identifier")) {
                        try {
                            String identifier = data.getString("identifier");

                            // A trigger shortcut with an empty or missing data_url sets isTrigger
                            // but never runs. It is then not passed to handleVoiceSearchQuery, and
                            // handled stays false, so the user falls back to the splash screen.
                            if (AppConfig.Instance(mContext).checkIfShortcutIsATrigger(identifier)) {
                                isTrigger = true;

                                TriggerCredentials tc = new TriggerCredentials();
                                tc.shortcutData = data;
                                // use_voice makes the trigger's result spoken when the engine is
                                // ready, and isAppLoad makes closing its dialog go to the splash
                                // screen.
                                tc.use_voice = true;
                                tc.isAppLoad = true;
                                tc.mContext = mContext;
                                if (!data.isNull("data_url")) {
                                    try {
                                        String murl = data.getString("data_url");
                                        if (murl != null && murl.length() > 0) {
                                            tc.trigger_url = murl;
                                            trigger(tc);
                                            // handled means the task was started; the task's own
                                            // result is reported later by trigger.
                                            handled = true;
                                        }
                                    } catch (JSONException jex) {
                                        // no usable trigger url
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            // unreadable identifier: handled as a plain voice query
                        }
                    }

                    if (!isTrigger) {
                        // Reached only while nothing has handled the query, so this return value
                        // decides whether the fallback below runs.
                        handled = AppConfig.Instance(mContext).handleVoiceSearchQuery(mContext, data);
                    }
                }

            }
        }else if(mIntent != null && mIntent.getAction() != null && mIntent.getAction().equalsIgnoreCase("TRIGGER_SHORTCUT")){
             Log.d(TAG,"**** TRIGGER SHORTCUT *** ");

            if(mIntent.hasExtra("identifier")){
                String identifier = mIntent.getStringExtra("identifier");

                if (identifier != null && identifier.length() > 0) {
                    JSONObject shortcutData = AppConfig.Instance(mContext).getLastShortcutWithIdentifier(identifier);

                    if (shortcutData != null && shortcutData.length() > 0) {
                        TriggerCredentials tc = new TriggerCredentials();
                        tc.shortcutData = shortcutData;
                        tc.use_voice = false;
                        tc.isAppLoad = true;
                        tc.mContext = mContext;

                        if (!shortcutData.isNull("data_url")) {
                            try {
                                String murl = shortcutData.getString("data_url");
                                if (murl != null && murl.length() > 0) {
                                    tc.trigger_url = murl;
                                    trigger(tc);
                                    handled = true;
                                }
                            } catch (JSONException jex) {
                                // no usable trigger url
                            }
                        }
                    }

                }
            }
        }



        // Any intent that no branch handled, including one with another action, shows "NOT
        // SEARCHABLE" and restarts the splash screen in a cleared task.
        if(!handled) {
            Toast.makeText(mContext, "NOT SEARCHABLE", Toast.LENGTH_LONG).show();
            // Go to the main screen
            Intent mainIntent = new Intent(this, SplashActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(mainIntent);
        }

    }

    public void trigger(TriggerCredentials triggerData) {


        // The anonymous subclass only presents the outcome; running the trigger itself is left to
        // TriggerTask.
        TriggerTask mTriggerTask = new TriggerTask() {

            @Override
            protected void onPostExecute(final TriggerResponseResult tReplyResult) {
                // The dialog title defaults to "Trigger" and is replaced by the shortcut's "title"
                // when present and readable.
                String szTitle = "Trigger";

                if(tReplyResult.shortcutData != null){
                    if(!tReplyResult.shortcutData.isNull("title")){
                        try {
                            szTitle = tReplyResult.shortcutData.getString("title");
                        }catch (JSONException jex){
                            szTitle = "Trigger";
                        }
                    }
                }

                final Context activityContext = VoiceSearchActivity.this.mContext;

                // Copied into a final local so the dialog button listeners can decide whether
                // closing the dialog returns to the splash screen.
                final Boolean isAppLoading = tReplyResult.isAppLoad;

                if (tReplyResult.succeeded) {
                     Log.d(TAG,"TRIGGER SUCCEEDED");
                    // Without a working speech engine the reply is shown in the dialog instead.
                    if(tReplyResult.use_voice && speechReady){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The success utterance id makes the progress listener return to the
                            // splash screen once the reply has been spoken.
                            textToSpeech.speak(tReplyResult.message, TextToSpeech.QUEUE_FLUSH, null, "com.apppoweredby.success");
                        }
                        else {
                            textToSpeech.speak(tReplyResult.message, TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                        builder.setTitle(szTitle);

                        builder.setMessage(tReplyResult.message)
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Both callers in checkSearchQuery set isAppLoad, so
                                        // closing the dialog there always restarts the splash
                                        // screen before cancelling it.
                                        if(isAppLoading){
                                            // Go to the main screen
                                            Intent mainIntent = new Intent(activityContext, SplashActivity.class);
                                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            activityContext.startActivity(mainIntent);
                                        }
                                        dialog.cancel();
                                    }
                                });
                        builder.show();
                    }
                } else {
                     Log.d(TAG,"TRIGGER Failed");
                    if(tReplyResult.use_voice && speechReady){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The failed id routes through the same listener, so a spoken failure
                            // also ends on the splash screen.
                            textToSpeech.speak("Something went wrong, please try again", TextToSpeech.QUEUE_FLUSH, null, "com.apppoweredby.failed");
                        }else {
                            textToSpeech.speak("Something went wrong, please try again", TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }else {
                        // Unlike the success dialog, this one is built on the context carried in
                        // the result rather than the activity's own.
                        AlertDialog.Builder builder = new AlertDialog.Builder(tReplyResult.mContext);
                        builder.setTitle(szTitle);

                        builder.setMessage("Something went wrong, please try again")
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if(isAppLoading){
                                            // Go to the main screen
                                            Intent mainIntent = new Intent(activityContext, SplashActivity.class);
                                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            activityContext.startActivity(mainIntent);
                                        }
                                        dialog.cancel();
                                    }
                                });
                        builder.show();
                    }
                }

            }
        };

        // Starts the task with the credentials assembled by checkSearchQuery.
        mTriggerTask.execute(triggerData);
    }

    /**
     * The speech engine is released when the activity is destroyed, as it is created only in
     * onCreate.
     */
    @Override
    public void onDestroy() {
        // stop interrupts any reply still being spoken before shutdown releases the engine.
        if(textToSpeech !=null){
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }
}
