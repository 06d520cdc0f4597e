/*
 * Describes one field of a location-list module; the data task uses its name to request it, IsKey
 * 1 to pick the row key and its ID to tag details.
 */
package pelvara.com.apppoweredby_android;

public class LocationListField {
    public long Location_Module_Field_ID;
    public long fk_Location_Module_Local_ID;
    public String Location_Module_Field_Name;
    public long Location_Module_Field_IsKey;
    public long Location_Module_Field_Display_Order;
    public String Location_Module_Field_Display_Title;
    public long Location_Module_Field_Display_Where;
    public String Location_Module_Field_Type;
    public long Location_Module_Field_Default_Text_Size;
    public String Location_Module_Field_Default_Text_Color;
}
