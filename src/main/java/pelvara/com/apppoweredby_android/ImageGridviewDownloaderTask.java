package pelvara.com.apppoweredby_android;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Downloads the image for each grid field on a background thread and saves it as a JPEG under
 * path + "powredbyimages", setting the field's Saved_File to the file's absolute path. The result
 * holds only the fields that were saved (an empty list when none were).
 */
public class ImageGridviewDownloaderTask extends AsyncTask<ImageDownloaderGridviewData, Void, ImageDownloaderGridviewData> {

    private static String TAG = "ImageGridviewDownloader";

    @Override
    protected ImageDownloaderGridviewData doInBackground(ImageDownloaderGridviewData... params) {

        ArrayList<NativeGridviewFieldDetail> returnListData = new ArrayList<NativeGridviewFieldDetail>();

        ImageDownloaderGridviewData imageDownloaderData = (params != null && params.length > 0) ? params[0] : null;
        ArrayList<NativeGridviewFieldDetail> nativeGridviewData = (imageDownloaderData != null) ? imageDownloaderData.nativeGridviewData : null;

        if (nativeGridviewData != null) {
            // Same folder as the list and location images: the path is used as given, with no
            // separator added, so every module writes to one folder.
            String dirPath = imageDownloaderData.path + "powredbyimages";

            for (int rowIndex = 0; rowIndex < nativeGridviewData.size(); ++rowIndex) {

                NativeGridviewFieldDetail fieldData = nativeGridviewData.get(rowIndex);

                Bitmap bitmap = ImageDownloaderTask.downloadBitmap(fieldData.Gridview_Module_Field_Detail_Data);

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
                    File fi = new File(dirPath, "lr" + fieldData.Gridview_Module_Row_Linker_ID + "f" + fieldData.fk_Gridview_Module_Field_ID + "t" + timeStamp + ".jpg");
                    FileOutputStream out = new FileOutputStream(fi);
                    try {
                        boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out); //100-best quality
                        if (isSuccess) {
                            Log.d(TAG, "urlAb = " + fi.getAbsolutePath());
                            // This sets the saved path on the caller's own field object.
                            fieldData.Gridview_Module_Field_Detail_Saved_File = fi.getAbsolutePath();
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

        ImageDownloaderGridviewData result = new ImageDownloaderGridviewData();
        result.nativeGridviewData = returnListData;
        if (imageDownloaderData != null) {
            result.path = imageDownloaderData.path;
        }

        return result;
    }
}
