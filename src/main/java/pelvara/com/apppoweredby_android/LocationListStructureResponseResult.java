/*
 * Bundles the module, its field definitions and user ID for the data task; the scheme prefix
 * defaults to https.
 */
package pelvara.com.apppoweredby_android;

import java.util.ArrayList;

public class LocationListStructureResponseResult {
    public boolean isNewVersion;
    public LocationListModule module;
    public ArrayList<LocationListField> fields;
    public String usersID;
    public String httpString = "https://";
}
