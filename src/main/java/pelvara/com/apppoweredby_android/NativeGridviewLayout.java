/*
 * Holds one layout hint from the schema's Layout array: container width, margins, minimum cell and
 * line spacing, and column count, all parsed as doubles.
 */
package pelvara.com.apppoweredby_android;

public class NativeGridviewLayout {

    public long Gridview_Module_Layout_ID;
    public long fk_Gridview_Module_Local_ID;
    public double Gridview_Module_Layout_Container_Width;
    public double Gridview_Module_Layout_LeftMargin;
    public double Gridview_Module_Layout_RightMargin;
    public double Gridview_Module_Layout_Min_Cell_Spacing;
    public double Gridview_Module_Layout_Min_Line_Spacing;
    public double Gridview_Module_Layout_Number_Columns;
}
