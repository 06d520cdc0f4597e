/*
 * Builds one row view per ModuleData entry, styled from the AppConfig menu settings. A connection
 * flag is set in the constructor. getView refreshes it at most once a second through a background
 * task that calls isConnected. When the flag flips, notifyDataSetChanged makes the list call
 * getView for every row again, so modules that need a connection switch between the normal and
 * disabled colours. The row whose link UserSingleton reports as the current URL gets the visible
 * indicator.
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


public class ModuleAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ModuleData> mDataSource;
    private LayoutInflater mInflater;
    /**
     * Last known reachability, written by the constructor and by the background check's
     * onPostExecute, and read by getView.
     */
    private boolean haveConnection;
    /**
     * Stamped when a check starts, not when it ends.
     */
    private Date lastConnectionCheck;

    public ModuleAdapter(Context context, ArrayList<ModuleData> items){
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The first value is taken synchronously, so construction waits until the ping in
        // isConnected finishes.
        haveConnection = isConnected(mContext);
        lastConnectionCheck = new Date();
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

        // The configured height is cut to a whole number before scaling by the system display
        // density: 48.7 becomes 48, and at density 2.0 that gives 96 pixels.
        rowView.setMinimumHeight((int)( Float.valueOf(AppConfig.Instance(this.mContext).getApp_MenuModuleCellHeight() ).intValue() * Resources.getSystem().getDisplayMetrics().density));

        TextView titleTextView = (TextView) rowView.findViewById(R.id.list_item_module_title);

        ModuleData __theModule = (ModuleData) getItem(position);
        boolean __DisableCell = false;
        Date now = new Date();
        // Re-check the connection at most once per second
        if (now.getTime() - lastConnectionCheck.getTime() > 1000 ){
            Log.d("module adapter","checking connection");
            // Stamping the time before the task runs stops rows drawn while a ping is pending from
            // starting a second one. Because the constructor also stamped it, the first background
            // check waits for a getView call made more than 1000 ms later.
            lastConnectionCheck = now;
            // The ping blocks, so it runs in the background; rows are redrawn when the state changes.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return isConnected(mContext);
                }

                @Override
                protected void onPostExecute(Boolean connected) {
                    // Redrawing only on a change matters because each redraw calls getView again,
                    // which may start another check.
                    if (connected != haveConnection) {
                        haveConnection = connected;
                        notifyDataSetChanged();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // When offline, only modules with both nativeModule and customScreen at zero are disabled;
        // any other module keeps the normal colour.
        if (!haveConnection && __theModule.nativeModule == 0 && __theModule.customScreen == 0  ) {
            __DisableCell = true;
            titleTextView.setTextColor(AppConfig.Instance(this.mContext).getApp_MenuTextDisabledColor());
        }else {
            titleTextView.setTextColor(AppConfig.Instance(this.mContext).getApp_MenuTextColor());
        }

        PBFont pbFont;
        pbFont = AppConfig.Instance(this.mContext).getApp_MenuItemFont();
        titleTextView.setTypeface(pbFont.getFontTypeFace());
        titleTextView.setTextSize(pbFont.getSize());

        String titleText = __theModule.title;
        if(AppConfig.Instance(this.mContext).isApp_MenuTextAllCaps()) {
            titleTextView.setText(titleText.toUpperCase());
        } else {
            titleTextView.setText(titleText);
        }

        View __indicatorView = rowView.findViewById(R.id.list_item_module_indicator);
        String subtitleText = __theModule.link;
        if(UserSingleton.Instance(mContext.getApplicationContext()).checkIfUrlIsEqualtoCurrentUrl(subtitleText)) {
            __indicatorView.setVisibility(View.VISIBLE);
            __indicatorView.setBackgroundColor(AppConfig.Instance(this.mContext).getApp_MenuIndicatorColor());
            // A disabled row still shows the indicator but keeps the disabled colour.
            if (!__DisableCell)
                titleTextView.setTextColor(AppConfig.Instance(this.mContext).getApp_MenuTextSelectedColor());
        } else {
            __indicatorView.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    /**
     * Returns true only if the active network reports itself connected and one ping to a fixed
     * host exits with status 0. It blocks its thread until the ping ends. No active network, a
     * non-zero exit, IOException or InterruptedException all give false.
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
}
