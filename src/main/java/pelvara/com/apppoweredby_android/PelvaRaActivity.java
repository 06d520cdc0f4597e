/*
 * Shared base activity whose screens get network, location, parsing, task-stack and Play Services
 * helpers. The connectivity checks first ask ConnectivityManager for an active network, then run
 * one shell ping against the API host read from the AppConfig singleton. isConnected also sends
 * the user to NoConnectionActivity on failure. checkPermissionLocation stores this activity in
 * theActivity before building dialogs whose click handlers use it. The permission request it
 * triggers returns through onRequestPermissionsResult under LOCATION_PERMISSION_REQUEST_CODE,
 * which then calls Application_PoweredBy.setUpdateRegions.
 */
package pelvara.com.apppoweredby_android;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.StringTokenizer;

public class PelvaRaActivity extends AppCompatActivity {

    /**
     * Null until checkPermissionLocation runs. The anonymous dialog listeners read it because
     * inside them "this" is the listener, not the activity.
     */
    private PelvaRaActivity theActivity;

    // for google play
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * The same value is matched in onRequestPermissionsResult, so the location grant result can be
     * told apart from other requests.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Returns false without starting any process when there is no active connected network. On any
     * false result it also shows a toast and opens NoConnectionActivity, so callers only need the
     * boolean.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        boolean connected = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            AppConfig appConfig = AppConfig.Instance(context);
            String appConnectivity = appConfig.getApp_APIConnectivityString().replace("https://", "").replace("http://", "");
            try {
                // ping API host
                String command = "ping -c 1 " + appConnectivity;
                // waitFor blocks until ping exits. Exit status 0 means one reply came back. Any
                // exception leaves connected false. destroy closes the process's pipes.
                Process process = Runtime.getRuntime().exec (command);
                connected = process.waitFor() == 0;
                process.destroy();
            } catch (IOException e) {
                Log.i("warning", "Error checking internet connection", e);
            } catch (InterruptedException e) {
                Log.i("warning", "Error checking internet connection", e);
            }
        }

        if (!connected) {
            Toast.makeText(context, "NO CONNECTION", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, NoConnectionActivity.class);
            // With SINGLE_TOP, if NoConnectionActivity is already on top it is reused rather than
            // stacked again on repeated failed checks.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }

        return connected;
    }

    /**
     * Runs the same two-stage test as isConnected but shows no toast and starts no activity,
     * leaving the caller to handle being offline.
     */
    public static boolean isConnectedForOfflineModules(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        boolean connected = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            AppConfig appConfig = AppConfig.Instance(context);
            String appConnectivity = appConfig.getApp_APIConnectivityString().replace("https://", "").replace("http://", "");
            try {
                // ping API host
                String command = "ping -c 1 " + appConnectivity;
                Process process = Runtime.getRuntime().exec (command);
                connected = process.waitFor() == 0;
                process.destroy();
            } catch (IOException e) {
                Log.i("warning", "Error checking internet connection", e);
            } catch (InterruptedException e) {
                Log.i("warning", "Error checking internet connection", e);
            }
        }

        return connected;
    }

    /**
     * Does nothing unless the biometrics screen is enabled in AppConfig. CLEAR_TOP finishes any
     * activities above an existing LockScreenActivity in the task and brings it forward.
     */
    public void  goToLockScreen() {
        AppConfig appConfig = AppConfig.Instance(this);
        if (appConfig.isApp_BiometricsScreenEnabled()) {
            Intent intent = new Intent(this, LockScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * On KitKat and later, location counts as enabled when LOCATION_MODE is anything other than
     * LOCATION_MODE_OFF. A missing setting leaves false. Older releases count it as enabled when
     * the allowed-providers string is non-empty.
     */
    public static boolean isLocationEnabled(Context context) {
        boolean isEnabled  = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                isEnabled = android.provider.Settings.Secure.getInt(
                        context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE) != android.provider.Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            isEnabled = !android.text.TextUtils.isEmpty(android.provider.Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }

        return isEnabled;
    }

    /**
     * The context argument is used only for the permission and location-mode checks. Dialogs and
     * permission requests are tied to this activity.
     */
    public void checkPermissionLocation(Context context) {

        Log.d("PelvaRa Activity", "checkPermissionLocation");

        theActivity = this;

        // There are three outcomes. If the permission is missing and a rationale is due, a dialog
        // is shown and its OK button makes the request. If it is missing otherwise, the request is
        // made at once. If it is granted, only the location-enabled check follows.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an explanation to the user *asynchronously*
                // Explain to the user why we need the location
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
                dlgAlert.setMessage(R.string.permission_rationale)
                        .setTitle(R.string.location_ask_title_string);

                dlgAlert.setPositiveButton(R.string.ok_string,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ActivityCompat.requestPermissions(theActivity,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        LOCATION_PERMISSION_REQUEST_CODE);
                            }
                        });
                // Closing makes no request, so the permission stays ungranted until this method is
                // called again.
                dlgAlert.setNegativeButton(R.string.close_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // just dismiss
                    }
                });

                AlertDialog ad = dlgAlert.create();
                ad.show();

            } else {

                // Request it
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE);

            }
        } else {

            if (!isLocationEnabled(context)) {

                Log.i("PelvaRa Activity", "LOCATION IS OFF");

                // Only a positive button is set. The user leaves the dialog by Back or by tapping
                // outside, and no request is made.
                AlertDialog.Builder dialog = new AlertDialog.Builder(theActivity);
                dialog.setTitle("REGION MONITORING");
                dialog.setMessage("LOCATION IS CURRENTLY TURNED OFF");
                dialog.setPositiveButton("TURN ON", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Opens the system location settings. The dialog does not re-check the
                        // setting when the user returns.
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        theActivity.startActivity(myIntent);
                    }
                });
                dialog.show();

            }
        }
    }

    /**
     * Only one permission is requested, so index 0 carries its result. Other request codes fall
     * through the switch and are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted! -  update region data
                    Application_PoweredBy.setUpdateRegions();

                }
                return;
            }
        }
    }

    /**
     * Parses a "latitude,longitude" string. For example, "51.5,-0.12" gives latitude 51.5 and
     * longitude -0.12, and tokens after the second are ignored. Null, empty or single-token input,
     * such as "12.3", returns 0,0. parseDouble ignores surrounding whitespace, so "51.5, -0.12"
     * also parses.
     */
    public Location parseLatLongString(String latlong) {
        // The provider name is empty because this Location only carries coordinates and does not
        // come from a provider.
        Location loc = new Location("");
        loc.setLatitude(0);
        loc.setLongitude(0);

        if ((latlong != null) && (latlong.length() > 0)) {
            StringTokenizer tokens = new StringTokenizer(latlong, ",");
            String token1 = tokens.hasMoreTokens() ? tokens.nextToken() : null; // latitude
            String token2 = tokens.hasMoreTokens() ? tokens.nextToken() : null; // longitude

            if ((token1 != null) && (token2 != null)) {
                try {
                    // Both values are parsed before either is set. If "5,abc" fails on the second
                    // token, neither coordinate changes and the result stays 0,0.
                    Double dLatitude = Double.parseDouble(token1);
                    Double dLongitude = Double.parseDouble(token2);

                    loc.setLatitude(dLatitude);
                    loc.setLongitude(dLongitude);
                }
                catch (NumberFormatException e) {
                    // do nothing - if not valid number we will skip
                }
            }
        }

        return loc;
    }

    /**
     * Asks for up to 10 running tasks, reads the first one in the list and returns its activity
     * count. It returns 1 when the list is empty.
     */
    public int stackSize() {
        //activity manager
        android.app.ActivityManager am = (android.app.ActivityManager)getSystemService(android.content.Context.ACTIVITY_SERVICE);

        int numActivitiesInStack = 1;
        List<android.app.ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(10);
        if (runningTasks.size() > 0) {
            android.app.ActivityManager.RunningTaskInfo ar = runningTasks.get(0);
            numActivitiesInStack = ar.numActivities;
        }

        return numActivitiesInStack;
    }

    public void toastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Resolves the host, then attempts a TCP connect within the timeout. try-with-resources closes
     * the socket on every path. Any IOException, including an unknown host, a refusal or a
     * timeout, yields false. Under Socket.connect, a timeout of 0 waits without limit.
     */
    public static boolean isHostAvailable(String host, int port, int timeoutInMS) {
        try (Socket socket = new Socket()) {
            InetAddress inetAddress = InetAddress.getByName(host);
            SocketAddress socketAddress = new InetSocketAddress(inetAddress, port);

            socket.connect(socketAddress, timeoutInMS);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only for SUCCESS. A user-resolvable error shows Google's fix-it dialog under
     * request code 9000. Any other error shows a toast and finishes this activity. Both failure
     * paths return false, so callers should stop their setup.
     */
    protected boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }
}
