package pelvara.com.apppoweredby_android;

public class LocationListModule {
    public long Location_Module_Local_ID;
    public long Location_Module_ID;
    public String UsersID;
    public long Location_Module_Version;
    public long Location_Module_Cell_Layout;
    public String Location_Module_OrderBy_Field_Name;
    public String Location_Module_OrderBy_Direction;
    public String Location_Module_Name;
    /**
     * The domain and data URL are appended after the scheme to build the data request.
     */
    public String Location_Module_Domain;
    public String Location_Module_Schema_Url;
    public String Location_Module_Data_Url;
    public boolean Location_Module_Geosort;
    /**
     * This is sent as the last_updated request parameter.
     */
    public long Location_Module_Updated;
    /**
     * Both flags stay "false" for a module that is not cached yet, such as one opened from a push.
     */
    public String Location_Module_Always_Refresh = "false";
    public String Location_Module_Always_Flush = "false";
    public boolean Location_Module_MapDefault;
}
