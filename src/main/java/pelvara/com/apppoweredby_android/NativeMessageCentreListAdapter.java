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

/**
 * Shows one row per thread: the other member's name and image, the thread title, the date and the
 * current user's unseen count.
 */
public class NativeMessageCentreListAdapter extends RecyclerView.Adapter<NativeMessageCentreListAdapter.ViewHolder>{
	
	private static String TAG = "NativeMessageCentreListAdapter";

	private ArrayList<NativeMessageCentreThreadData> mDataset;
	private Context mContext;
	private String baseImageUrl;
	public int imageWidth, imageHeight;
	/**
	 * Receives the clicks on this adapter's rows.
	 */
	private AdapterView.OnItemClickListener onItemClickListener;
	private String currentUserID;
	
	//constructor
	public NativeMessageCentreListAdapter(Context context, ArrayList<NativeMessageCentreThreadData> dataSet, AdapterView.OnItemClickListener tempOnItemClickListener, String tempUserID) {
		super();
		mDataset = dataSet;
		mContext = context;
		currentUserID = tempUserID;
		onItemClickListener = tempOnItemClickListener;
		
		// Base for relative image paths: the API host string followed by the user's domain.
		this.baseImageUrl = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext).getDomain();
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		// create a new view
		LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.base_list_item_message_centre, parent, false);

		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		
		NativeMessageCentreThreadData thisThread = mDataset.get(position);
		// Clears the name and title of a recycled row, since the name is only set again when the
		// thread has members, and the title when it is not empty.
		holder.mTextView1.setText("");
		holder.mTextView2.setText("");
		if (thisThread.thread_title.length() > 0) {
			
			String threadTitle = thisThread.thread_title;
			
			holder.mTextView2.setText(threadTitle);
		}
		
		String dateString = Utils.getMessageCentreDate(thisThread.msg_created_at);
		holder.mDateTextView.setText(dateString);
		
		int userUnreadCount = 0;
		int latestMessageID = 0;
		//check for unread count and a user image
		boolean displayImage = false;
		//loop through members
		if (thisThread.members.size() > 0) {
			
			// This is the first member whose id differs from the current user (ignoring case), or
			// the last member if all of them match.
			NativeMessageCentreMember oppositeMember = thisThread.getOppositeMemberIfUser(currentUserID);
			holder.mTextView1.setText(oppositeMember.contact_name);
			if (oppositeMember.image_url.length() > 0) {
				String thisImagePath = oppositeMember.image_url;
				// Paths not starting with "http" are treated as relative. For example, both
				// "img/a.png" and "/img/a.png" become baseImageUrl + "/img/a.png".
				if (!thisImagePath.startsWith("http")) {
					if (thisImagePath.startsWith("/")) {
						thisImagePath = baseImageUrl + thisImagePath;
					}
					else {
						thisImagePath = baseImageUrl +  "/" + thisImagePath;
					}
				}

				//load image
				Glide.with(mContext).load(thisImagePath).into(holder.mImageView);
				displayImage = true;
			}
			
			// userUnreadCount comes from the current user's own entry (the last one if there are
			// several) and stays 0 if no entry matches.
			for (int j=0; j<thisThread.members.size(); j++) {
				
				NativeMessageCentreMember tempMember = thisThread.members.get(j);
				if (!tempMember.user_id.equalsIgnoreCase(currentUserID)) {
					latestMessageID = tempMember.latest_received;
				}
				else {
					//get this user
					latestMessageID = tempMember.latest_received;
					userUnreadCount = tempMember.unseen_count;					
				}
			}
			
		}
		
		// Shows the placeholder when there are no members or the opposite member has an empty
		// image_url.
		if (!displayImage) {
			Glide.with(mContext).clear(holder.mImageView);
			holder.mImageView.setImageResource(R.drawable.base_placeholder);
		}
		
		String unreadString = userUnreadCount + "";
		
		//check if has unseen
		if (userUnreadCount > 0) {
			holder.mCountTextView.setVisibility(View.VISIBLE);
			holder.mTickImageView.setVisibility(View.GONE);
			holder.mCountTextView.setText(unreadString);
		}
		else {
			holder.mCountTextView.setVisibility(View.GONE);
			holder.mTickImageView.setVisibility(View.GONE);
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mDataset.size();
	}

	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view
	// holder
	public class ViewHolder extends RecyclerView.ViewHolder {

		public LinearLayout mMainLayout;
		public ImageView mImageView;
		public TextView mTextView1;
		public TextView mTextView2;
		public TextView mDateTextView;
		public ImageView mTickImageView;
		public TextView mCountTextView;

		//constructor
		public ViewHolder(LinearLayout v) {
			super(v);
			mMainLayout = v;
			mImageView = (ImageView) mMainLayout.findViewById(R.id.messagelist_item_native_imageview);
			mTextView1 = (TextView) mMainLayout.findViewById(R.id.messagelist_item_native_textview1);
			mTextView2 = (TextView) mMainLayout.findViewById(R.id.messagelist_item_native_textview2);
			mTickImageView = (ImageView) mMainLayout.findViewById(R.id.messagelist_item_messagecentre_tick_imageview);
			mCountTextView = (TextView) mMainLayout.findViewById(R.id.messagelist_item_messagecentre_count_textview);
			mDateTextView = (TextView) mMainLayout.findViewById(R.id.messagelist_item_messagecentre_date_textview);
			
			mMainLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {    
					
					//data selected
					Log.d("Adapter", "onClick");				
					// The parent argument is always null. The position can be
					// RecyclerView.NO_POSITION if the item was removed before the click is
					// handled.
					onItemClickListener.onItemClick(null, v, getAdapterPosition(), v.getId());
				}
			});
		}
	}
	
	

	/**
	 * Keeps the passed list itself and redraws every row.
	 */
	public void setDataSet(ArrayList<NativeMessageCentreThreadData> dataSet) {
		
		mDataset = dataSet;
		//reload adapter
		notifyDataSetChanged();
	}
}
