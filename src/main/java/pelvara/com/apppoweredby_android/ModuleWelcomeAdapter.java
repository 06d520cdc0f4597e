/*
 * Produces the welcome menu's rows from a list of ModuleData, using the welcome-menu height,
 * colours, font and caps settings from AppConfig. Reachability is cached in haveConnection and
 * rechecked from getView by a background task. That task is throttled to one start per second, and
 * a changed result triggers a redraw. Unlike the main menu adapter, the selected row is chosen by
 * comparing each module's link with mCurrentLink, which callers change through setCurrentLink.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter for the module list of the welcome menu.
 */

public class ModuleWelcomeAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ModuleData> mDataSource;
    /**
     * Taken once from the context and reused for every row.
     */
    private LayoutInflater mInflater;
    private boolean haveConnection;
    private Date lastConnectionCheck;
    private String mCurrentLink; // Link of the selected module; its row shows the indicator

    public ModuleWelcomeAdapter(Context context, ArrayList<ModuleData> items){
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Filled synchronously, so the constructor waits for the ping to finish.
        haveConnection = isConnected(mContext);
        lastConnectionCheck = new Date();
        mCurrentLink = "dgdfs"; //Start with some kind of fake value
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
        // Get view for row item
        View rowView = mInflater.inflate(R.layout.base_list_item_module, parent, false);

        // Whole units of the configured welcome cell height are multiplied by the system density:
        // 60.5 at density 1.5 gives 60 × 1.5 = 90 pixels.
        rowView.setMinimumHeight((int)( Float.valueOf(AppConfig.Instance(this.mContext).getApp_WelcomeMenuModuleCellHeight() ).intValue() * Resources.getSystem().getDisplayMetrics().density));

        TextView titleTextView = (TextView) rowView.findViewById(R.id.list_item_module_title);

        ModuleData __theModule = (ModuleData) getItem(position);
        boolean __DisableCell = false;
        Date now = new Date();
        // Re-check the connection at most once per second
        if (now.getTime() - lastConnectionCheck.getTime() > 1000 ){
            Log.d("module adapter","checking connection");
            // Set before the task starts so further rows inside the same second reuse the cached
            // flag instead of launching more pings.
            lastConnectionCheck = now;
            // The ping blocks, so it runs in the background; rows are redrawn when the state changes.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return isConnected(mContext);
                }

                @Override
                protected void onPostExecute(Boolean connected) {
                    // Only a real change triggers notifyDataSetChanged; otherwise every redraw
                    // could start another check and redraw forever.
                    if (connected != haveConnection) {
                        haveConnection = connected;
                        notifyDataSetChanged();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Offline rows are disabled only for modules whose nativeModule and customScreen are both
        // zero.
        if (!haveConnection && __theModule.nativeModule == 0 && __theModule.customScreen == 0  ) {
            __DisableCell = true;
            titleTextView.setTextColor(AppConfig.Instance(this.mContext).getApp_WelcomeMenuTextDisabledColor());
        }else {
            titleTextView.setTextColor(AppConfig.Instance(this.mContext).getApp_WelcomeMenuTextColor());
        }

        PBFont pbFont;
        pbFont = AppConfig.Instance(this.mContext).getApp_WelcomeMenuItemFont();
        titleTextView.setTypeface(pbFont.getFontTypeFace());
        titleTextView.setTextSize(pbFont.getSize());

        String titleText = __theModule.title;
        if(AppConfig.Instance(this.mContext).isApp_WelcomeMenuTextAllCaps()) {
            titleTextView.setText(titleText.toUpperCase());
        } else {
            titleTextView.setText(titleText);
        }

        View __indicatorView = rowView.findViewById(R.id.list_item_module_indicator);
        String subtitleText = __theModule.link;
        // The match ignores case, so a link stored as "News" selects a module whose link is
        // "news"; a module with a null link never matches.
        if(mCurrentLink.equalsIgnoreCase(subtitleText)) {
            __indicatorView.setVisibility(View.VISIBLE);
            __indicatorView.setBackgroundColor(AppConfig.Instance(this.mContext).getApp_WelcomeMenuIndicatorColor());
            // The selected colour never overrides the disabled colour, though the indicator is
            // still shown.
            if (!__DisableCell)
                titleTextView.setTextColor(AppConfig.Instance(this.mContext).getApp_WelcomeMenuTextSelectedColor());
        } else {
            __indicatorView.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    /**
     * Gives true only when an active network is connected and a single ping to a fixed host exits
     * with 0. The call blocks until the ping process ends, and any exception or missing network
     * gives false.
     */
    public static boolean isConnected(Context mContext){
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            try {
                Process ipProcess = Runtime.getRuntime().exec("ping -c 1 google.com");
                int exitValue = ipProcess.waitFor();
                ipProcess.destroy();
                boolean __result = false;
                if (exitValue == 0) {
                    __result = true;
                }
                return __result;
            } catch (IOException e) {
                Log.i("warning", "Error checking internet connection", e);
            } catch (InterruptedException e) {
                Log.i("warning", "Error checking internet connection", e);
            }
        }
        return false;
    }

    public String getCurrentLink() {
        return mCurrentLink;
    }

    /**
     * Set the current (tapped or selected) link to highlight its indicator.
     * @param mCurrentLink
     */
    public void setCurrentLink(String mCurrentLink) {
        // The redraw makes getView compare every row against the new link, moving the indicator.
        this.mCurrentLink = mCurrentLink;
        // Force a refresh of the adapter.
        notifyDataSetChanged();
    }
}
