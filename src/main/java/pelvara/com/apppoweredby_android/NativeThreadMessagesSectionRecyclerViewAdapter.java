/*
 * Binds a list of thread messages to RecyclerView rows, each showing sender, formatted date and
 * text above a nested grid of that message's attachments. A row view is inflated once per view
 * holder. Each bind then fills the labels and gives the inner RecyclerView a new GridLayoutManager
 * and attachments adapter. setDataSet swaps the whole list, and setDecryptedTextForMsg writes text
 * into matching messages; both redraw every row.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;

public class NativeThreadMessagesSectionRecyclerViewAdapter extends RecyclerView.Adapter<NativeThreadMessagesSectionRecyclerViewAdapter.SectionViewHolder> {

    private ArrayList<NativeThreadMessagesSectionModel> sectionModelArrayList;
    private Context context;
    /**
     * Columns per row in each attachment grid: 3, unless the second constructor supplies another
     * value.
     */
    private int spanCount;

    public NativeThreadMessagesSectionRecyclerViewAdapter(Context context, ArrayList<NativeThreadMessagesSectionModel> sectionModelArrayList) {
        this.context = context;
        this.sectionModelArrayList = sectionModelArrayList;
        this.spanCount = 3;
    }

    public NativeThreadMessagesSectionRecyclerViewAdapter(Context context, ArrayList<NativeThreadMessagesSectionModel> sectionModelArrayList, int spanCount) {
        this.context = context;
        this.sectionModelArrayList = sectionModelArrayList;
        this.spanCount = spanCount;
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.base_list_item_thread_section_row, viewGroup, false);
        return new SectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SectionViewHolder sectionViewHolder, int i) {

        final NativeThreadMessagesSectionModel sectionModel = sectionModelArrayList.get(i);

        sectionViewHolder.senderNameLabel.setText(sectionModel.getSenderName());
        sectionViewHolder.dateCreatedLabel.setText(sectionModel.getDateCreated());
        sectionViewHolder.textContentLabel.setText(sectionModel.getTextContent());

        // Nested scrolling is turned off on the inner grid, so scrolling is left to the outer
        // list.
        sectionViewHolder.itemRecyclerView.setHasFixedSize(true);
        sectionViewHolder.itemRecyclerView.setNestedScrollingEnabled(false);

        //ATTACHMENT GRIDS USE spanCount ELEMENTS PER ROW
        GridLayoutManager layoutManager = new GridLayoutManager(context, this.spanCount);
        sectionViewHolder.itemRecyclerView.setLayoutManager(layoutManager);
        // A new adapter is built on every bind because a recycled holder may still show another
        // message's attachments.
        NativeThreadMessagesSectionAttachmentsAdapter itemAdapter = new NativeThreadMessagesSectionAttachmentsAdapter(context, sectionModel.getAttachmentArrayList());

        sectionViewHolder.itemRecyclerView.setAdapter(itemAdapter);

    }

    @Override
    public int getItemCount() {
        return sectionModelArrayList.size();
    }

    class SectionViewHolder extends RecyclerView.ViewHolder {

        private TextView senderNameLabel;
        private TextView dateCreatedLabel;
        private TextView textContentLabel;
        private RecyclerView itemRecyclerView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            itemRecyclerView = (RecyclerView) itemView.findViewById(R.id.item_recycler_view);
            senderNameLabel = (TextView) itemView.findViewById(R.id.section_sender_name_textview);
            dateCreatedLabel = (TextView) itemView.findViewById(R.id.section_date_created_textview);
            textContentLabel = (TextView) itemView.findViewById(R.id.section_text_content_textview);
        }
    }

    public void setDataSet(ArrayList<NativeThreadMessagesSectionModel> data) {
        this.sectionModelArrayList = data;
        // notifyDataSetChanged rebinds every visible row, since no finer-grained change is
        // reported.
        this.notifyDataSetChanged();
    }

    public void setDecryptedTextForMsg(String decrypted_text, Long msg_id) {

        // The copy is shallow: it holds the same model objects as the old list, so setTextContent
        // changes them in both lists.
        ArrayList<NativeThreadMessagesSectionModel> new_sectionModelArrayList = new ArrayList<>(sectionModelArrayList);

        for (int x = 0; x < new_sectionModelArrayList.size(); x++) {

            NativeThreadMessagesSectionModel sectionModel = new_sectionModelArrayList.get(x);

            // Objects.equals compares the Long values and accepts null ids. Every match is
            // updated; models parsed without a msg_id hold 0L, so passing 0L sets the text on all
            // of them.
            if (Objects.equals(sectionModel.getMsg_id(), msg_id)) {
                sectionModel.setTextContent(decrypted_text);
            }
        }

        sectionModelArrayList = new_sectionModelArrayList;
        this.notifyDataSetChanged();
    }

}
