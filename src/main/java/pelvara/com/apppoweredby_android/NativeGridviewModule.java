/*
 * Holds a gridview module's settings: domain, schema and data URLs, version and last-updated stamp
 * sent with data requests, ordering, refresh and flush strings, and user ID.
 */
package pelvara.com.apppoweredby_android;

public class NativeGridviewModule {

    public long Gridview_Module_Local_ID;
    public long Gridview_Module_ID;
    public String Gridview_Module_Name;
    public String Gridview_Module_Domain;
    public String Gridview_Module_Data_Url;
    public String Gridview_Module_Schema_Url;
    public long Gridview_Module_Version;
    public long Gridview_Module_Updated;
    public String Gridview_Module_Always_Refresh;
    public String Gridview_Module_Always_Flush;
    public String Gridview_Module_OrderBy_Field_Name;
    public String Gridview_Module_OrderBy_Direction;
    public long Gridview_Module_Cell_Layout;
    public String UsersID;


}
