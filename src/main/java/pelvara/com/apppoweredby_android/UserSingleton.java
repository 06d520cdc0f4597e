/*
 * Holds the signed-in user's session in one process-wide object, loaded from a private
 * SharedPreferences file when it is first built and written back as values change. The constructor
 * reads every stored field and rebuilds the module list from a saved JSON array. setLoginValues
 * stores a whole login at once. logoutUser wipes the account data, WebView cookies and pending API
 * items. The private setters only change memory; the public setters for domain, identity, public
 * key and device ID also commit to storage. Other code reads the state back through the getters,
 * getUserCredentials and the current-menu URL check.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class for user session
 */

public class UserSingleton {
    /**
     * Created lazily by Instance on first use and kept for the life of the process.
     */
    private static UserSingleton instance = null;

    /**
     * Preference keys for each saved field; logoutUser removes most of them but leaves identity,
     * device ID and Firebase token in place.
     */
    private static String DOMAIN_KEY = "domain_save_key";
    private static String USERNAME_KEY = "username_save_key";
    private static String LAST_LOGIN_KEY = "last_login_save_key";
    private static String EMAIL_KEY = "email_save_key";
    private static String PICTURE_KEY = "pic_save_key";
    private static String USERID_KEY = "userid_save_key";
    private static String FIRSTNAME_KEY = "firstname_save_key";
    private static String LASTNAME_KEY = "lastname_save_key";
    private static String USER_JWT_KEY = "user_token_save_key";
    private static String PASSWORD_KEY = "password_save_key";
    private static String MODULES_KEY = "modules_save_key";
    private static String IDENTITY_KEY = "identity_save_key";
    private static String FIREBASE_TOKEN_KEY = "firebase_token_save_key";
    private static String ENVIRONMENT_KEY = "environment_save_key";
    private static String PUBLIC_KEY_SAVE_KEY = "public_key_save_key";
    private static String USER_DEVICE_ID_KEY = "user_device_id_save_key";
    private static String SHAREDPREFERENCES_NAME = "com.pelvara.quickcheck_android.SharedPrefs";

    /**
     * Context from the first Instance call; used for preferences, the badge call and AppConfig
     * lookups.
     */
    private Context mContext;

    private String mIdentity;
    private String mUserName;
    private String mDomain;
    private String mUserID;
    private String mEmail;
    private String mPicture;
    private String mJsonWebToken;
    private String mPassword;
    private Date mLastLogin;
    private String mFirstName;
    private String mLastName;
    private String mFCMToken;
    private String mPublicKey;
    private String mUserDeviceID;
	/**
	 * Modules parsed from saved JSON or handed in at login; replaced with an empty list on logout
	 * or failed parsing.
	 */
	private ArrayList<ModuleData>mModules;
	/**
	 * In-memory only; never written to preferences, so it is null again after the process
	 * restarts.
	 */
	private PendingAction mPendingAction;
    /**
     * URL of the menu item on screen, compared by checkIfUrlIsEqualtoCurrentUrl; starts as an
     * empty string, not null.
     */
    private String mCurrentMenuItemUrl;

    private SharedPreferences sharedpreferences;

    private UserSingleton(Context context) {
        mContext = context;
        Utils u = new Utils();
        mCurrentMenuItemUrl = "";

        // MODE_PRIVATE keeps the file readable only by this app; every later read and commit goes
        // through this one handle.
        sharedpreferences = mContext.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);

        // Each string field uses the same pattern: the stored value if present, otherwise an empty
        // string, so the getters never return null from a fresh install.
        if (sharedpreferences.contains(IDENTITY_KEY)) {
            mIdentity = sharedpreferences.getString(IDENTITY_KEY, "");
        } else {
            mIdentity = "";
        }

        if (sharedpreferences.contains(USERNAME_KEY)) {
            mUserName = sharedpreferences.getString(USERNAME_KEY, "");
        } else {
            mUserName = "";
        }

        if (sharedpreferences.contains(DOMAIN_KEY)) {
            mDomain = sharedpreferences.getString(DOMAIN_KEY, "");
        } else {
            mDomain = "";
        }

        if (sharedpreferences.contains(USERID_KEY)) {
            mUserID = sharedpreferences.getString(USERID_KEY, "");
        } else {
            mUserID = "";
        }

        if (sharedpreferences.contains(EMAIL_KEY)) {
            mEmail = sharedpreferences.getString(EMAIL_KEY, "");
        } else {
            mEmail = "";
        }

        if (sharedpreferences.contains(PICTURE_KEY)) {
            mPicture = sharedpreferences.getString(PICTURE_KEY, "");
        } else {
            mPicture = "";
        }

