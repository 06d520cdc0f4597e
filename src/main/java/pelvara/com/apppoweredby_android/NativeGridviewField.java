/*
 * Holds one column definition of a gridview module, parsed from the schema's DataFields or loaded
 * from storage; IsKey is 1 for the key column, else 0.
 */
package pelvara.com.apppoweredby_android;

public class NativeGridviewField {

    public long Gridview_Module_Field_ID;
    public long fk_Gridview_Module_Local_ID;
    public String Gridview_Module_Field_Name;
    public String Gridview_Module_Field_Display_Title;
    public String Gridview_Module_Field_Type;
    public long Gridview_Module_Field_IsKey;
    public long Gridview_Module_Field_Display_Order;
    public long Gridview_Module_Field_Display_Where;
    public String Gridview_Module_Field_Default_Text_Color;
    public long Gridview_Module_Field_Default_Text_Size;

}
