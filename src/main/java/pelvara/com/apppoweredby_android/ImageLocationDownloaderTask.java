/*
 * Downloads one image per location field on a background thread, saves each decoded bitmap as a
 * JPEG in a "powredbyimages" folder under the given path, and returns only the fields that were
 * saved. doInBackground takes the first parameter's field list and calls downloadBitmap with each
 * field's data string as the URL. It then writes the file and records its absolute path on that
 * same field object. Fields whose download, decode or write fails are left out of the result
 * rather than reported.
 */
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

import javax.net.ssl.HttpsURLConnection;

public class ImageLocationDownloaderTask extends AsyncTask<ImageDownloaderLocationData, Void, ImageDownloaderLocationData> {


    @Override
    protected ImageDownloaderLocationData doInBackground(ImageDownloaderLocationData... params) {

        // Only the first argument is read; any further ones passed to execute are ignored.
        ImageDownloaderLocationData imageDownloaderLocationData = params[0];
        ArrayList<LocationListFieldDetail> locationListData = imageDownloaderLocationData.locationListData;


        // Holds the same field objects as the input list, not copies, so the saved-file path set
        // below is also visible through the caller's list.
        ArrayList<LocationListFieldDetail> returnListData = new ArrayList<LocationListFieldDetail>();

        for (int rowIndex = 0; rowIndex < locationListData.size(); ++rowIndex) {

            LocationListFieldDetail fieldData = locationListData.get(rowIndex);

            // A null bitmap means the download or decode failed, and the field is skipped without
            // any file being written.
            Bitmap bitmap = downloadBitmap(fieldData.Location_Module_Field_Detail_Data);

            if (bitmap != null) {

                try {

                    // Whole seconds are used, so two saves of the same row and field within one
                    // second get the same name and the later write replaces the earlier file.
                    Long timeStamp = new Date().getTime()/1000;
                    String timeStampString = timeStamp+"";
                    Integer timeStampNumberOnly = Integer.valueOf(timeStampString);

                    // The path is joined without a separator, so the caller's path must already
                    // end with one; mkdir creates only this last folder, so its parent must exist.
                    String dirPath = imageDownloaderLocationData.path + "powredbyimages";
                    File filePath = new File(dirPath);
                    if (!filePath.isDirectory()) {
                        filePath.mkdir();
                    }
                    // For row linker 7, field 3 and a time value of 1000 seconds the file is
                    // lr7f3t1000.jpg.
                    File fi = new File(dirPath, "lr" + fieldData.Location_Module_Row_Linker_ID + "f" + fieldData.fk_Location_Module_Field_ID + "t" + (timeStampNumberOnly) + ".jpg");
                    try {
                        FileOutputStream out = new FileOutputStream(fi);
                        // A field is added to the result only when compress reports success.
                        boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out); //100-best quality
                        if (isSuccess) {
                            Log.d("ImageDownloaderTask", "urlAb = " + fi.getAbsolutePath());
                            fieldData.Location_Module_Field_Detail_Saved_File = fi.getAbsolutePath();
                            returnListData.add(fieldData);
                        }

                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    Log.d("ImageDownloaderTask", "e = " + e);
                }

            }
        }

        // A fresh wrapper carries only the filtered list; the input path is not set on it.
        ImageDownloaderLocationData result = new ImageDownloaderLocationData();
        result.locationListData = returnListData;

        return result;
    }


    private Bitmap downloadBitmap(String url) {

        if (url.toLowerCase().startsWith("http://")) {
            HttpURLConnection urlConnection = null;

            try {
                URL uri = new URL(url);
                urlConnection = (HttpURLConnection) uri.openConnection();
                int statusCode = urlConnection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream != null) {
                    // decodeStream returns null for data it cannot decode, which the caller treats
                    // as a failed download.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    return bitmap;
                }
            } catch (Exception e) {
                Log.d("URLCONNECTIONERROR", e.toString());
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                Log.w("ImageDownloader", "Error downloading image from " + url);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }else{
            HttpsURLConnection urlConnection = null;

            try {
                URL uri = new URL(url);
                urlConnection = (HttpsURLConnection) uri.openConnection();
                int statusCode = urlConnection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    return bitmap;
                }
            } catch (Exception e) {
                Log.d("URLCONNECTIONERROR", e.toString());
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                Log.w("ImageDownloader", "Error downloading image from " + url);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return null;
    }
}
