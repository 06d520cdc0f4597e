/*
 * Builds one screen from the stored user in UserSingleton. It shows a display name with fallbacks,
 * an optional detail line and an optional picture, then offers two actions. Confirming picks the
 * next screen from the user's module list and closes this one. "Not me" packs the stored user's
 * id, JWT and domain into LogoutCredentials and hands them to AppConfig.logoutUser. Every user
 * field passes through nonNull, so missing values become empty strings rather than nulls.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Date;

/**
 * Shown at start instead of the main screen when the config enables "confirm user" (and the
 * biometrics screen is off): shows the stored logged-in user and asks whether it is them. Confirm
 * goes on like the splash would (first native module, else MainActivity); "Not me" logs the user
 * out through AppConfig.logoutUser, which returns to the start flow.
 */
public class UserConfirmActivity extends PelvaRaActivity {

    private static String TAG = "UserConfirmActivity";

    private Context mContext;
    private Date lastOnActivityDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar takes the login background colour so it blends with the screen's
            // background set below.
            window.setStatusBarColor(AppConfig.Instance(this).getApp_LoginBackgroundColor());

            View view = window.getDecorView();
            int flags = view.getSystemUiVisibility();
            // A light style clears the dark-icons flag, leaving light status bar icons.
            if (AppConfig.Instance(this).isApp_LoginUseLightStatusStyle()) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            view.setSystemUiVisibility(flags);
        } else {
            setTheme(R.style.AppThemeOldFull);
        }
        setContentView(R.layout.base_activity_user_confirm);

        mContext = this;

        // Records opening the screen as user activity in the app-wide timestamp.
        if (lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        findViewById(R.id.user_confirm_parent_layout).setBackgroundColor(AppConfig.Instance(mContext).getApp_LoginBackgroundColor());

        UserSingleton user = UserSingleton.Instance(mContext.getApplicationContext());

        TextView titleTextView = (TextView) findViewById(R.id.user_confirm_title_textview);
        titleTextView.setText(AppConfig.Instance(mContext).getApp_AlertMainTitle());

        // trim removes the joining space when one part is empty. A first name alone gives just
        // that name, and two empty parts give "" and fall back to the identity.
        String fullName = (nonNull(user.getFirstName()) + " " + nonNull(user.getLastName())).trim();
        String identity = nonNull(user.getIdentity());
        if (fullName.length() == 0) {
            fullName = identity;
        }

        TextView nameTextView = (TextView) findViewById(R.id.user_confirm_name_textview);
        nameTextView.setText(fullName);

        // second line: e-mail, else the login identity (when it is not already the name)
        String detail = nonNull(user.getEmail());
        // Identity is used only when no e-mail exists and the identity is not already the name
        // line. This avoids showing the same string twice.
        if (detail.length() == 0 && !identity.equals(fullName)) {
            detail = identity;
        }
        TextView detailTextView = (TextView) findViewById(R.id.user_confirm_detail_textview);
        detailTextView.setText(detail);
        detailTextView.setVisibility(detail.length() > 0 ? View.VISIBLE : View.GONE);

        ImageView pictureImageView = (ImageView) findViewById(R.id.user_confirm_picture_imageview);
        String picture = nonNull(user.getPicture());
        // With no picture URL the view is removed rather than left blank.
        if (picture.length() > 0) {
            Glide.with(mContext).load(picture).into(pictureImageView);
        } else {
            pictureImageView.setVisibility(View.GONE);
        }

        Button confirmButton = (Button) findViewById(R.id.user_confirm_confirm_button);
        // The button label is formatted with the same name shown above.
        confirmButton.setText(getString(R.string.user_confirm_continue_string, fullName));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmUser();
            }
        });

        Button notMeButton = (Button) findViewById(R.id.user_confirm_not_me_button);
        notMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notMe();
            }
        });
    }

    @Override
    public void onUserInteraction() {
        Log.d(TAG, "onUserInteraction");
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    private void confirmUser() {
        UserSingleton user = UserSingleton.Instance(mContext.getApplicationContext());
        // Works on a copy of the module list. An empty list falls through to MainActivity.
        ArrayList<ModuleData> theModules = new ArrayList<ModuleData>(user.getModuleArray());
        // A nativeModule code above 0 is a native screen and is opened directly. Code 0 or no
        // modules leads to MainActivity.
        if (theModules.size() > 0 && theModules.get(0).nativeModule > 0) {
            // like the splash: a native first module is opened directly
            AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext, theModules.get(0));
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Closing here keeps Back on the next screen from returning to the confirmation.
        finish();
    }

    private void notMe() {
        UserSingleton user = UserSingleton.Instance(mContext.getApplicationContext());
        LogoutCredentials cred = new LogoutCredentials();
        cred.userid = user.getUserID();
        cred.jwtkey = user.getJWT();
        cred.domain = user.getDomain();
        cred.mContext = mContext;
        Log.d(TAG, "LOGOUT domain is " + cred.domain);
        // This method does not finish the activity. Leaving the screen is left to logoutUser.
        AppConfig.Instance(mContext).logoutUser(cred);
    }

    /**
     * Without this, string concatenation would print "null" for a missing first or last name.
     */
    private static String nonNull(String s) {
        return (s == null) ? "" : s;
    }
}
