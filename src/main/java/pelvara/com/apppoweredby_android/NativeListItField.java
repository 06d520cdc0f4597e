/*
 * Holds one field definition of a list-it module; the structure task fills name, title, type,
 * display-where, key flag and a display order equal to the field's schema position.
 */
package pelvara.com.apppoweredby_android;

public class NativeListItField {
    public long List_It_Module_Field_ID;
    public String List_It_Module_Field_Name;
    public String List_It_Module_Field_Display_Title;
    public String List_It_Module_Field_Type;
    public long List_It_Module_Field_Display_Where;
    public long List_It_Module_Field_Display_Order;
    public long List_It_Module_Field_IsKey;
    public long List_It_Module_Field_Default_Text_Size;
    public String List_It_Module_Field_Default_Text_Color;
    public long fk_List_It_Module_Local_ID;
}
