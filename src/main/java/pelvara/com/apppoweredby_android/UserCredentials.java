package pelvara.com.apppoweredby_android;

import android.content.Context;

/**
 * Credentials handed to the login tasks (LoginTask, LoginTwoStepTask, LoginTwoStepCodeTask,
 * BusinessCodeTask). public_key defaults to "" because LoginTask calls length() on it; fcmToken
 * stays null unless a push token is known.
 */
public class UserCredentials {
    public String domain;
    public String identity;
    public String password;
    public String public_key = "";
    public String fcmToken;
    public String apiKey;
    // Two-step login: the code the user typed and the user id returned by the first step.
    public String phone_code;
    public String user_id;
    public Context mContext;
}
