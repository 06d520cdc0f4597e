/*
 * Uploads queued files in the background while a foreground notification is shown. onStartCommand
 * runs on the main thread; under lock it either starts the single worker thread or, if one is
 * already running, asks it to scan the queue again. The worker runs processQueue, which calls
 * processTransfer and then upload for each row and marks each successful row done. When no rescan
 * is pending, the worker clears working and calls finish in the same locked step, so a start that
 * arrives at that moment is either picked up by this worker or starts a new one.
 */
package pelvara.com.apppoweredby_android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Foreground service that works through the File_Transfer queue
 * (DatabaseHelper.getAllFileTransfersRequiringAction). For each upload (direction 1) it sends the
 * file at File_Transfer_Internal_Path to File_Transfer_External_Path as multipart/form-data (part
 * "file" plus user_id, userid, deviceUUID and jwt), with an "Authorization: Bearer" header. Each
 * start tries every queued transfer once: a 2xx reply marks the row done, anything else leaves it
 * queued for the next start. The service stops itself when the queue has been worked through.
 */
public class FileTransferForegroundService extends Service {

    private static String LOG_TAG = "FileTransferService";

    /**
     * Only an intent with this action starts the worker; a null intent or any other action only
     * stops the service, and only when no worker is running.
     */
    public static final String ACTION_START_FOREGROUND = "pelvara.com.apppoweredby_android.FileTransferService.action.startforeground";

    /**
     * Written to the row's status by processQueue after processTransfer returns true.
     */
    public static final long STATUS_DONE = 1L;

    private static final long DIRECTION_UPLOAD = 1L;

    /**
     * The same id is used on every goForeground call, so repeated starts update one ongoing
     * notification instead of adding more.
     */
    private static final int NOTIFICATION_ID = 102;
    private static final String CHANNEL_ID = "pb_file_transfer_channel";

    /**
     * Guards working, rescanRequested and lastStartId, which the main thread in onStartCommand and
     * the worker thread in processQueue both read and write.
     */
    private final Object lock = new Object();
    /**
     * Set before the worker thread starts and cleared only by that worker, so at most one worker
     * runs at a time.
     */
    private boolean working = false;
    private boolean rescanRequested = false;
    /**
     * stopSelf(int) stops the service only if this id is still the latest start, so a start
     * delivered after it keeps the service alive.
     */
    private int lastStartId = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must go to the foreground promptly,
        // whatever the intent.
        goForeground();

        synchronized (lock) {
            // Recorded for every start, including those that only request a rescan, so finish
            // always passes the newest id.
            lastStartId = startId;
        }

