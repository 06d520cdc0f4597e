/*
 * Shows NativeListRow items in a RecyclerView, each bound to an inflated layout with one image and
 * three text views. onCreateViewHolder inflates the layout and refreshes the adapter-wide image
 * size. onBindViewHolder then walks the row's ordered field tree: key 1 supplies an image file
 * loaded by an ImageHolderSetTask, and text fields whose display-where value is 1 or 3 fill the
 * text views in ascending key order. A tap on a row is forwarded to the listener given to the
 * constructor. The row list is held by reference, and setDataSet swaps it and redraws every item.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class NativeListAdapter extends RecyclerView.Adapter<NativeListAdapter.ViewHolder> {
    private ArrayList<NativeListRow> mDataset;
    private Context mContext;
    /**
     * The listener passed to this adapter's constructor; the ViewHolder click handler reads it from
     * here.
     */
    private AdapterView.OnItemClickListener onItemClickListener;
    private static String TAG = "NativeListAdapter";

    /**
     * Both start at 100 from the constructor and are overwritten in every onCreateViewHolder with
     * the image view's layout-param width and height, so each image load asks for the layout's
     * size; those values can be the LayoutParams MATCH_PARENT or WRAP_CONTENT constants if the
     * layout uses them.
     */
    public int imageWidth = 0;
    public int imageHeight = 0;


    /**
     * Non-static so its click handler can read the adapter's listener; mImageTask keeps the last
     * image load started for this holder so a later bind can cancel it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public LinearLayout mMainLayout;
        public TextView mTextView1;
        public TextView mTextView2;
        public TextView mTextView3;
        public ImageHolderSetTask mImageTask;

        public ViewHolder(LinearLayout v) {
            super(v);
            mMainLayout = v;
            mImageView = (ImageView)mMainLayout.findViewById(R.id.list_item_native_imageview);
            mTextView1 = (TextView)mMainLayout.findViewById(R.id.list_item_native_textview1);
            mTextView2 = (TextView)mMainLayout.findViewById(R.id.list_item_native_textview2);
            mTextView3 = (TextView)mMainLayout.findViewById(R.id.list_item_native_textview3);
            mMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("Adapter", "onClick");
                    // The parent argument is null and the id argument is the clicked view's own
                    // id; the position is read at click time, so it follows moves made after
                    // binding.
                    onItemClickListener.onItemClick(null, view, getAdapterPosition(), view.getId());
                }
            });
        }
    }

    public NativeListAdapter(Context context, ArrayList<NativeListRow> myDataset, AdapterView.OnItemClickListener listener) {
        mDataset = myDataset;
        mContext = context;
        imageWidth = 100;
        imageHeight = 100;

        onItemClickListener = listener;
    }

    @Override
    public NativeListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false because RecyclerView adds the view itself; the layout's root must
        // be a LinearLayout for this cast and for the ViewHolder constructor.
        LinearLayout table = (LinearLayout) inflater.inflate(R.layout.base_list_item_nativelist, parent, false);

        ImageView iv = (ImageView)table.findViewById(R.id.list_item_native_imageview);
        imageHeight = iv.getLayoutParams().height;
        imageWidth = iv.getLayoutParams().width;

        ViewHolder vh = new ViewHolder(table);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NativeListRow row = mDataset.get(position);
        TreeMap<Long, NativeListFieldDetail> treeMap = row.orderedDataTree;


        NativeListFieldDetail dataItem;

        // Key 1 of the tree is read as the image field. A missing entry or an empty saved-file
        // path shows the placeholder. A load still running for the row this holder showed before
        // is cancelled, so its image cannot land on this row.
        dataItem = treeMap.get(Long.valueOf(1));
        if (holder.mImageTask != null) {
            holder.mImageTask.cancel(false);
        }
        if (dataItem == null) {
            holder.mImageView.setImageResource(R.drawable.base_placeholder);
        } else if (dataItem.List_Module_Field_Detail_Saved_File == null ||
                dataItem.List_Module_Field_Detail_Saved_File.length() <= 0) {
            holder.mImageView.setImageResource(R.drawable.base_placeholder);
        } else {
            // Load the image off the main thread
            ImageHolder ih = new ImageHolder();
            ih.mImageView = holder.mImageView;
            ih.file = dataItem.List_Module_Field_Detail_Saved_File;
            ih.width = imageWidth;
            ih.height = imageHeight;

            ImageHolderSetTask iTask = new ImageHolderSetTask();

            // The placeholder is shown at once so a recycled view does not keep the previous row's
            // image while the new one loads.
            holder.mImageView.setImageResource(R.drawable.base_placeholder);
            holder.mImageTask = iTask;
            iTask.execute(ih);
        }
        // Cleared first so a recycled holder keeps no text from its last row when this row has
        // fewer than three matching text fields.
        holder.mTextView1.setText("");
        holder.mTextView2.setText("");
        holder.mTextView3.setText("");

        List<Long> keyList = new ArrayList<Long>(treeMap.keySet());
        Collections.sort(keyList);

        int displayIndex = 0;

        // Walks every integer from 1 to the largest key and skips gaps, so the tree must hold at
        // least one entry; for keys {1, 2, 5} the loop visits 1, 2 and 5 and skips 3 and 4.
        for (int i=1; i<=treeMap.lastKey(); i++) {
            if (!treeMap.containsKey(Long.valueOf(i))) {
                continue;
            }

            dataItem = treeMap.get(Long.valueOf(i));

            String fieldType = dataItem.fieldData.List_Module_Field_Type;
            Long displayWhere = dataItem.fieldData.List_Module_Field_Display_Where;

            if (!((displayWhere == 1) || (displayWhere == 3))) {
                continue;
            }


            if (fieldType.equalsIgnoreCase("text")) {

                // Each text field fills its own view and every view after it, so missing later
                // fields leave repeats: with text fields A then B, view 1 shows A and views 2 and
                // 3 show B. A fourth text field matches no case and changes nothing.
                switch (displayIndex) {
                    case 0:
                        holder.mTextView1.setText(dataItem.List_Module_Field_Detail_Data);
                        // The heading is stored on the row object during binding, so it is set
                        // only for rows that have been bound at least once.
                        row.headingName = dataItem.List_Module_Field_Detail_Data;
                        holder.mTextView2.setText(dataItem.List_Module_Field_Detail_Data);
                        holder.mTextView3.setText(dataItem.List_Module_Field_Detail_Data);
                        break;
                    case 1:
                        holder.mTextView2.setText(dataItem.List_Module_Field_Detail_Data);
                        holder.mTextView3.setText(dataItem.List_Module_Field_Detail_Data);
                        break;
                    case 2:
                        holder.mTextView3.setText(dataItem.List_Module_Field_Detail_Data);
                        break;
                }

                displayIndex += 1;
            }

        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Replaces the held list and redraws every item, since no finer change is reported.
     */
    public void setDataSet(ArrayList<NativeListRow> dataSet) {
        mDataset = dataSet;
        notifyDataSetChanged();
    }
}
