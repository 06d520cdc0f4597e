package pelvara.com.apppoweredby_android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Downloads the image for each list field on a background thread and saves it as a JPEG under
 * path + "powredbyimages", setting the field's Saved_File to the file's absolute path. The result
 * holds only the fields that were saved (an empty list when none were).
 */
public class ImageDownloaderTask extends AsyncTask<ImageDownloaderData, Void, ImageDownloaderData> {

    private static String TAG = "ImageDownloaderTask";

    @Override
    protected ImageDownloaderData doInBackground(ImageDownloaderData... params) {

        ArrayList<NativeListFieldDetail> returnListData = new ArrayList<NativeListFieldDetail>();

        ImageDownloaderData imageDownloaderData = (params != null && params.length > 0) ? params[0] : null;
        ArrayList<NativeListFieldDetail> nativeListData = (imageDownloaderData != null) ? imageDownloaderData.nativeListData : null;

        if (nativeListData != null) {
            // Same folder as the location images: the path is used as given, with no separator
            // added, so every module writes to one folder.
            String dirPath = imageDownloaderData.path + "powredbyimages";

            for (int rowIndex = 0; rowIndex < nativeListData.size(); ++rowIndex) {

                NativeListFieldDetail fieldData = nativeListData.get(rowIndex);

                Bitmap bitmap = downloadBitmap(fieldData.List_Module_Field_Detail_Data);

                if (bitmap == null) {
                    continue;
                }

                try {
                    // Whole seconds since the epoch, giving a name like "lr12f7t1700000000.jpg".
                    long timeStamp = new Date().getTime() / 1000;

                    File filePath = new File(dirPath);
                    if (!filePath.isDirectory()) {
                        filePath.mkdirs();
                    }
                    File fi = new File(dirPath, "lr" + fieldData.List_Module_Row_Linker_ID + "f" + fieldData.fk_List_Module_Field_ID + "t" + timeStamp + ".jpg");
                    FileOutputStream out = new FileOutputStream(fi);
                    try {
                        boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out); //100-best quality
                        if (isSuccess) {
                            Log.d(TAG, "urlAb = " + fi.getAbsolutePath());
                            // This sets the saved path on the caller's own field object.
                            fieldData.List_Module_Field_Detail_Saved_File = fi.getAbsolutePath();
                            returnListData.add(fieldData);
                        }
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    Log.d(TAG, "e = " + e);
                } finally {
                    bitmap.recycle();
                }
            }
        }

        ImageDownloaderData result = new ImageDownloaderData();
        result.nativeListData = returnListData;
        if (imageDownloaderData != null) {
            result.path = imageDownloaderData.path;
        }

        return result;
    }

    /**
     * Plain GET of the image URL. Returns the decoded bitmap of a 200 reply, or null. The grid's
     * downloader uses it too.
     */
    static Bitmap downloadBitmap(String url) {

        if (url == null || url.length() == 0) {
            return null;
        }

        HttpURLConnection urlConnection = null;
        try {
            URL uri = new URL(url);
            // HttpsURLConnection extends HttpURLConnection, so this serves http and https.
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(20000);
            int statusCode = urlConnection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                try {
                    return BitmapFactory.decodeStream(inputStream);
                } finally {
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            Log.d("URLCONNECTIONERROR", e.toString());
            Log.w("ImageDownloader", "Error downloading image from " + url);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }
}
