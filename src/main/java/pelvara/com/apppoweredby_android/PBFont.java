/*
 * Pairs a Typeface with a float text size. The asset-name constructor turns any load failure into
 * the default normal typeface, and the size-only constructor uses that same default.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.graphics.Typeface;

public class PBFont {
    private Typeface fontTypeFace;
    private float size;

    /**
     * Stores the given typeface as is, so a null here stays null rather than being replaced by the
     * default.
     */
    public PBFont(Typeface tp, float s) {
        this.fontTypeFace = tp;
        this.size = s;
    }

    public PBFont(Context context, String fontName, float s) {
        Typeface tp = null;
        try {
            tp = Typeface.createFromAsset(context.getAssets(), fontName);
        }catch (Exception e) {

        }
        if (tp != null) {
            this.fontTypeFace = tp;
        } else {
            // fall back to the system default when the asset cannot be loaded
            this.fontTypeFace = Typeface.defaultFromStyle(Typeface.NORMAL);
        }
        this.size = s;
    }

    public PBFont(float s) {
        this.fontTypeFace = Typeface.defaultFromStyle(Typeface.NORMAL);
        this.size = s;
    }

    public Typeface getFontTypeFace() {
        return fontTypeFace;
    }

    public void setFontTypeFace(Typeface tp) {
        this.fontTypeFace = tp;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float s) {
        this.size = s;
    }
}
