/*
 * Holds one field definition of a list module; the data task reads its name, key flag and ID, and
 * the adapter reads its type and display-where value.
 */
package pelvara.com.apppoweredby_android;

public class NativeListField {
    public long List_Module_Field_ID;
    public String List_Module_Field_Name;
    public String List_Module_Field_Display_Title;
    public String List_Module_Field_Type;
    public long List_Module_Field_Display_Where;
    public long List_Module_Field_Display_Order;
    public long List_Module_Field_IsKey;
    public long List_Module_Field_Default_Text_Size;
    public String List_Module_Field_Default_Text_Color;
    public long fk_List_Module_Local_ID;
}
