/*
 * Binds location rows to RecyclerView items, showing up to two text fields from each row's ordered
 * field map and an optional distance line. onBindViewHolder walks the map by integer key and
 * copies the first qualifying field into the heading and subheading views. When a row has a
 * location and distanceType is 1 or 2, it also writes the distance from comparingLocation in
 * kilometres. The dataset, comparing location and distance type can be replaced later through the
 * setters, each of which redraws the whole list. Taps go to the listener given to the constructor,
 * along with the item's adapter position.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.ViewHolder> {

    private static String TAG = "LocationListAdapter";

    public int imageWidth;
    public int imageHeight;

    /**
     * The font is static, so every adapter instance shares the font set by the most recent
     * constructor. Each adapter keeps its own listener.
     */
    private AdapterView.OnItemClickListener onItemClickListener;

    /**
     * Not null after construction, but setCompareLocationAndType may later set it to null, which
     * only turns the distance line off.
     */
    public Location comparingLocation;
    private int distanceType; //1: from current user location, 2: from sorting location; other values show no distance
    /**
     * Held by reference, not copied; setDataSet swaps it and getItemCount reads its size.
     */
    private ArrayList<LocationListRow> mDataset;
    private Context mContext;
    private static Typeface font;

    public class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout mMainLayout;
        public TextView mTextView1;
        public TextView mTextView2;
        public TextView mTextView3;
        public TextView mRightIcon;

        public ViewHolder(LinearLayout v) {

            super(v);


            mMainLayout = v;
            mTextView1 = mMainLayout.findViewById(R.id.list_item_location1_textview);
            mTextView2 = mMainLayout.findViewById(R.id.list_item_location2_textview);
            mTextView3 = mMainLayout.findViewById(R.id.list_item_location3_textview);
            mRightIcon = mMainLayout.findViewById(R.id.list_item_righticon_textview);

            // Reads the static font, so a constructor must have run before any holder is built.
            mRightIcon.setTypeface(font);

            mMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    Log.d("Adapter", "onClick");
                    // The listener must be non-null when an item is tapped; it receives a null
                    // parent, the holder's current adapter position and the clicked view's id.
                    onItemClickListener.onItemClick(null, view, getAdapterPosition(), view.getId());
                }
            });
        }
    }

    public LocationListAdapter(Context mContext, ArrayList<LocationListRow> dataset, AdapterView.OnItemClickListener onItemClickListenerOuter, Location comparingLocationOuter, int distanceTypeOuter) {
        mDataset = dataset;
        this.mContext = mContext;
        this.imageWidth = 100;
        this.imageHeight = 100;
        this.onItemClickListener = onItemClickListenerOuter;
        if (comparingLocationOuter != null) {
            this.comparingLocation = comparingLocationOuter;
        } else {
            // A missing location falls back to a point at latitude 0 and longitude 0 with an empty
            // provider name, so distances are then measured from there.
            this.comparingLocation = new Location("");
            this.comparingLocation.setLatitude(0.0);
            this.comparingLocation.setLongitude(0.0);
        }

        this.distanceType = distanceTypeOuter;
        // Loads the icon font from assets on every construction and replaces the shared static
        // value.
        this.font = Typeface.createFromAsset(mContext.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public LocationListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {

        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.base_list_item_location, parent, false);

        LocationListAdapter.ViewHolder vh = new LocationListAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final LocationListAdapter.ViewHolder holder, int position) {

        LocationListRow row = mDataset.get(position);
        TreeMap<Long, LocationListFieldDetail> treeMap = row.orderedDataTree;

        holder.mTextView1.setText(row.headingName);
        holder.mTextView2.setText(row.subHeadingName);
        // Cleared on every bind so a recycled holder does not keep the previous row's distance
        // when this row shows none.
        holder.mTextView3.setText("");

        List<Long> keys = new ArrayList<Long>(treeMap.keySet());
        Collections.sort(keys);

        int mainPos = 0;
        // Keys are visited in ascending order from 1 up to the largest key, skipping gaps, and
        // keys below 1 are never read. lastKey throws on an empty map, so each row needs at least
        // one field. Example: if keys 1, 2 and 4 all qualify, key 1 fills the heading and
        // subheading, key 2 then replaces the subheading, and key 4 is not shown.
        for (long k = 1; k <= treeMap.lastKey(); ++k) {

            if (treeMap.containsKey(k)) {
                LocationListFieldDetail fieldDetail = treeMap.get(k);

                //1. Check the display setting - if enabled show, else ignore it.
                String fieldType = fieldDetail.fieldData.Location_Module_Field_Type;

                Long displayWhere = fieldDetail.fieldData.Location_Module_Field_Display_Where;

                //2. Only text fields with Display Where 1 or 3 are shown here

                if ((displayWhere == 1 || displayWhere == 3) && fieldType.equalsIgnoreCase("text")) {

                    Long fontSize = fieldDetail.Location_Module_Field_Detail_Font_Size;
                    TextView rowTextView  = holder.mTextView2;

                    // Only positions 0 and 1 do anything; a third or later qualifying field still
                    // increments mainPos but is not shown.
                    switch (mainPos){
                        case  0:
                        case  1:

                            if(mainPos == 0) {
                                holder.mTextView1.setText(fieldDetail.Location_Module_Field_Detail_Data);
                                holder.mTextView1.setTextSize(fieldDetail.Location_Module_Field_Detail_Font_Size);
                                // The stored color gets a # prefix, so it must be a hex string
                                // such as FF0000 or an eight-digit ARGB value; parseColor throws
                                // on anything else.
                                holder.mTextView1.setTextColor(Color.parseColor("#" + fieldDetail.Location_Module_Field_Detail_Color));

                                if (fieldDetail.Location_Module_Field_Detail_Font_Weight == 1) {
                                    holder.mTextView1.setTypeface(holder.mTextView1.getTypeface(), Typeface.BOLD);
                                } else {
                                    // The normal style is set explicitly because holders are
                                    // recycled and may still carry bold from an earlier row.
                                    holder.mTextView1.setTypeface(Typeface.create(holder.mTextView1.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                                }

                                // Writes the shown text back into the row, so binding changes the
                                // dataset's heading as a side effect.
                                row.headingName =fieldDetail.Location_Module_Field_Detail_Data;
                            }

                            rowTextView = holder.mTextView2;
                            rowTextView.setText(fieldDetail.Location_Module_Field_Detail_Data);
                            rowTextView.setTextSize(fieldDetail.Location_Module_Field_Detail_Font_Size);
                            rowTextView.setTextColor(Color.parseColor("#" + fieldDetail.Location_Module_Field_Detail_Color));

                            if (fieldDetail.Location_Module_Field_Detail_Font_Weight == 1) {
                                rowTextView.setTypeface(rowTextView.getTypeface(), Typeface.BOLD);
                            } else {
                                rowTextView.setTypeface(Typeface.create(rowTextView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                            }
                            break;
                    }

                    mainPos++;
                }

            }
        }



        //create the distance text based on the distanceType which could be 1 or 2. From current user & from sorting location
       if(row.location != null && comparingLocation != null && (distanceType == 1 || distanceType == 2)) {

           // distanceTo returns metres as a float.
           float distanceInMeter = comparingLocation.distanceTo(row.location);

            // Example: 1234.5 metres becomes 1.2345, which #.## formats as 1.23, giving "1.23 km
            // from your location" for type 1.
            double distanceInWantedUnit = distanceInMeter/1000.0f;
            String distanceStringPostfix = " km ";

           if (distanceType==1) {
               distanceStringPostfix +=  "from your location";
           }

           if (distanceType==2) {
               distanceStringPostfix += "from the sorting location";
           }

           String value = new DecimalFormat("#.##").format(distanceInWantedUnit);
           holder.mTextView3.setText(value+""+distanceStringPostfix);

       }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public void setDataSet(ArrayList<LocationListRow> dataSet) {
        mDataset = dataSet;
        // Replacing the list redraws every item; no per-item change is reported.
        this.notifyDataSetChanged();
    }

    public void setCompareLocationAndType(Location comparingLocation, int distanceType) {
        this.comparingLocation = comparingLocation;
        this.distanceType = distanceType;
        // Redraws all items so the new distance text or its removal shows at once.
        this.notifyDataSetChanged();
    }
}
