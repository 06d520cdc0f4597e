/*
 * Binds a message's attachments to rows that show either a cached thumbnail, loaded by Glide from
 * the temp directory, or an icon chosen by file extension. Tapping a row's image sends a local
 * broadcast asking for that attachment to be displayed, so the hosting screen has to register for
 * the action_attachment action to react to it. The icon font is loaded in the constructor into a
 * static field, and each view holder applies it to its type label.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class NativeThreadMessagesSectionAttachmentsAdapter extends RecyclerView.Adapter<NativeThreadMessagesSectionAttachmentsAdapter.ItemViewHolder> {

    /**
     * Static, and replaced by each new adapter; holders read it when they are created, after the
     * constructor has run.
     */
    private static Typeface font;
    private Context mContext;
    private File thumbnailDir = null;
    private ArrayList<NativeMessageCentreAttachment> arrayList;
    public NativeThreadMessagesSectionAttachmentsAdapter(Context context, ArrayList<NativeMessageCentreAttachment> arrayList){
        this.mContext = context;
        this.arrayList = arrayList;

        Utils utils = new Utils();
        // Thumbnails are looked up in this directory; when it is null, every row falls back to an
        // extension icon.
        this.thumbnailDir = utils.getTmpDirectory(mContext);

        font = Typeface.createFromAsset(mContext.getAssets(), "fontawesome-webfont.ttf");
    }
    @Override
    public NativeThreadMessagesSectionAttachmentsAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.base_list_item_thread_section_attachment, parent, false);
        return new ItemViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {

        final NativeMessageCentreAttachment nmca = arrayList.get(position);

        boolean thumbnailExists = false;

        if (thumbnailDir != null) {
            // Thumbnails are found by a naming rule alone, so attachment id a1 maps to
            // thumb_a1.jpg.
            String thumbnail_file_name = "thumb_" + nmca.getAttachment_id() + ".jpg";
            File f = new File(thumbnailDir, thumbnail_file_name);
            if (f.exists()) {

                // Glide loads the file off the main thread and sets the image when it is ready.
                Glide.with(mContext)
                        .load(f)
                        .into(holder.attachmentThumbnailImageView);
                thumbnailExists = true;
            }
        }

        if (thumbnailExists == false) {
            // A thumbnail load still pending from the row's earlier attachment would replace the icon.
            Glide.with(mContext).clear(holder.attachmentThumbnailImageView);
            holder.attachmentTypeLabel.setText("");
            // Matching ignores case, so PDF and pdf choose the same icon, and any unlisted
            // extension gets the generic placeholder.
            if (nmca.ext.toLowerCase().equalsIgnoreCase("jpg")) {
                holder.attachmentThumbnailImageView.setImageResource(R.drawable.cam);
            } else if (nmca.ext.toLowerCase().equalsIgnoreCase("pdf")) {
                holder.attachmentThumbnailImageView.setImageResource(R.drawable.pdf_icon);
            } else if (nmca.ext.toLowerCase().equalsIgnoreCase("mp4")) {
                holder.attachmentThumbnailImageView.setImageResource(R.drawable.video_placeholder);
            } else {
                holder.attachmentThumbnailImageView.setImageResource(R.drawable.base_placeholder);
            }
        } else {
            // The type label is emptied in both branches, so no font glyph shows over a reused
            // row.
            holder.attachmentTypeLabel.setText("");
        }

        holder.attachmentThumbnailImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same action name carries an action extra, here display, so one receiver can
                // tell this request apart from others sent on that action.
                Intent intent = new Intent("action_attachment");

                intent.putExtra("attachment_id", nmca.attachment_id);
                intent.putExtra("ext", nmca.ext);
                intent.putExtra("action", "display");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        });
    }
    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Looks up the row's label and image once per inflated view, so binding only sets content and
     * listeners.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView attachmentTypeLabel;
        private ImageView attachmentThumbnailImageView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            attachmentTypeLabel = itemView.findViewById(R.id.attachment_type_label);
            attachmentTypeLabel.setTypeface(font);

            attachmentThumbnailImageView = itemView.findViewById(R.id.attachment_thumbnail_imageview);
        }
    }
}
