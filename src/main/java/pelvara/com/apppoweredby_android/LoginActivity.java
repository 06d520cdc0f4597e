/*
 * Runs the login screen: it styles the window and widgets from AppConfig, checks the entered
 * domain, username and password, and sends them to the server through background tasks. A login
 * click goes straight to loginWith (single step) or loginTwoStepWith, or, when the domain has no
 * dot, first to lookupBusinessCode, which resolves it and then continues the same way. Each task's
 * completion either shows a failure dialog, retries against the server-returned environment when
 * it differs from the requested domain, or moves on. A two-step first step keeps its result in
 * twoStepLoginResult and shows the code panel, whose submit runs checkTwoStepCodeWith. The shared
 * loginInProgress flag turns away new requests while one is running, and successfullyLoginWith
 * saves the session and picks the next screen.
 */
package pelvara.com.apppoweredby_android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends PelvaRaActivity {

    /**
     * Set to this activity in onCreate so the anonymous listeners and task callbacks can reach a
     * Context without qualifying the outer class.
     */
    private Context mContext;
    /**
     * Set true just before a login task starts and back to false at the top of its completion
     * callback; loginUser, loginUserTwoStep and checkTwoStepCodeWith return early while it is
     * true.
     */
    private boolean loginInProgress;

    /**
     * The same preferences file is opened again in successfullyLoginWith to read the saved module
     * list under "modules_save_key".
     */
    private static String SHAREDPREFERENCES_NAME = "com.pelvara.quickcheck_android.SharedPrefs";
    private SharedPreferences sharedpreferences;
    private String publicKeyPem;

    private TextView mDomainTextView;
    private TextView mUsernameTextView;
    private TextView mPasswordTextView;

    private EditText mDomainEditText;
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;

    private Button mCodeSubmitButton;

    private EditText mCodeEditText;

    private LinearLayout mCodeLinearLayout;
    private LinearLayout mLoginLinearLayout;

    private ProgressBar mSpinner;

    /**
     * Holds the first-step result of a two-step login once the server confirms the environment;
     * its cred object is reused and filled in by checkTwoStepCodeWith, and while it is null the
     * code submit button does nothing.
     */
    private LoginResponseResult twoStepLoginResult;

    /**
     * Starts false so the password field begins masked; each eye-button press flips it.
     */
    private boolean showPassword;
    private ImageButton mPasswordEyeButton;
    private ImageView mPasswordWarningImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The light status bar flag and setStatusBarColor need API 23 (M) or later; older devices
        // fall back to a full-screen theme instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            // The translucent flag has to be cleared and the system-bar background flag added for
            // setStatusBarColor to have any effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppConfig.Instance(this).getApp_LoginBackgroundColor());

            View lDecorView = getWindow().getDecorView();
            int uiOptions = lDecorView.getSystemUiVisibility();

            // When this setting is true the light-status-bar flag is cleared, so the system draws
            // light icons over the login colour; when false the flag is set, giving dark icons.
            if (AppConfig.Instance(this).isApp_LoginUseLightStatusStyle()) {
                uiOptions = uiOptions & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            else {
                uiOptions = uiOptions | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            lDecorView.setSystemUiVisibility(uiOptions);
        }
        else {
            // setTheme runs before setContentView so the layout is inflated with the older theme.
            setTheme(R.style.AppThemeOldFull);
        }

        setContentView(R.layout.base_activity_login);

        mContext = this;
        loginInProgress = false;

        sharedpreferences = mContext.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        publicKeyPem = "";

        mDomainTextView = (TextView) findViewById(R.id.login_domain_icon);
        mUsernameTextView = (TextView) findViewById(R.id.login_username_icon);
        mPasswordTextView = (TextView) findViewById(R.id.login_password_icon);

        mDomainEditText = (EditText) findViewById(R.id.login_domain_editText);
        mUsernameEditText = (EditText) findViewById(R.id.login_username_editText);
        mPasswordEditText = (EditText) findViewById(R.id.login_password_editText);

        // Display type 2 turns on the password strength warning; the warning view is looked up
        // further down in onCreate, before any typing can reach afterTextChanged.
        if (AppConfig.Instance(mContext).getApp_LoginTableViewDisplayType() == 2) {
            mPasswordEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {

                    // A password that passes testPasswordStrength hides the warning icon; any
                    // other text, including an empty field, shows it.
                    if (AppConfig.Instance(mContext).testPasswordStrength(s.toString())) {
                        mPasswordWarningImageView.setVisibility(View.GONE);
                    } else {
                        mPasswordWarningImageView.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        mSpinner = (ProgressBar) findViewById(R.id.login_progressbar);
        // MULTIPLY blends the configured indicator colour into the spinner's drawable to tint it.
        mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(mContext).getApp_IndicatorViewColor(), PorterDuff.Mode.MULTIPLY);

        Button backButton = (Button) findViewById(R.id.login_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backNavigate();
            }
        });

        // The separate back text view is wired only when the config says it is used; it then
        // behaves exactly like the back button.
        if (AppConfig.Instance(mContext).isApp_NavBackButtonIncludesSeparateText()) {

            TextView backTextView = (TextView) findViewById(R.id.login_back_separate_textview);
            backTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backNavigate();
                }
            });
        }

        // The sign-up button is wired only when enabled in config; otherwise no listener is
        // attached.
        if (AppConfig.Instance(mContext).isApp_LoginRightTopSignUpButtonEnabled()) {

            Button signUpButton = (Button) findViewById(R.id.login_signup_button);
            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean loadExternal = AppConfig.Instance(mContext).isApp_LoadsSignUpAndPasswordResetExternally();
                    String theLink = AppConfig.Instance(mContext).getApp_LoginSignUpLink();

                    // External loading hands the link to whatever app handles ACTION_VIEW, with no
                    // connectivity check. In-app loading opens NativeAccountManagementActivity
                    // with the link in "urlAction", but only when connected; otherwise a short
                    // toast is shown.
                    if (loadExternal) {
                        Intent newActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(theLink));
                        LoginActivity.this.startActivity(newActivity);
                    } else {
                        if (isConnected(mContext)) {
                            Intent newActivity = new Intent(LoginActivity.this, NativeAccountManagementActivity.class);
                            // CLEAR_TOP brings back an existing instance of the target already in
                            // the task rather than stacking a second one.
                            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            newActivity.putExtra("urlAction", theLink);
                            LoginActivity.this.startActivity(newActivity);
                        } else {
                            Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        LinearLayout navLL = (LinearLayout) findViewById(R.id.login_navigation_layout);

        showPassword = false;
        mPasswordEyeButton = (ImageButton) findViewById(R.id.login_password_eye_button);

        mPasswordEyeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                showPassword = !showPassword;

                if (showPassword) {
                    mPasswordEyeButton.setImageResource(R.drawable.eye_crossed);
                    // A null transformation shows the password as plain text; moving the selection
                    // to the end keeps the cursor after the last character once the display
                    // changes.
                    mPasswordEditText.setTransformationMethod(null);
                    mPasswordEditText.setSelection(mPasswordEditText.length());
                } else {
                    mPasswordEyeButton.setImageResource(R.drawable.eye_android);
                    // A fresh PasswordTransformationMethod masks the text again.
                    mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
                    mPasswordEditText.setSelection(mPasswordEditText.length());
                }

            }
        });

        mPasswordWarningImageView = (ImageView) findViewById(R.id.login_password_warning_imageview);

        // The same display type 2 that enables the strength warning also enables the
        // forgot-password button, which follows the same external or in-app rules as sign-up.
        if (AppConfig.Instance(mContext).getApp_LoginTableViewDisplayType() == 2) {

            Button passwordResetButton = (Button) findViewById(R.id.login_password_forgot_button);
            passwordResetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean loadExternal = AppConfig.Instance(mContext).isApp_LoadsSignUpAndPasswordResetExternally();
                    String theLink = AppConfig.Instance(mContext).getApp_LoginForgotPasswordLink();

                    if (loadExternal) {
                        Intent newActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(theLink));
                        LoginActivity.this.startActivity(newActivity);
                    } else {
                        if (isConnected(mContext)) {
                            Intent newActivity = new Intent(LoginActivity.this, NativeAccountManagementActivity.class);
                            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            newActivity.putExtra("urlAction", theLink);
                            LoginActivity.this.startActivity(newActivity);
                        } else {
                            Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }


        mLoginButton = (Button) findViewById(R.id.login_login_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The configured main domain is used unless the app lets the user type one, in
                // which case the typed text replaces it, even if empty.
                String theDomain = AppConfig.Instance(mContext).getApp_MainDomainString();

                if (AppConfig.Instance(mContext).isApp_DomainSetByUser()) {
                    theDomain = mDomainEditText.getText().toString();
                }

                // All three values must be non-empty; if any is missing, nothing is sent and a
                // long toast asks for the fields.
                if (theDomain.length() > 0 && mUsernameEditText.getText().length() > 0 && mPasswordEditText.getText().length() > 0) {

                    // A value with a dot, such as "acme.example.com", is sent as-is. A value like
                    // "acme" takes the business-code path below.
                    if (theDomain.contains(".")) {

                        String username = mUsernameEditText.getText().toString();
                        String pass = mPasswordEditText.getText().toString();

                        if (AppConfig.Instance(mContext).isApp_LoginTwoStepAuthEnabled()) {
                            loginTwoStepWith(theDomain, username, pass);
                        } else {
                            loginWith(theDomain, username, pass);
                        }
                    } else {
                        // A domain without a dot is treated as a business code that is resolved first
                        UserCredentials credentials = new UserCredentials();
                        // Only the domain is filled in for the lookup; username and password are
                        // read again from the fields when the lookup finishes.
                        credentials.domain = theDomain;
                        credentials.identity = "";
                        credentials.password = "";

                        lookupBusinessCode(credentials);
                    }
                } else {
                    Toast.makeText(mContext, "Please ensure all fields have been entered", Toast.LENGTH_LONG).show();
                }
            }
        });

        mCodeSubmitButton = (Button) findViewById(R.id.login_login_twostep_button);
        mCodeSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty code and a missing first-step result are both ignored silently.
                if (mCodeEditText.getText().toString().length() > 0) {
                    if (twoStepLoginResult != null) {
                        String enteredCode = mCodeEditText.getText().toString();
                        checkTwoStepCodeWith(enteredCode);
                    }
                }
            }
        });

        mCodeLinearLayout = (LinearLayout) findViewById(R.id.login_twostep_linearlayout);
        // The code panel stays hidden until a two-step first step succeeds in loginUserTwoStep.
        mCodeLinearLayout.setVisibility(View.GONE);

        mLoginLinearLayout = (LinearLayout) findViewById(R.id.login_normal_linearlayout);

        mCodeEditText = (EditText) findViewById(R.id.login_twostep_editText);

        // Applies the configured look to the whole login layout after all views have been looked
        // up.
        AppConfig.Instance(this).styleLoginScreen(findViewById(R.id.activity_login),this);

        // A screen view hit is sent only when analytics is enabled and the application returns a
        // tracker.
        if (AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()) {

            Application_PoweredBy application = (Application_PoweredBy) getApplication();

            Tracker mTracker;

            mTracker = application.getDefaultTracker();

            if (mTracker != null) {
                mTracker.setScreenName("Login - Android");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    /**
     * With login options enabled, finishing returns to the screen beneath. Otherwise, if the
     * welcome screen is enabled, it starts as a fresh task that clears the back stack; with
     * neither enabled, pressing back does nothing.
     */
    private void backNavigate() {

        if (AppConfig.Instance(mContext).isApp_LoginOptionsEnabled()) {
            finish();
        } else {

            if (AppConfig.Instance(mContext).isApp_WelcomeEnabled()) {
                Intent newActivity = new Intent(mContext, WelcomeActivity.class);
                newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mContext.startActivity(newActivity);
            }

        }
    }

    /**
     * Starts a single-step login unless one is already running, then handles the reply. On a
     * matching environment it calls successfullyLoginWith; on a different one it logs in again
     * there; on failure it shows a dialog.
     */
    private void loginUser(UserCredentials credentials) {

        if (loginInProgress) {
            return;
        }

        loginInProgress = true;
        mSpinner.setVisibility(View.VISIBLE);

        new LoginTask() {

            @Override
            protected void onPostExecute(LoginResponseResult result) {

                mSpinner.setVisibility(View.INVISIBLE);
                // The flag is cleared before branching so that the repeat loginWith call in the
                // environment-change case is not turned away by the guard above.
                loginInProgress = false;

                if (result.succeeded == true) {

                    // The comparison ignores case, so a typed "Acme.example.com" and a returned
                    // "acme.example.com" count as the same environment.
                    if (result.cred.domain.equalsIgnoreCase(result.environment)) {
                        successfullyLoginWith(result);
                    }
                    else {

                        Log.d("Login","CHANGING ENVIRONMENT");
                        // The new environment is saved as the user's domain before the retry,
                        // which sends the server-returned identity with the password first
                        // entered.
                        UserSingleton.Instance(mContext.getApplicationContext()).setDomain(result.environment);

                        loginWith(result.environment, result.identity, result.cred.password);
                    }

                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                    alertDialog.setTitle("Your login failed");

                    // The message is empty, so the dialog shows only its title and an OK button
                    // that closes it.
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
        }.execute(credentials);
    }

    /**
     * Resolves a dotless business code to a domain, then starts the normal or two-step login with
     * whatever domain it ends up with. It shows no spinner and does not check loginInProgress
     * itself; that guard only applies once it hands off.
     */
    private void lookupBusinessCode(UserCredentials credentials) {

            new BusinessCodeTask() {

                @Override
                protected void onPostExecute(LoginResponseResult result) {

                    // The username and password are read when the lookup finishes, so any edits
                    // made while it runs are included.
                    String username = mUsernameEditText.getText().toString();
                    String pass = mPasswordEditText.getText().toString();

                    String newDomain = "";

                    // On success, result.firstName carries the resolved domain. If it is empty, or
                    // the lookup failed, the raw typed text (for example "acme") is sent as the
                    // domain instead.
                    if (result.succeeded == true) {

                        if (result.firstName.length() > 0) {
                             newDomain = result.firstName;
                        }
                        else {
                             newDomain = mDomainEditText.getText().toString();
                        }

                    } else {
                        newDomain = mDomainEditText.getText().toString();
                    }

                    if (AppConfig.Instance(mContext).isApp_LoginTwoStepAuthEnabled()) {
                        loginTwoStepWith(newDomain, username, pass);
                    } else {
                        loginWith(newDomain, username, pass);
                    }
                }
            }.execute(credentials);
    }

        /**
         * Builds the credentials for a single-step login and passes them to loginUser. The public
         * key is added only when the message centre module is enabled, and the push token only
         * when a non-empty one is saved; otherwise those fields keep their defaults.
         */
        private void loginWith(String theDomain, String username, String pass) {

            String pubKey = "";

            if (AppConfig.Instance(mContext).isApp_MessageCentreModuleEnabled()) {
                CryptographyUtils cryptoUtils = new CryptographyUtils(mContext);

                pubKey = cryptoUtils.getPublicKeyForIdentity(username);
            }

            UserCredentials credentials = new UserCredentials();
            credentials.domain = theDomain;
            credentials.identity = username;
            credentials.password = pass;
            credentials.public_key = pubKey;

            if (AppConfig.Instance(mContext).isApp_NotificationsEnabled()) {
                Utils utils = new Utils();

                String token = utils.getSavedFCMToken(this);

                if (token != null && token.length() > 0) {
                    credentials.fcmToken = token;
                }
            }

            // The API key and context are added on every call, whichever optional fields were set
            // above.
            credentials.apiKey = AppConfig.Instance(mContext).getApp_APIKeyString();
            credentials.mContext = mContext;

            loginUser(credentials);
        }

        /**
         * Fills the credentials exactly as loginWith does, but hands them to loginUserTwoStep, so
         * the first request is the two-step one.
         */
        public void loginTwoStepWith(String theDomain, String username, String pass) {

            String pubKey = "";

            if (AppConfig.Instance(mContext).isApp_MessageCentreModuleEnabled()) {
                CryptographyUtils cryptoUtils = new CryptographyUtils(mContext);

                pubKey = cryptoUtils.getPublicKeyForIdentity(username);
            }

            UserCredentials credentials = new UserCredentials();
            credentials.domain = theDomain;
            credentials.identity = username;
            credentials.password = pass;
            credentials.public_key = pubKey;

            if (AppConfig.Instance(mContext).isApp_NotificationsEnabled()) {
                Utils utils = new Utils();

                String token = utils.getSavedFCMToken(this);

                if (token != null && token.length() > 0) {
                    credentials.fcmToken = token;
                }
            }

            credentials.apiKey = AppConfig.Instance(mContext).getApp_APIKeyString();
            credentials.mContext = mContext;

            loginUserTwoStep(credentials);
        }

        /**
         * First step of two-step login; it uses the same in-progress guard and spinner as
         * loginUser.
         */
        private void loginUserTwoStep(UserCredentials credentials) {

            if (loginInProgress) {
                return;
            }

            loginInProgress = true;
            mSpinner.setVisibility(View.VISIBLE);

        new LoginTwoStepTask() {

            @Override
            protected void onPostExecute(LoginResponseResult result) {

                mSpinner.setVisibility(View.INVISIBLE);
                // Cleared before branching so the retry against a new environment below can start.
                loginInProgress = false;

                if (result.succeeded == true) {

                    // Only a reply whose environment matches the requested domain is kept for the
                    // code step.
                    if (result.cred.domain.equalsIgnoreCase(result.environment)) {
                        twoStepLoginResult = result;
                        // The domain is replaced by the server's spelling, which can differ only
                        // in case here. The user id is copied in so the code request can carry it.
                        twoStepLoginResult.cred.domain = result.environment;
                        twoStepLoginResult.cred.user_id = result.userid;

                        // Hides the login form and shows the code entry panel; the screen stays in
                        // this state until a code submit succeeds.
                        mLoginLinearLayout.setVisibility(View.GONE);
                        mCodeLinearLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        Log.d("Login","CHANGING ENVIRONMENT");
                        UserSingleton.Instance(mContext.getApplicationContext()).setDomain(result.environment);

                        // A different environment repeats the first two-step request there, after
                        // saving that environment as the user's domain.
                        loginTwoStepWith(result.environment, result.identity, result.cred.password);
                    }

                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                    alertDialog.setTitle("Your login failed");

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
        }.execute(credentials);
    }

    /**
     * Sends the entered code with the credentials kept from the first step. Those credentials are
     * updated before the in-progress check, so a press during a running request still stores the
     * code but sends nothing.
     */
    private void checkTwoStepCodeWith(String enteredCode) {

        if (twoStepLoginResult != null) {
            UserCredentials creds = twoStepLoginResult.cred;

            // The code is written into the stored cred object itself, so each submit replaces the
            // previous code.
            creds.phone_code = enteredCode;

            if (AppConfig.Instance(mContext).isApp_NotificationsEnabled()) {
                Utils utils = new Utils();

                String token = utils.getSavedFCMToken(this);

                if (token != null && token.length() > 0) {
                    creds.fcmToken = token;
                }
            }


            creds.apiKey = AppConfig.Instance(mContext).getApp_APIKeyString();
            creds.mContext = mContext;

            if (loginInProgress) {
                return;
            }

            loginInProgress = true;
            mSpinner.setVisibility(View.VISIBLE);

            // On success this path ends in successfullyLoginWith just as the single-step path
            // does.
            new LoginTwoStepCodeTask() {

                @Override
                protected void onPostExecute(LoginResponseResult result) {

                    mSpinner.setVisibility(View.INVISIBLE);
                    loginInProgress = false;

                    if (result.succeeded == true) {

                        if (result.cred.domain.equalsIgnoreCase(result.environment)) {
                            successfullyLoginWith(result);
                        }
                        else {
                            Log.d("Login","CHANGING ENVIRONMENT");
                            UserSingleton.Instance(mContext.getApplicationContext()).setDomain(result.environment);

                            // If the environment differs at this stage, the retry uses single-step
                            // loginWith, not the two-step flow.
                            loginWith(result.environment, result.identity, result.cred.password);
                        }

                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                        alertDialog.setTitle("Your login failed");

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
            }.execute(creds);
        }
    }

    /**
     * Saves the logged-in session and chooses the next screen. Onboarding comes first when
     * enabled; otherwise a launch without the "nativePush" extra goes to MainActivity, and a push
     * launch is routed to a location module screen or to MainActivity.
     */
    private void successfullyLoginWith(LoginResponseResult result) {

        if (result.requiresLocationPermissions) {
            // checkPermissionLocation is not defined in this class, so it comes from
            // PelvaRaActivity or one of its ancestors.
            checkPermissionLocation(mContext);
        }

        // Identity, profile, modules, token, login time, public key and device id are all stored
        // in UserSingleton before any screen is started.
        UserSingleton.Instance(mContext.getApplicationContext()).setIdentity(result.identity);
        UserSingleton.Instance(mContext.getApplicationContext()).setLoginValues(result.userName, result.cred.domain, result.cred.password, result.firstName, result.lastName, result.modules, result.rawModules, result.userid, result.jwt, result.picture, result.email);
        UserSingleton.Instance(mContext.getApplicationContext()).setLastLogin();
        UserSingleton.Instance(mContext.getApplicationContext()).setPublicKey(result.cred.public_key);
        UserSingleton.Instance(mContext.getApplicationContext()).setUserDeviceID(result.userDeviceUUID);

        // These are the extras of the intent that started the login screen; a "nativePush" key
        // marks a launch from a notification.
        Bundle extras = getIntent().getExtras();

        if (AppConfig.Instance(mContext).isApp_PostLoginOnboardingEnabled()) {
            Intent newActivity = new Intent(this, OnboardingStyle2Activity.class);
            newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The onboarding screen is told nav_id 1; push extras are not passed along on this
            // path.
            newActivity.putExtra("nav_id", 1);
            startActivity(newActivity);
        }
        else {
            if (extras == null || !extras.containsKey("nativePush")) {
                Intent newActivity = new Intent(this, MainActivity.class);
                newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(newActivity);
            }
            else {

                // Starts from the module code given by the push, defaulting to 0, and an empty
                // schema link if none was given.
                int nativeModule = extras.getInt("nativePush", 0);
                String moduleSchemaLink = extras.getString("ModuleSchemaLink","");

                SharedPreferences settings = mContext.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
                String modulesKey = "modules_save_key";

                // Scans the saved module list for the entry whose full link matches the push's
                // schema link. A match replaces nativeModule with that entry's nativemodule code.
                if (settings.contains(modulesKey)) {
                    String modulesListSaved = settings.getString(modulesKey, "[]");

                    try {
                        JSONArray modulesArray = new JSONArray(modulesListSaved);

                        for (int i = 0; i < modulesArray.length(); ++i) {
                            boolean moduleSupported = false;

                            JSONObject currentModule = modulesArray.getJSONObject(i);

                            String link = currentModule.getString("link");

                            // The full link is the API prefix, then the domain, then "/", then the
                            // module link. For example, prefix "P", domain "d" and link "items"
                            // give "Pd/items", which is compared to ModuleSchemaLink ignoring
                            // case.
                            String theLink = AppConfig.Instance(mContext).getApp_APIHttpString() + result.cred.domain + "/" + link;

                            if (theLink.equalsIgnoreCase(moduleSchemaLink) && theLink.length() > 0) {
                                moduleSupported = true;
                            }

                            // getString and getInt throw JSONException when a key is missing,
                            // which ends the whole scan in the catch below and leaves nativeModule
                            // at its value so far.
                            currentModule.getString("externallink");
                            int nativeTarget = currentModule.getInt("nativemodule");

                            if (moduleSupported) {
                                nativeModule = nativeTarget;
                            }

                            // The scan stops at the first matching module.
                            if (moduleSupported) {
                                break;
                            }
                        }

                    } catch (JSONException e) {
                        // json error
                        Log.d("LoginActivity", "Parsing modules failed");
                    }

                }

                // Only the configured location code gets its own screen: the detail view when the
                // push carries a LinkerID, otherwise the list. Any other code opens MainActivity.
                if (nativeModule == AppConfig.Instance(mContext).getApp_NativeLocationCode()) {

                    long targetID = 0;

                    if (extras.containsKey("LinkerID")) {

                        Intent newActivity = new Intent(this, LocationListDetailActivity.class);
                        // The linker id is forwarded with the module name, schema link and push
                        // action so the detail screen can open the item the notification refers
                        // to.
                        targetID = extras.getLong("LinkerID");

                        newActivity.putExtra("ModuleName", extras.getString("ModuleName", ""));
                        newActivity.putExtra("ModuleSchemaLink", moduleSchemaLink);
                        newActivity.putExtra("LinkerID", targetID);
                        newActivity.putExtra("PushAction", extras.getString("PushAction", ""));

                        // NEW_TASK with CLEAR_TASK starts the target as the only activity in a new
                        // task, so back never returns to the login screen.
                        newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(newActivity);
                    }
                    else {

                        Intent newActivity = new Intent(this, LocationListActivity.class);
                        newActivity.putExtra("ModuleName", extras.getString("ModuleName", ""));
                        newActivity.putExtra("ModuleSchemaLink", moduleSchemaLink);
                        newActivity.putExtra("PushAction", extras.getString("PushAction", ""));

                        newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(newActivity);
                    }

                } else {

                    Intent newActivity = new Intent(this, MainActivity.class);
                    newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(newActivity);

                }

            }
        }
    }
}
