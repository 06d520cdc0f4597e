/*
 * BaseAdapter for a grid of square image cells, each with a heading and subheading underneath. The
 * caller supplies the cell width (widthOfColumns, changeable through setWidthOfCell), and the cell
 * height adds 30 dp for the text. Each cell starts with a placeholder image while
 * ImageHolderSetTask loads the real one in the background. setDataSet swaps the list and notifies
 * the grid.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

 public class NativeGridviewAdapter extends BaseAdapter {


    private static String TAG = "NativeGridviewAdapter";
    private Context mContext;
    private ArrayList<NativeGridviewRow> mDataSource;
    private LayoutInflater mInflater;

    public int widthOfColumns;

    public int imageWidth;
    public int imageHeight;

    public NativeGridviewAdapter (Context context, ArrayList<NativeGridviewRow> data, int mWidthOfColumns) {
        //Take a reference to the current context
        mContext = context;
        //Take a reference to the current gridview data
        mDataSource = data;
        //Get a reference to the current inflater
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        widthOfColumns = mWidthOfColumns;
    }

    @Override
    public int getCount() {
        //Returns the total number of elements in the gridview
        return mDataSource.size();
    }

    /**
     * The position doubles as the item id.
     */
    @Override
    public long getItemId(int i) {
        //Returns the id of the current item in the gridview
        return i;
    }

    @Override
    public Object getItem(int i) {
        //Returns the dataource object of the current element in the gridview
        return mDataSource.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        NativeGridviewRow current = mDataSource.get(i);

        //1. Inflate the gridview_item in order to set the data from the Arraylist selected object
        View inflatedGridviewItem = mInflater.inflate(R.layout.base_grid_item_nativegrid, viewGroup, false);

        LinearLayout parentLayout = (inflatedGridviewItem.findViewById(R.id.grid_item_native_parent));

        // At densityDpi 320, 30 dp is 60 px, so a 200 px column gives a 200 x 260 px cell.
        Float heightX = convertDpToPixel(30, mContext);

        ViewGroup.LayoutParams parentLayoutParams = new ViewGroup.LayoutParams(widthOfColumns, widthOfColumns + heightX.intValue());

        // A recycled view offered by the grid only has its layout params resized; it is not
        // reused.
        if(view != null)
        {

            AbsListView.LayoutParams param = new AbsListView.LayoutParams(widthOfColumns,widthOfColumns + heightX.intValue());
            view.setLayoutParams(param);
        }

        inflatedGridviewItem.setLayoutParams(parentLayoutParams);

        //2. Instantiate the UI Elements as declared in the grid item layout file
        ImageView mImageView = (ImageView) inflatedGridviewItem.findViewById(R.id.grid_item_native_imageview);

        // A 1 dp margin on every side makes the image side the column width minus 2 dp. For
        // example, a 200 px column at 320 dpi gives 2 px margins and a 196 px image.
        Float width = convertDpToPixel(1, mContext);
        int imageSize = (widthOfColumns - (width.intValue() * 2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
        params.gravity = Gravity.CENTER;
        params.setMargins(width.intValue(), width.intValue(), width.intValue(), width.intValue());

        mImageView.setLayoutParams(params);

        // The placeholder shows until the background task sets the real image, and it stays for
        // rows without a file.
        mImageView.setImageResource(R.drawable.base_placeholder);

        TextView mHeadingNameTv = (TextView) inflatedGridviewItem.findViewById(R.id.grid_item_native_textview1);
        TextView mSubHeadingNameTv = (TextView) inflatedGridviewItem.findViewById(R.id.grid_item_native_textview2);

        if(current.imageFile != null)
        {
            String temp = current.imageFile;
            if(temp.length() > 0) {
                // The holder carries the target view, the file string and the pixel size for the
                // task to use.
                ImageHolder holder = new ImageHolder();

                holder.mImageView = mImageView;
                holder.file = temp;
                holder.width = imageSize;
                holder.height = imageSize;


                new ImageHolderSetTask().execute(holder);
            }

        }


        String headingName = current.headingName;
        String subHeadingName = current.subHeadingName;

        //Set the text
        mHeadingNameTv.setText(headingName);
        // A null heading or subheading is shown as empty text.
        mSubHeadingNameTv.setText(subHeadingName);

        //Return the inflated custom layout
        return inflatedGridviewItem;
    }

    public void setDataSet(ArrayList<NativeGridviewRow> dataset){
        this.mDataSource = dataset;
        this.notifyDataSetChanged();
    }

    /**
     * Takes effect at the next getView call; the grid is not notified.
     */
    public void setWidthOfCell(int width){
        widthOfColumns = width;
    }


    /**
     * Multiplies dp by densityDpi/160, 160 being Android's baseline density. For example, 1.5 dp
     * at 240 dpi is 2.25 px, returned unrounded; callers here truncate with intValue.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

}
