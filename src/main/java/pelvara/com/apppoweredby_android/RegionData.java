/*
 * Plain holder of region settings, every field a public String, including lon, lat, radius and the
 * entry and exit link and notification values; nothing here parses or checks them.
 */
package pelvara.com.apppoweredby_android;

public class RegionData {
    public String identifier;
    public String proximityUUID;
    public String major;
    public String minor;
    public String regionType;
    public String lon;
    public String lat;
    public String radius;
    public String linkOnEntry;
    public String linkOnExit;
    public String notifyOnEntry;
    public String notifyOnExit;
    public String localNotificationOnEntry;
    public String localNotificationOnExit;
    public String localNotificationEntryDisplay;
    public String localNotificationExitDisplay;
}
