package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the attachments of the draft being written. Deleting is only requested by broadcast; the
 * list changes when the receiver calls setDataSet.
 */
public class NativeThreadMessagesDraftAttachmentsRecyclerViewAdapter extends RecyclerView.Adapter<NativeThreadMessagesDraftAttachmentsRecyclerViewAdapter.ViewHolder> {
    private static String TAG = "DraftAttachmentAdapter";

    private Context mContext;
    private ArrayList<NativeMessageCentreAttachment> mDataset;
    /**
     * Static and shared by every instance, and replaced each time an adapter is built. ViewHolder
     * reads it, so an adapter must exist before any holder is created.
     */
    private static Typeface font;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mMainLayout;
        public ImageView mImageView;
        public TextView mTypeTextView;
        private TextView attachmentDeleteLabel;

        public ViewHolder(RelativeLayout v) {
            super(v);
            mMainLayout = v;
            mImageView = v.findViewById(R.id.draft_attachment_thumbnail);
            mTypeTextView = v.findViewById(R.id.draft_attachment_type_label);
            mTypeTextView.setTypeface(font);
            attachmentDeleteLabel = v.findViewById(R.id.draft_attachment_delete_label);
            attachmentDeleteLabel.setTypeface(font);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public NativeThreadMessagesDraftAttachmentsRecyclerViewAdapter(Context context, ArrayList<NativeMessageCentreAttachment> myDataset) {
        mDataset = myDataset;
        mContext = context;
        font = Typeface.createFromAsset(mContext.getAssets(), "fontawesome-webfont.ttf");
    }

    // Create new views (invoked by the layout manager)
    @Override
    public NativeThreadMessagesDraftAttachmentsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view

        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.base_list_item_draft_attachment, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final NativeMessageCentreAttachment attachment = mDataset.get(position);

        boolean showImage = false;

        // The thumbnail is decoded at full size in ARGB_8888. A missing file or a failed decode
        // leaves showImage false, and the type icon is used instead.
        if (attachment.getThumbnail_path() != null && attachment.getThumbnail_path().length() > 0) {
            File thumbnailFile = new File(attachment.getThumbnail_path());
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap b = null;
            try {
                FileInputStream thumbnailStream = new FileInputStream(thumbnailFile);
                b = BitmapFactory.decodeStream(thumbnailStream, null, opt);
                thumbnailStream.close();
                if (b != null) {
                    holder.mImageView.setImageBitmap(b);
                    showImage = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!showImage) {
            // The placeholder image already shows the type, so the glyph label is blanked.
            holder.mTypeTextView.setText("");
            // A null extension falls back to the camera icon, an unknown one to base_placeholder.
            if (attachment.getExt() != null) {
                if (attachment.getExt().equalsIgnoreCase("jpg")){
                    holder.mImageView.setImageResource(R.drawable.cam);
                } else if (attachment.getExt().equalsIgnoreCase("mp4")) {
                    holder.mImageView.setImageResource(R.drawable.video_placeholder);
                } else if (attachment.getExt().equalsIgnoreCase("pdf")) {
                    holder.mImageView.setImageResource(R.drawable.pdf_icon);
                } else {
                    holder.mImageView.setImageResource(R.drawable.base_placeholder);
                }
            } else {
                holder.mImageView.setImageResource(R.drawable.cam);
            }
        } else {
            // These strings are glyphs in the icon font set on the label, drawn over the
            // thumbnail. A null extension counts as a photo, as for the icons above.
            if (attachment.ext == null || attachment.ext.toLowerCase().equalsIgnoreCase("jpg")) {
                holder.mTypeTextView.setText(R.string.jpg_icon);
            } else if (attachment.ext.toLowerCase().equalsIgnoreCase("pdf")) {
                holder.mTypeTextView.setText(R.string.pdf_icon);
            } else if (attachment.ext.toLowerCase().equalsIgnoreCase("mp4")) {
                holder.mTypeTextView.setText(R.string.video_icon);
            }
        }

        holder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tapping the thumbnail does nothing
            }
        });

        // The adapter does not remove the item itself. The receiver of "action_attachment" has to
        // drop it from the list and pass the new list to setDataSet.
        holder.attachmentDeleteLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // notify parent content that the user wants to delete the attachment

                Intent intent = new Intent("action_attachment");

                // attachment is captured when the holder is bound, so this refers to the item
                // shown at bind time.
                intent.putExtra("attachment_id", attachment.attachment_id);
                intent.putExtra("ext", attachment.ext);
                intent.putExtra("action", "delete");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Replaces the reference and rebinds every row; the list must be non-null because getItemCount
     * reads its size.
     */
    public void setDataSet(ArrayList<NativeMessageCentreAttachment> dataset) {
        this.mDataset = dataset;
        notifyDataSetChanged();
    }
}
