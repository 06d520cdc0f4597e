/*
 * Plain data row for NativeCommonListAdapter: a heading, an image URL and an item id.
 */
package pelvara.com.apppoweredby_android;

 public class NativeCommonListRow
 {

    public String headingName;
    public String imageUrl;
    public long itemID;

 }
