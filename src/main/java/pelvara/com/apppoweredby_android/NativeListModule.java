/*
 * Holds a list module's settings; the data task builds its request URL from the domain and data
 * URL and sends the Updated value as last_updated.
 */
package pelvara.com.apppoweredby_android;

public class NativeListModule {
    public long List_Module_Local_ID;
    public long List_Module_ID;
    public long List_Module_Version;
    public long List_Module_Cell_Layout;
    public long List_Module_Updated;
    public String List_Module_Name;
    public String List_Module_Domain;
    public String List_Module_Schema_Url;
    public String List_Module_Data_Url;

    public String List_Module_Always_Flush;
    public String List_Module_Always_Refresh;

    public String UsersID;

    public String List_Module_OrderBy_Field_Name;
    public String List_Module_OrderBy_Direction;
}
