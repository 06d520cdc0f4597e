/*
 * Downloads a file over HTTP into a temporary ".part" file beside the target path, renames it into
 * place once it is complete, and can then extract it as a zip into a directory. A caller fills a
 * DownloadRequest, gets a FileDownloader with a listener, a domain and an id, and calls download
 * with an activity. The work runs on a new thread: runDownload does the transfer and then unzip
 * does the extraction. Listener calls are posted to the UI thread through postToUI:
 * onDownloadStarted once the request is prepared, onDownloadProgress when the whole percentage
 * changes, then completed or failed. A bearer token is attached only when the URL lies under the
 * configured API base followed by the domain.
 */
package pelvara.com.apppoweredby_android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a zip (the message centre's encrypted attachments) to a file and optionally unzips it.
 * Each FileDownloader runs its download on its own background thread and reports to its
 * OnDownloadStatusListener on the UI thread, passing the id it was created with.
 */
public class ZipDownloader {

    private static String TAG = "ZipDownloader";

    /**
     * What to download (url) and where to save it (saveZipPath), and whether and where to unzip.
     */
    public static class DownloadRequest {
        private String url;
        private String saveZipPath;
        /**
         * Only when this is true does runDownload extract the file after the download.
         */
        private boolean requiresUnzip = false;
        /**
         * Used only when requiresUnzip is true, and acted on only after extraction succeeds.
         */
        private boolean deleteZipAfterExtract = false;
        /**
         * Null or empty means extract into the zip's own directory.
         */
        private String unzipAtFilePath = "";

        /**
         * Neither value is checked here; runDownload returns false without any request when either
         * is null or empty.
         */
        public DownloadRequest(String url, String saveZipPath) {
            this.url = url;
            this.saveZipPath = saveZipPath;
        }

        public void setRequiresUnzip(boolean requiresUnzip) {
            this.requiresUnzip = requiresUnzip;
        }

        public void setDeleteZipAfterExtract(boolean deleteZipAfterExtract) {
            this.deleteZipAfterExtract = deleteZipAfterExtract;
        }

        public void setUnzipAtFilePath(String unzipAtFilePath) {
            this.unzipAtFilePath = unzipAtFilePath;
        }
    }

    /**
     * All calls arrive on the UI thread.
     */
    public interface OnDownloadStatusListener {
        /**
         * Posted after the connection is configured but before the response code is read, so a
         * failure can still follow it.
         */
        void onDownloadStarted(Long id);

        void onDownloadCompleted(Long id);

        void onDownloadFailed(Long id);

        /**
         * Whole percent of bytes read against the declared content length; it is not called when
         * that length is unknown or zero.
         */
        void onDownloadProgress(int progress);
    }

    /**
     * One download. getInstance makes a new downloader on every call, so several downloads can
     * run at once.
     */
    public static class FileDownloader {
        private final DownloadRequest request;
        private final OnDownloadStatusListener listener;
        private final String domain;
        /**
         * Handed back in the started, completed and failed calls, and used in the thread name and
         * log lines.
         */
        private final Long id;
        /**
         * Set by download; postToUI uses it only when no activity was given.
         */
        private Handler mainHandler;
        private Activity activity;

        private FileDownloader(DownloadRequest request, OnDownloadStatusListener listener, String domain, Long id) {
            this.request = request;
            this.listener = listener;
            this.domain = domain;
            this.id = id;
        }

        /**
         * Each call returns a fresh downloader, so several downloads can run side by side without
         * sharing state.
         */
        public static FileDownloader getInstance(DownloadRequest request, OnDownloadStatusListener listener, String domain, Long id) {
            return new FileDownloader(request, listener, domain, id);
        }

        /**
         * Starts the download on a background thread. The activity is used to run the listener
         * calls on the UI thread.
         */
        public void download(Activity a) {
            // A null activity is accepted: listener calls then go through mainHandler, and no
            // token is sent because both the JWT lookup and isOnUserDomain need the activity.
            this.activity = a;
            this.mainHandler = new Handler(Looper.getMainLooper());
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean ok = false;
                    // Any Exception from the transfer or the file work is logged and reported as a
                    // failure instead of ending the thread silently.
                    try {
                        ok = runDownload();
                    } catch (Exception e) {
                        Log.d(TAG, "download " + id + " failed: " + e);
                        ok = false;
                    }
                    // Copied into a final local so the anonymous Runnable can capture it.
                    final boolean completed = ok;
                    postToUI(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                if (completed) {
                                    listener.onDownloadCompleted(id);
                                } else {
                                    listener.onDownloadFailed(id);
                                }
                            }
                        }
                    });
                }
            }, "ZipDownloader-" + id);
            // The thread is not joined; download returns at once and the outcome reaches the
            // caller only through the listener.
            thread.start();
        }

        private void postToUI(Runnable r) {
            if (activity != null) {
                activity.runOnUiThread(r);
            } else {
                mainHandler.post(r);
            }
        }

        /**
         * Returns false for an incomplete request, a non-2xx response, a failed rename or a failed
         * extraction; network and file errors are thrown as IOException to the caller in download.
         */
        private boolean runDownload() throws IOException {
            if (request == null || request.url == null || request.url.length() == 0
                    || request.saveZipPath == null || request.saveZipPath.length() == 0) {
                return false;
            }

            File zipFile = new File(request.saveZipPath);
            // Made absolute first so that a bare file name still has a parent directory to create.
            File parent = zipFile.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Bytes go to the target path plus ".part", so a half-written download never sits at
            // the final path; for example /x/a.zip is written as /x/a.zip.part.
            File part = new File(request.saveZipPath + ".part");

            HttpURLConnection conn = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                URL url = new URL(request.url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(30000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // The session token is sent only to the user's own domain.
                String jwt = activity != null ? UserSingleton.Instance(activity.getApplicationContext()).getJWT() : null;
                if (jwt != null && jwt.length() > 0 && isOnUserDomain(request.url)) {
                    conn.setRequestProperty("Authorization", "Bearer " + jwt);
                }

                postToUI(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDownloadStarted(id);
                        }
                    }
                });

                // getResponseCode sends the request; anything outside 200 to 299 returns false,
                // and the finally block still closes the connection and removes any partial file.
                int response = conn.getResponseCode();
                if (response < 200 || response >= 300) {
                    Log.d(TAG, "download " + id + " response code = " + response);
                    return false;
                }

                // -1 when the server sends no length, which leaves progress unreported.
                long total = conn.getContentLength();
                is = new BufferedInputStream(conn.getInputStream());
                os = new FileOutputStream(part);
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastProgress = -1;
                int count;
                while ((count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                    done += count;
                    if (total > 0) {
                        // Long arithmetic with the multiplication first: 5,000,000 bytes of
                        // 20,000,000 gives 5,000,000 * 100 / 20,000,000 = 25.
                        final int progress = (int) (done * 100 / total);
                        // Posting only on a change of whole percent keeps the 8 KB read loop from
                        // flooding the UI thread with calls.
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            postToUI(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onDownloadProgress(progress);
                                    }
                                }
                            });
                        }
                    }
                }
                // Closed and nulled before the rename so the file is complete on disk and the
                // finally block does not close it a second time.
                os.flush();
                os.close();
                os = null;

                // An older file at the target is removed first, since File.renameTo can fail when
                // the destination exists.
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                if (!part.renameTo(zipFile)) {
                    return false;
                }
            } finally {
                if (is != null) {
                    try { is.close(); } catch (IOException e) { }
                }
                if (os != null) {
                    try { os.close(); } catch (IOException e) { }
                }
                // After a successful rename the ".part" file no longer exists; after any earlier
                // return or exception this removes the partial download.
                if (part.exists()) {
                    part.delete();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Extraction starts only once the connection is closed and the zip sits at its final
            // path.
            if (request.requiresUnzip) {
                String target = request.unzipAtFilePath;
                if (target == null || target.length() == 0) {
                    // For example, /x/a.zip is extracted into /x.
                    target = zipFile.getAbsoluteFile().getParent();
                }
                if (!unzip(zipFile, new File(target))) {
                    return false;
                }
                // Reached only after a successful extraction; when unzip fails the method has
                // already returned false and the zip is kept.
                if (request.deleteZipAfterExtract) {
                    zipFile.delete();
                }
            }
            return true;
        }

        private boolean isOnUserDomain(String url) {
            if (domain == null || domain.length() == 0 || activity == null) {
                return false;
            }
            String base = AppConfig.Instance(activity).getApp_APIHttpString() + domain;
            return url.equals(base) || url.startsWith(base + "/");
        }

        /**
         * Extracts every file entry into targetDir. Each entry is written to a temporary file and
         * renamed when complete; entries that would land outside targetDir are refused.
         */
        private boolean unzip(File zipFile, File targetDir) {
            // Fails at once when the target directory neither exists nor can be created.
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                return false;
            }
            ZipInputStream zis = null;
            try {
                // The trailing separator stops a sibling such as /out2 from passing the prefix
                // check as if it were inside /out.
                String targetCanonical = targetDir.getCanonicalPath() + File.separator;
                zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
                ZipEntry entry;
                byte[] buffer = new byte[8192];
                while ((entry = zis.getNextEntry()) != null) {
                    File outFile = new File(targetDir, entry.getName());
                    // Canonical paths resolve ".." and symbolic links. An entry like ../x ends the
                    // whole extraction with false, and entries already written stay on disk.
                    if (!outFile.getCanonicalPath().startsWith(targetCanonical)) {
                        Log.d(TAG, "refusing zip entry outside target: " + entry.getName());
                        return false;
                    }
                    if (entry.isDirectory()) {
                        outFile.mkdirs();
                        continue;
                    }
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    // Each entry goes to its own ".part" file, so an entry cut short never
                    // replaces a complete file at its name.
                    File part = new File(outFile.getAbsolutePath() + ".part");
                    OutputStream os = new FileOutputStream(part);
                    try {
                        int count;
                        // The zip stream reports -1 at the end of the current entry, not at the
                        // end of the archive.
                        while ((count = zis.read(buffer)) != -1) {
                            os.write(buffer, 0, count);
                        }
                    } catch (IOException e) {
                        // The partial entry is closed and removed before the exception is rethrown
                        // to the outer catch, which returns false.
                        os.close();
                        part.delete();
                        throw e;
                    }
                    os.close();
                    if (outFile.exists()) {
                        outFile.delete();
                    }
                    // When the rename fails, the ".part" file is deleted and extraction stops with
                    // false.
                    if (!part.renameTo(outFile)) {
                        part.delete();
                        return false;
                    }
                    zis.closeEntry();
                }
                return true;
            } catch (IOException e) {
                Log.d(TAG, "unzip failed: " + e);
                return false;
            } finally {
                if (zis != null) {
                    try { zis.close(); } catch (IOException e) { }
                }
            }
        }
    }
}