        // The FCM token is read through Utils rather than this preferences file, and setFCMToken
        // does not write it back here.
        mFCMToken = u.getSavedFCMToken(mContext);

        if (sharedpreferences.contains(PUBLIC_KEY_SAVE_KEY)) {
            mPublicKey = sharedpreferences.getString(PUBLIC_KEY_SAVE_KEY, "");
        } else {
            mPublicKey = "";
        }

        if (sharedpreferences.contains(USER_DEVICE_ID_KEY)) {
            mUserDeviceID = sharedpreferences.getString(USER_DEVICE_ID_KEY, "");
        } else {
            mUserDeviceID = "";
        }

        if (sharedpreferences.contains(USER_JWT_KEY)) {
            mJsonWebToken = sharedpreferences.getString(USER_JWT_KEY, "");
        } else {
            mJsonWebToken = "";
        }

        mPassword = "";
        // The password is kept Base64-encoded by setLoginValues; an empty stored value leaves
        // mPassword as an empty string instead of decoding.
        if (sharedpreferences.contains(PASSWORD_KEY)) {
            String passwordEncoded = sharedpreferences.getString(PASSWORD_KEY, "");

            if (passwordEncoded.length() > 0) {
                byte[] byte64decoded = Base64.decode(passwordEncoded, Base64.DEFAULT);
                String savedPassword = new String(byte64decoded, StandardCharsets.UTF_8);
                mPassword = savedPassword;
            }
        }

        // The last-login time is stored as epoch milliseconds; a missing key reads as 0, which
        // maps to a null Date, not the 1970 epoch.
        long time = sharedpreferences.getLong (LAST_LOGIN_KEY , 0);
        if (time > 0) {
            mLastLogin = new Date(time);
        } else {
            mLastLogin = null;
        }

        if (sharedpreferences.contains(FIRSTNAME_KEY)) {
            mFirstName = sharedpreferences.getString(FIRSTNAME_KEY, "");
        } else {
            mFirstName = "";
        }

        if (sharedpreferences.contains(LASTNAME_KEY)) {
            mLastName = sharedpreferences.getString(LASTNAME_KEY, "");
        } else {
            mLastName = "";
        }

