/*
 * Input to the data task: module, field definitions, URL scheme prefix and user ID for the
 * request.
 */
package pelvara.com.apppoweredby_android;

import java.util.ArrayList;

public class NativeListStructureResponseResult {
    public boolean isNewVersion;
    public NativeListModule module;
    public ArrayList<NativeListField> fields;
    public String httpString = "https://";
    public String usersID;
}
