package pelvara.com.apppoweredby_android;

import android.widget.ImageView;

/**
 * What ImageHolderSetTask needs to show a saved image: the target view, the absolute path of the
 * saved file and the size (in pixels) to decode it for. A size of 0 or less means "not known".
 */
public class ImageHolder {
    public ImageView mImageView;
    public String file;
    public int width;
    public int height;
}