        // Module array
        mModules = new ArrayList<>();
        // Any JSONException, including a missing "title", "externallink" or "nativemodule" in any
        // entry, aborts the whole parse, so mModules stays the empty list above.
        if (sharedpreferences.contains(MODULES_KEY)) {
            String jsonString = sharedpreferences.getString(MODULES_KEY, "[]");

            try {
                JSONArray array = new JSONArray(jsonString);
                ArrayList<ModuleData> modulesToSet = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject eachJsonObject = array.getJSONObject(i);

                    ModuleData newMod = new ModuleData();
                    String title = eachJsonObject.getString("title");
                    // "link" is optional; an entry with only "android_link" gets its link from
                    // that field instead.
                    String link = "";
                    try {
                        link = eachJsonObject.getString("link");
                    }
                    catch (JSONException ex) {
                        // this is the case when there is only android_link
                    }
                    String androidLink = "";
                    if (!eachJsonObject.isNull("android_link"))
                    {
                        try {
                            androidLink = eachJsonObject.getString("android_link");
                        }
                        catch (JSONException ex) {
                        }
                    }

                    // A non-empty android_link wins over link; for
                    // {"title":"A","link":"x","android_link":"y","externallink":"1","nativemodule":0},
                    // link becomes "y".
                    if (androidLink.length() > 0)
                    {
                        link = androidLink;
                    }
                    String externalLink = eachJsonObject.getString("externallink");
                    int nativeModule = eachJsonObject.getInt("nativemodule");

                    int customScreen = 0;
                    // customscreen is optional and defaults to 0 when missing or JSON null.
                    if (!eachJsonObject.isNull("customscreen")) {
                        customScreen = eachJsonObject.getInt("customscreen");
                    }

                    Boolean isExternalLink = false;
                    // Only the string "1" in any case marks an external link; "0", "true" or
                    // anything else leaves it false.
                    if (externalLink.equalsIgnoreCase("1"))
                    {
                        isExternalLink = true;
                    }

                    // Entries with an empty title or an empty link (no link and no android_link)
                    // are skipped silently rather than failing the parse.
                    if ((title != null) && (link != null) && (title.length() > 0) && (link.length() > 0)) {
                        newMod.isExternalLink = isExternalLink;
                        newMod.link = link;
                        newMod.title = title;
                        newMod.nativeModule = nativeModule;
                        newMod.customScreen = customScreen;
                        modulesToSet.add(newMod);
                    }
                }
                Log.d("UserSingleton", "Parsing modules SUCCESSFULL");
                setModuleArray(modulesToSet);
            } catch (JSONException e) {
                Log.d("UserSingleton", "Parsing modules failed");
            }
        }

        mPendingAction = null;
    }

    /**
     * Getter for the only instance of this singleton
     * @param context Pass along a context because the SharedPreferences are needed
     * @return the only instance of this singleton
     */
    public static UserSingleton Instance(Context context) {
        // Only the context passed on the first call is kept; contexts passed later are ignored.
        if (instance == null) {
            instance = new UserSingleton(context);
        }
        return instance;
    }

    /**
     * Some getters/setters being used by the singleton
     */
    
    public String getUserID() {
        return mUserID;
    }

    /**
     * Private setters like this one change memory only; setLoginValues writes the matching
     * preference keys itself.
     */
    private void setUserID(String userID) {
        mUserID = userID;
    }
    
    public String getPicture() {
        return mPicture;
    }

    private void setPicture(String picture) {
        mPicture = picture;
    }
    
    public String getEmail() {
        return mEmail;
    }

    private void setEmail(String email) {
        mEmail = email;
    }
    
    public String getJWT() {
        return mJsonWebToken;
    }

    private void setJWT(String jwt) {
        mJsonWebToken = jwt;
    }

    public String getUsername() {
        return mUserName;
    }

    private void setUsername(String username) {
        mUserName = username;
    }
    
    public String getDomain() {
        return mDomain;
    }

    /**
     * Writes through at once with commit(), so the domain survives a restart even without a full
     * login.
     */
    public void setDomain(String domain) {
        mDomain = domain;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(DOMAIN_KEY, domain);
        editor.commit();
    }

    public String getPassword() {
        return mPassword;
    }

    private void setPassword(String password) {
        mPassword = password;
    }

    public Date getLastLogin() {
        return mLastLogin;
    }

    /**
     * Stamps the current time and saves it as milliseconds, which the constructor turns back into
     * a Date.
     */
    public void setLastLogin() {
        mLastLogin = new Date();
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong(LAST_LOGIN_KEY, mLastLogin.getTime());
        editor.commit();
    }

    public String getFirstName() {
        return mFirstName;
    }

    private void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    private void setLastName(String lastName) {
        mLastName = lastName;
    }

    /**
     * Joins with one space even when a part is empty, so a user with no names gives " ".
     */
    public String getFullUsername() {
        return mFirstName + " " + mLastName;
    }

    /**
     * Identity is saved outside the login data and survives logoutUser, since that key is not
     * removed there.
     */
    public void setIdentity(String identity) {
        mIdentity = identity;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(IDENTITY_KEY, identity);
        editor.commit();
    }

    public String getIdentity() {
        return mIdentity;
    }
    
    public ArrayList<ModuleData>getModuleArray() {
        return mModules;
    }
    
	private void setModuleArray(ArrayList<ModuleData> mArrayList) {
		mModules = mArrayList;
	}

    /**
     * Updates memory only; the value persisted through Utils is what the constructor loads next
     * time.
     */
    public void setFCMToken(String token) {
        mFCMToken = token;
    }

    public void setPublicKey(String publicKey) {
        mPublicKey = publicKey;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(PUBLIC_KEY_SAVE_KEY, publicKey);
        editor.commit();
    }

    public String getPublicKey() { return mPublicKey; }

    public String getUserDeviceID() { return mUserDeviceID; }

    public void setUserDeviceID(String deviceID) {
        mUserDeviceID = deviceID;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(USER_DEVICE_ID_KEY, mUserDeviceID);
        editor.commit();
    }

    /**
     * Login state depends only on a non-empty user ID; the JWT and other fields are not checked.
     */
    public boolean isThereALoggedInUser() {
        if ((mUserID != null) && (mUserID.length() > 0)) {
            return true;
        }
        return false;
    }

    public void logoutUser() {
        // Clears the launcher icon badge count before the account data goes.
        ShortcutBadger.removeCount(mContext);
        // Removals queue on this editor and take effect only at the commit below; the fields are
        // cleared in memory right away.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        mJsonWebToken ="";
        editor.remove(USER_JWT_KEY);
        mUserName = "";
        editor.remove(USERNAME_KEY);
        mEmail = "";
        editor.remove(EMAIL_KEY);
        mPicture = "";
        editor.remove(PICTURE_KEY);
        mUserID="";
        editor.remove(USERID_KEY);
        mFirstName = "";
        editor.remove(FIRSTNAME_KEY);
        mPassword = "";
        editor.remove(PASSWORD_KEY);
        mDomain = "";
        editor.remove(DOMAIN_KEY);
        mLastName = "";
        editor.remove(LASTNAME_KEY);
        mLastLogin = null;
        editor.remove(LAST_LOGIN_KEY);
        mModules = new ArrayList<ModuleData>();
        editor.remove(MODULES_KEY);
        mPublicKey = "";
        editor.remove(PUBLIC_KEY_SAVE_KEY);

	    CookieManager cookieManager = CookieManager.getInstance();
        // API 21 and above offer the async removeAllCookies with a callback that logs the result;
        // older versions use the deprecated synchronous call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
              @Override
              public void onReceiveValue(Boolean value) {
                 Log.d("UserSingleton", "Cookie removed: " + value);
              }
           });
        }
        else {
           cookieManager.removeAllCookie();
        }

        editor.commit();
        // Runs after the preferences commit, so the app-wide cleanup steps see storage that is
        // already cleared.
        Application_PoweredBy.setNeedToClearRegions();

        // clear all the APIPendingItems when logging out.
        Application_PoweredBy.dbHelper.clearAPIPendingTable();
    }

    /**
     * modules fills memory and modulesArray is what gets saved; the array must use the keys the
     * constructor parses, or the modules will be missing after restart. password must be non-null
     * because getBytes is called on it.
     */
    public void setLoginValues(String username, String domain, String password,
            String firstname, String lastname,
			ArrayList<ModuleData> modules, JSONArray modulesArray, String userID,
            String jwtString, String profilePicture, String userEmail) {
    	setJWT(jwtString);
        setUsername(username);
        setEmail(userEmail);
        setPicture(profilePicture);

        // setDomain commits the domain by itself; the batch below writes it again with the other
        // fields.
        setDomain(domain);
        setPassword(password);
        setFirstName(firstname);
        setLastName(lastname);
        setModuleArray(modules);
        setUserID(userID);

        SharedPreferences.Editor editor = sharedpreferences.edit();

        // register login data
        editor.putString(USERNAME_KEY, username);
        editor.putString(EMAIL_KEY, userEmail);
        editor.putString(PICTURE_KEY, profilePicture);
        editor.putString(USERID_KEY, userID);
        editor.putString(DOMAIN_KEY, domain);
        editor.putString(FIRSTNAME_KEY, firstname);
        editor.putString(LASTNAME_KEY, lastname);
        editor.putString(MODULES_KEY, modulesArray.toString());
        editor.putString(USER_JWT_KEY, jwtString);

        // Base64 encoding here is reversed by the decode in the constructor.
        String passwordEncoded = Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        editor.putString(PASSWORD_KEY, passwordEncoded);

        // A single commit stores all login fields together, synchronously.
        editor.commit();
    }

    public UserCredentials getUserCredentials()
    {
        UserCredentials userCredentials = new UserCredentials();
        userCredentials.domain = mDomain;
        userCredentials.password = mPassword;
        userCredentials.identity = mIdentity;
        userCredentials.public_key = mPublicKey;
        // fcmToken is filled only when notifications are enabled in AppConfig and a non-empty
        // token is present; otherwise it is left unset.
        if (AppConfig.Instance(mContext).isApp_NotificationsEnabled())
        {
            if ((mFCMToken != null) && (mFCMToken.length() > 0)) {
                userCredentials.fcmToken = mFCMToken;
            }
        }
        userCredentials.apiKey = AppConfig.Instance(mContext).getApp_APIKeyString();
        // The credentials object carries this singleton's stored context, not one from the caller.
        userCredentials.mContext = mContext;

        return userCredentials;
    }

	public PendingAction getPendingAction() {
		return mPendingAction;
	}

	public void setPendingAction(PendingAction action) {
		mPendingAction = action;
	}

    public boolean checkIfUrlIsEqualtoCurrentUrl(String url) {
        // url must be non-null. A case-insensitive "http" prefix means an absolute URL, compared
        // as is.
        if (url.toLowerCase().startsWith("http")) {
            return mCurrentMenuItemUrl.equalsIgnoreCase(url);
        }
        else
        {
            String newUrl = AppConfig.Instance(mContext).getApp_APIHttpString() +
                    mDomain + "/" + url;

            return mCurrentMenuItemUrl.equalsIgnoreCase(newUrl);
        }
    }

    /**
     * Set when a menu item opens, so later checks can tell whether a link points at the page
     * already on screen.
     */
    public void setCurrentMenuUrl(String url) {
        Log.d("UserSingleton", "setting current url to " + url);
        mCurrentMenuItemUrl = url;
    }

}
