/*
 * Holds one cell value with its colour, font size and weight; the data task stamps the row's key
 * as linker ID and the column's field ID.
 */
package pelvara.com.apppoweredby_android;

public class NativeGridviewFieldDetail {

    public long fk_Gridview_Module_Field_ID;
    public String Gridview_Module_Field_Detail_Data;
    public long Gridview_Module_Field_Detail_Font_Weight;
    public String Gridview_Module_Field_Detail_Color;
    public long Gridview_Module_Field_Detail_Font_Size;
    public long Gridview_Module_Row_Linker_ID;
    public String Gridview_Module_Field_Detail_Saved_File;
    public boolean isDeleted;

    public NativeGridviewField fieldData;
 }
