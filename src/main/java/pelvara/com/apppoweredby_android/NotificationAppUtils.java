/*
 * Fixed integer notification IDs, 10 through 13, kept distinct so one kind's notification never
 * replaces another's.
 */
package pelvara.com.apppoweredby_android;

public class NotificationAppUtils {


    public static int NOTIFICATION_ID_SIMPLE_LOCAL_ID = 10;
    public static int NOTIFICATION_ID_GEOFENCE_ID = 11;
    public static int NOTIFICATION_ID_GPS_ID = 12;
    public static int NOTIFICATION_ID_FIREBASE_ID = 13;

}
