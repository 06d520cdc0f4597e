/*
 * Gates the app behind a lock whose state lives in a few flags and two cancellation signals.
 * onCreate checks once whether biometrics can be used and shows either the biometric and
 * use-password buttons or the password form at once. It also sets promptOnResume so the next
 * onResume opens a prompt a single time. onRestart re-arms that flag after a return from the
 * background, and onStop cancels any running prompt. Biometric success and a matching password
 * both lead to unlock, which the unlocked flag limits to one run and which then finishes or routes
 * onward by fromSplash and the push extras.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;

/**
 * Lock screen shown when the biometrics screen is enabled in the config: at start (SplashActivity
 * passes "fromSplash" = true, plus the push extras when a push is pending) and after the idle
 * time-out (PelvaRaActivity.goToLockScreen). The user unlocks with the device biometrics
 * (BiometricPrompt from API 28, FingerprintManagerCompat on API 23-27) or, as fallback, with the
 * password of the logged-in account. Unlocking from the splash goes on to the first screen (or the
 * push target); otherwise the lock simply finishes and uncovers the screen below. Back never
 * removes the lock (the task is moved to the background instead); the only other way out is
 * logging out.
 */
public class LockScreenActivity extends PelvaRaActivity {

    private static String TAG = "LockScreenActivity";

    private Context mContext;
    /**
     * Time of the latest touch on this screen; each update is also passed to
     * Application_PoweredBy.onUserInteraction, so interaction on the lock screen itself is
     * reported.
     */
    private Date lastOnActivityDate;

    /**
     * Decides what unlock does: true routes onward to the first screen or the push target, false
     * just finishes and uncovers the screen below.
     */
    private boolean fromSplash;
    /**
     * Set only by unlock; once true, the prompt, the password form and any second unlock all
     * return early.
     */
    private boolean unlocked;
    /**
     * One-shot request for onResume to open the biometric prompt, cleared as it is used so later
     * resumes open nothing until onRestart sets it again.
     */
    private boolean promptOnResume;
    /**
     * Checked only in onCreate, then reused by onRestart and startBiometricUnlock.
     */
    private boolean biometricsAvailable;

    private TextView mStatusTextView;
    private Button mBiometricButton;
    private Button mShowPasswordButton;
    private LinearLayout mPasswordLayout;
    private EditText mPasswordEditText;

    /**
     * At most one of these two is set at a time, by the API path startBiometricUnlock took;
     * non-null means a prompt is running and can be cancelled.
     */
    private CancellationSignal mBiometricCancel;
    private androidx.core.os.CancellationSignal mFingerprintCancel;

    //----------------------------------------------------------------------------------------------
    //  CYCLE
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status bar colour and icon style are only set from API 23; older devices get a
        // full-screen theme instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppConfig.Instance(this).getApp_LoginBackgroundColor());

