/*
 * Result of one login attempt, filled by LoginTask. It carries success or the server's error, the
 * session token and profile fields, the modules, and the credentials used.
 */
package pelvara.com.apppoweredby_android;

import java.util.ArrayList;

import org.json.JSONArray;

public class LoginResponseResult {
    public Boolean succeeded;
    public String error;
    public String jwt;
    public String firstName;
    public String lastName;
    public String userid;
    public String email;
    public String picture;
    public String environment;
    public String userName;
    public ArrayList<ModuleData> modules;
    /**
     * The unfiltered array; modules keeps only entries with a title and link.
     */
    public JSONArray rawModules;
    public String userDeviceUUID;
    public Boolean requiresLocationPermissions;
    public String cookieHeader;
    public String identity;
    public UserCredentials cred;
}
