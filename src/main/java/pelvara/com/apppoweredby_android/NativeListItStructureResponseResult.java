/*
 * Carries the structure task's result: updated module, field list, new-version flag, URL scheme
 * prefix and user ID.
 */
package pelvara.com.apppoweredby_android;

import java.util.ArrayList;

public class NativeListItStructureResponseResult {
    public boolean isNewVersion;
    public NativeListItModule module;
    public ArrayList<NativeListItField> fields;
    public String httpString = "https://";
    public String usersID;
}
