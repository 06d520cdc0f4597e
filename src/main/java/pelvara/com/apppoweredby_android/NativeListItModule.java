/*
 * Holds a list-it module's settings; the structure task reads the schema URL, stored version,
 * flush flag and user ID, then overwrites ID, data and template URLs, version, ordering, refresh
 * and flush values from the server response.
 */
package pelvara.com.apppoweredby_android;

public class NativeListItModule {
    public long List_It_Module_Local_ID;
    public long List_It_Module_ID;
    public long List_It_Module_Version;
    public long List_It_Module_Cell_Layout;
    public long List_It_Module_Updated;
    public String List_It_Module_Name;
    public String List_It_Module_Domain;
    public String List_It_Module_Schema_Url;
    public String List_It_Module_Data_Url;
    public String List_It_Module_Template_Url;

    public String List_It_Module_Always_Flush;
    public String List_It_Module_Always_Refresh;

    public String UsersID;

    public String List_It_Module_OrderBy_Field_Name;
    public String List_It_Module_OrderBy_Direction;

}
