/*
 * Holds one field value of one data row, or a bare deletion marker carrying only the row linker ID
 * and flag, filled by the data task with display data, styling and action details.
 */
package pelvara.com.apppoweredby_android;

public class LocationListFieldDetail {
    public long fk_Location_Module_Field_ID;
    public long Location_Module_Row_Linker_ID;
    public String Location_Module_Field_Detail_Data;
    public String Location_Module_Field_Detail_Color;
    public long Location_Module_Field_Detail_Font_Weight;
    public long Location_Module_Field_Detail_Font_Size;
    public String Location_Module_Field_Detail_Saved_File;
    public String Location_Module_Field_Detail_Action_Link;
    public String Location_Module_Field_Detail_Action_Domain;
    public long Location_Module_Field_Detail_Action_Linker_ID;
    public long Location_Module_Field_Detail_Action_Native_ID;
    public LocationListField fieldData;
    public boolean isDeleted;

}
