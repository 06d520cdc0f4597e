/*
 * Holds one field value of one row, tied to its row by linker ID and to its definition by field
 * ID; isDeleted carries the row's deleted flag.
 */
package pelvara.com.apppoweredby_android;

public class NativeListFieldDetail {
    public String List_Module_Field_Detail_Data;
    public NativeListField fieldData;
    public long List_Module_Row_Linker_ID;
    public long fk_List_Module_Field_ID;
    public String List_Module_Field_Detail_Color;
    public long List_Module_Field_Detail_Font_Size;
    public long List_Module_Field_Detail_Font_Weight;
    public String List_Module_Field_Detail_Saved_File;

    public boolean isDeleted;
}
