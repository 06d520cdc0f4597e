package pelvara.com.apppoweredby_android;

import java.util.ArrayList;

/**
 * Input and output of ImageLocationDownloaderTask: the location field details whose images are to
 * be fetched (on return, the ones that were saved) and the base folder path the images are written
 * under.
 */
public class ImageDownloaderLocationData {
    public ArrayList<LocationListFieldDetail> locationListData;
    public String path;
}
