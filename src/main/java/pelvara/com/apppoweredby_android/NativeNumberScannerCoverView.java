/*
 * Draws a scanner overlay: the whole view is dimmed, a rounded box is cut clear so the content
 * below shows through, and four corner brackets are stroked around that box in a colour picked by
 * the scan state. The box is either the default, sized from density and view size and redone in
 * onSizeChanged, or a rectangle supplied through the constructor or setClearRect, which then stays
 * fixed. setScanState and setClearRect only store their value and request a redraw; all painting
 * happens in draw.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class NativeNumberScannerCoverView extends View {

    Context mContext;

    /**
     * Scale factor from dp to pixels, used for every size in the box and the brackets.
     */
    float density;

    private Paint mPaint;
    private Paint mStrokePaint;
    private Path mPath = new Path();
    private RectF innerRect;
    private boolean defaultInnerRect; // true while innerRect is the default, redone for each new size

    /**
     * Selects the bracket colour in draw: 0 is white, 1 orange and 2 green.
     */
    private int scanState;

    public NativeNumberScannerCoverView(Context context){
        super(context);
        mContext = context;

        // A densityDpi of 480 gives 480/160 = 3, so the 280 dp box width becomes 840 pixels.
        density = context.getResources().getDisplayMetrics().densityDpi/160f;
        scanState = 0;

        initPaints();
        initDefaultInnerRect();
    }

    public NativeNumberScannerCoverView(Context context, RectF innerRect) {
        super(context);

        mContext = context;

        density = context.getResources().getDisplayMetrics().densityDpi/160f;
        scanState = 0;

        initPaints();
        // defaultInnerRect keeps its false default here, so onSizeChanged never replaces the
        // supplied box with the default one.
        this.innerRect = innerRect;
    }

    public NativeNumberScannerCoverView(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;

        density = context.getResources().getDisplayMetrics().densityDpi/160f;
        scanState = 0;

        initPaints();
        initDefaultInnerRect();
    }

    public NativeNumberScannerCoverView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        mContext = context;

        density = context.getResources().getDisplayMetrics().densityDpi/160f;
        scanState = 0;

        initPaints();
        initDefaultInnerRect();
    }

    private void initPaints() {

        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#A6000000"));

        mStrokePaint = new Paint();
        mStrokePaint.setColor(Color.YELLOW);
        mStrokePaint.setStrokeWidth(2f);
        mStrokePaint.setStyle(Paint.Style.STROKE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null); //Required for Xfermode
        }
    }

    /**
     * Reads the view size at the moment of the call, so onSizeChanged computes it again once the
     * view is laid out, until setClearRect replaces it. At density 3 on a 1080x1920 view the box
     * is 840x600 at left 120, top about 398, because its centre sits at height/2.75, above the
     * middle.
     */
    private void initDefaultInnerRect() {
        defaultInnerRect = true;

        int viewHeight = getHeight();
        int viewWidth = getWidth();

        float boxWidth = 280f * density;
        float boxHeight = 200f * density;

        float horBoxMargin = viewWidth/2f - boxWidth/2f;
        float verBoxMargin = viewHeight/2.75f - boxHeight/2f;

        float left = horBoxMargin;
        float top = verBoxMargin;
        float right = horBoxMargin + boxWidth;
        float bottom = verBoxMargin + boxHeight;
        innerRect = new RectF(left, top, right, bottom);
    }

    public void setClearRect(RectF rect){
        // Clearing the flag first keeps a later resize from overwriting the caller's box with the
        // default.
        defaultInnerRect = false;
        this.innerRect = rect;
        // postInvalidate, unlike invalidate, may be called off the UI thread; the new box shows at
        // the next draw.
        postInvalidate();
    }

    public void setScanState(int scanState) {
        this.scanState = scanState;
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the default box follows the size; a box from setClearRect or from the constructor
        // keeps its coordinates.
        if (defaultInnerRect) {
            initDefaultInnerRect();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The overlay is painted after super.draw, so it covers whatever the base class drew.
        super.draw(canvas);

        int viewHeight = getHeight();
        int viewWidth = getWidth();

        float cornerRadius = 16f * density;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#99000000"));
        paint.setStyle(Paint.Style.FILL);
        // Fills the whole layer with translucent black before the hole is cut.
        canvas.drawPaint(paint);
        // CLEAR sets the pixels under the rounded box to transparent, which relies on the software
        // layer chosen in initPaints.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius, paint);

        // At density 3 each bracket line is 18 px thick and 90 px long, and it starts 18 px past
        // the end of its 48 px corner arc.
        float lineSpace = 6f * density;
        float lineWidth = 6f * density;
        float lineLength = 30f * density;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Any other value leaves the new Paint at its default colour.
        if (scanState == 0) {
            paint.setColor(Color.parseColor("#FFFFFF"));
        } else if (scanState == 1) {
            paint.setColor(Color.parseColor("#FF7F00"));
        } else if (scanState == 2) {
            paint.setColor(Color.parseColor("#00FF00"));
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        // Top-left corner: at density 3 the horizontal line runs from left+66 to left+156, leaving
        // a gap of lineSpace after the arc, and the vertical line below does the same downward
        // from top.
        canvas.drawLine(innerRect.left+cornerRadius+lineSpace, innerRect.top, innerRect.left+lineLength+cornerRadius+lineSpace, innerRect.top, paint);
        canvas.drawLine(innerRect.left, innerRect.top+cornerRadius+lineSpace, innerRect.left, innerRect.top+lineLength+cornerRadius+lineSpace, paint);
        // The arc's oval is a square of twice cornerRadius in the corner; starting at 180 degrees
        // and sweeping 90 draws the top-left quarter, matching the corner of the cleared rounded
        // box.
        canvas.drawArc(new RectF(innerRect.left, innerRect.top, innerRect.left + cornerRadius + cornerRadius, innerRect.top + cornerRadius + cornerRadius), 180f, 90f, false, paint);
        // The other three corners mirror the first; each arc starts 90 degrees on from another
        // corner's (270 top-right, 90 bottom-left, 0 bottom-right).
        canvas.drawLine(innerRect.right-cornerRadius-lineSpace-lineLength, innerRect.top, innerRect.right-cornerRadius-lineSpace, innerRect.top, paint);
        canvas.drawLine(innerRect.right, innerRect.top+cornerRadius+lineSpace, innerRect.right, innerRect.top+lineLength+cornerRadius+lineSpace, paint);
        canvas.drawArc(new RectF(innerRect.right-cornerRadius-cornerRadius, innerRect.top, innerRect.right, innerRect.top + cornerRadius + cornerRadius), 270f, 90f, false, paint);
        canvas.drawLine(innerRect.left+cornerRadius+lineSpace, innerRect.bottom, innerRect.left+lineLength+cornerRadius+lineSpace, innerRect.bottom, paint);
        // Bottom vertical lines run upward from the bottom edge, so their end coordinate is
        // smaller than their start.
        canvas.drawLine(innerRect.left, innerRect.bottom-cornerRadius-lineSpace, innerRect.left, innerRect.bottom-lineLength-cornerRadius-lineSpace, paint);
        canvas.drawArc(new RectF(innerRect.left, innerRect.bottom-cornerRadius-cornerRadius, innerRect.left + cornerRadius + cornerRadius, innerRect.bottom), 90f, 90f, false, paint);
        canvas.drawLine(innerRect.right-cornerRadius-lineSpace-lineLength, innerRect.bottom, innerRect.right-cornerRadius-lineSpace, innerRect.bottom, paint);
        canvas.drawLine(innerRect.right, innerRect.bottom-cornerRadius-lineSpace, innerRect.right, innerRect.bottom-lineLength-cornerRadius-lineSpace, paint);
        canvas.drawArc(new RectF(innerRect.right-cornerRadius-cornerRadius, innerRect.bottom-cornerRadius-cornerRadius, innerRect.right, innerRect.bottom), 0f, 90f, false, paint);

    }
}