            View view = window.getDecorView();
            int flags = view.getSystemUiVisibility();
            // A light status style clears the light-status-bar flag, giving light icons on the
            // login background colour; otherwise dark icons are requested.
            if (AppConfig.Instance(this).isApp_LoginUseLightStatusStyle()) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            view.setSystemUiVisibility(flags);
        } else {
            setTheme(R.style.AppThemeOldFull);
        }
        setContentView(R.layout.base_activity_lock_screen);

        mContext = this;
        unlocked = false;

        // On a new instance the field is still null, so opening the lock is itself reported as an
        // interaction.
        if (lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        fromSplash = getIntent().getBooleanExtra("fromSplash", false);

        findViewById(R.id.lock_screen_parent_layout).setBackgroundColor(AppConfig.Instance(mContext).getApp_LoginBackgroundColor());

        TextView titleTextView = (TextView) findViewById(R.id.lock_screen_title_textview);
        titleTextView.setText(AppConfig.Instance(mContext).getApp_AlertMainTitle());

        TextView userTextView = (TextView) findViewById(R.id.lock_screen_user_textview);
        UserSingleton user = UserSingleton.Instance(mContext.getApplicationContext());
        // Joins first and last name, with null parts made empty; a first name with a null last
        // name trims to the first name alone, and with both empty the identity is shown.
        String fullName = (nonNull(user.getFirstName()) + " " + nonNull(user.getLastName())).trim();
        if (fullName.length() == 0) {
            fullName = nonNull(user.getIdentity());
        }
        userTextView.setText(fullName);

        mStatusTextView = (TextView) findViewById(R.id.lock_screen_status_textview);
        mPasswordLayout = (LinearLayout) findViewById(R.id.lock_screen_password_layout);
        mPasswordEditText = (EditText) findViewById(R.id.lock_screen_password_edittext);
        // The password input type masks the text; Done on the keyboard submits the same way as the
        // unlock button.
        mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkPassword();
                    return true;
                }
                return false;
            }
        });

        Button passwordUnlockButton = (Button) findViewById(R.id.lock_screen_password_unlock_button);
        passwordUnlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPassword();
            }
        });

        mBiometricButton = (Button) findViewById(R.id.lock_screen_biometric_button);
        mBiometricButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBiometricUnlock();
            }
        });

        mShowPasswordButton = (Button) findViewById(R.id.lock_screen_use_password_button);
        mShowPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordFallback(null);
            }
        });

        Button logoutButton = (Button) findViewById(R.id.lock_screen_logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });

        // With biometrics, the password form starts hidden behind the use-password button; without
        // them, the form shows at once with an explanation and no prompt is ever attempted.
        biometricsAvailable = canUseBiometrics();
        if (biometricsAvailable) {
            mPasswordLayout.setVisibility(View.GONE);
            mBiometricButton.setVisibility(View.VISIBLE);
            mShowPasswordButton.setVisibility(View.VISIBLE);
            promptOnResume = true;
        } else {
            mBiometricButton.setVisibility(View.GONE);
            showPasswordFallback(getString(R.string.lock_screen_no_biometrics_string));
            promptOnResume = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // a second lock request while locked: keep the "fromSplash" route if either asked for it
        if (intent.getBooleanExtra("fromSplash", false)) {
            fromSplash = true;
            setIntent(intent);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // coming back from the background: ask for the biometrics again
        if (biometricsAvailable && !unlocked) {
            promptOnResume = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag before starting means each arming yields one prompt even if onResume
        // runs again before a result.
        if (promptOnResume && !unlocked) {
            promptOnResume = false;
            startBiometricUnlock();
        }
    }

    @Override
    protected void onStop() {
        // not in onPause: the system biometric dialog may pause this activity while it shows
        cancelBiometricUnlock();
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        Log.d(TAG, "onUserInteraction");
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    /**
     * The lock must stay in force: Back only sends the app to the background.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    //----------------------------------------------------------------------------------------------
    //  BIOMETRICS
    //----------------------------------------------------------------------------------------------

    private boolean canUseBiometrics() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager biometricManager = (BiometricManager) getSystemService(Context.BIOMETRIC_SERVICE);
            return biometricManager != null && biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23-28 only offer fingerprints as biometric in a public API
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(mContext);
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
                    && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints();
        }
        return false;
    }

    private void startBiometricUnlock() {
        // This guard also covers taps on the biometric button after unlock or on a device without
        // biometrics.
        if (unlocked || !biometricsAvailable) {
            return;
        }
        // Any earlier prompt is cancelled first, so only one authentication runs and only one
        // signal is held.
        cancelBiometricUnlock();
        mStatusTextView.setText("");

        // BiometricPrompt exists from API 28, so that release takes this path even though its
        // availability was checked through fingerprints.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Callbacks are posted to the main thread so they can update views directly.
            Executor executor = new Executor() {
                private final Handler handler = new Handler(Looper.getMainLooper());
                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            };

            BiometricPrompt prompt = new BiometricPrompt.Builder(mContext)
                    .setTitle(AppConfig.Instance(mContext).getApp_AlertMainTitle())
                    .setSubtitle(getString(R.string.lock_screen_prompt_subtitle_string))
                    .setNegativeButton(getString(R.string.lock_screen_use_password_string), executor,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showPasswordFallback(null);
                                }
                            })
                    .build();

            // Stored so onStop, unlock and logout can cancel this prompt; the success and error
            // callbacks clear it.
            mBiometricCancel = new CancellationSignal();
            prompt.authenticate(mBiometricCancel, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    Log.d(TAG, "biometric unlock succeeded");
                    mBiometricCancel = null;
                    unlock();
                }

                @Override
                public void onAuthenticationFailed() {
                    // A rejected attempt only updates the status; the prompt stays open for
                    // another try.
                    mStatusTextView.setText(R.string.lock_screen_not_recognised_string);
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    Log.d(TAG, "biometric error " + errorCode + " " + errString);
                    mBiometricCancel = null;
                    if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                        // cancelled by us (activity stopped): nothing to show
                        return;
                    }
                    // The user dismissed the prompt: the status is cleared and the buttons remain
                    // for another try.
                    if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                        mStatusTextView.setText("");
                        return;
                    }
                    // Every other error code opens the password form showing the system's message
                    // text.
                    showPasswordFallback("" + errString);
                }
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23-27 has no system dialog here, so this screen's status line asks for the touch
            // and later shows help and failure text.
            mStatusTextView.setText(R.string.lock_screen_touch_sensor_string);
            mFingerprintCancel = new androidx.core.os.CancellationSignal();
            // No crypto object and flags 0; the Handler delivers callbacks on the main thread.
            FingerprintManagerCompat.from(mContext).authenticate(null, 0, mFingerprintCancel,
                    new FingerprintManagerCompat.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                            Log.d(TAG, "fingerprint unlock succeeded");
                            mFingerprintCancel = null;
                            unlock();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            mStatusTextView.setText(R.string.lock_screen_not_recognised_string);
                        }

                        @Override
                        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                            mStatusTextView.setText(helpString);
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            Log.d(TAG, "fingerprint error " + errorCode + " " + errString);
                            mFingerprintCancel = null;
                            // 5 = FINGERPRINT_ERROR_CANCELED (cancelled by us when stopped)
                            if (errorCode == 5) {
                                return;
                            }
                            showPasswordFallback("" + errString);
                        }
                    }, new Handler(Looper.getMainLooper()));
        }
    }

    private void cancelBiometricUnlock() {
        if (mBiometricCancel != null) {
            mBiometricCancel.cancel();
            mBiometricCancel = null;
        }
        if (mFingerprintCancel != null) {
            mFingerprintCancel.cancel();
            mFingerprintCancel = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    //  PASSWORD FALLBACK
    //----------------------------------------------------------------------------------------------

    private void showPasswordFallback(String message) {
        // Ignored once unlocked, so a callback arriving after unlock cannot bring the form back.
        if (unlocked) {
            return;
        }
        mPasswordLayout.setVisibility(View.VISIBLE);
        // The use-password button is hidden once the form shows; a null message keeps the current
        // status text.
        mShowPasswordButton.setVisibility(View.GONE);
        if (message != null) {
            mStatusTextView.setText(message);
        }
        mPasswordEditText.requestFocus();
    }

    /**
     * The typed password must match the one stored for the logged-in account. With no stored
     * password the fallback cannot unlock (biometrics or log out only).
     */
    private void checkPassword() {
        String typed = mPasswordEditText.getText().toString();
        String stored = nonNull(UserSingleton.Instance(mContext.getApplicationContext()).getPassword());

        // An empty stored password never matches, so typing nothing cannot unlock;
        // MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first difference.
        boolean matches = stored.length() > 0 && MessageDigest.isEqual(
                typed.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
        // Cleared on both outcomes, so a failed entry must be typed again.
        mPasswordEditText.setText("");
        if (matches) {
            Log.d(TAG, "password unlock succeeded");
            unlock();
        } else {
            mStatusTextView.setText(R.string.lock_screen_wrong_password_string);
        }
    }

    //----------------------------------------------------------------------------------------------
    //  UNLOCK / LOGOUT
    //----------------------------------------------------------------------------------------------

    private void unlock() {
        if (unlocked) {
            return;
        }
        // Set first so a second success from another path returns at once.
        unlocked = true;
        // Stops a prompt still running after a password unlock; the cancellation error it raises
        // returns quietly.
        cancelBiometricUnlock();

        // The unlock moment is passed on as fresh interaction.
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);

        if (!fromSplash) {
            // idle lock: uncover the screen below
            finish();
            return;
        }

        UserSingleton user = UserSingleton.Instance(mContext.getApplicationContext());
        Bundle extras = getIntent().getExtras();
        // The push's module code; 0 or a missing extra means no push was pending.
        int nativePush = (extras != null) ? extras.getInt("nativePush", 0) : 0;

        if (nativePush > 0) {
            // a push was pending when the splash locked: go where the splash would have gone
            AppConfig config = AppConfig.Instance(mContext);
            // A LinkerID extra means the push names one record, so the detail screen opens instead
            // of the list.
            boolean hasRecord = extras.containsKey("LinkerID");
            String threadId = extras.getString("ThreadID", "");
            Intent intent;
            // Example: the location code with LinkerID opens LocationListDetailActivity; the
            // message-centre code with an empty ThreadID falls through to MainActivity.
            if (nativePush == config.getApp_NativeLocationCode()) {
                intent = new Intent(this, hasRecord ? LocationListDetailActivity.class : LocationListActivity.class);
            } else if (nativePush == config.getApp_NativeListCode()) {
                intent = new Intent(this, hasRecord ? NativeListDetailActivity.class : NativeListActivity.class);
            } else if ((nativePush == config.getApp_NativeMessageCentreCode()) && (threadId != null) && (threadId.length() > 0)) {
                intent = new Intent(this, NativeMessageCentreActivity.class);
            } else {
                intent = new Intent(this, MainActivity.class);
            }
            // All push extras are forwarded except fromSplash, with CLEAR_TOP on the new activity.
            intent.putExtras(extras);
            intent.removeExtra("fromSplash");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // no push: same as the splash without a lock - first native module, else the main screen
        ArrayList<ModuleData> theModules = new ArrayList<ModuleData>(user.getModuleArray());
        if (theModules.size() > 0 && theModules.get(0).nativeModule > 0) {
            AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext, theModules.get(0));
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Every splash-route branch ends by finishing, removing the lock from the back stack.
        finish();
    }

    private void confirmLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(AppConfig.Instance(mContext).getApp_AlertMainTitle());
        builder.setMessage(R.string.lock_screen_logout_question_string);
        builder.setPositiveButton(R.string.lock_screen_logout_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops any running prompt before handing over to the logout.
                cancelBiometricUnlock();
                UserSingleton user = UserSingleton.Instance(mContext.getApplicationContext());
                // Credentials come from the current user and are passed to AppConfig.logoutUser
                // along with this context.
                LogoutCredentials cred = new LogoutCredentials();
                cred.userid = user.getUserID();
                cred.jwtkey = user.getJWT();
                cred.domain = user.getDomain();
                cred.mContext = mContext;
                Log.d(TAG, "LOGOUT domain is " + cred.domain);
                AppConfig.Instance(mContext).logoutUser(cred);
            }
        });
        // Close only dismisses the dialog, leaving the lock in place.
        builder.setNegativeButton(R.string.close_string, null);
        builder.create().show();
    }

    /**
     * Turns null into an empty string so name joins, length checks and byte conversion never see
     * null.
     */
    private static String nonNull(String s) {
        return (s == null) ? "" : s;
    }
}
