/*
 * Binds NativeCommonListRow items to RecyclerView rows, each showing an image and a heading, and
 * reports taps to an AdapterView.OnItemClickListener. Relative image paths are made absolute
 * against a base built once, at construction, from the configured API string and the user's
 * domain, and are then loaded with Glide. Rows without an image get a placeholder. setDataSet
 * swaps the list and rebinds every row.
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

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class NativeCommonListAdapter extends RecyclerView.Adapter<NativeCommonListAdapter.ViewHolder> {
    private static String TAG = "NativeCommonListAdapter";
    private ArrayList<NativeCommonListRow> mDataset;
    private Context mContext;

    private String baseImageUrl;
    /**
     * These start at 100 and are overwritten with the image view's layout-param width and height
     * each time a holder is created.
     */
    public int imageWidth;
    public int imageHeight;

    private AdapterView.OnItemClickListener onItemClickListener;

    public NativeCommonListAdapter(Context context, ArrayList<NativeCommonListRow> myDataset, AdapterView.OnItemClickListener itemClickListener) {
        mDataset = myDataset;
        mContext = context;
        imageWidth = 100;
        imageHeight = 100;
        onItemClickListener = itemClickListener;
        // The base is captured once, so a later change of the user's domain does not reach this
        // adapter.
        baseImageUrl = AppConfig.Instance(context).getApp_APIHttpString() + UserSingleton.Instance(context).getDomain();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public NativeCommonListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view

        LinearLayout pv = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.base_image_text_item_native, parent, false);

        ImageView imv = (ImageView) pv.findViewById(R.id.commonlist_item_native_imageview);
        imageHeight = imv.getLayoutParams().height;
        imageWidth = imv.getLayoutParams().width;


        NativeCommonListAdapter.ViewHolder vh = new ViewHolder(pv);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        NativeCommonListRow row = mDataset.get(position);

        // A null heading is shown as empty text.
        String headingName = "";
        if(row.headingName != null)
            headingName = row.headingName;


        holder.mTextView.setText(headingName);

        boolean setPlaceHolder = true;
        if(row.imageUrl != null)
        {
            String  imageUrl = row.imageUrl;
            if(imageUrl.length() > 0)
            {
                setPlaceHolder = false;
                // With base "B", both "img/a.png" and "/img/a.png" become "B/img/a.png". Any URL
                // starting with "http", including "https", is used unchanged.
                if (!imageUrl.startsWith("http"))
                {
                    if (imageUrl.startsWith("/"))
                        imageUrl = baseImageUrl + imageUrl;
                    else
                        imageUrl = baseImageUrl + "/" + imageUrl;
                }

                Glide.with(mContext).load(imageUrl).into(holder.mImageView);
            }
        }

        // Holders are recycled, so the pending Glide request is cleared; otherwise a load still
        // running for a previous row could land on top of the placeholder.
        if (setPlaceHolder){
            Glide.with(mContext).clear(holder.mImageView);
            holder.mImageView.setImageResource(R.drawable.base_placeholder);
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * The list reference is replaced rather than copied, and every row is rebound.
     */
    public void setDataSet(ArrayList<NativeCommonListRow> dataSet){
        this.mDataset = dataSet;
        this.notifyDataSetChanged();
    }

    // Provide a reference to the views for each data item
    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mMainLayout;
        public ImageView mImageView;
        public TextView mTextView;

        public ViewHolder(LinearLayout v) {
            super(v);
            this.mMainLayout = v;
            mImageView = (ImageView) mMainLayout.findViewById(R.id.commonlist_item_native_imageview);
            mTextView = (TextView) mMainLayout.findViewById(R.id.commonlist_item_native_textview);

            mMainLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Log.d("Adapter", "onClick");
                    // Null is passed as the parent and the view id as the id. The position is the
                    // holder's current adapter position, which is RecyclerView.NO_POSITION (-1)
                    // for an item that has just been removed.
                    onItemClickListener.onItemClick(null, v, ViewHolder.this.getAdapterPosition(), v.getId());
                }
            });
        }
    }


}
