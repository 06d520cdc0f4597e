/*
 * Groups one grid row's heading, sub-heading, image, linker ID and order value with its field
 * details keyed by long.
 */
package pelvara.com.apppoweredby_android;

import java.util.TreeMap;

public class NativeGridviewRow {

    public String headingName;
    public String subHeadingName;
    public String imageFile;
    public long linkerID;
    public String orderValue;

    public TreeMap<Long, NativeGridviewFieldDetail> orderedDataTree;

}
