/*
 * Downloads a batch of files on IntentService's worker thread and reports each step by
 * notification, by local broadcast and, on success, through an optional ResultReceiver.
 * onHandleIntent reads a list of DownloadDetails from the DOWNLOAD_DETAILS extra. For each one it
 * fetches the URL over HTTP and streams the body to the download destination while raising percent
 * progress. When unpacking is required, it then extracts the tar.gz into the unarchive destination
 * and deletes the archive. ntfManager and ntfBuilder are set up per intent and shared by the
 * notification helpers; downloadStarted must run before progress updates, since it puts the
 * service in the foreground.
 */
package nz.co.zenteto.util.filedownloader;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import nz.co.zenteto.net.HttpURLRequest;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class FileDownloaderService extends IntentService {

    /**
     * A single notification id is reused for foreground, progress, unpack, completion and failure
     * updates, so each one replaces the previous one.
     */
    private static int FOREGROUND_ID = 4338;
    private static String NOTIFICATION_CHANNEL_ID = "download_channel";

    public static final String RESULT_DATA_KEY = "downloader_result_key";
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    public static final String DOWNLOAD_STARTED = "download_started";
    public static final String DOWNLOAD_PROGRESS = "download_progress";
    public static final String DOWNLOAD_COMPLETED = "download_completed";
    public static final String DOWNLOAD_FAILED = "download_failed";
    public static final String DOWNLOAD_UNPACK = "download_unpack";
    public static final String DOWNLOAD_DETAILS = "download_details";

    private static final String DOWNLOADER_RECEIVER = "downloader_receiver";


    private static int STATUS_OK = 100;
    private static int STATUS_FAILED = 200;

    private NotificationCompat.Builder ntfBuilder;
    private NotificationManager	ntfManager;

    /**
     * Only tar.gz is listed, so any other extension ends processing of the batch.
     */
    private List<String> acceptedFileExtensions = Arrays.asList(DownloadDetails.FILE_EXTENSION_TAR);

    public FileDownloaderService() {
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle b = intent.getExtras();
        // Intents without the DOWNLOAD_DETAILS extra are ignored.
        if (null != b && b.containsKey(DOWNLOAD_DETAILS)) {

            this.ntfManager = (NotificationManager) this.getSystemService(
                    Context.NOTIFICATION_SERVICE
            );

            // Channels only exist from API 26 on; the null sound keeps the frequent progress
            // updates silent.
            if (android.os.Build.VERSION.SDK_INT >=
                    android.os.Build.VERSION_CODES.O) {

                NotificationChannel notificationChannel =
                        new NotificationChannel(
                                NOTIFICATION_CHANNEL_ID,
                                "Map download",
                                NotificationManager.IMPORTANCE_LOW
                        );

                notificationChannel.setDescription("Notifications for download status");
                notificationChannel.setSound(null, null);
                this.ntfManager.createNotificationChannel(notificationChannel);
            }

            this.ntfBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

            List<DownloadDetails> downloads = b.getParcelableArrayList(DOWNLOAD_DETAILS);

            for (DownloadDetails downloadDetails : downloads) {

                // An unaccepted extension returns from the method, so this download and every
                // later one in the list are skipped without any failure broadcast.
                if(!this.acceptedFileExtensions.contains(downloadDetails.getFileExtension()))
                    return;

                HttpURLConnection connHttpURL = null;

                // indexOf compares with equals, which DownloadDetails does not override, so the
                // 1-based index is this object's own position, e.g. the second of three yields
                // (2/3).
                try {
                    //set total downloads
                    downloadDetails.setTotalDownloads(downloads.size());
                    //set index of current download
                    downloadDetails.setCurrentDownloadIndex(downloads.indexOf(downloadDetails) + 1);

                    HttpURLRequest request = new HttpURLRequest();
                    request.setHost(downloadDetails.getDownloadURL());
                    // The connection is disconnected in the finally block whatever the outcome.
                    connHttpURL = request.doGet();

                    // Only HTTP 200 writes the archive. Other codes fail the download.
                    if (connHttpURL.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Total byte count, used below as the divisor for percent progress.
                        long filesize = connHttpURL.getContentLength();
                        long bytesread;
                        downloadStarted(downloadDetails);

                        InputStream stream = connHttpURL.getInputStream();
                        // Reads up to 1 MiB per call into one reused buffer.
                        byte[] bytes = new byte[1024 * 1024];

                        BufferedOutputStream boutStream = null;
                        try {
                            boutStream = new BufferedOutputStream(
                                    new FileOutputStream(downloadDetails.getDownloadDestination())
                            );
                            bytesread = 0;
                            int i;
                            do {
                                i = stream.read(bytes);
                                bytesread += i;

                                // Whole percent so far, e.g. 1,048,576 of 2,000,000 bytes gives
                                // 52. An update is sent only when this rises, so there are at most
                                // about a hundred per file.
                                int pct = (int) (100 * bytesread / filesize);

                                if (pct > downloadDetails.getDownloadProgress()) {
                                    downloadDetails.setDownloadProgress(pct);
                                    sendProgress(downloadDetails);
                                }

                                // The end-of-stream read returns -1, which stops the loop without
                                // writing.
                                if (i > 0) {
                                    boutStream.write(bytes, 0, i);
                                }
                            } while (i > 0);

                            boutStream.flush();
                        } finally {
                            // Both streams are closed even when a read or write throws, before the
                            // outer catch reports failure.
                            stream.close();
                            if (null != boutStream)
                                boutStream.close();
                        }
                    } else {
                        // Non-200 responses become exceptions so the catch below reports them as
                        // failures; in that case downloadStarted has not run yet.
                        throw new IOException("HTTP " + connHttpURL.getResponseCode());
                    }

                    // The downloaded archive is deleted after unpacking. Without unpacking it
                    // stays at the download destination, which is then the final file path.
                    if (downloadDetails.isRequiresUnarchive()) {
                        // The notification text and listeners switch to the unpack state before
                        // extraction runs.
                        sendunpackageStarted(downloadDetails);

                        if (downloadDetails.getFileExtension().equals(DownloadDetails.FILE_EXTENSION_TAR)) {
                            // uncompressTarGZ returns the same instance, now carrying the
                            // extracted file name and final path.
                            downloadDetails = uncompressTarGZ(downloadDetails);
                        }

                        // The path is derived again from the URL and directory, so it names the
                        // archive just written.
                        deleteFileFromPath(downloadDetails.getDownloadDestination());
                    } else {
                        downloadDetails.setFinalFilePath(downloadDetails.getDownloadDestination());
                    }

                    downloadCompleted(downloadDetails);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    downloadFailed(downloadDetails);
                } finally {
                    if (null != connHttpURL)
                        connHttpURL.disconnect();

                    // Runs after every download, success or failure, taking the service out of the
                    // foreground until the next downloadStarted.
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Builds an ongoing notification titled with the batch position and the download name; it
     * alerts only once as it is rebuilt.
     */
    private Notification foregroundNotification(DownloadDetails downloadDetails) {
        ntfBuilder.setOngoing(true)
                .setContentTitle("Downloading Map " + downloadDetails.getDownloadsOfTotal())
                .setContentText(downloadDetails.getDownloadName())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setChannelId(NOTIFICATION_CHANNEL_ID);
        return ntfBuilder.build();
    }

    public void sendunpackageStarted(DownloadDetails downloadDetails) {
        // A max and progress of zero clear the progress bar while unpacking.
        ntfBuilder
                .setContentText("Unpacking")
                .setProgress(0, 0, false)
                .setChannelId(NOTIFICATION_CHANNEL_ID);

        ntfManager.notify(FOREGROUND_ID, ntfBuilder.build());
        sendBroadcastIntent(DOWNLOAD_UNPACK, downloadDetails);
    }

    public void sendProgress(DownloadDetails downloadDetails) {
        ntfBuilder
                .setProgress(100, downloadDetails.getDownloadProgress(), false)
                .setChannelId(NOTIFICATION_CHANNEL_ID);

        ntfManager.notify(FOREGROUND_ID, ntfBuilder.build());
        sendBroadcastIntent(DOWNLOAD_PROGRESS, downloadDetails);
    }

    public void downloadStarted(DownloadDetails downloadDetails) {
        // Enters the foreground with this download's first notification before broadcasting the
        // start.
        startForeground(FOREGROUND_ID, foregroundNotification(downloadDetails));

        sendBroadcastIntent(DOWNLOAD_STARTED, downloadDetails);
    }

    public void downloadCompleted(DownloadDetails downloadDetails) {
        // Clears the progress bar and switches to the done icon; the shared notification id
        // overwrites the last progress state.
        ntfBuilder
                .setContentText("Download complete")
                .setProgress(0, 0, false)
                .setChannelId(NOTIFICATION_CHANNEL_ID);

        ntfBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);

        ntfManager.notify(FOREGROUND_ID, ntfBuilder.build());
        sendBroadcastIntent(DOWNLOAD_COMPLETED, downloadDetails);
        //if we are given a result receiver, deliver the result to it
        if(downloadDetails.getResultReceiver() != null)
            deliverResultToReceiver(
                    downloadDetails.getResultReceiver(),
                    SUCCESS_RESULT,
                    downloadDetails
            );
    }

    public void downloadFailed(DownloadDetails downloadDetails) {
        // Sets the title again because a failure can happen before downloadStarted ever set it,
        // e.g. on a non-200 response.
        ntfBuilder
                .setContentText("Download failed")
                .setContentTitle("Downloading Map " + downloadDetails.getDownloadsOfTotal())
                .setProgress(0, 0, false)
                .setChannelId(NOTIFICATION_CHANNEL_ID);

        ntfBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);

        ntfManager.notify(FOREGROUND_ID, ntfBuilder.build());
        sendBroadcastIntent(DOWNLOAD_FAILED, downloadDetails);
    }

    private void sendBroadcastIntent(String action, DownloadDetails details) {
        // Every action puts the same details object under DOWNLOAD_DETAILS, which is where the
        // receiver looks for it.
        Intent localIntent = new Intent();
        localIntent.setAction(action);
        localIntent.putExtra(DOWNLOAD_DETAILS, details);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private boolean deleteFileFromPath(String path) {
        File file = new File(path);
        return file.delete();
    }

    public DownloadDetails uncompressTarGZ(DownloadDetails downloadDetails) throws Exception {
        String unCompressedFilePath = null;

        // Streams are chained file, buffer, gzip, tar, so the archive is decompressed while
        // entries are read, without an intermediate .tar file.
        File file = new File(downloadDetails.getDownloadDestination());
        FileInputStream fileInputStream = new FileInputStream(file);
        TarArchiveInputStream tarInputStream = null;
        try {
            BufferedInputStream bufferedStream = new BufferedInputStream(fileInputStream);
            GzipCompressorInputStream gzipStream = new GzipCompressorInputStream(bufferedStream);

            tarInputStream = new TarArchiveInputStream(gzipStream);

            TarArchiveEntry entry;
            while ((entry = (TarArchiveEntry) tarInputStream.getNextEntry()) != null) {
                // The file name and path are overwritten for every entry, skipped ones included,
                // so after the loop they describe the last entry in the archive.
                downloadDetails.setFileName(entry.getName());
                unCompressedFilePath = downloadDetails.getUnarchiveDestination() + "/" + entry.getName();

                // Skips only names that both start with ._ and contain .DS_Store.
                if (entry.getName().contains(".DS_Store") &&
                        entry.getName().startsWith("._")) {
                    continue;
                }

                // Throws if the entry name resolves outside the unarchive destination, which
                // aborts extraction and fails the download.
                File entryFile = resolveEntryFile(downloadDetails.getUnarchiveDestination(), entry.getName());

                if (entry.isDirectory()) {
                    entryFile.mkdirs();
                } else {
                    // Copies the current entry in 1000-byte blocks; read returns -1 at the end of
                    // that entry, not at the end of the whole archive.
                    int READ_BLOCK = 1000;
                    byte[] data = new byte[READ_BLOCK];
                    FileOutputStream outStream = new FileOutputStream(entryFile);
                    BufferedOutputStream bufferedOutStream = new BufferedOutputStream(
                            outStream, READ_BLOCK
                    );
                    try {
                        int count;
                        while ((count = tarInputStream.read(data, 0, READ_BLOCK)) != -1) {
                            bufferedOutStream.write(data, 0, count);
                        }
                    } finally {
                        bufferedOutStream.close();
                    }
                }
            }
        } finally {
            // The tar stream is null if setup failed before it was created, so the file stream is
            // closed on its own as well.
            if (null != tarInputStream)
                tarInputStream.close();
            fileInputStream.close();
        }

        // Stays null when the archive had no entries.
        downloadDetails.setFinalFilePath(unCompressedFilePath);
        return downloadDetails;
    }

    /**
     * Both paths are made canonical, so .. segments and symlinks are resolved before comparing.
     * The trailing separator in the prefix stops a sibling such as /data/maps2 passing as inside
     * /data/maps. An entry like ../x resolves above the base and throws.
     */
    private static File resolveEntryFile(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        String basePath = base.getPath();
        String targetPath = target.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Archive entry outside of destination: " + entryName);
        }
        return target;
    }

    /**
     * Receivers find the details under RESULT_DATA_KEY, delivered with the given result code.
     */
    private void deliverResultToReceiver(ResultReceiver receiver, int resultCode, DownloadDetails downloadDetails) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(RESULT_DATA_KEY, downloadDetails);
        receiver.send(resultCode, bundle);
    }
}
