/*
 * Carries the structure task's output to the data task: scheme prefix, module, fields, layouts,
 * user ID and new-version flag.
 */
package pelvara.com.apppoweredby_android;

import java.util.ArrayList;

public class NativeGridviewStructureResponseResult {

    public boolean isNewVersion;

    public String httpString = "https://";
    public NativeGridviewModule module;
    public ArrayList<NativeGridviewField> fields;
    public ArrayList<NativeGridviewLayout> layouts;

    public String usersID;
}
