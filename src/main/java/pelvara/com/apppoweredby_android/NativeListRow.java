/*
 * One list row; the adapter reads its fields in ascending key order, key 1 as image.
 */
package pelvara.com.apppoweredby_android;

import java.util.TreeMap;

public class NativeListRow {
    public String orderValue;
    public TreeMap<Long, NativeListFieldDetail> orderedDataTree;
    public long linkerID;
    public String headingName;
}
