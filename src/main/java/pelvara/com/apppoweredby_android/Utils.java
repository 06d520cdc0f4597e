/*
 * Small helpers for an Android app: random strings from a SecureRandom, PNG-to-Base64 encoding,
 * reading an asset as UTF-8 text, one push token kept in a private SharedPreferences file, folders
 * under the app's internal files directory, JPEG thumbnails from a bitmap, a video or a PDF's
 * first page, a downsampled EXIF-rotated bitmap loaded from a content Uri, and date parsing and
 * formatting. The static SecureRandom and the preference file name and key are the only state the
 * methods share. Each of the three thumbnail methods creates its target folder on demand, writes
 * "<file_name>.jpg" at quality 100 and reports the outcome as a boolean instead of throwing.
 * getBitmapFromGalleryUri opens the Uri three times: once for EXIF orientation, once for the size
 * alone, and once to decode at a power-of-two sample size.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    public Utils(){};
    /**
     * 62 characters (10 digits, 26 upper case and 26 lower case letters); randomString picks each
     * character uniformly from these.
     */
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"; /* alphabet to base on */
    /**
     * One generator shared by every instance, so all random strings come from the same
     * SecureRandom.
     */
    static SecureRandom rnd = new SecureRandom();
    /**
     * The key and file name below must stay paired: saveFCMToken writes and getSavedFCMToken reads
     * the same entry, and VoiceSearchActivity opens the same preference file by its literal name.
     */
    private static String FIREBASE_TOKEN_KEY = "firebase_token_save_key";
    private static String SHAREDPREFERENCES_NAME = "com.pelvara.quickcheck_android.SharedPrefs";

    /**
     * Each position is an independent nextInt(62) draw, so a length of 8 gives 62^8 possible
     * strings; a length of 0 returns an empty string, and a negative length throws when the
     * StringBuilder is sized.
     */
    public String randomString( int len )
    {
        /* Generate random string */
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append(AB.charAt( rnd.nextInt(AB.length()) ));
        return sb.toString();
    }

    public String convertToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; the whole image is buffered in
        // memory before encoding.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();

        // Base64.DEFAULT inserts line breaks into the output, so callers that need a single-line
        // value must strip them.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Returns the asset's bytes decoded as UTF-8, or null when opening or reading the asset throws
     * an IOException; the buffer is sized from available() and filled by one read call.
     */
    public String loadJSONFromAsset(Context context,String filename) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public void saveFCMToken(Context mContext, String token){
        Log.d("UTILS",  "saving fcm token");
        SharedPreferences prefs = mContext.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(FIREBASE_TOKEN_KEY, token);
        // commit writes synchronously to disk before returning; storing a null token removes the
        // entry, so the getter then returns the empty default.
        edit.commit();
    }

    public String getSavedFCMToken(Context mContext){
        SharedPreferences prefs = mContext.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns "" rather than null when no token has been saved.
        return prefs.getString(FIREBASE_TOKEN_KEY,"");
    }


    /**
     * Builds "<prefix>_<epoch millis>.<extension>", for example "IMG_1234567890123.jpg"; a second
     * call in the same millisecond with the same prefix returns the already existing file, and
     * createNewFile throws IOException when the directory is missing.
     */
    public File createFile(String prefix,File directory, String extension) throws IOException {
        // Create a file name
        String timeStamp = ""+new Date().getTime();
        String fileName = prefix+"_" + timeStamp;
        String suffix = "." + extension;

        File file = new File(directory,fileName+suffix);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    public File getZipsDirectory(Context context) {
        File storageDir = new File(context.getFilesDir(), "zip/");
        if (!storageDir.exists()) {
            // The result of mkdirs is not checked, so the returned File may name a folder that
            // could not be created; the same holds for the other directory getters.
            storageDir.mkdirs();
        }
        return storageDir;
    }

    public File getTmpDirectory(Context context) {
        File storageDir = new File(context.getFilesDir(), "tmp/");

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return storageDir;
    }

    public File getZipExtractionDirectory(Context context, Long sample_id) {

        // A sample_id of 42 gives filesDir/samples/42/; a null id is concatenated as the text
        // "null".
        String p = "samples/"+sample_id+"/";
        File storageDir = new File(context.getFilesDir(), p);

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return storageDir;
    }

    public File getUploadDirectory(Context context) {
        File storageDir = new File(context.getFilesDir(), "uploads/");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return storageDir;
    }

    /**
     * Returns false without writing when the bitmap is null, maxSize is below 10 or the file name
     * is empty.
     */
    public boolean createAThumbnail(String toFilePath, Bitmap bmpSrc, int maxSize, String file_name) {

        if((bmpSrc == null) || (maxSize < 10)){
            return false;
        }

        if(file_name == null || file_name.length() < 1){
            return false;
        }

        boolean r = false;
        File saveFile = null;
        File saveDir = null;

        int targetWidth = 0;
        int targetHeight = 0;
        Bitmap scaledBitmap = null;

        FileOutputStream outstream = null;

        //Make sure the parentDirectory exists
        saveDir = new File(toFilePath);
        // The folder is created first so the exists/isDirectory check below can succeed on first
        // use.
        if(!saveDir.exists())
            saveDir.mkdirs();


        //To make sure that the folder exists
        if(saveDir.exists() && saveDir.isDirectory()) {



            try {

                //TO BE CREATED FILE
                saveDir = new File(toFilePath);
                saveFile = new File(saveDir,file_name+".jpg");

                Log.d("Utils", "thumb path to write to = " + saveFile.getAbsolutePath());
                int width = bmpSrc.getWidth();
                int height = bmpSrc.getHeight();
                // The longer side becomes maxSize and the other keeps the aspect ratio with
                // integer truncation: 4000x3000 and maxSize 200 give 200x150, while 3000x4000
                // gives 150x200.
                if (width > height) {
                    // landscape
                    targetWidth = maxSize;
                    targetHeight = height * maxSize / width;
                }
                else {
                    // portrait or square
                    targetWidth = width * maxSize / height;
                    targetHeight = maxSize;
                }

                // OPTIONS_RECYCLE_INPUT recycles bmpSrc unless it is returned as the output, so
                // the caller must not use the source bitmap after this call.
                scaledBitmap = ThumbnailUtils.extractThumbnail(bmpSrc, targetWidth, targetHeight,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);


                outstream = new FileOutputStream(saveFile);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100 , outstream);
                outstream.flush();
                outstream.close();

                // Success is reported only after the JPEG has been written, flushed and closed.
                r = true;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return r;
    }

    /**
     * The result is a new bitmap sized to hold the rotated image, so a 90 degree turn of a 400x300
     * bitmap yields 300x400; filtering smooths non-right angles.
     */
    public static Bitmap rotate(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * h mirrors left to right, v mirrors top to bottom, and both together equal a 180 degree
     * rotation; with neither set the matrix is identity and createBitmap may return src itself.
     */
    public static Bitmap flip(Bitmap src, boolean h, boolean v) {
        // create new matrix object
        Matrix matrix = new Matrix();

        // if horizontal
        if (h) {
            matrix.preScale(-1, 1);
        }

        // if vertical
        if (v) {
            matrix.preScale(1, -1);
        }

        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    public Bitmap getBitmapFromGalleryUri(Context mContext, Uri imageUri,Double requiredSize) throws IOException {
        ExifInterface exif;
        int orientation = 0;

        // The first stream is read only for the EXIF orientation; when it cannot be opened the
        // orientation stays 0.
        InputStream is = mContext.getContentResolver().openInputStream(imageUri);
        if (is != null)  {
            // first get orientation of picture
            exif = new ExifInterface(is);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            is.close();
        }

        InputStream in = null;
        int originalSize = 0;
        in = mContext.getContentResolver().openInputStream(imageUri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; both are -1
        // when the data cannot be decoded, which makes the method return null.
        BitmapFactory.decodeStream(in, null, onlyBoundsOptions);

        try {
            // A null stream from openInputStream makes close throw a NullPointerException, which
            // is caught and logged here and again after the full decode.
            in.close();
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

        // ratio is the longer side over requiredSize, never below 1: a 4000 px side with
        // requiredSize 1000 gives 4.0 and sample size 4 (1000 px), while 3000 px gives 3.0,
        // rounded down to 2, so the result can be up to twice requiredSize.
        double ratio = (originalSize >  requiredSize) ? (originalSize /  requiredSize) : 1.0;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true; //optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        in = mContext.getContentResolver().openInputStream(imageUri);
        Bitmap resizedBitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);

        try {
            in.close();
        }catch (NullPointerException e){
            e.printStackTrace();
        }


        Matrix matrix = new Matrix();
        // Only pure 90, 180 and 270 degree orientations rotate; mirrored EXIF orientations map to
        // 0 and are left unflipped.
        int rotationAngle = exifToDegrees(orientation);

        if(orientation != ExifInterface.ORIENTATION_UNDEFINED){

            matrix.preRotate(rotationAngle);
        }
        int w = 0;
        // A failed decode leaves resizedBitmap null; the caught NullPointerException keeps w at 0,
        // so null is returned instead of throwing.
        try {
            w = resizedBitmap.getWidth();
        }catch (NullPointerException nexc){
            nexc.printStackTrace();
        }

        if(w > 0)
            return Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
        return resizedBitmap;
    }

    //Get the closest power of 2
    private static int getPowerOfTwoForSampleRatio(double ratio){
        // The ratio is floored and then reduced to its highest power of two: 5.7 gives 5 and then
        // 4; ratios below 1 floor to 0, which is mapped to 1 so the sample size is always at least
        // 1.
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0) return 1;
        else return k;
    }

    /**
     * Returns false when the source is missing or not a regular file, no frame can be extracted,
     * the folder cannot be created or the write fails; the frame is taken at MINI_KIND size.
     */
    public boolean createAVideoThumbnail(String fromFilePath, String toFilePath, String file_name){

        boolean r = false;
        File saveFile = null;
        File saveDir = null;
        FileOutputStream outstream = null;
        Bitmap bmThumbnail = null;
        File mFile = new File(fromFilePath);

        if(mFile.exists() && mFile.isFile()){
            bmThumbnail = ThumbnailUtils.createVideoThumbnail(fromFilePath , MediaStore.Images.Thumbnails.MINI_KIND);
        }

        if(bmThumbnail != null) {

            //TO BE CREATED FILE
            saveDir = new File(toFilePath);

            //Make sure the parentDirectory exists
            if(!saveDir.exists())
                saveDir.mkdirs();

            //To make sure that the folder exists
            if(saveDir.exists() && saveDir.isDirectory()) {

                try {

                    saveFile = new File(saveDir,file_name+".jpg");
                    Log.d("Utils", "thumb path to write to = " + saveFile.getAbsolutePath());
                    outstream = new FileOutputStream(saveFile);
                    bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                    outstream.flush();
                    outstream.close();
                    r = true;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return r;
    }

    public boolean createAPDFThumbnail(String fromFilePath, String toFilePath, String file_name){

        boolean r = false;
        File saveFile = null;
        File saveDir = null;
        FileOutputStream outstream = null;
        Bitmap bmThumbnail = null;
        File mFile = new File(fromFilePath);
        ParcelFileDescriptor mPdfFileDescriptor = null;
        PdfRenderer mPdfRenderer = null;
        PdfRenderer.Page mPdfPage = null;
        // Pages are opened, rendered and closed in order: page, then renderer, then descriptor; a
        // document with no pages produces no thumbnail.
        if(mFile.exists() && mFile.isFile()){

            try {
                mPdfFileDescriptor = ParcelFileDescriptor.open(mFile,ParcelFileDescriptor.MODE_READ_ONLY);
                if(mPdfFileDescriptor != null){
                    mPdfRenderer = new PdfRenderer(mPdfFileDescriptor);
                    if(mPdfRenderer.getPageCount() > 0){
                        mPdfPage = mPdfRenderer.openPage(0);
                        // The bitmap uses the page's own size and is filled with white first,
                        // because PdfRenderer draws only the page content and would otherwise
                        // leave the background transparent.
                        Bitmap img = Bitmap.createBitmap(mPdfPage.getWidth(), mPdfPage.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(img);
                        //Drawing background color
                        canvas.drawColor(Color.WHITE);
                        canvas.drawBitmap(img, 0, 0, null);

                        mPdfPage.render(img, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                        //Checking difference between original and page width
                        if(img.getWidth() > 0){
                            // Pages wider than 320 px are scaled to width 320 with proportional
                            // height: a 612x792 page gives a ratio of about 0.523 and a height of
                            // 414; narrower pages are saved at full size.
                            Integer newWidth = 320;
                            Integer curWidth = img.getWidth();
                            Integer curHeight = img.getHeight();
                            if (curWidth > newWidth) {
                                Float newRatio = Float.valueOf( newWidth.floatValue() / curWidth.floatValue());
                                Float tempval = curHeight.floatValue() * newRatio.floatValue();
                                Integer newHeight = tempval.intValue();
                                bmThumbnail = ThumbnailUtils.extractThumbnail(img, newWidth, newHeight);
                            }
                            else{
                                bmThumbnail = img;
                            }
                        }

                        mPdfPage.close();
                    }
                    mPdfRenderer.close();
                    mPdfFileDescriptor.close();
                }

            } catch (IOException | SecurityException e) {
                // unreadable or password-protected PDF: no thumbnail is written, and the descriptor
                // opened for it is closed
                try {
                    if(mPdfFileDescriptor != null){
                        mPdfFileDescriptor.close();
                    }
                } catch (IOException e2) {
                }
            }

        }

        // From here the save logic is the same as in createAVideoThumbnail.
        if(bmThumbnail != null) {

            //TO BE CREATED FILE
            saveDir = new File(toFilePath);

            //Make sure the parentDirectory exists
            if(!saveDir.exists())
                saveDir.mkdirs();

            //To make sure that the folder exists
            if(saveDir.exists() && saveDir.isDirectory()) {

                try {

                    saveFile = new File(saveDir,file_name+".jpg");
                    Log.d("Utils", "thumb path to write to = " + saveFile.getAbsolutePath());
                    outstream = new FileOutputStream(saveFile);
                    bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                    outstream.flush();
                    outstream.close();
                    r = true;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return r;
    }

    /**
     * Maps the EXIF orientation tags for 90, 180 and 270 degree rotation to degrees; every other
     * value, including flips and undefined, returns 0.
     */
    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        return 0;
    }

    /**
     * The string is read as GMT in the default locale; on a parse failure the trace is printed and
     * null is returned, and an invalid pattern throws from the SimpleDateFormat constructor.
     */
    public static Date convertTimeStringToDate(String sgTime,String format)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        //Set the timezone to GMT to correct date
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        try{
            Date retDate = sdf.parse(sgTime);

            System.out.println(retDate);

            return retDate;
        }catch (ParseException pex){

            pex.printStackTrace();

        }
        return null;
    }

    public static String convertDateToTimeString(Date dt,String format){
        // Formats in the device's default time zone and locale, so a time parsed as GMT above is
        // shown in local time.
        SimpleDateFormat sdf = new SimpleDateFormat(format,Locale.getDefault());

        return sdf.format(dt);
    }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" GMT time and shows only "hh:mm a" when that instant falls on
     * the local today, otherwise "dd/MM/yyyy hh:mm a"; input that does not parse is returned
     * unchanged.
     */
    public static String getMessageCentreDate(String sgSendDate){

        String sgSendingTime = sgSendDate;
        Date sendDate = convertTimeStringToDate(sgSendingTime,"yyyy-MM-dd HH:mm:ss");

        if(sendDate != null) {
            if (DateUtils.isToday(sendDate.getTime())){
                sgSendingTime = convertDateToTimeString(sendDate, "hh:mm a");
            }
            else {
                sgSendingTime = convertDateToTimeString(sendDate, "dd/MM/yyyy hh:mm a");
            }
        }
        return  sgSendingTime;
    }

}
