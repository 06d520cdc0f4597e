/*
 * Handles push messages and token refreshes. For a data message, onMessageReceived sets or clears
 * the launcher badge. Unless the message is marked silent, it then posts a system notification
 * through sendNotification and hands the app an in-app dialog, choosing the dialog from which of
 * thread_id, message and link are present. getIntent turns the payload into the activity to open:
 * the target depends on nativeid, recordid and whether saved modules exist in shared preferences.
 * onNewToken stores a new token and, for a logged-in user, re-runs the login through
 * refreshLoginUser so the credentials carry it.
 */
package pelvara.com.apppoweredby_android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


   private static String TAG = "MyFirebaseMessagingS";


   /**
    * Not touched by the methods here.
    */
   private MediaPlayer mp;


   @Override
   public void onMessageReceived(RemoteMessage remoteMessage) {

       Log.d(TAG, "From: " + remoteMessage.getFrom());

       // Check if message contains a data payload.
       if (remoteMessage.getData().size() > 0) {
           Integer __theBadgeCount = 0;
           String __badgeStringValue = "0";
           String __message = "";
           String __link = "";
           String __thread_id = "";
           String __silentPush= "0";


           Log.d(TAG, "Message data payload: " + remoteMessage.getData());

           // A missing key or a null value both leave the badge string at "0".
           if (remoteMessage.getData().containsKey("badge")) {
               __badgeStringValue = remoteMessage.getData().get("badge");
               if(__badgeStringValue == null) {
                   __badgeStringValue = "0";
               }
           }

           try {
               // Parsing examples: "3" gives 3; "abc" fails and falls back to 0.
               __theBadgeCount = Integer.valueOf(__badgeStringValue);
           } catch (NumberFormatException nfe) {
               __theBadgeCount = 0;
           }

           // Zero, negative or unparseable counts all clear the badge, so "-2" behaves like "0".
           if (__theBadgeCount > 0 ) {
               ShortcutBadger.applyCount(this, __theBadgeCount);
           } else {
               ShortcutBadger.removeCount(this);
           }

           // The badge is already updated, so even a silent message changes it.
           if (remoteMessage.getData().containsKey("silent")) {
               __silentPush = remoteMessage.getData().get("silent");
               if(__silentPush == null) {
                   __silentPush = "0";
               }
           }

           if (remoteMessage.getData().containsKey("thread_id")) {
               __thread_id = remoteMessage.getData().get("thread_id");
               if(__thread_id == null) {
                   __thread_id = "";
               }
           }

           String __theTitle = AppConfig.Instance(this).getApp_AlertMainTitle();
           if (remoteMessage.getData().containsKey("title")) {
               __theTitle = remoteMessage.getData().get("title");
               // An empty or null title falls back to the configured alert title; this title is
               // used only for the simple dialog below.
               if(__theTitle == null || __theTitle.length() <= 0) {
                   __theTitle = AppConfig.Instance(this).getApp_AlertMainTitle();
               }
           }

           // Only "1", in any case, counts as silent; any other value, or no key, shows the
           // notification and a possible dialog.
           if(!__silentPush.equalsIgnoreCase("1")) {
               // sendNotification reads the payload again on its own, so the local fields here
               // only drive the dialog choice.
               sendNotification(remoteMessage.getData());

               if (remoteMessage.getData().containsKey("link")) {
                   __link = remoteMessage.getData().get("link");
                   if (__link == null) {
                       __link = "";
                   }
               }
               if (remoteMessage.getData().containsKey("message")) {
                   __message = remoteMessage.getData().get("message");
                   if (__message == null) {
                       __message = "";
                   }
               }
               // Dialog choice: a thread_id with a message uses the message centre dialog. Without
               // a thread_id, a message and a link use the intent dialog, and a message alone uses
               // the simple dialog with the title. No message means no dialog.
               if (__thread_id.length() > 0) {
                   if (__message.length() > 0) {
                       Application_PoweredBy.setDisplayIntentDialogForMessageCentre(__message, getIntent(remoteMessage.getData()), __thread_id);
                   }
               } else {
                   if (__message.length() > 0 && __link.length() > 0) {
                       Application_PoweredBy.setDisplayIntentDialog(__message, getIntent(remoteMessage.getData()));
                   } else {
                       if (__message.length() > 0) {
                           Application_PoweredBy.setDisplaySimpleDialog(__message, __theTitle);
                       }
                   }
               }
           }

       }
   }

   @Override
   public void onNewToken(String newToken) {
       Log.d(TAG, "Refreshed token: " + newToken);
       // The token is saved in two places before any network call, so it is kept even if the login
       // refresh fails.
       new Utils().saveFCMToken(this,newToken);
       UserSingleton.Instance(getApplicationContext()).setFCMToken(newToken);

       if(UserSingleton.Instance(getApplicationContext()).isThereALoggedInUser())   {
           UserCredentials userCredentials =  UserSingleton.Instance(getApplicationContext()).getUserCredentials();
           // Only the token field of the stored credentials is changed before the login is
           // repeated.
           userCredentials.fcmToken = newToken;
           refreshLoginUser(userCredentials);
       }
   }


   private void sendNotification(Map<String, String> theData) {

       String __GENERAL_CHANNEL_ID = AppConfig.Instance(this).getApp_NotificationChannelGeneralID();
       String __GENERAL_CHANNEL_NAME = AppConfig.Instance(this).getApp_NotificationChannelGeneralName();

       // Android 8.0 and later require a channel for notifications, so it is registered before the
       // notification is built; on older versions the channel id is passed but unused.
       if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           NotificationChannel channel = new NotificationChannel(__GENERAL_CHANNEL_ID, __GENERAL_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
           channel.setLightColor(Color.BLUE);
           channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
           NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
           manager.createNotificationChannel(channel);
       }

       String __message = "";
       String __linkPush = "";
       String __recordID = "";
       String __nativeId = "";
       String __domain = "";
       String __doFlush = "false";
       String __doRefresh = "false";
       String __thread_id = "";
       String __title = "";

       if (theData.containsKey("message")) {
           __message = theData.get("message");
       }
       if (theData.containsKey("link")) {
           __linkPush = theData.get("link");
       }
       if (theData.containsKey("recordid")) {
           __recordID = theData.get("recordid");
       }
       if (theData.containsKey("nativeid")) {
           __nativeId = theData.get("nativeid");
       }
       // Only thread_id, doFlush, doRefresh and title have null values replaced; the other fields
       // take whatever the map holds.
       if (theData.containsKey("thread_id")) {
           __thread_id = theData.get("thread_id");
           if(__thread_id == null) {
               __thread_id = "";
           }
       }
       if (theData.containsKey("domain")) {
           __domain = theData.get("domain");
       }
       Log.d(TAG, "linkPush = " + __linkPush);
       if (theData.containsKey("doFlush")) {
           __doFlush = theData.get("doFlush");
           if(__doFlush == null) {
               __doFlush = "false";
           }
       }
       if (theData.containsKey("doRefresh")) {
           __doRefresh = theData.get("doRefresh");
           if(__doRefresh == null) {
               __doRefresh = "false";
           }
       }
       // A missing, null or empty title all lead to the configured alert title.
       if (theData.containsKey("title")) {
           __title = theData.get("title");
           if(__title == null || __title.length() <= 0) {
               __title = AppConfig.Instance(this).getApp_AlertMainTitle() ;
           }
       }
       else {
           __title = AppConfig.Instance(this).getApp_AlertMainTitle() ;
       }


       if (__doFlush.equalsIgnoreCase("true")) {
       }

       if (__doRefresh.equalsIgnoreCase("true")) {
       }

       // Keeps only the low 32 bits of the current millisecond time, so the request code varies
       // from one notification to the next.
       int requestCode = Long.valueOf(new Date().getTime()).intValue();
       NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, __GENERAL_CHANNEL_ID)
               .setSmallIcon(R.mipmap.notification_icon_small)
               .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorNotification))
               .setContentTitle(__title)
               .setContentText(__message)
               .setCategory(Notification.CATEGORY_MESSAGE)
               .setChannelId(__GENERAL_CHANNEL_ID)
               .setAutoCancel(true);

       NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
               .bigText(__message);

       notificationBuilder.setStyle(bigTextStyle);

       // Message centre threads use the default sound, everything else the app's own sound
       if(__thread_id.length() == 0) {
           notificationBuilder.setSound(Uri.parse("android.resource://" + this.getApplicationContext().getPackageName() + "/" + R.raw.chink));
       }
       else {
           notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
       }

       // Thread messages are also announced inside the app through a local broadcast carrying the
       // thread id, before the notification is posted.
       if (__thread_id.length() > 0 ) {
           Intent intent = new Intent ("firebase_notification_broadcast");
           intent.putExtra("action","new_message_for_thread");
           intent.putExtra ("thread_id",__thread_id);
           LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
       }

       // The notification always opens SplashActivity with the raw payload values as string
       // extras; the thread id goes under "threadid", not "thread_id".
       Intent notificationReceiverIntent = new Intent(this, SplashActivity.class);
       notificationReceiverIntent.putExtra("message",__message);
       notificationReceiverIntent.putExtra("link",__linkPush);
       notificationReceiverIntent.putExtra("recordid",__recordID);
       notificationReceiverIntent.putExtra("nativePush",__nativeId);
       notificationReceiverIntent.putExtra("domain",__domain);
       notificationReceiverIntent.putExtra("doFlush",__doFlush);
       notificationReceiverIntent.putExtra("doRefresh",__doRefresh);
       notificationReceiverIntent.putExtra("threadid",__thread_id);
       notificationReceiverIntent.putExtra("title",__title);


       TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
       stackBuilder.addNextIntent(notificationReceiverIntent);
       // FLAG_ONE_SHOT lets this PendingIntent be used once only.
       PendingIntent notificationReceiverPendingIntent = PendingIntent.getActivity(this, requestCode, notificationReceiverIntent, PendingIntent.FLAG_ONE_SHOT);
       notificationBuilder.setContentIntent(notificationReceiverPendingIntent);

       Log.d(TAG,"ABOUT TO SEND NOTIFICATION!!!!");
       NotificationManager notificationManager =
               (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
       try {
           // A fixed id means each new notification from this service replaces the one shown
           // before.
           notificationManager.notify(NotificationAppUtils.NOTIFICATION_ID_FIREBASE_ID, notificationBuilder.build());
       }
       catch( NullPointerException e) {
           Log.d(TAG,"NULL ON NOTIFY!!!!");
       }


}


   /**
    * Get an intent for firebase notification given the data received.
    * @param theData
    * @return
    */
   private Intent getIntent(Map<String, String> theData ) {
       String __link = "";
       String __linkPush = "";
       String __recordID = "";
       String __domain = "";
       String __doFlush = "false";
       String __doRefresh = "false";
       String __thread_id = "";


       if (theData.containsKey("link")) {
           // __link keeps the raw link for the message targets; __linkPush may gain a host prefix
           // below and is used for the other targets.
           __linkPush = theData.get("link");
           __link = theData.get("link");
       }
       if (theData.containsKey("recordid")) {
           __recordID = theData.get("recordid");
           if(__recordID == null) {
               __recordID = "";
           }
       }

       int __nativeValue = 0;
       if (theData.containsKey("nativeid")) {
           String __natVal = theData.get("nativeid");
           try {
               // A missing or non-numeric nativeid leaves 0.
               __nativeValue = Integer.valueOf(__natVal);
           } catch (NumberFormatException e) {
               __nativeValue  = 0;
           }
       }
       if (theData.containsKey("domain")) {
           __domain = theData.get("domain");
           // With both parts present the link becomes the API prefix, then the domain, a slash and
           // the link: domain "shop" and link "page" give prefix + "shop/page".
           if(__linkPush.length() > 0 && __domain.length() > 0)  {
               __linkPush = AppConfig.Instance(this).getApp_APIHttpString()  + __domain + "/" + __linkPush  ;
           }
       }
       Log.d(TAG, "linkPush = " + __linkPush);
       if (theData.containsKey("doFlush")) {
           __doFlush = theData.get("doFlush");
       }
       if (theData.containsKey("doRefresh")) {
           __doRefresh = theData.get("doRefresh");
       }

       // doFlush "true" wins whatever doRefresh holds. With doFlush not true, doRefresh "true"
       // gives "doRefresh", and anything else gives "doNothing". Both checks ignore case.
       String __doAction = "doFlush";
       if (!__doFlush.equalsIgnoreCase("true")) {
           if (__doRefresh.equalsIgnoreCase("true")) {
               __doAction = "doRefresh";
           } else {
               __doAction = "doNothing";
           }
       }

       if (theData.containsKey("thread_id")) {
           __thread_id = theData.get("thread_id");
           if(__thread_id == null) {
               __thread_id = "";
           }
       }

       Boolean __needsLogin = true;
       Intent theIntent;
       SharedPreferences pref = getSharedPreferences("com.pelvara.quickcheck_android.SharedPrefs", Context.MODE_PRIVATE);

       // The presence of saved modules is taken as the sign that no login is needed; every native
       // route below requires it.
       if (pref.contains("modules_save_key") ) {
           __needsLogin = false;
       }

       theIntent = new Intent(this, SplashActivity.class);
       // Need to detect if Message Centre or Location List

       if ((!__needsLogin) &&( __nativeValue == AppConfig.Instance(this).getApp_NativeMessageCode()) ) {
           theIntent = new Intent(this, MainActivity.class);
           theIntent.putExtra("ModuleName", "");
           theIntent.putExtra("ModuleSchemaLink", __link);
           theIntent.putExtra("PushAction", __doAction);
           theIntent.putExtra("nativePush", __nativeValue);
           theIntent.putExtra("domainPush", __domain);
           theIntent.putExtra("threadid", __thread_id);

           // Opening MainActivity clears the existing task so it starts fresh from the
           // notification.
           theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                           Intent.FLAG_ACTIVITY_NEW_TASK);
           theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

       }
       else {

           if ((!__needsLogin) &&( __nativeValue == AppConfig.Instance(this).getApp_NativeMessageCentreCode()) ) {
               theIntent = new Intent(this, NativeMessageCentreActivity.class);
               theIntent.putExtra("ModuleName", "");
               theIntent.putExtra("ModuleSchemaLink", __link);
               theIntent.putExtra("PushAction", __doAction);
               theIntent.putExtra("nativePush", __nativeValue);
               theIntent.putExtra("domainPush", __domain);
               theIntent.putExtra("threadid", __thread_id);

               theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           } else {

               if ((!__needsLogin) && (__nativeValue == AppConfig.Instance(this).getApp_NativeLocationCode())) {
                   if (__recordID.length() > 0) {
                       Log.d(TAG, "SETTING LocationListDetailActivity AS ACTIVITY TO ENTER");
                       theIntent = new Intent(this, LocationListDetailActivity.class);
                       theIntent.putExtra("ModuleName", "");
                       theIntent.putExtra("ModuleSchemaLink", __linkPush);
                       Long __linkerId = 0L;
                       try {
                           // A non-numeric recordid is sent as LinkerID 0 rather than failing.
                           __linkerId = Long.valueOf(__recordID);
                       } catch (NumberFormatException e) {
                           __linkerId = 0L;
                       }
                       theIntent.putExtra("LinkerID", __linkerId);
                       theIntent.putExtra("PushAction", __doAction);

                   } else {
                       theIntent = new Intent(this, LocationListActivity.class);
                       theIntent.putExtra("ModuleName", "");
                       theIntent.putExtra("ModuleSchemaLink", __linkPush);
                       theIntent.putExtra("PushAction", __doAction);
                   }
               } else {

                   if ((!__needsLogin) &&( (__nativeValue == AppConfig.Instance(this).getApp_NativeListCode()) )) {
                       if (__recordID.length() > 0) {
                           theIntent = new Intent(this, NativeListDetailActivity.class);
                           theIntent.putExtra("ModuleName", "");
                           theIntent.putExtra("ModuleSchemaLink", __linkPush);
                           Long __linkerId = 0L;
                           try {
                               __linkerId = Long.valueOf(__recordID);
                           } catch (NumberFormatException e) {
                               __linkerId = 0L;
                           }
                           theIntent.putExtra("LinkerID", __linkerId);
                           theIntent.putExtra("PushAction", __doAction);
                       } else {
                           theIntent = new Intent(this, NativeListActivity.class);
                           theIntent.putExtra("ModuleName", "");
                           theIntent.putExtra("ModuleSchemaLink", __linkPush);
                           theIntent.putExtra("PushAction", __doAction);
                       }
                   } else {
                       // Without saved modules, a recordid sends the user to login first, carrying
                       // the link, id and action along.
                       if ((__needsLogin) && (__recordID.length() > 0)) {
                           theIntent = new Intent(this, LoginActivity.class);
                           theIntent.putExtra("ModuleName", "");
                           theIntent.putExtra("ModuleSchemaLink", __linkPush);
                           Long __linkerId = 0L;
                           try {
                               __linkerId = Long.valueOf(__recordID);
                           } catch (NumberFormatException e) {
                               __linkerId = 0L;
                           }
                           theIntent.putExtra("LinkerID", __linkerId);
                           theIntent.putExtra("PushAction", __doAction);
                       } else {
                           // The SplashActivity intent created above is kept and only gets the
                           // link and action.
                           theIntent.putExtra("ModuleName", "");
                           theIntent.putExtra("ModuleSchemaLink", __linkPush);
                           theIntent.putExtra("PushAction", __doAction);
                       }
                   }
               }
           }
       }
       // Every target gets the numeric nativePush and CLEAR_TOP, including those already given
       // them above.
       theIntent.putExtra("nativePush", __nativeValue);
       theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       return theIntent;

   }

   /**
    * Starts the login task.
    * @param theUserCred
    */
    public void refreshLoginUser(UserCredentials theUserCred ) {
        // Runs the login in the background with the given credentials. Only a successful result is
        // logged; a failure produces no further action here.
        LoginTask logInTask = new  LoginTask () {
            @Override
            protected void onPostExecute(LoginResponseResult theResult) {
                 if(theResult.succeeded) {
                     Log.d(TAG, "JUST succeed sending token " );
                 }
            }
        };
        logInTask.execute( theUserCred  );
    }



}