        if (intent != null && ACTION_START_FOREGROUND.equals(intent.getAction())) {
            Log.i(LOG_TAG, "Received Start Foreground Intent");
            synchronized (lock) {
                if (working) {
                    // The running worker scans the queue once more before it stops.
                    rescanRequested = true;
                } else {
                    working = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            processQueue();
                        }
                    }, "FileTransferWorker").start();
                }
            }
        } else {
            synchronized (lock) {
                if (!working) {
                    // While a worker is running, that worker stops the service itself when it
                    // finishes.
                    finish();
                }
            }
        }

        // The service is not restarted after being killed; rows that were not finished stay at
        // status 0 and are tried again on the next explicit start.
        return Service.START_NOT_STICKY;
    }

    private void goForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.message_centre_file_transfer_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(AppConfig.Instance(this).getApp_AlertMainTitle())
                .setContentText(getString(R.string.message_centre_file_transfer_sending))
                .setSmallIcon(R.mipmap.notification_icon_small)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorNotification))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setChannelId(CHANNEL_ID)
                .setProgress(0, 0, true)
                .setOngoing(true)
                .build();

        // The service type comes from the manifest (dataSync is needed there from targetSdk 34).
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Called with lock held. Stops only if no later start has been delivered meanwhile.
     */
    private void finish() {
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        stopSelf(lastStartId);
    }

    /**
     * Runs on the worker thread: one pass over the queue, and one more for each start that
     * arrived meanwhile.
     */
    private void processQueue() {
        while (true) {
            // The list starts empty, so a null dbHelper or a failed read still reaches the locked
            // block below and the service stops.
            ArrayList<FileTransferDetails> transfers = new ArrayList<FileTransferDetails>();
            try {
                if (Application_PoweredBy.dbHelper != null) {
                    transfers = Application_PoweredBy.dbHelper.getAllFileTransfersRequiringAction();
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "could not read the transfer queue: " + e);
            }

            for (int i = 0; i < transfers.size(); i++) {
                FileTransferDetails transfer = transfers.get(i);
                if (processTransfer(transfer)) {
                    // Only successful rows are updated; a failed row keeps status 0 and is tried
                    // again on the next pass or start.
                    Application_PoweredBy.dbHelper.updateFileTransferStatus(transfer.File_Transfer_ID, STATUS_DONE);
                }
            }

            synchronized (lock) {
                // A start that came in during this pass set the flag, so the queue is read again,
                // including any rows added since.
                if (rescanRequested) {
                    rescanRequested = false;
                    continue;
                }
                working = false;
                finish();
                return;
            }
        }
    }

    /** True when the transfer is done; otherwise it stays queued. */
    private boolean processTransfer(FileTransferDetails transfer) {
        File file = new File(transfer.File_Transfer_Internal_Path);
        // A download, a missing file or an empty URL returns false, so such a row stays queued and
        // is skipped again on every pass.
        if (transfer.File_Transfer_Direction != DIRECTION_UPLOAD || !file.isFile()
                || transfer.File_Transfer_External_Path.length() == 0) {
            Log.d(LOG_TAG, "transfer " + transfer.File_Transfer_ID + " is not an upload of a file to a target");
            return false;
        }
        if (!upload(transfer, file)) {
            return false;
        }
        // The zip was only the upload carrier; the local copies of the attachments remain.
        file.delete();
        return true;
    }

    /**
     * One multipart upload of the file; true on a 2xx reply.
     */
    private boolean upload(FileTransferDetails transfer, File file) {
        UserSingleton user = UserSingleton.Instance(getApplicationContext());
        String userID = nonNull(user.getUserID());
        String deviceUUID = nonNull(user.getUserDeviceID());
        String jwt = nonNull(user.getJWT());

        // A null or empty type falls back to POST; any other value is upper-cased, for example
        // "put" becomes "PUT".
        String method = transfer.File_Transfer_REST_Type == null || transfer.File_Transfer_REST_Type.length() == 0
                ? "POST" : transfer.File_Transfer_REST_Type.toUpperCase();
        // For example "----PBFileTransfer" followed by the 32 hex digits of a UUID with its four
        // dashes removed.
        String boundary = "----PBFileTransfer" + UUID.randomUUID().toString().replace("-", "");

        StringBuilder head = new StringBuilder();
        appendField(head, boundary, "user_id", userID);
        appendField(head, boundary, "userid", userID);
        appendField(head, boundary, "deviceUUID", deviceUUID);
        appendField(head, boundary, "jwt", jwt);
        // The body is headBytes, then the raw file bytes, then tailBytes; the file part's headers
        // end here with a blank line.
        head.append("--").append(boundary).append("\r\n");
        head.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                .append(file.getName().replace("\"", "")).append("\"\r\n");
        head.append("Content-Type: application/zip\r\n\r\n");
        // Both are converted to UTF-8 bytes because the declared length counts bytes, not
        // characters.
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = null;
        InputStream fis = null;
        try {
            URL url = new URL(transfer.File_Transfer_External_Path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(60000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod(method);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (jwt.length() > 0) {
                conn.setRequestProperty("Authorization", "Bearer " + jwt);
            }
            // For example, a 500-byte head, a 10000-byte file and a 60-byte tail declare 10560
            // bytes; with a fixed length the body is streamed instead of being held in memory.
            conn.setFixedLengthStreamingMode((long) headBytes.length + file.length() + tailBytes.length);

            OutputStream os = conn.getOutputStream();
            os.write(headBytes);
            fis = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = fis.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            os.write(tailBytes);
            os.flush();
            os.close();

            // Connection, write and read failures show up as IOException and are handled in the
            // catch below, which returns false.
            int response = conn.getResponseCode();
            Log.d(LOG_TAG, "transfer " + transfer.File_Transfer_ID + " response code = " + response);
            // Only 2xx counts as done; any other code, 3xx included, leaves the row queued.
            return response >= 200 && response < 300;
        } catch (IOException e) {
            Log.d(LOG_TAG, "transfer " + transfer.File_Transfer_ID + " failed: " + e);
            return false;
        } finally {
            // Runs on every path, including early failures where fis or conn is still null.
            if (fis != null) {
                try { fis.close(); } catch (IOException e) { }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void appendField(StringBuilder sb, String boundary, String name, String value) {
        // Each text part is a boundary line, a Content-Disposition header, a blank line and then
        // the value.
        sb.append("--").append(boundary).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n");
        sb.append(value).append("\r\n");
    }

    private static String nonNull(String s) {
        // A missing user value is sent as an empty field, and an empty jwt also means no
        // Authorization header is set.
        return s == null ? "" : s;
    }
}
