package pelvara.com.apppoweredby_android;

/**
 * Column names shared by DatabaseHelper and the location list code. The four action columns of
 * Location_Module_Field_Detail hold a detail's action button data (link, native module, record
 * and domain); the packaged database must declare them with these names.
 */
public class DatabaseTableStrings {
    public static final String LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_LINK = "Location_Module_Field_Detail_Action_Link";
    public static final String LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_NATIVE_ID = "Location_Module_Field_Detail_Action_Native_ID";
    public static final String LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_LINKER_ID = "Location_Module_Field_Detail_Action_Linker_ID";
    public static final String LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_DOMAIN = "Location_Module_Field_Detail_Action_Domain";
}
