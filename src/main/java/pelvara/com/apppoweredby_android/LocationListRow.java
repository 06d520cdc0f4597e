/*
 * Groups one list row's heading, ordering value and direction, optional location and field details
 * keyed by a long, under its linker ID.
 */
package pelvara.com.apppoweredby_android;

import android.location.Location;

import java.util.TreeMap;

public class LocationListRow {
    public String headingName;
    public String subHeadingName;
    public String orderValue;
    public String orderValueType;
    public String orderDirection;
    public Location location;
    public TreeMap<Long, LocationListFieldDetail> orderedDataTree;
    public long linkerID;
}
