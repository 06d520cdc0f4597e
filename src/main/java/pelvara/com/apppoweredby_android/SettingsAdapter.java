package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the settings list: one per module, with the module title and, below it, what kind of
 * screen the row opens (web page, external link or one of the native screens). Rows without a
 * link, such as the appended "Logout" row, show the title only.
 */
public class SettingsAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ModuleData> mDataSource;
    private LayoutInflater mInflater;

    public SettingsAdapter(Context context, ArrayList<ModuleData> items) {
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.base_list_item_settings, parent, false);
        }

        TextView titleTextView = (TextView) rowView.findViewById(R.id.list_item_settings_title);
        TextView subtitleTextView = (TextView) rowView.findViewById(R.id.list_item_settings_subtitle);

        ModuleData module = (ModuleData) getItem(position);

        titleTextView.setText(module.title != null ? module.title : "");

        int kindResId = getKindStringResource(module);
        if (kindResId != 0) {
            subtitleTextView.setText(kindResId);
            subtitleTextView.setVisibility(View.VISIBLE);
        } else {
            subtitleTextView.setText("");
            subtitleTextView.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * The nativeModule codes are the ones SettingsActivity opens: 0 web page, 1 list,
     * 2 locations, 3 grid, 4 barcode scanner. Returns 0 when the row has no link or another code.
     */
    private int getKindStringResource(ModuleData module) {
        if (module.link == null) {
            return 0;
        }
        switch (module.nativeModule) {
            case 0:
                if (module.isExternalLink != null && module.isExternalLink) {
                    return R.string.settings_module_kind_external;
                }
                return R.string.settings_module_kind_web;
            case 1:
                return R.string.settings_module_kind_list;
            case 2:
                return R.string.settings_module_kind_location;
            case 3:
                return R.string.settings_module_kind_grid;
            case 4:
                return R.string.settings_module_kind_barcode;
            default:
                return 0;
        }
    }
}
