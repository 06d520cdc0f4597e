package pelvara.com.apppoweredby_android;

import android.content.Context;

/**
 * The logged-in user's id, JWT and domain, handed to AppConfig.logoutUser.
 */
public class LogoutCredentials {
    public String userid;
    public String jwtkey;
    public String domain;
    public Context mContext;
}
